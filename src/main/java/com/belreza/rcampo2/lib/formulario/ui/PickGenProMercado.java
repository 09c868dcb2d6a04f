/*
 * Builds the same species, breed and straw levels as PickGenPro, but over market stock: rows of
 * ia_stock with do_inseminador = 0 and do_mercado = 1. It also adds a top menu entry for creating
 * a new semen record. preLoad empties the shared PickLists registry, adds the three
 * PickListAttribute levels in order, then adds the PickListTopMenu. Each level's listener builds
 * its SELECT from the search text and the filter handed in. The menu opens
 * FormularioCriarNovoSemen with the current species and breed selection, the search text and
 * formulario.especies.
 */
package com.belreza.rcampo2.lib.formulario.ui;

import android.content.Context;
import android.content.Intent;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.formularioCriarNovoSemen.FormularioCriarNovoSemen;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.ui.EscolherEspecies;
import com.belreza.rcampo2.lib.ui.picklist.PickList;
import com.belreza.rcampo2.lib.ui.picklist.PickListAttribute;
import com.belreza.rcampo2.lib.ui.picklist.PickListAttributes;
import com.belreza.rcampo2.lib.ui.picklist.PickListTopMenu;
import com.belreza.rcampo2.lib.ui.picklist.PickLists;

public class PickGenProMercado extends Pick {

    public PickGenProMercado(FormularioCampo campo) {
        super(campo);
    }

    @Override
    public void preLoad() {
        // PickLists is reached through static calls and is also filled by PickGenPro, so it is
        // emptied before the levels and the menu are added.
        PickLists.clear();

        {
            final PickListAttribute attr = new PickListAttribute();
            attr.setTitle(formulario.getString(R.string.especie));
            attr.setListener(new PickListAttribute.Listener() {
                @Override
                public String onQuery(String searchString, String filtro) {
                    // The flags are the reverse of PickGenPro's, so inseminator stock is excluded
                    // here. An empty filtro adds nothing, and a non-empty one is followed by AND.
                    String where = ( ! filtro.isEmpty() ? filtro + " AND " : filtro) +
                            " semen.do_inseminador = 0 AND semen.do_mercado = 1 ";
                    if( ! searchString.isEmpty() ) {
                        // Quotes are doubled to stay inside the SQL literal (it's becomes it''s);
                        // both species and breed columns are matched.
                        searchString = searchString.replace("'", "''");
                        where += " AND (raca.especie LIKE '%"+searchString+"%' OR raca.especie_normalizado LIKE '%"+searchString+"%' OR raca.raca LIKE '%"+searchString+"%' OR raca.raca_normalizado LIKE '%"+searchString+"%' ) ";
                    }

                    where += EscolherEspecies.buildSqlFilter("semen", "id_especie", formulario.especies, false);
                    // Only this level appends the species condition from formulario.especies. Rows
                    // are grouped per species, with total counting the distinct breeds that have
                    // market stock, as shown by setLine2.
                    return "SELECT raca.id_especie, raca.especie, raca.especie_normalizado, COUNT(DISTINCT raca.n_raca) AS total" +
                            " FROM ia_stock AS semen INNER JOIN racas AS raca ON semen.id_especie = raca.id_especie AND semen.n_raca = raca.n_raca" +
                            " WHERE "+where+
                            " GROUP BY raca.id_especie, raca.especie_normalizado ORDER BY raca.especie_normalizado";
                }

                @Override
                public boolean podeSelecionar(Context context, String campo, Record record)
                {
                    return true;
                }
            });
            attr.setLine("{especie}");
            attr.setLine2("{total} " + formulario.getString(R.string.racas));
            attr.setKey("id_especie");
            PickLists.add(attr);
        }

        {
            final PickListAttribute attr = new PickListAttribute();
            attr.setTitle(formulario.getString(R.string.raca));
            attr.setListener(new PickListAttribute.Listener() {
                @Override
                public String onQuery(String searchString, String filtro) {
                    String where = ( ! filtro.isEmpty() ? filtro + " AND " : filtro) +
                            " semen.do_inseminador = 0 AND semen.do_mercado = 1 ";
                    if( ! searchString.isEmpty() ) {
                        // Besides breed names, the search matches straw fields such as sia, nome,
                        // nick and sexado_nome, so a bull's name brings up the breed it belongs
                        // to.
                        searchString = searchString.replace("'", "''");
                        where += " AND (raca.raca LIKE '%"+searchString+"%' OR raca.raca_normalizado  LIKE '%"+searchString+"%' " +
                                "OR semen.sia LIKE '%"+searchString+"%' OR semen.nome LIKE '%"+searchString+"%' " +
                                "OR semen.nome_normalizado LIKE '%"+searchString+"%' OR semen.nick LIKE '%"+searchString+"%' " +
                                "OR semen.nick_normalizado LIKE '%"+searchString+"%' OR semen.sexado_nome LIKE '%"+searchString+"%' ) ";
                    }
                    // Grouping on semen.sexado splits a breed into one row per sexado value; e.g.
                    // a breed with 4 rows of sexado 0 and 1 row of sexado 1 is listed twice, with
                    // totals 4 and 1.
                    return "SELECT raca.id_especie, raca.especie, raca.especie_normalizado, raca.n_raca, raca.raca, raca.raca_normalizado, " +
                            "COUNT(*) AS total, semen.sexado " +
                            " FROM ia_stock AS semen INNER JOIN racas AS raca ON semen.id_especie = raca.id_especie AND semen.n_raca = raca.n_raca " +
                            " WHERE "+where+
                            " GROUP BY raca.n_raca, raca.raca_normalizado, raca.id_especie, raca.especie_normalizado, semen.sexado ORDER BY raca.raca_normalizado";
                }

                @Override
                public boolean podeSelecionar(Context context, String campo, Record record)
                {
                    return true;
                }
            });
            attr.setLine("{raca}");
            attr.setLine2("{especie} {total} " + formulario.getString(R.string.semen_es));
            attr.setKey("n_raca");
            PickLists.add(attr);
        }

        {
            final PickListAttribute attr = new PickListAttribute();
            attr.setTitle(formulario.getString(R.string.semen));
            attr.setListener(new PickListAttribute.Listener() {
                @Override
                public String onQuery(String searchString, String filtro) {
                    String where = ( ! filtro.isEmpty() ? filtro + " AND " : filtro) +
                            " semen.do_inseminador = 0 AND semen.do_mercado = 1 ";
                    if( ! searchString.isEmpty() ) {
                        searchString = searchString.replace("'", "''");
                        where += " AND (semen.sia LIKE '%"+searchString+"%' OR semen.nome LIKE '%"+searchString+"%' " +
                                "OR semen.nome_normalizado LIKE '%"+searchString+"%' OR semen.nick LIKE '%"+searchString+"%' " +
                                "OR semen.nick_normalizado LIKE '%"+searchString+"%' ) ";
                    }
                    // Ungrouped rows carrying price, touro_id and iva, with IFNULL turning a NULL
                    // iva into 0; ordered by nick.
                    return "SELECT semen._id, raca.id_especie, raca.especie, raca.especie_normalizado, " +
                            "raca.n_raca, raca.raca, raca.raca_normalizado, " +
                            "semen.sia, semen.nome, semen.nome_normalizado, semen.nick, semen.nick_normalizado, " +
                            "semen.quantidade, semen.sexado, semen.touro_id, " +
                            "semen.preco,IFNULL(semen.iva, 0) AS iva," +
                            "semen.sexado_nome" +
                            " FROM ia_stock AS semen INNER JOIN racas AS raca ON semen.id_especie = raca.id_especie AND semen.n_raca = raca.n_raca " +
                            " WHERE "+where+
                            " ORDER BY semen.nick";
                }

                @Override
                public boolean podeSelecionar(Context context, String campo, Record record)
                {
                    return true;
                }
            });
            attr.setLine("{nick} {sia} {nome}");
            attr.setLine2("{raca}");
            // Each straw row is identified by ia_stock._id.
            attr.setKey("_id");
            PickLists.add(attr);
        }

        // The menu entry is labelled with the criar_novo and novo strings and is added after the
        // three levels.
        PickLists.add(new PickListTopMenu(formulario.getString(R.string.criar_novo), formulario.getString(R.string.novo))
        {
            @Override
            public void click(PickLists picklists, PickList picklist)
            {
                // Takes the species and breed keys from the current PickListAttributes selection
                // and passes them on unchanged.
                String id_especie = PickListAttributes.getSelected().get("id_especie");
                String n_raca = PickListAttributes.getSelected().get("n_raca");

                Intent intent = new Intent(picklists, FormularioCriarNovoSemen.class);

                intent.putExtra("id_especie", id_especie);
                intent.putExtra("n_raca", n_raca);
                // The flags match the market stock this picker lists, and the current search text
                // goes under the input extra.
                intent.putExtra("do_inseminador", false);
                intent.putExtra("do_mercado", true);
                intent.putExtra("input", picklists.getPesquisaText());
                intent.putIntegerArrayListExtra("especies", formulario.especies);

                // Launched from the PickLists activity for a result, with request code 0.
                picklists.startActivityForResult(intent, 0);
            }
        });
    }
}
