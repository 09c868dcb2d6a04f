/*
 * Builds a SQL condition that matches free search text against several columns of a record table.
 * Chained setters supply the search text, a type whose parametros_pesquisa rows choose the columns
 * and matching modes, an optional table alias and a data_saida mode. build first asks BuildSia for
 * alternate forms of the text. It then joins the conditions with OR, taking them from the loaded
 * parameter rows or from a fixed default column list, and may wrap the result in data_saida
 * checks. The sias and excluir lists are shared between build and its helpers and are cleared by
 * each build call.
 */
package com.belreza.rcampo2.lib.formulario.pesquisa;

import android.content.Context;

import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.util.BuildSia;
import com.belreza.rcampo2.lib.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

public class TipoAccaoParametroPesquisa {
    private final User user;
    private final Database database;
    /**
     * -1 means no parameter rows have been loaded yet, so the first positive withTipo always runs
     * its query.
     */
    private int tipo = -1;
    private String tipoCampo;
    private Records parametros;
    private String pesquisa;
    private final ArrayList<String> excluir = new ArrayList<>();
    /**
     * 0 adds "data_saida IS NULL", 1 also accepts rows that have a data_saida when campo1 or the
     * end of campo2 match exactly, and -1 adds no data_saida condition at all.
     */
    private int comDataSaida = 0;
    private String prefix;

    private boolean exclui(String campo) {
        return excluir != null && excluir.contains(campo);
    }

    // Escapes single quotes for use inside SQL string literals
    private static String escape(String value) {
        return value != null ? value.replace("'", "''") : null;
    }

    public TipoAccaoParametroPesquisa(Context context) {
        this.user = User.instance(context);
        this.database = user.getDatabase();
    }

    public TipoAccaoParametroPesquisa withPesquisa(String pesquisa) {
        // A null value becomes empty, which makes build return "".
        this.pesquisa = pesquisa != null ? pesquisa.trim() : "";
        return this;
    }

    public TipoAccaoParametroPesquisa withTipo(int tipo, String tipoCampo) {
        // The rows are queried again only when the type or the field type (compared
        // case-insensitively) changes, so repeating the same call costs nothing.
        if (tipo > 0 && TextUtil.have(tipoCampo) &&
                (this.tipo != tipo || TextUtil.isEmpty(this.tipoCampo) || !this.tipoCampo.equalsIgnoreCase(tipoCampo))) {
            this.tipo = tipo;
            this.tipoCampo = tipoCampo;
            this.parametros = database.query("SELECT * FROM parametros_pesquisa WHERE tipo = " + tipo + " AND tipo_campo = '" + escape(tipoCampo) + "' ORDER BY campo");
        }
        return this;
    }

    public TipoAccaoParametroPesquisa withTipo(int tipo) {
        // If this type was already set by the two-argument withTipo, the rows loaded for that
        // field type are kept and no query runs.
        if (tipo > 0 && this.tipo != tipo) {
            this.tipo = tipo;
            this.tipoCampo = null;
            // IFNULL picks rows whose tipo_campo is either NULL or empty.
            this.parametros = database.query("SELECT * FROM parametros_pesquisa WHERE tipo = " + tipo + " AND IFNULL(tipo_campo, '') = '' ORDER BY campo");
        }
        return this;
    }

    public TipoAccaoParametroPesquisa withPrefix(String prefix) {
        this.prefix = prefix;
        return this;
    }

    /**
     * A null argument maps to -1, so build skips the data_saida wrapping.
     */
    public TipoAccaoParametroPesquisa comDataSaida(Boolean comDataSaida) {
        if (comDataSaida == null) {
            this.comDataSaida = -1;
        } else if (comDataSaida) {
            this.comDataSaida = 1;
        } else {
            this.comDataSaida = 0;
        }
        return this;
    }

    public String buildSqlFilter() {
        return buildSqlFilter("");
    }

    public String buildSqlFilter(String defaultValue) {
        String filtro = build();
        // If build returns "campo1 = 'x'", the result is " AND (campo1 = 'x') ", which can be
        // appended to an existing WHERE clause; an empty filter returns defaultValue.
        return filtro != null && !filtro.isEmpty() ? (" AND (" + filtro + ") ") : defaultValue;
    }

    private final List<String> sias = new ArrayList<>();

    public String build() {
        sias.clear();
        if (pesquisa == null || pesquisa.isEmpty()) {
            excluir.clear();
            return "";
        }

        // BuildSia is run twice, before and after adicionarEspaco(false), and each non-empty
        // result is kept once; these values are later matched exactly against animal and campo1.
        BuildSia buildSia = new BuildSia(user, true, pesquisa);
        String sia = buildSia.build();
        if (sia != null && !sia.isEmpty()) {
            sias.add(sia);
        }
        buildSia.adicionarEspaco(false);
        sia = buildSia.build();
        if (sia != null && !sia.isEmpty() && !sias.contains(sia)) {
            sias.add(sia);
        }

        String filtro;
        // The fixed default column list is used when no parameter rows are loaded or the query
        // returned none.
        if (tipo == 0 || parametros == null || parametros.size() == 0) {
            filtro = buildFromDefault();
        } else {
            filtro = buildFromParametros();
        }

        if (comDataSaida == 0 || comDataSaida == 1) {

            String prefixo = this.prefix != null && !this.prefix.isEmpty() ? (this.prefix + ".") : "";

            if (filtro != null && !filtro.isEmpty()) {
                filtro = " " + prefixo + "data_saida IS NULL AND (" + filtro + ") ";
            }

            if (filtro != null && !filtro.isEmpty() && comDataSaida == 1) {
                // AND binds tighter than OR, so the string reads (data_saida IS NULL AND ...) OR
                // (data_saida IS NOT NULL AND ...); the parentheses added by buildSqlFilter keep
                // this OR from mixing with the caller's other conditions.
                filtro += " OR " +
                        prefixo + "data_saida IS NOT NULL AND (" +
                        prefixo + "campo1 = '" + escape(pesquisa) + "' OR " + "SUBSTR(" + prefixo + "campo2, -15) = '" + escape(TextUtil.right(pesquisa, 15)) + "' ) ";
            }
        }

        // excluir is cleared after every build, so any exclusion applies to a single build only.
        excluir.clear();
        return filtro;
    }

    /**
     * Each parameter row yields one condition, and rows for animal or campo1 also get an exact
     * match against each BuildSia value.
     */
    private String buildFromParametros() {
        List<String> campos = new ArrayList<>();
        String key;
        String filtro = "";
        for (Record p : parametros) {
            key = p.getOpt("campo");
            if (key == null || key.isEmpty() || exclui(key)) {
                continue;
            }

            if (key.equalsIgnoreCase("animal") && !campos.contains("animal")) {
                campos.add("animal");
            }
            if (key.equalsIgnoreCase("campo1") && !campos.contains("campo1")) {
                campos.add("campo1");
            }

            // id_tipo_dado selects the matching mode in buildCampo, and a missing tamanho defaults
            // to -1, meaning the whole column is compared.
            int id_tipo_dado = p.getAsInt("id_tipo_dado");
            int tamanho = p.getAsInt("tamanho", -1);
            boolean esquerda = p.getAsBoolean("esquerda");
            boolean direita = p.getAsBoolean("direita");
            String item = buildCampo(key, id_tipo_dado, tamanho, esquerda, direita);
            if (item == null || item.isEmpty()) {
                continue;
            }

            if (!filtro.isEmpty()) {
                filtro += " OR ";
            }
            filtro += item;
        }

        if (campos.size() > 0) {
            for (String s : sias) {
                if (s == null || s.isEmpty()) {
                    continue;
                }
                for (String campo1 : campos) {
                    // Mode 2 with both flags false gives plain equality, for example campo1 =
                    // 'value'.
                    String item = buildCampo(campo1, 2, -1, false, false, s);
                    if (item == null || item.isEmpty()) {
                        continue;
                    }
                    if (!filtro.isEmpty()) {
                        filtro += " OR ";
                    }
                    filtro += item;
                }
            }
        }

        return filtro;
    }

    /**
     * This path matches fixed columns with fixed modes; any column named in excluir is skipped.
     */
    private String buildFromDefault() {
        ArrayList<String> items = new ArrayList<>();
        if (!exclui("animal")) {
            // Por número completo
            items.add(buildCampo("animal", 2));
            // Por "chave" dependendo do tamanho
            items.add(buildCampo("animal", 1, 15, true, false));
            if (sias.size() > 0) {
                for (String item : sias) {
                    if (item == null || item.isEmpty()) {
                        continue;
                    }
                    items.add(buildCampo("animal", 2, -1, false, false, item));
                }
            }
        }
        // campo30 is searched only when the text has at least four characters.
        if (!exclui("campo30") && TextUtil.length(pesquisa) >= 4) {
            items.add(buildCampo("campo30", 2, -1, true, false));
        }
        if (!exclui("campo1")) {
            items.add(buildCampo("campo1", 2, -1, true, false));
            if (sias.size() > 0) {
                for (String item : sias) {
                    if (item == null || item.isEmpty()) {
                        continue;
                    }
                    items.add(buildCampo("campo1", 2, -1, false, false, item));
                }
            }
        }
        if (!exclui("campo2")) {
            items.add(buildCampo("campo2", 1, 15, true, false));
        }
        if (!exclui("campo3")) {
            items.add(buildCampo("campo3", 2, -1, true, false));
            items.add(buildCampo("campo3", 2, -1, false, true));
        }
        if (!exclui("campo4")) {
            items.add(buildCampo("campo4", 2, -1, true, true));
        }
        if (!exclui("campo20")) {
            items.add(buildCampo("campo20", 2, -1, true, true));
        }
        if (!exclui("campo13")) {
            items.add(buildCampo("campo13", 3));
        }
        String filtro = "";
        for (String item : items) {
            if (item == null || item.isEmpty()) {
                continue;
            }
            if (!filtro.isEmpty()) {
                filtro += " OR ";
            }
            filtro += item;
        }
        return filtro;
    }

    private String buildCampo(String key, int id_tipo_dado) {
        return buildCampo(key, id_tipo_dado, -1, false, false);
    }


    private String buildCampo(String key, int id_tipo_dado, int tamanho, boolean esquerda, boolean direita) {
        return buildCampo(key, id_tipo_dado, tamanho, esquerda, direita, pesquisa);
    }

    /**
     * Builds one condition for a column from id_tipo_dado: 3 is a numeric match, 2 is equality or
     * LIKE, 1 compares the last 15 characters and 4 compares the last tamanho characters; any
     * other code returns "".
     */
    private String buildCampo(String key, int id_tipo_dado, int tamanho, boolean esquerda, boolean direita, String value) {
        if (value == null) {
            value = "";
        }
        if (key == null || key.isEmpty()) {
            return "";
        }
        String item = "";
        switch (id_tipo_dado) {
            case 3:
                // The +0 below makes SQLite compare the column as a number; for example, if the
                // extracted digits are "0042", v is 42 and the result is "campo13+0 = 42".
                String r = TextUtil.regex(value.replaceAll("\\s+", ""), "\\d+", "");
                Integer v = TextUtil.toInteger(r);
                if (r.length() == value.length() && v != null) {
                    item = compose(key) + "+0 = " + v;
                }
                break;
            case 2:
                if (!esquerda && !direita) {
                    item = compose(key, tamanho, esquerda, direita) + " = '" + escape(value) + "'";
                } else {
                    // esquerda puts % before the value (column ends with it) and direita puts %
                    // after it (column starts with it); with both set, the text may appear
                    // anywhere.
                    item = compose(key, tamanho, esquerda, direita) + " LIKE '" + (esquerda ? "%" : "") + escape(value) + (direita ? "%" : "") + "'";
                }
                break;
            case 1:
                item = compose(key, tamanho, esquerda, direita) + " = '" + escape(TextUtil.right(value, 15)) + "'";
                break;
            case 4:
                item = compose(key, tamanho, esquerda, direita) + " = '" + escape(TextUtil.right(value, tamanho)) + "'";
                break;
        }
        if (item != null && !item.isEmpty()) {
            // In the genpro project, campo13 matches also require campo15 to be NULL or empty; the
            // column is qualified with the same prefix.
            if (user.isProject("genpro") && key.equalsIgnoreCase("campo13")) {
                item += " AND IFNULL(" + compose("campo15", prefix) + ", '') = '' ";
            }
        }
        return item;
    }

    private String compose(String key, int tamanho, boolean esquerda, boolean direita) {
        return compose(key, prefix, tamanho, esquerda, direita);
    }

    /**
     * With tamanho >= 0 and only esquerda set, the negative SQLite SUBSTR start keeps the last
     * tamanho characters; for example, animal with 15 gives SUBSTR(animal, -15). Otherwise it
     * reads from position tamanho onward, and a negative tamanho uses the plain column.
     */
    private String compose(String key, String prefix, int tamanho, boolean esquerda, boolean direita) {
        if (tamanho >= 0 && esquerda && !direita) {
            return "SUBSTR(" + compose(key, prefix) + ", " + (tamanho * -1) + ")";
        } else if (tamanho >= 0) {
            return "SUBSTR(" + compose(key, prefix) + ", " + tamanho + ")";
        } else {
            return compose(key, prefix);
        }
    }

    private String compose(String key) {
        return compose(key, prefix);
    }

    /**
     * With prefix "a", key "campo1" becomes "a.campo1".
     */
    private String compose(String key, String prefix) {
        if (key == null || key.isEmpty()) {
            return "";
        }
        if (prefix != null && !prefix.isEmpty()) {
            return prefix + "." + key;
        }
        return key;
    }
}
