/*
 * Lists the species found among holdings with active tipo 1000 planos, each with the number of
 * distinct holdings, and shows species 2 and 3 as one combined entry. getRecords queries per
 * species, then walks the rows in id order to fold a 2 directly followed by a 3 into a record
 * whose id is the text "2,3". getSqlFilter hands that id on inside IN (...), so one form serves
 * both single and combined entries. After a fetch with no search, a single result is selected
 * automatically.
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

public class ExploracoesEspecies extends Content<ExploracoesEspecies.Holder> {

    public ExploracoesEspecies(AppCompatActivity appCompatActivity) {
        super(appCompatActivity);
        setTitle(R.string.especies);
    }

    private static String sqlText(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * IN accepts both a single id and the merged "2,3" value built in getRecords.
     */
    @Override
    public String getSqlFilter() {
        return "a.campo21 IN (" + selectedRecord.getOpt("id_especie") + ")";
    }

    /**
     * With no search typed and exactly one species, the list is skipped by selecting that species
     * right away.
     */
    @Override
    public void onFetch(Records records) {

        super.onFetch(records);

        if (optPesquisa().isEmpty()) {
            if (records != null && records.size() == 1) {
                onSelect(0, records.get(0), records);
            }
        }
    }

    @Override
    public Records getRecords() {

        // This reads getPesquisaWildcard, so a null result is checked before use.
        String wildcard = sqlText(getPesquisaWildcard());

        String sqlWhere = "";
        if (wildcard != null && !wildcard.isEmpty()) {
            sqlWhere += "WHERE r.especie LIKE '%" + wildcard + "%' OR r.especie_normalizado LIKE '%" + wildcard + "%'";
        }

        // One row per species, with total counting distinct holdings that have an active plano of
        // it; ordering by id_especie puts species 2 directly before 3 for the merge below.
        Records records = database.query(
                "SELECT" +
                        " r.id_especie," +
                        " r.especie," +
                        " COUNT(DISTINCT c._id) AS total" +
                        " FROM criadores AS c" +
                        " INNER JOIN planos AS a ON a.criador = c.nif AND a.expl = c.expl AND a.tipo = 1000 AND a.data_saida IS NULL" +
                        " INNER JOIN racas AS r ON r.id_especie = a.campo21 AND r.n_raca = a.campo23" +
                        " " + sqlWhere +
                        " GROUP BY r.id_especie, r.especie" +
                        " ORDER BY r.id_especie");

        // An empty result is returned as null, not as an empty Records.
        if (records == null || records.size() == 0) {
            return null;
        }

        Records recordsOut = new Records();

        for (int i = 0; i < records.size(); i++) {

            Record record = records.get(i);
            Record recordNext = records.get(i + 1);

            int id_especie = record.getAsInt("id_especie");
            // When recordNext is null, -1 keeps the pair test false, so a last row is kept as it
            // is.
            int id_especie_next = recordNext == null ? -1 : recordNext.getAsInt("id_especie");

            // Species 2 and 3 are listed together as a single entry
            if (id_especie == 2 && id_especie_next == 3) {

                // The combined total is recounted, not summed, since a holding with both species
                // would count twice: with 5 holdings for species 2, 4 for species 3 and 2 holding
                // both, the sum is 9 but this query gives 7. This count is not narrowed by the
                // search.
                int total = database.singleAsInt("SELECT COUNT(DISTINCT c._id)" +
                        " FROM criadores AS c" +
                        " INNER JOIN planos AS a ON a.criador = c.nif AND a.expl = c.expl AND a.tipo = 1000 AND a.data_saida IS NULL" +
                        " INNER JOIN racas AS r ON r.id_especie = a.campo21 AND r.n_raca = a.campo23" +
                        " WHERE a.campo21 IN (2, 3)");

                Record recordJoined = new Record();
                // The species names are joined with a slash.
                recordJoined.add("id_especie", "2,3");
                recordJoined.add("especie", record.getOpt("especie") + "/" + recordNext.getOpt("especie"));
                recordJoined.add("total", total);
                recordsOut.add(recordJoined);

                // Skips the species 3 row already folded into the combined record.
                i++;

            } else {
                recordsOut.add(record);
            }
        }

        // Display order is by species name, not by id.
        recordsOut.sort("especie");

        return recordsOut;
    }

    @Override
    public Holder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType, ViewBinderHelper viewBinderHelper) {
        return new Holder(inflater.inflate(R.layout.efetivo_especies, parent, false));
    }

    class Holder extends Content.Holder {
        private final TextView textViewNome;
        private final TextView textViewTotais;

        public Holder(View view) {

            super(view);

            textViewNome = view.findViewById(R.id.nome);
            textViewTotais = view.findViewById(R.id.totais);
        }

        @Override
        public void onBind(int position, Record record) {

            super.onBind(position, record);

            textViewNome.setText(record.getOpt("especie"));
            textViewTotais.setText(record.getAsInt("total") + " " + appCompatActivity.getString(R.string.exploracoes));

            UIUtil.highlight(pesquisa, textViewNome);
        }
    }
}
