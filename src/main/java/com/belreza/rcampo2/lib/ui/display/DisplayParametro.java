package com.belreza.rcampo2.lib.ui.display;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Display parameters of one action type for one output ("monitor" or "pdf") and one reference
 * ("registos" or "plano"), read from parametros_display_user: which fields to show, in which
 * order, with their titles, sizes and styles. Each parameter is a Record (campo, titulo,
 * tamanho, estilo, titulo_estilo, ordem, ordem_vertical...). getDados and getPlano fetch the
 * records to show, naming each column after its parameter's campo with dots as underscores, so
 * "tp1000.campo13" is read back as "tp1000_campo13".
 */
public class DisplayParametro {

    /** Animal records are the action type 1000, joined to records and plans as "tp1000". */
    private static final int TIPO_ANIMAL = 1000;

    /**
     * A field column, optionally after a table alias: "campo5", "tcampo5", "tp1000_campo13",
     * "dados_campo74". Group 1 is the alias, group 2 the field number.
     */
    private static final Pattern COLUNA_CAMPO = Pattern.compile("^(?:(.+)_)?t?campo0*(\\d+)$", Pattern.CASE_INSENSITIVE);

    private final Context context;
    private final Database database;
    private final int tipo;
    private final String campotipo;
    private final String displayType;
    private Integer maxColumns;
    private Record parametroTitulos;
    private Record parametro1000Titulos;

    /** Column of the shown records whose true value marks a row to colour; null colours none. */
    protected String colorifyField;
    /** The loaded parameters, shared: changes made to them by subclasses stay. */
    protected Records parametrosDisplay;
    /** Size given to parameters without their own. */
    protected float tamanhoDefault = 0f;

    /**
     * Without a type or display: only parseOpcoesSelecao and the title lookups are of use.
     */
    public DisplayParametro(Context context) {
        this(context, 0, "", "");
    }

    /**
     * @param plano       action type id (parametros._id)
     * @param campotipo   reference of the display: "registos" or "plano"
     * @param displayType output: "monitor" or "pdf"
     */
    public DisplayParametro(Context context, int plano, String campotipo, String displayType) {
        this.context = context;
        this.database = User.instance(context).getDatabase();
        this.tipo = plano;
        this.campotipo = campotipo != null ? campotipo : "";
        this.displayType = displayType != null ? displayType : "";
    }

    public float getTamanhoDefault() {
        return tamanhoDefault;
    }

    public void setTamanhoDefault(float tamanhoDefault) {
        this.tamanhoDefault = tamanhoDefault;
    }

    /**
     * Keeps only the first maxColumns parameters (null or non-positive: all). The parameters are
     * read again on the next getParametros.
     */
    public void setMaxColumns(Integer maxColumns) {
        this.maxColumns = maxColumns;
        this.parametrosDisplay = null;
    }

    /**
     * Loaded once, in ordem order and then by field number ("tcampo2" before "tcampo10"). Rows
     * without campo are skipped. Columns left empty keep Parametro's defaults (estilo "N",
     * titulo_estilo "B", ...). When nothing is configured, "plano" shows the house number and
     * the animal, and "registos" the animal and every field the action type gives a title.
     */
    public Records getParametros() {
        if (parametrosDisplay != null) return parametrosDisplay;

        parametrosDisplay = new Records();
        Parametro parametro = new Parametro();

        Records rows = query(
                "SELECT campo, tamanho, estilo, titulo, titulo_estilo, tipo_dado, ordem, ordem_vertical, ordem_vertical_sort, " +
                "REPLACE(REPLACE(campo, 'tcampo', ''), 'tp1000.campo', '')+0 AS n_campo " +
                "FROM parametros_display_user WHERE tipo_val = ? AND id_param = ? AND ref = ? " +
                "ORDER BY ordem, n_campo",
                displayType, String.valueOf(tipo), campotipo);

        for (Record row : rows) {
            if (!TextUtil.have(TextUtil.trim(row.get("campo")))) continue;

            for (String coluna : row.getColumns()) {
                if (row.hasValue(coluna)) parametro.set(coluna, row.get(coluna));
            }
            parametro.set("campo", row.get("campo").trim());
            adicionar(parametro.build());
        }

        if (parametrosDisplay.isEmpty()) adicionarPorDefeito(parametro);

        return parametrosDisplay;
    }

    private void adicionar(Record parametro) {
        if (maxColumns == null || maxColumns <= 0 || parametrosDisplay.size() < maxColumns) {
            parametrosDisplay.add(parametro);
        }
    }

    private void adicionarPorDefeito(Parametro parametro) {
        switch (campotipo) {
            case "plano":
                parametro.set("campo", "tp1000.campo13");
                parametro.set("n_campo", "13");
                parametro.set("titulo", context.getString(R.string.n_casa));
                parametro.set("tipo_dado", "int");
                parametro.set("ordem_vertical", "0");
                adicionar(parametro.build());

                parametro.set("campo", "animal");
                parametro.set("titulo", context.getString(R.string.animal));
                parametro.set("ordem", "1");
                parametro.set("ordem_vertical", "1");
                adicionar(parametro.build());
                break;

            case "registos":
                parametro.set("campo", "animal");
                parametro.set("titulo", context.getString(R.string.animal));
                adicionar(parametro.build());

                // campoN columns of the action type's parametros row, in field order
                TreeMap<Integer, String> titulos = new TreeMap<>();
                Record parametroTitulos = getParametroTitulos();
                for (String coluna : parametroTitulos.getColumns()) {
                    Matcher matcher = COLUNA_CAMPO.matcher(coluna);
                    if (matcher.matches() && matcher.group(1) == null && parametroTitulos.hasValue(coluna)) {
                        titulos.put(Integer.parseInt(matcher.group(2)), parametroTitulos.get(coluna).trim());
                    }
                }
                for (Map.Entry<Integer, String> titulo : titulos.entrySet()) {
                    parametro.set("campo", "campo" + titulo.getKey());
                    parametro.set("n_campo", String.valueOf(titulo.getKey()));
                    parametro.set("titulo", titulo.getValue());
                    parametro.set("ordem", String.valueOf(titulo.getKey()));
                    adicionar(parametro.build());
                }
                break;
        }
    }

    /**
     * The action type's parametros row, whose campoN columns hold the field titles. Empty when
     * the type is unknown.
     */
    public Record getParametroTitulos() {
        if (parametroTitulos == null) parametroTitulos = getTitulos(tipo);
        return parametroTitulos;
    }

    /**
     * The same for the animal type 1000, whose titles name the "tp1000." fields.
     */
    public Record getParametro1000Titulos() {
        if (parametro1000Titulos == null) parametro1000Titulos = getTitulos(TIPO_ANIMAL);
        return parametro1000Titulos;
    }

    private Record getTitulos(int id) {
        Records rows = query("SELECT * FROM parametros WHERE _id = ?", String.valueOf(id));
        return rows.have() ? rows.getFirst() : new Record();
    }

    /**
     * Replaces, in place, each field value that is a selection option code by the option's label
     * (parametros_select). Columns are matched by field number: "tp1000_campoN" takes the options
     * of the animal type 1000, any other "campoN", "tcampoN" or "alias_campoN" those of
     * tipoAccaoId. Values without an option, and other columns, are left as they are. Returns the
     * same records.
     */
    public Records parseOpcoesSelecao(int tipoAccaoId, Records records) {
        if (records == null || records.isEmpty()) return records;

        // "tipo:campoN:val" -> label
        Map<String, String> opcoes = new HashMap<>();
        Records rows = query("SELECT tipo, campo, val, label FROM parametros_select WHERE tipo IN (?, ?)",
                String.valueOf(tipoAccaoId), String.valueOf(TIPO_ANIMAL));
        for (Record row : rows) {
            Matcher matcher = COLUNA_CAMPO.matcher(row.getOpt("campo").trim());
            if (!matcher.matches() || matcher.group(1) != null) continue;
            opcoes.put(row.getOpt("tipo") + ":campo" + Integer.parseInt(matcher.group(2)) + ":" + row.getOpt("val"), row.getOpt("label"));
        }
        if (opcoes.isEmpty()) return records;

        for (Record record : records) {
            for (String coluna : record.getColumns()) {
                Matcher matcher = COLUNA_CAMPO.matcher(coluna);
                if (!matcher.matches()) continue;

                int tipoColuna = ("tp" + TIPO_ANIMAL).equalsIgnoreCase(matcher.group(1)) ? TIPO_ANIMAL : tipoAccaoId;
                String label = opcoes.get(tipoColuna + ":campo" + Integer.parseInt(matcher.group(2)) + ":" + record.getOpt(coluna));
                if (label != null) record.set(coluna, label);
            }
        }

        return records;
    }

    /**
     * One page of records (table dados) with a column per parameter, plus "_animal". sqlWhere
     * reads the records table as "dados" and the animal as "tp1000".
     *
     * @param sqlCampos extra SELECT columns, or null for the parameters' columns only
     */
    public Records getDados(String sqlCampos, String sqlWhere, int limit, int offset) {
        return getRegistos("dados", "", sqlCampos, sqlWhere, limit, offset);
    }

    /**
     * One page of plan rows (table planos) with a column per parameter, plus "_animal". sqlWhere
     * reads the plan as "planos", the animal as "tp1000" and the plan's record, if any, as
     * "dados".
     *
     * @param sqlCampos extra SELECT columns, or null for the parameters' columns only
     */
    public Records getPlano(String sqlCampos, String sqlWhere, int limit, int offset) {
        String joinDados = " LEFT JOIN dados ON dados.criador = planos.criador AND dados.expl = planos.expl" +
                " AND dados.tipo = planos.tipo AND dados.data_acont = planos.data_acont AND dados.animal = planos.animal";
        return getRegistos("planos", joinDados, sqlCampos, sqlWhere, limit, offset);
    }

    /**
     * Sorted by the parameters with an ordem_vertical (in that order; "int" fields as numbers),
     * then by the table's _id so pages do not overlap. A "__position" parameter has no column:
     * it gets the row's position in the whole list, counting from 1.
     */
    private Records getRegistos(String tabela, String joins, String sqlCampos, String sqlWhere, int limit, int offset) {
        StringBuilder campos = new StringBuilder(tabela + ".animal AS _animal");
        TreeMap<Integer, List<String>> ordens = new TreeMap<>();
        boolean comPosicao = false;

        for (Record parametro : getParametros()) {
            String campo = parametro.getOpt("campo");
            if (campo.equalsIgnoreCase("__position")) {
                comPosicao = true;
                continue;
            }

            String origem = getCampoSql(campo, tabela);
            campos.append(", ").append(origem).append(" AS ").append(campo.replace(".", "_"));

            Integer ordemVertical = TextUtil.toInteger(parametro.get("ordem_vertical"));
            if (ordemVertical != null) {
                if (parametro.getOpt("tipo_dado").trim().equalsIgnoreCase("int")) {
                    origem = "CAST(" + origem + " AS INTEGER)";
                }
                String sentido = parametro.getOpt("ordem_vertical_sort").trim().equalsIgnoreCase("DESC") ? " DESC" : " ASC";
                if (!ordens.containsKey(ordemVertical)) ordens.put(ordemVertical, new ArrayList<>());
                ordens.get(ordemVertical).add(origem + sentido);
            }
        }
        if (TextUtil.have(sqlCampos)) campos.append(", ").append(sqlCampos);

        StringBuilder ordem = new StringBuilder();
        for (List<String> termos : ordens.values()) {
            for (String termo : termos) ordem.append(termo).append(", ");
        }
        ordem.append(tabela).append("._id");

        String sql = "SELECT " + campos + " FROM " + tabela +
                " LEFT JOIN planos AS tp1000 ON tp1000.tipo = " + TIPO_ANIMAL + " AND tp1000.criador = " + tabela + ".criador" +
                " AND tp1000.expl = " + tabela + ".expl AND tp1000.animal = " + tabela + ".animal" +
                joins +
                (TextUtil.have(sqlWhere) ? " WHERE " + sqlWhere : "") +
                " ORDER BY " + ordem +
                " LIMIT ? OFFSET ?";

        Records registos = query(sql, String.valueOf(limit), String.valueOf(offset));

        if (comPosicao) {
            for (int i = 0; i < registos.size(); i++) {
                registos.get(i).set("__position", String.valueOf(offset + i + 1));
            }
        }

        return registos;
    }

    /**
     * SQL source of a parameter's field: "tp1000.campo13" and other aliased names as they are,
     * "tcampoN" (the action type's own field) as the table's campoN, any other name as a column
     * of the table.
     */
    private static String getCampoSql(String campo, String tabela) {
        if (campo.contains(".")) return campo;
        if (campo.toLowerCase().startsWith("tcampo")) return tabela + "." + campo.substring(1);
        return tabela + "." + campo;
    }

    /**
     * Runs a SELECT with its values bound. A failing query is logged and gives no rows, as
     * Database.query does.
     */
    private Records query(String sql, String... args) {
        Records records = new Records();
        Cursor cursor = null;
        try {
            cursor = database.getReadableDatabase().rawQuery(sql, args);
            while (cursor.moveToNext()) {
                records.add(Database.toRecord(cursor));
            }
        } catch (SQLException e) {
            Logger.error(this, "query", e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return records;
    }
}
