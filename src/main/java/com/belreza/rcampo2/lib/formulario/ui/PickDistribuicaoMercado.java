/*
 * Builds a three-level pick list (species, then breed, then semen) over semen stock rows with
 * do_inseminador = 0 and ativo = 1, and adds top-menu actions for an unknown value, creating new
 * semen and filtering by occurrences. Each level's query LEFT JOINs the occurrences table through
 * getSqlInnerJoinOcorrencias, so every row also carries total_ocorrencias. The join reads
 * dataParto each time a query is built, but mostrarFiltroComOcorrencias must be called before
 * preLoad, because the occurrences menu is only added if the flag is already set then.
 */
package com.belreza.rcampo2.lib.formulario.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.formularioCriarNovoSemen.FormularioCriarNovoSemen;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.ui.EscolherEspecies;
import com.belreza.rcampo2.lib.ui.picklist.PickList;
import com.belreza.rcampo2.lib.ui.picklist.PickListAttribute;
import com.belreza.rcampo2.lib.ui.picklist.PickListAttributes;
import com.belreza.rcampo2.lib.ui.picklist.PickListTopMenu;
import com.belreza.rcampo2.lib.ui.picklist.PickLists;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

public class PickDistribuicaoMercado extends Pick {
    /**
     * Null until setDataParto is called; while it is null or has no date, the occurrences join
     * matches nothing and the occurrences toggle refuses to switch.
     */
    private DateTimeLocal dataParto;
    private boolean shouldShowOcorrencias;

    public PickDistribuicaoMercado(FormularioCampo campo) {
        super(campo);
    }

    public void setDataParto(Object dataParto) {
        this.dataParto = DateTimeLocal.instance(dataParto);
    }

    public void mostrarFiltroComOcorrencias(boolean shouldShowOcorrencias) {
        this.shouldShowOcorrencias = shouldShowOcorrencias;
    }

    /**
     * Builds the occurrences join shared by all three levels. It is a LEFT JOIN so semen rows with
     * no matching occurrence are still listed, with o.id null.
     */
    private String getSqlInnerJoinOcorrencias() {
        // The cow is the SIA from the form's tp1000 record, and the bull is the stock SIA with its
        // spaces removed, so a stock value such as "AB 12" matches an occurrence stored as "AB12".
        String sSqlInnerJoinOcorrencias = "LEFT JOIN ocorrencias AS o ON o.vaca = '" + formulario.formularioTp1000.optSia(false) + "' AND o.touro = REPLACE(semen.sia, ' ', '') ";
        // Appending "1 = 0" keeps the join but lets no row match, so total_ocorrencias is 0 on
        // every row and an "o.id IS NOT NULL" filter would return nothing.
        if (dataParto == null || !dataParto.hasDateTime()) {
            sSqlInnerJoinOcorrencias += " AND 1 = 0 ";
        } else {
            // Keeps only occurrences whose date plus 265 to 295 days covers the birth date; an
            // occurrence 280 days before the birth date matches, one 300 days before does not.
            sSqlInnerJoinOcorrencias += " AND '" + dataParto.str().date() + "' BETWEEN DATE(o.data_ocorrencia, '+265 day') AND DATE(o.data_ocorrencia, '+295 day') ";
        }
        return sSqlInnerJoinOcorrencias;
    }

    @Override
    public void preLoad() {
        // Empties the shared registry before the attributes and menus below are added again, so
        // entries from an earlier load do not stay.
        PickLists.clear();

        PickListAttribute attrEspecie = new PickListAttribute();
        attrEspecie.setTitle(formulario.getString(R.string.especie));
        attrEspecie.setListener(new PickListAttribute.Listener() {
            @Override
            public String onQuery(String pesquisa, String sqlFilter) {
                // escape quotes for the SQL literals
                pesquisa = pesquisa.replace("'", "''");
                // An empty incoming filter adds no leading AND; otherwise the base stock
                // conditions are ANDed after it.
                String sSqlFilter = sqlFilter.isEmpty() ? "" : sqlFilter + " AND ";
                sSqlFilter += " semen.do_inseminador = 0 AND semen.ativo = 1 ";
                if (!pesquisa.isEmpty())
                    sSqlFilter += " AND (raca.especie LIKE '%" + pesquisa + "%' OR raca.especie_normalizado LIKE '%" + pesquisa + "%' OR raca.raca LIKE '%" + pesquisa + "%' OR raca.raca_normalizado LIKE '%" + pesquisa + "%' ) ";

                // Narrows the rows to the species held in formulario.especies, added after the
                // search clause.
                sSqlFilter += EscolherEspecies.buildSqlFilter("semen", "id_especie", formulario.especies, false);

                // Groups stock by species and counts distinct breeds and distinct occurrence ids.
                // DISTINCT is needed because each joined occurrence repeats the stock row.
                String sql = "SELECT raca.id_especie, raca.especie, " +
                        "raca.especie_normalizado, " +
                        "COUNT(DISTINCT raca.n_raca) AS total, COUNT(DISTINCT o.id) AS total_ocorrencias" +
                        " FROM ia_stock AS semen " +
                        "INNER JOIN racas AS raca ON semen.id_especie = raca.id_especie AND semen.n_raca = raca.n_raca " + getSqlInnerJoinOcorrencias() + " WHERE " + sSqlFilter + " " +
                        "GROUP BY raca.id_especie, raca.especie, raca.especie_normalizado " +
                        "ORDER BY raca.especie_normalizado";

                return sql;
            }

            @Override
            public boolean podeSelecionar(Context ctx, String pesquisa, Record record) {
                return true;
            }
        });
        attrEspecie.setLine("{especie}");
        attrEspecie.setLine2("{total} " + formulario.getString(R.string.racas));
        attrEspecie.setKey("id_especie");
        PickLists.add(attrEspecie);

        PickListAttribute attrRaca = new PickListAttribute();
        attrRaca.setTitle(formulario.getString(R.string.raca));
        attrRaca.setListener(new PickListAttribute.Listener() {
            @Override
            public String onQuery(String pesquisa, String sqlFilter) {
                // escape quotes for the SQL literals
                pesquisa = pesquisa.replace("'", "''");
                String sSqlFilter = sqlFilter.isEmpty() ? "" : sqlFilter + " AND ";
                sSqlFilter += " semen.do_inseminador = 0 AND semen.ativo = 1 ";
                if (!pesquisa.isEmpty())
                    sSqlFilter += " AND (raca.raca LIKE '%" + pesquisa + "%' OR raca.raca_normalizado  LIKE '%" + pesquisa + "%' OR " +
                            " semen.sia LIKE '%" + pesquisa + "%' OR semen.nome LIKE '%" + pesquisa + "%' OR semen.nome_normalizado LIKE '%" + pesquisa + "%' OR " +
                            " semen.nick LIKE '%" + pesquisa + "%' OR semen.nick_normalizado LIKE '%" + pesquisa + "%' OR semen.sexado_nome LIKE '%" + pesquisa + "%' ) ";

                // semen.sexado is in the grouping, so a breed with both sexed and unsexed stock
                // shows as two rows, each with its own count of stock ids.
                String sql = "SELECT raca.id_especie, raca.especie, " +
                        "raca.especie_normalizado," +
                        " raca.n_raca, raca.raca, raca.raca_normalizado, semen.sexado, COUNT(DISTINCT semen._id) AS total, COUNT(DISTINCT o.id) AS total_ocorrencias" +
                        " FROM ia_stock AS semen " +
                        "INNER JOIN racas AS raca ON semen.id_especie = raca.id_especie AND semen.n_raca = raca.n_raca " + getSqlInnerJoinOcorrencias() + " WHERE " + sSqlFilter + " " +
                        "GROUP BY raca.id_especie, raca.especie, raca.especie_normalizado, raca.n_raca, raca.raca, raca.raca_normalizado, semen.sexado " +
                        "ORDER BY raca.raca_normalizado";

                return sql;
            }

            @Override
            public boolean podeSelecionar(Context ctx, String pesquisa, Record record) {
                return true;
            }
        });
        attrRaca.setLine("{raca}");
        attrRaca.setLine2("{especie} {total} " + formulario.getString(R.string.semen_es));
        attrRaca.setKey("n_raca");
        PickLists.add(attrRaca);

        PickListAttribute attrSemen = new PickListAttribute();
        attrSemen.setTitle(formulario.getString(R.string.semen));
        attrSemen.setListener(new PickListAttribute.Listener() {
            @Override
            public String onQuery(String pesquisa, String sqlFilter) {
                // escape quotes for the SQL literals
                pesquisa = pesquisa.replace("'", "''");
                String sSqlFilter = sqlFilter.isEmpty() ? "" : sqlFilter + " AND ";
                sSqlFilter += " semen.do_inseminador = 0 AND semen.ativo = 1 ";
                if (!pesquisa.isEmpty())
                    sSqlFilter += " AND (semen.sia LIKE '%" + pesquisa + "%' OR semen.nome LIKE '%" + pesquisa + "%' OR semen.nome_normalizado LIKE '%" + pesquisa + "%' OR " +
                            " semen.nick LIKE '%" + pesquisa + "%' OR semen.nick_normalizado LIKE '%" + pesquisa + "%' ) ";

                // Grouping by semen._id gives one row per stock record even when several
                // occurrences join to it, and IFNULL turns a missing iva into 0.
                String sql = "SELECT semen._id, raca.id_especie, raca.especie, "
                        + "raca.especie_normalizado, raca.n_raca, raca.raca, "
                        + "raca.raca_normalizado, semen.sia, semen.nome, "
                        + "semen.nome_normalizado, semen.nick, semen.nick_normalizado, "
                        + "semen.quantidade, semen.sexado, semen.touro_id, semen.preco,"
                        + "IFNULL(semen.iva, 0) AS iva,"
                        + "semen.sexado_nome, COUNT(DISTINCT o.id) AS total_ocorrencias"
                        + " FROM ia_stock AS semen "
                        + "INNER JOIN racas AS raca ON semen.id_especie = raca.id_especie AND semen.n_raca = raca.n_raca " + getSqlInnerJoinOcorrencias()
                        + " WHERE " + sSqlFilter + " " +
                        "GROUP BY semen._id ORDER BY semen.nick";

                return sql;
            }

            @Override
            public boolean podeSelecionar(Context ctx, String pesquisa, Record record) {
                return true;
            }
        });
        attrSemen.setLine("{nick} {sia} {nome}");
        attrSemen.setLine2("{raca}");
        attrSemen.setKey("_id");
        PickLists.add(attrSemen);

        // The unknown option is offered to every project except "eexpl".
        if (!user.isProject("eexpl")) {
            PickLists.add(new PickListTopMenu(formulario.getString(R.string.desconhecido), formulario.getString(R.string.desc_)) {
                @Override
                public void click(PickLists pickLists, PickList pickList) {
                    // Reuses the extras this picker was opened with, so the caller gets them back
                    // along with _id "0" and value "0;Desconhecido" in the same "id;label" form.
                    Bundle extras = pickLists.getIntent().getExtras();

                    extras.putString("_id", "0");
                    extras.putString("value", "0" + ";" + "Desconhecido");

                    Intent returnIntent = new Intent().putExtras(extras);
                    pickLists.setResult(Activity.RESULT_OK, returnIntent);

                    pickLists.finish();
                }
            });
        }
        // Creating new semen is offered when any of the three conditions holds.
        if (user.podeAbrirTouros()
                || user.isProject("eexpl")
                || (user.isProject("contrastes") && user.isEntidade("EABL", "ACRM", "CAVCC"))) {
            PickLists.add(new PickListTopMenu(formulario.getString(R.string.criar_novo), formulario.getString(R.string.novo)) {
                @Override
                public void click(PickLists pickLists, PickList pickList) {
                    // Passes the species and breed already chosen in the picker, with the current
                    // search text, so the new-semen form opens prefilled.
                    String especieId = PickListAttributes.getSelected().get("id_especie");
                    String nRaca = PickListAttributes.getSelected().get("n_raca");

                    Intent intent = new Intent(pickLists, FormularioCriarNovoSemen.class);
                    intent.putExtra("id_especie", especieId);
                    intent.putExtra("n_raca", nRaca);
                    intent.putExtra("do_inseminador", false);
                    intent.putExtra("input", pickLists.getPesquisaText());
                    intent.putIntegerArrayListExtra("especies", formulario.especies);
                    pickLists.startActivityForResult(intent, 0);
                }
            });
        }
        if (shouldShowOcorrencias) {
            PickLists.add(new PickListTopMenu(formulario.getString(R.string.ocorrencias), formulario.getString(R.string.ocorr)) {
                // State of this menu item only; it persists across clicks and starts at 0, meaning
                // all rows are shown.
                private int current = 0;

                @Override
                public void click(PickLists pickLists, PickList pickList) {
                    // Without a birth date the join can match nothing, so the toggle shows a
                    // message and leaves state, title and filter as they were.
                    if (dataParto == null || !dataParto.hasDateTime()) {
                        formulario.toastLong(R.string.indique_a_data_de_parto);
                        return;
                    }
                    // toggles between all (0) and only with occurrences (1)
                    current = current >= 1 ? 0 : current + 1;
                    if (current == 0) {
                        viewMenuItem.setTitle(formulario.getString(R.string.ocorrencias));
                        viewMenuItem.setTitleCondensed(formulario.getString(R.string.ocorr));
                        formulario.toastLong(R.string.a_mostrar_todos);
                        // Filter "" shows every row; "o.id IS NOT NULL" keeps only rows that
                        // joined at least one occurrence inside the birth-date window.
                        setFilter("");
                    } else {
                        viewMenuItem.setTitle(formulario.getString(R.string.todos));
                        viewMenuItem.setTitleCondensed(formulario.getString(R.string.todos));
                        formulario.toastLong(R.string.com_ocorrencias);
                        setFilter("o.id IS NOT NULL");
                    }

                    // Reloads the current level with the new filter and redraws it; without this
                    // the list would keep showing the previous result.
                    load(pickLists, pickList);
                    pickList.refresh();
                }
            });
        }
    }
}
