/*
 * Lists species with a count of active animals for each one. When ids 2 and 3 both appear, it
 * merges them into one row whose id_especie is "2,3". The selected row's id_especie becomes an IN
 * list on campo21 through getSqlFilter, which restricts the contents that follow. With no search
 * and a single resulting row, onFetch selects that row at once, so the user skips this step.
 */
package com.belreza.rcampo2.activities.efetivos2.contents;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.efetivos2.core.Content;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.util.UIUtil;

public class EfetivoEspecies extends Content<EfetivoEspecies.Holder>
{
    public EfetivoEspecies(AppCompatActivity appCompatActivity)
    {
        super(appCompatActivity);
        setTitle(R.string.especies);
    }

    class Holder extends Content.Holder
    {
        private final TextView textViewNome;
        private final TextView textViewTotais;

        public Holder(View view)
        {
            super(view);
            textViewNome = view.findViewById(R.id.nome);
            textViewTotais = view.findViewById(R.id.totais);
        }

        @Override
        public void onBind(int idx, Record record)
        {
            super.onBind(idx, record);
            // The label is the total followed by the animals string, for example "12 " + animais,
            // and the search is highlighted in the species name.
            textViewNome.setText(record.getOpt("especie"));
            textViewTotais.setText(record.getAsInt("total") + " " + appCompatActivity.getString(R.string.animais));
            UIUtil.highlight(pesquisa, textViewNome);
        }
    }

    @Override
    public String getSqlFilter()
    {
        // A merged row gives "a.campo21 IN (2,3)" and a single species such as 1 gives "a.campo21
        // IN (1)".
        return "a.campo21 IN (" + selectedRecord.getOpt("id_especie") + ")";
    }

    @Override
    public void onFetch(Records records)
    {
        super.onFetch(records);
        // The automatic advance is skipped while a search is active, so the user can still see a
        // single search result.
        if(optPesquisa().isEmpty() && records!=null && records.size()==1) // se não houver pesquisa e a lista encolher para 1 ...
        {
            // Avançar para o próximo
            onSelect(0, records.get(0), records);
        }
    }

    @Override
    public Records getRecords()
    {
        String pesquisa = getPesquisaWildcard();
        String filter = "";
        // The search matches the species name or its normalized form, with single quotes doubled.
        if(pesquisa!=null && !pesquisa.isEmpty())
        {
            // Escapar plicas para uso dentro de literais SQL
            String valor = pesquisa.replace("'", "''");
            filter = "WHERE r.especie LIKE '%" + valor + "%' OR " +
                    "r.especie_normalizado LIKE '%" + valor + "%'";
        }
        // then build it
        String sql = "SELECT " +
                "r.id_especie,r.especie, " +
                "COUNT(DISTINCT a._id) AS total " +

                "FROM criadores AS c " +

                "INNER JOIN planos AS a " +
                "ON a.criador = c.nif " +
                "AND a.expl = c.expl " +
                "AND a.tipo = 1000 " +
                "AND a.data_saida IS NULL " +

                "INNER JOIN racas AS r " +
                "ON r.id_especie = a.campo21 " +
                "AND r.n_raca = a.campo23 " +

                filter + " " +

                "GROUP " +
                "BY r.id_especie, r.especie " +

                "ORDER " +
                "BY r.id_especie";
        // Rows are ordered by id_especie, so ids 2 and 3 sit next to each other when both are
        // present. An empty result returns null.
        Records records = database.query(sql);
        if(records==null || records.size()==0)
        {
            return null;
        }
        Records newRecords = new Records();
        for(int i=0; i<records.size(); i++)
        {
            Record record1 = records.get(i);
            Record record2 = records.get(i+1);
            // When row i has id 2 and the next row has id 3, a second query counts the distinct
            // animals of both species together. The merged row is named "A/B" after the two
            // species, and i++ skips the id 3 row. For example, rows with ids 1, 2 and 3 become 1
            // and "2,3".
            if(record1.getAsInt("id_especie")==2 && record2!=null && record2.getAsInt("id_especie")==3)
            {
                sql = "SELECT " +
                        "COUNT(DISTINCT a._id) " +

                        "FROM criadores AS c " +

                        "INNER JOIN planos AS a " +
                        "ON a.criador = c.nif " +
                        "AND a.expl = c.expl " +
                        "AND a.tipo = 1000 " +
                        "AND a.data_saida IS NULL " +

                        "INNER JOIN racas AS r " +
                        "ON r.id_especie = a.campo21 " +
                        "AND r.n_raca = a.campo23 " +

                        "WHERE a.campo21 IN (2, 3)";
                int total = database.singleAsInt(sql);
                Record record = new Record();
                record.add("id_especie", "2,3");
                record.add("especie", record1.getOpt("especie") + "/" + record2.getOpt("especie"));
                record.add("total", total);
                newRecords.add(record);
                i++;
            }
            else
            {
                newRecords.add(record1);
            }
        }
        // The final list is sorted by species name, so the merged row is placed by its combined
        // name rather than by id.
        newRecords.sort("especie");
        return newRecords;
    }

    @Override
    public Holder onCreateViewHolder(LayoutInflater layoutInflater, ViewGroup parent, int viewType, ViewBinderHelper binder)
    {
        View view = layoutInflater.inflate(R.layout.efetivo_especies, parent, false);
        return new Holder(view);
    }
}
