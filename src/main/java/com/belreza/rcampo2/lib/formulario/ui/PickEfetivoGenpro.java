/*
 * Builds a three-level pick list (species, then breed, then animal) over tp1000 records from
 * planos, joined to their breeder and to their breed through campo21 and campo23. The
 * package-private constructor sets up the search-parameter builder and works out which tp1000
 * columns the animal level selects. The two public constructors then set the base filter
 * sqlFilter: either breeder, holding, a date cutoff and sex, or parsed expressions. preLoad
 * registers the three levels, and every query combines sqlFrom, that base filter and the filter
 * passed to the listener.
 */
package com.belreza.rcampo2.lib.formulario.ui;

import android.content.Context;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.animal.Animal;
import com.belreza.rcampo2.lib.formulario.pesquisa.TipoAccaoParametroPesquisa;
import com.belreza.rcampo2.lib.ui.EscolherEspecies;
import com.belreza.rcampo2.lib.ui.picklist.PickListAttribute;
import com.belreza.rcampo2.lib.ui.picklist.PickLists;
import com.belreza.rcampo2.lib.util.Intervalo;
import com.belreza.rcampo2.lib.util.StringUtil;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeBase;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

import java.util.List;

public class PickEfetivoGenpro extends Pick {
    /**
     * Field initializers run after super(campo), so formulario must already be set by the Pick
     * constructor. The species restriction from buildSqlFilter is placed inside the FROM clause,
     * right after the tp1000 join.
     */
    private final String sqlFrom = " criadores AS c " +
            "INNER JOIN planos AS tp1000 ON c.nif = tp1000.criador AND c.expl = tp1000.expl AND tp1000.tipo = 1000 " +
            EscolherEspecies.buildSqlFilter("tp1000", "id_especie", formulario.especies, true) +
            " INNER JOIN racas AS raca ON raca.id_especie = tp1000.campo21 AND raca.n_raca = tp1000.campo23 ";
    private final TipoAccaoParametroPesquisa parametroPesquisa = new TipoAccaoParametroPesquisa(formulario);
    private final List<String> tp1000Campos;
    private String sqlFilter, formatoIdentificacao, sexo;

    PickEfetivoGenpro(FormularioCampo campo) {
        super(campo);

        // Ties the search parameter builder to the form type and this field's name; the breed and
        // animal queries later add the search text to it.
        parametroPesquisa.withTipo(formulario.tipo, campo.campoNome);

        // An undefined format falls back to "{campo3} {campo1} {campo13}", and every campoN token
        // in the format becomes a selected column.
        formatoIdentificacao = campo.getFormatoIdentificacao().getFormato();
        if (!campo.getFormatoIdentificacao().isDefinido())
            formatoIdentificacao = "{campo3} {campo1} {campo13}";
        tp1000Campos = TextUtil.optRegexAll(formatoIdentificacao, "campo\\d+");
        // The columns below are always added if absent, so the animal query returns them. campo5
        // feeds the second display line and the date filter, campo7 the sex filter. For the format
        // "{campo3} {campo9}" the list becomes campo3, campo9, campo1, campo2, campo13, campo5,
        // campo7.
        if (!tp1000Campos.contains("campo1"))
            tp1000Campos.add("campo1");
        if (!tp1000Campos.contains("campo2"))
            tp1000Campos.add("campo2");
        if (!tp1000Campos.contains("campo3"))
            tp1000Campos.add("campo3");
        if (!tp1000Campos.contains("campo13"))
            tp1000Campos.add("campo13");
        if (!tp1000Campos.contains("campo5"))
            tp1000Campos.add("campo5");
        if (!tp1000Campos.contains("campo7"))
            tp1000Campos.add("campo7");
    }

    public PickEfetivoGenpro(FormularioCampo campo, String sexo, Intervalo dtInterv, DateTimeLocal dtrefer) {
        this(campo);
        this.sexo = TextUtil.parseSexo(sexo);
        // The cutoff is the reference date minus the interval; only animals whose campo5 is on or
        // before that date are listed.
        DateTimeBase datetimeInicio = DateTimeLocal.instance(dtrefer).minus(dtInterv);

        // Restricts to the current holding's NIF and mark, plus a sex condition on campo7 built
        // from the parsed sex.
        this.sqlFilter = "tp1000.criador = '" + campo.formulario.exploracao.getNif() + "' AND tp1000.expl = '" + campo.formulario.exploracao.getMarca() + "' " +
                "AND tp1000.campo5 <= '" + datetimeInicio.str().date() + "' " + Animal.sqlFilterSexo("tp1000", "campo7", this.sexo);
    }

    public PickEfetivoGenpro(FormularioCampo campo, String expressoes) {
        this(campo);
        this.sqlFilter = StringUtil.parseExpressions(formulario, expressoes);
    }

    @Override
    public void preLoad() {
        PickLists.clear();

        PickListAttribute attrEspecie = new PickListAttribute();
        attrEspecie.setTitle(formulario.getString(R.string.especie));
        attrEspecie.setListener(new PickListAttribute.Listener() {
            @Override
            public String onQuery(String pesquisa, String sqlFilter) {
                // escape quotes for the SQL literals
                pesquisa = pesquisa.replace("'", "''");
                // The incoming filter is appended right after the base filter with only a space
                // between them, so when it is not empty it has to bring its own leading AND.
                String sSqlFilter = sqlFilter;
                if (!pesquisa.isEmpty())
                    sSqlFilter += " AND (raca.especie LIKE '%" + pesquisa + "%' OR raca.especie_normalizado LIKE '%" + pesquisa + "%' OR raca.raca LIKE '%" + pesquisa + "%' OR raca.raca_normalizado LIKE '%" + pesquisa + "%' )";

                String sql = "SELECT raca.id_especie, raca.especie, raca.especie_normalizado, COUNT(DISTINCT raca.n_raca) AS total FROM " + sqlFrom + " WHERE " + PickEfetivoGenpro.this.sqlFilter + " " + sSqlFilter + " GROUP BY raca.id_especie, raca.especie, raca.especie_normalizado ORDER BY raca.especie_normalizado";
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
                String sSqlFilter = sqlFilter;
                if (!pesquisa.isEmpty()) {
                    // The parameter builder gets the unescaped text. Only the fallback clause,
                    // built after escaping, uses the escaped copy.
                    String parametroId = parametroPesquisa.withPesquisa(pesquisa).build();
                    // escape quotes for the SQL literals
                    pesquisa = pesquisa.replace("'", "''");
                    if (parametroId == null || parametroId.isEmpty())
                        parametroId = "tp1000.campo3 LIKE '%" + pesquisa + "%' OR tp1000.campo1 LIKE '%" + pesquisa + "' OR tp1000.campo13 LIKE '" + pesquisa + "' ";
                    sSqlFilter += " AND (raca.raca LIKE '%" + pesquisa + "%' OR raca.raca_normalizado  LIKE '%" + pesquisa + "%' OR " + parametroId + " )";
                }
                // COUNT(*) here counts animal records per breed, which the second line shows as
                // "{total} animals".
                String sql = "SELECT raca.id_especie, raca.especie, raca.especie_normalizado, raca.n_raca, raca.raca, raca.raca_normalizado, COUNT(*) AS total FROM " + sqlFrom + " WHERE " + PickEfetivoGenpro.this.sqlFilter + " " + sSqlFilter + " GROUP BY raca.id_especie, raca.especie, raca.especie_normalizado, raca.n_raca, raca.raca, raca.raca_normalizado ORDER BY raca.raca_normalizado";
                return sql;
            }

            @Override
            public boolean podeSelecionar(Context ctx, String pesquisa, Record record) {
                return true;
            }
        });
        attrRaca.setLine("{raca}");
        attrRaca.setLine2("{especie} {total} " + formulario.getString(R.string.animais).toLowerCase());
        attrRaca.setKey("n_raca");
        PickLists.add(attrRaca);

        PickListAttribute attrAnimal = new PickListAttribute();
        // The title follows the sex parsed in the constructor: M, F, or neither when no sex was
        // given.
        if (sexo != null && sexo.equalsIgnoreCase("M"))
            attrAnimal.setTitle(formulario.getString(R.string.progenitor));
        else if (sexo != null && sexo.equalsIgnoreCase("F"))
            attrAnimal.setTitle(formulario.getString(R.string.progenitora));
        else
            attrAnimal.setTitle(formulario.getString(R.string.animal));
        attrAnimal.setListener(new PickListAttribute.Listener() {
            @Override
            public String onQuery(String pesquisa, String sqlFilter) {
                String sSqlFilter = sqlFilter;
                if (!pesquisa.isEmpty()) {
                    String parametroId = parametroPesquisa.withPesquisa(pesquisa).build();
                    // escape quotes for the SQL literals
                    pesquisa = pesquisa.replace("'", "''");
                    if (parametroId == null || parametroId.isEmpty())
                        parametroId = "tp1000.campo3 LIKE '%" + pesquisa + "%' OR tp1000.campo1 LIKE '%" + pesquisa + "' OR tp1000.campo13 LIKE '" + pesquisa + "' ";
                    sSqlFilter += " AND (" + parametroId + ") ";
                }
                // Prefixing "planos" to the row id makes the returned key text such as "planos42"
                // rather than a bare number.
                String sql = "SELECT 'planos' || tp1000._id AS _id, raca.id_especie, raca.especie, raca.especie_normalizado, raca.n_raca, raca.raca, raca.raca_normalizado, c.nome as criador_nome, tp1000.criador, tp1000.expl, ";

                // Writes a comma after every column but the last, so "FROM" follows cleanly. With
                // [campo3, campo1] this yields "tp1000.campo3, tp1000.campo1 ".
                if (tp1000Campos != null) {
                    for (int i = 0; i < tp1000Campos.size(); ++i) {
                        String campo = tp1000Campos.get(i);
                        if (i < tp1000Campos.size() - 1)
                            sql += "tp1000." + campo + ", ";
                        else
                            sql += "tp1000." + campo + " ";
                    }
                }
                sql += "FROM " + sqlFrom + " WHERE " + PickEfetivoGenpro.this.sqlFilter + " " + sSqlFilter + " ORDER BY tp1000.criador, tp1000.expl";
                return sql;
            }

            @Override
            public boolean podeSelecionar(Context ctx, String pesquisa, Record record) {
                return true;
            }
        });
        attrAnimal.setLine(formatoIdentificacao);
        // The second line relies on criador, expl and campo5, which the query above always
        // selects.
        attrAnimal.setLine2("{criador} {expl} " + formulario.getString(R.string.dn) + ": {campo5} {raca}");
        attrAnimal.setKey("_id");
        PickLists.add(attrAnimal);
    }
}
