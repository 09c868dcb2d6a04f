/*
 * Lists the groups (campo100) of active animals under the previous list's filter, together with an
 * "all" row and, during a search, a row for animals that already have a data_saida. One UNION ALL
 * query builds all three parts, and grupo_posicao decides their order and whether getSqlFilter
 * hands on a group constraint. A search matches animal fields through sqlCampos; the group rows
 * also accept a match on the group name itself.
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
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.UIUtil;

public class Grupos extends Content<Grupos.Holder> {

    public Grupos(AppCompatActivity appCompatActivity) {
        super(appCompatActivity);
        setTitle(R.string.grupos);
    }

    /**
     * Doubles single quotes for use inside '...' SQL literals; null stays null.
     */
    private static String sqlText(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    public Holder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType, ViewBinderHelper viewBinderHelper) {
        return new Holder(inflater.inflate(R.layout.efetivo_grupos, parent, false));
    }

    @Override
    public Records getRecords() {

        String semGrupo = appCompatActivity.getString(R.string.sem_grupo);
        String grupo = appCompatActivity.getString(R.string.grupo);
        String todos = appCompatActivity.getString(R.string.todos);
        // The comDataSaida row ignores the previous filter and appears only when a search is typed
        // and campo1 equals it or the last 15 characters of campo2, via SQLite SUBSTR with -15,
        // equal TextUtil.right(pesquisa, 15).
        String comDataSaida = appCompatActivity.getString(R.string.grupo_com_data_saida);

        String wildcard = sqlText(optPesquisaWildcard());
        String pesquisa = optPesquisa();

        // campo1 and campo2 match by ending (pattern '%term'), campo13 exactly, and campo4,
        // campo20 and the breed name by containment.
        String sqlCampos = "";
        if (!wildcard.isEmpty()) {
            sqlCampos = " a.campo1 LIKE '%" + wildcard + "' OR a.campo2 LIKE '%" + wildcard + "' OR a.campo13 = '" + wildcard + "' OR a.campo4 LIKE '%" + wildcard + "%' OR a.campo20 LIKE '%" + wildcard + "%' OR r.raca LIKE '%" + wildcard + "%' ";
        }

        String sqlFilter = getPreviousSQLFilter();
        String sqlWhere = sqlFilter;
        // The "all" row filters only on sqlCampos, while the group rows also accept a group-name
        // match, so searching a group name lists that group without adding it to the "all" total.
        String sqlWhereWildcard = wildcard.isEmpty() ? sqlWhere : sqlWhere + " AND (" + sqlCampos + ") ";

        if (!wildcard.isEmpty()) {
            sqlWhere = sqlWhere + " AND ( " + sqlCampos + "OR a.campo100 LIKE '%" + wildcard + "%' ) ";
        }

        // MAX(campo100 <> '') is 0 for animals with no group and 1 for named groups; with -1 and
        // -2 on the other rows, the order is exit-date row, all, no group, then named groups by
        // name. When the search hits a group name, that group's total comes from a subquery
        // counting the holding's active animals in it, not just matching rows. HAVING total > 0
        // drops empty entries.
        Records records = database.query(
                "SELECT" +
                        " MAX(a.campo100 <> '') AS grupo_posicao," +
                        " a.campo100 AS grupo," +
                        " CASE WHEN a.campo100 = '" + "" + "' THEN '" + semGrupo + "' ELSE '" + grupo + " ' || a.campo100 END AS grupo_nome," +
                        " CASE WHEN '" + wildcard + "' <> '' AND a.campo100 LIKE '%" + wildcard + "%' THEN (SELECT COUNT(DISTINCT b._id) FROM planos AS b WHERE b.criador = a.criador AND b.expl = a.expl AND b.tipo = 1000 AND b.data_saida IS NULL AND b.campo100 = a.campo100) ELSE COUNT(DISTINCT a._id) END AS total" +
                        " FROM criadores AS c" +
                        " INNER JOIN planos AS a ON a.criador = c.nif AND a.expl = c.expl AND a.tipo = 1000 AND a.data_saida IS NULL" +
                        " INNER JOIN racas AS r ON r.id_especie = a.campo21 AND r.n_raca = a.campo23" +
                        " WHERE " + sqlWhere +
                        " GROUP BY grupo, grupo_nome" +
                        " HAVING total > 0" +
                        " UNION ALL" +
                        " SELECT" +
                        " -1 AS grupo_posicao," +
                        " 'todos-os-grupos' AS grupo," +
                        " '" + todos + "' AS grupo_nome," +
                        " COUNT(a._id) AS total" +
                        " FROM criadores AS c" +
                        " INNER JOIN planos AS a ON a.criador = c.nif AND a.expl = c.expl AND a.tipo = 1000 AND a.data_saida IS NULL" +
                        " INNER JOIN racas AS r ON r.id_especie = a.campo21 AND r.n_raca = a.campo23" +
                        " WHERE " + sqlWhereWildcard +
                        " GROUP BY grupo, grupo_nome" +
                        " HAVING total > 0" +
                        " UNION ALL" +
                        " SELECT" +
                        " -2 AS grupo_posicao," +
                        " 'com-data-saida' AS grupo," +
                        " '" + comDataSaida + "' AS grupo_nome," +
                        " COUNT(a._id) AS total" +
                        " FROM criadores AS c" +
                        " INNER JOIN planos AS a ON a.criador = c.nif AND a.expl = c.expl AND a.tipo = 1000 AND a.data_saida IS NOT NULL" +
                        " INNER JOIN racas AS r ON r.id_especie = a.campo21 AND r.n_raca = a.campo23" +
                        " WHERE '" + sqlText(pesquisa) + "' <> '' AND (" +
                        " a.campo1 = '" + sqlText(pesquisa) + "' OR " +
                        " SUBSTR(a.campo2, -15) = '" + sqlText(TextUtil.right(pesquisa, 15)) + "' )" +
                        " GROUP BY grupo, grupo_nome" +
                        " HAVING total > 0" +
                        " ORDER BY grupo_posicao, grupo");

        if (records != null) {
            records.size();
        }

        return records;
    }

    /**
     * Rows with negative grupo_posicao, the "all" and exit-date rows, pass "1 = 1" and add no
     * constraint; any other row, the empty "no group" one included, pins campo100 to its value.
     */
    @Override
    public String getSqlFilter() {
        if (selectedRecord.getAsInt("grupo_posicao") < 0) {
            return "1 = 1";
        }
        return "a.campo100 = '" + sqlText(selectedRecord.getOpt("grupo")) + "'";
    }

    /**
     * Row view showing a group's label and its animal count.
     */
    class Holder extends Content.Holder {
        private TextView textViewNome;
        private TextView textViewTotais;

        public Holder(View view) {

            super(view);

            textViewNome = view.findViewById(R.id.nome);
            textViewTotais = view.findViewById(R.id.totais);
        }

        @Override
        public void onBind(int position, Record record) {

            super.onBind(position, record);

            textViewNome.setText(record.getOpt("grupo_nome"));
            textViewTotais.setText(record.getAsInt("total") + " " + appCompatActivity.getString(R.string.animais));

            // Marks the search text in the group label.
            UIUtil.highlight(pesquisa, textViewNome);
        }
    }
}
