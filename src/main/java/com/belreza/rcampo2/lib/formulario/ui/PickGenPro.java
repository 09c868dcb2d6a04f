/*
 * Builds a three-level picker of insemination stock: species, then breed, then individual straw
 * entry. The data is ia_stock joined with racas, limited to rows with do_inseminador = 1 and
 * do_mercado = 0. preLoad empties the shared PickLists registry and adds one PickListAttribute per
 * level, in that order. Each level's listener turns the search text and the filter it is handed
 * into a full SELECT. Its setKey column names the value a chosen row is identified by.
 */
package com.belreza.rcampo2.lib.formulario.ui;

import android.content.Context;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.ui.EscolherEspecies;
import com.belreza.rcampo2.lib.ui.picklist.PickListAttribute;
import com.belreza.rcampo2.lib.ui.picklist.PickLists;

public class PickGenPro extends Pick {

    public PickGenPro(FormularioCampo campo) {
        super(campo);
    }

    @Override
    public void preLoad() {
        // PickLists is reached through static calls and also filled by PickGenProMercado, so it is
        // emptied before the levels below are added in display order.
        PickLists.clear();

        {
            final PickListAttribute attr = new PickListAttribute();
            attr.setTitle(formulario.getString(R.string.especie));
            attr.setListener(new PickListAttribute.Listener() {
                @Override
                public String onQuery(String searchString, String filtro) {
                    // A non-empty filtro is joined with AND, while an empty one adds nothing, so
                    // the fixed stock condition opens the clause; e.g. filtro "a = 1" gives "a = 1
                    // AND  semen.do_inseminador = 1 AND semen.do_mercado = 0 ".
                    String where = ( ! filtro.isEmpty() ? filtro + " AND " : filtro) +
                            " semen.do_inseminador = 1 AND semen.do_mercado = 0 ";
                    if( ! searchString.isEmpty() ) {
                        // Doubling single quotes keeps the search text inside the SQL string
                        // literal, so it's becomes it''s. Breed columns are matched too, so typing
                        // a breed name finds the species that holds it.
                        searchString = searchString.replace("'", "''");
                        where += " AND (raca.especie LIKE '%"+searchString+"%' OR raca.especie_normalizado LIKE '%"+searchString+"%' OR raca.raca LIKE '%"+searchString+"%' OR raca.raca_normalizado LIKE '%"+searchString+"%' ) ";
                    }

                    where += EscolherEspecies.buildSqlFilter("semen", "id_especie", formulario.especies, false);
                    // Only this species level appends the buildSqlFilter condition on
                    // semen.id_especie built from formulario.especies. COUNT(DISTINCT raca.n_raca)
                    // counts the breeds with matching stock per species, shown by setLine2 before
                    // the breeds label.
                    return "SELECT raca.id_especie, raca.especie, raca.especie_normalizado, COUNT(DISTINCT raca.n_raca) AS total" +
                            " FROM ia_stock AS semen INNER JOIN racas AS raca ON semen.id_especie = raca.id_especie AND semen.n_raca = raca.n_raca" +
                            " WHERE "+where+
                            " GROUP BY raca.id_especie, raca.especie_normalizado ORDER BY raca.especie_normalizado";
                }

                @Override
                public boolean podeSelecionar(Context context, String campo, Record record)
                {
                    // Returns true, so any listed row can be chosen.
                    return true;
                }
            });
            // Brace placeholders name columns of the query result; id_especie is the key column of
            // a chosen species row.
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
                            " semen.do_inseminador = 1 AND semen.do_mercado = 0 ";
                    if( ! searchString.isEmpty() ) {
                        // At the breed level the search also matches straw fields (sia, nome,
                        // nick, their normalised forms and sexado_nome), so a bull's name brings
                        // up its breed.
                        searchString = searchString.replace("'", "''");
                        where += " AND (raca.raca LIKE '%"+searchString+"%' OR raca.raca_normalizado  LIKE '%"+searchString+"%' " +
                                "OR semen.sia LIKE '%"+searchString+"%' OR semen.nome LIKE '%"+searchString+"%' " +
                                "OR semen.nome_normalizado LIKE '%"+searchString+"%' OR semen.nick LIKE '%"+searchString+"%' " +
                                "OR semen.nick_normalizado LIKE '%"+searchString+"%' OR semen.sexado_nome LIKE '%"+searchString+"%' ) ";
                    }
                    // semen.sexado is in GROUP BY, so a breed yields one row per sexado value and
                    // COUNT(*) counts the ia_stock rows in each; e.g. three rows with sexado 0 and
                    // two with sexado 1 give two rows with totals 3 and 2.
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
                            " semen.do_inseminador = 1 AND semen.do_mercado = 0 ";
                    if( ! searchString.isEmpty() ) {
                        searchString = searchString.replace("'", "''");
                        where += " AND (semen.sia LIKE '%"+searchString+"%' OR semen.nome LIKE '%"+searchString+"%' " +
                                "OR semen.nome_normalizado LIKE '%"+searchString+"%' OR semen.nick LIKE '%"+searchString+"%' " +
                                "OR semen.nick_normalizado LIKE '%"+searchString+"%' ) ";
                    }
                    // Returns individual stock rows rather than groups; IFNULL makes a missing iva
                    // read as 0, and rows are ordered by nick.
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
            // The key is ia_stock._id, which identifies a single stock row rather than a group.
            attr.setKey("_id");
            PickLists.add(attr);
        }
    }
}
