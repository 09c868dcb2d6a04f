/*
 * Turns a database Record into an animal identification string by filling a template of brace
 * expressions. The template is looked up in parametros_formulario_animal for the user's entity and
 * project, the current tipo and an optional tipo_campo, then cached until a with call clears it;
 * when nothing matches, a built-in template is used. build passes the template and record to one
 * reused Builder, which replaces each {expression} with the output of the first Function that
 * accepts it: a conditional group, a plain field, an AMD period or a SEXO label. An empty result,
 * or one where no expression produced text, is rebuilt with the {animal} template.
 */
package com.belreza.rcampo2.lib.formulario;

import android.content.Context;

import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.util.StringUtil;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;
import com.belreza.rcampo2.lib.util.periodo.CalcularPeriodo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FormatoIdentificacao {
    /**
     * Static, so all instances and the static Builder share it; each constructor overwrites it,
     * and the AMD and SEXO functions use the one set last.
     */
    private static Context context;
    private Database database;
    private Formulario formulario;
    private String formato, tipoCampo;
    private int tipo;
    /**
     * Set by getFormato: true only when the template came from the database.
     */
    private boolean definido;
    private User user;
    /**
     * One Builder per instance, reused by every build call, which overwrites its record and
     * template.
     */
    private Builder builder;

    public FormatoIdentificacao(Formulario formulario) {
        this.formulario = formulario;

        FormatoIdentificacao.context = formulario;
        this.user = formulario.user;
        this.database = formulario.database;

        this.tipo = formulario.tipo;

        this.builder = new Builder();
    }

    /**
     * Without a Formulario, tipo stays 0 and formulario stays null, so getFormato returns the
     * default template unless with sets a tipo.
     */
    public FormatoIdentificacao(Context context) {
        FormatoIdentificacao.context = context;
        this.user = User.instance(context);
        this.database = this.user.getDatabase();

        this.builder = new Builder();
    }

    // adiciona condicao
    public FormatoIdentificacao with(int tipo, String tipoCampo) {
        this.tipo = tipo;
        this.tipoCampo = tipoCampo;
        // Clearing the cached template makes the next getFormato query again with the new values.
        this.formato = null;

        return this;
    }

    /**
     * Leaves tipoCampo as it was, so a tipo_campo set earlier by the two-argument form still
     * applies.
     */
    public FormatoIdentificacao with(int tipo) {
        this.tipo = tipo;
        this.formato = null;

        return this;
    }

    private String requestFormato(int _tipo, String _tipoCampo) {
        // valores escapados para uso em literais SQL
        String projeto = String.valueOf(user.getProjeto()).replace("'", "''");
        String entidade = String.valueOf(user.getEntidade()).replace("'", "''");

        // regras de enti|proj
        String sql = "(enti = 't' AND proj = '" + projeto + "' OR enti = '" + entidade + "' AND proj = 't' OR enti = '" + entidade + "' AND proj = '" + projeto + "')";

        // regras de tipo
        if(_tipo > 0) {
            // In the clause above, AND binds tighter than OR, giving three alternatives: enti 't'
            // with this project, this entity with proj 't', or this entity and project. A tipo of
            // 0 or less adds no tipo condition.
            sql += " AND tipo = " + _tipo + " ";
        }

        // regras de tipo_campo
        if(_tipoCampo == null || _tipoCampo.isEmpty()) {
            // A missing tipo_campo matches only rows stored with an empty tipo_campo, not every
            // row.
            sql += " AND tipo_campo = '' ";
        } else {
            sql += " AND tipo_campo = '" + _tipoCampo.replace("'", "''") + "' ";
        }

        // exec
        String setup = database.single("SELECT value FROM parametros_formulario_animal WHERE " + sql + " ORDER BY enti = '" + entidade + "' DESC, proj = '" + projeto + "' DESC LIMIT 1");
        // The ORDER BY ranks rows first by enti being the user's entity, then by proj being the
        // user's project, so an exact row beats one for the entity with proj 't', which beats one
        // with enti 't' for the project.
        if(setup != null && !setup.isEmpty()) {
            return setup;
        }

        return "";
    }

    public boolean isDefinido() {
        return definido;
    }

    public String getFormato() {
        // A cached template is returned as is; otherwise the lookups run in order, and each hit is
        // cached with definido true.
        if(formato != null) {
            return formato;
        }

        // isServicos is false whenever there is no Formulario.
        boolean temTipo = tipo > 0, temTipoCampo = tipoCampo != null && !tipoCampo.isEmpty(), isServicos = formulario != null && formulario.formularioServicos.isTipoServicos();
        String setup;

        // tipo + tipo_campo
        if(temTipo && temTipoCampo) {
            setup = requestFormato(tipo, tipoCampo);
            if(setup != null && !setup.isEmpty()) {
                formato = setup;
                definido = true;

                return setup;
            }
        }

        // não é serviço + tipo
        if(temTipo && !isServicos) {
            // Also reached after a failed tipo plus tipo_campo lookup; a service form with a
            // tipo_campo whose lookup failed takes neither branch and gets the default template.
            setup = requestFormato(tipo, null);
            if(setup != null && !setup.isEmpty()) {
                formato = setup;
                definido = true;

                return setup;
            }
        } else if(temTipo && !temTipoCampo && isServicos) {
            // é serviço + tipo, sem tipo_campo
            formato = "{animal}";
            definido = false;

            return "{animal}";
        }

        // default
        formato = "{!campo1?animal}{campo1} {campo13}";
        // Example: if TextUtil.toBoolean treats an empty campo1 as false, with animal "A1" and
        // campo13 "B" the default yields "A1" + "" + " B" = "A1 B".
        definido = false;

        return formato;
    }

    public String build(Record record) {
        String identification = build(record, getFormato());
        // Example of the fallback: "Nº {campo1}" with campo1 empty gives "Nº", which is not empty,
        // but defined is false, so {animal} is used.
        if(identification == null || identification.isEmpty() || !builder.defined) {
            identification = build(record, "{animal}");
        }

        return identification;
    }

    public String build(Record record, String format) {
        // The template is set before the record; setFormato reparses expressions only when the
        // template text changes.
        builder.setFormato(format);
        builder.setRecord(record);

        return builder.build();
    }

    // functions
    public static class Builder {
        private StringUtil.Matcher expressions;
        private String formato;
        /**
         * Set only through setPosition; the field function uses it for the position or posicao
         * names when the record has no such field.
         */
        private int position;
        private Record record;
        /**
         * Reset at each build and set once any expression yields non-empty text;
         * FormatoIdentificacao.build reads it.
         */
        private boolean defined;
        /**
         * Tried in insertion order for each expression, and the first whose of returns true
         * handles it.
         */
        private List<Function> functions = new ArrayList<>();

        public Builder() {
            /**
             * Condições
             * <p>
             * formato: {condicao1&!condicao2?campos}
             * os campos só são incluídos se todas as condições forem verdadeiras
             * */
            functions.add(new Function() {
                private String expression, condicao;
                private boolean condicaoResultado;
                private StringUtil.Matcher campos;
                private StringUtil.Splitter args;

                @Override
                public boolean of(String arg) {
                    // Without a record the conditional form is declined and later functions are
                    // tried.
                    if (record == null || record.size() == 0)
                        return false;

                    // Every field is reset because one instance serves all expressions of all
                    // builds.
                    args = new StringUtil.Splitter(arg, "\\?");
                    condicao = null;
                    condicaoResultado = false;
                    expression = "";
                    campos = null;

                    // Exactly one ? is required, so a plain name is declined and the field
                    // function can take it.
                    if (args.size() != 2)
                        return false;

                    condicao = args.opt(0).trim();
                    expression = args.opt(1).trim();

                    if (condicao.isEmpty() || expression.isEmpty())
                        return false;

                    // Accepted even when the condition fails, so the expression is then replaced
                    // by an empty string.
                    if (condicaoResultado = condicaoValida(condicao))
                        campos = new StringUtil.Matcher(expression, "[a-zA-Z0-9\\_]+");

                    return true;
                }

                @Override
                public String build(String arg) {
                    String result = "";

                    if (condicaoResultado) {
                        result = expression;

                        // Words naming a field with a value are replaced as whole words, and other
                        // words stay literal: "{campo2?Reg campo3}" gives "Reg 15" when campo2
                        // holds, campo3 is "15" and record.get("Reg") is null.
                        if (campos != null && campos.size() > 0) {
                            for (String campo : campos.all()) {
                                String value = record.get(campo);

                                if(value != null) {
                                    result = TextUtil.regexReplaceAll(result, "\\b" + campo + "\\b", value);
                                }
                            }
                        }
                    }

                    return result;
                }

                private boolean condicaoValida(String strCondicao) {
                    // All terms joined by & must hold; a term starting with ! is negated after
                    // every ! is stripped, so "campo1&!campo2" needs campo1 true and campo2 false.
                    StringUtil.Splitter campos = new StringUtil.Splitter(strCondicao, "&");

                    for (String campo : campos.all()) {
                        boolean bool = true;
                        campo = campo.trim();

                        if (campo.startsWith("!")) {
                            String key = campo.replace("!", "");
                            bool = !TextUtil.toBoolean(record.get(key));
                        } else {
                            bool = TextUtil.toBoolean(record.get(campo));
                        }

                        if (!bool)
                            return false;
                    }

                    return campos.size() > 0;
                }
            });

            /**
             * Variável de opção
             * Padrão: {campo5}
             * */

            functions.add(new Function() {
                private String campo;

                @Override
                public boolean of(String arg) {
                    // Accepts only an expression that is wholly one name of letters, digits and
                    // underscores.
                    String strCampo = TextUtil.regex(arg, "^([a-zA-Z0-9\\_]+)$");

                    if (strCampo != null && !strCampo.isEmpty()) {
                        campo = strCampo;
                        return true;
                    }

                    return false;
                }

                @Override
                public String build(String arg) {
                    String result = null;

                    if(record != null) {
                        result = record.get(campo);
                    }

                    // position and posicao, in any letter case, use the builder's position only
                    // when the record gives no value.
                    if(result == null && (campo.equalsIgnoreCase("position") || campo.equalsIgnoreCase("posicao"))) {
                        result = String.valueOf(position);
                    }

                    return result == null ? "" : result;
                }
            });

            /**
             * Utilitários
             * */

            // DATA: AMD
            functions.add(new Function() {
                // Reset and refilled by each of call from the text inside AMD( ): start date, end
                // date and period format for CalcularPeriodo.
                private String from, to, format, args;

                @Override
                public boolean of(String arg) {
                    from = to = format = args = null;
                    args = TextUtil.regex(arg, "(?<=AMD\\()(.*?)(?=\\))");

                    if (args == null || args.isEmpty())
                        return false;

                    // Its result is ignored: any non-empty argument is accepted, and an unusable
                    // one leaves a value null, so build returns "".
                    preBuild(args);

                    return true;
                }

                // parte essencial para a extração dos argumentos
                private boolean preBuild(String arg) {
                    StringUtil.Splitter list = new StringUtil.Splitter(arg, ",");

                    // Fewer than one or more than three comma-separated parts leave every value
                    // null.
                    if(list.size() < 1 || list.size() > 3) {
                        return false;
                    }

                    for (String strText : list.all()) {
                        strText = strText.trim();

                        // The first two parts that resolve to a day fill from, then to; a part
                        // that is not a digit-dash date, a record field or now falls through to
                        // the format check.
                        if (from == null || to == null) {
                            String diaOuCampoOuValor = TextUtil.regex(strText, "\\d+\\-\\d+\\-\\d+|[a-zA-Z0-9\\_]+");

                            if (diaOuCampoOuValor != null && !diaOuCampoOuValor.isEmpty()) {
                                String parsedDay = null;

                                if(diaOuCampoOuValor.equalsIgnoreCase("now")) {
                                    // a data atual
                                    parsedDay = DateTimeLocal.instance().str().date();
                                } else if(!diaOuCampoOuValor.contains("-")) { // sem "-"
                                    // trata-se de um campo ou valor válido
                                    if(record != null && record.hasKey(diaOuCampoOuValor)) { // se é um campo válido
                                        String strValor = record.getOpt(diaOuCampoOuValor);

                                        if(strValor != null && !strValor.isEmpty()) {
                                            // parse para a data no formato local
                                            parsedDay = DateTimeLocal.instance(strValor).str().date();
                                        }

                                        // A field that exists but is empty still takes its slot as
                                        // "", which later makes build return "".
                                        if(parsedDay == null) {
                                            parsedDay = "";
                                        }
                                    }
                                } else {
                                    parsedDay = diaOuCampoOuValor;
                                }

                                if (parsedDay != null && from == null) { // campo0
                                    from = parsedDay;
                                    continue;
                                } else if (parsedDay != null && to == null) { // campo1
                                    to = parsedDay;
                                    continue;
                                }
                            }
                        }

                        // The format is the first word made only of lowercase a, m, d and digits,
                        // such as "am".
                        if (format == null) {
                            String strTextFormat = TextUtil.regex(strText, "\\b[amd\\d]+\\b");

                            if (strTextFormat != null && !strTextFormat.isEmpty()) {
                                format = strTextFormat;
                            }
                        }
                    }

                    // assert para a data final automaticamente
                    if(from != null && to == null) {
                        // Example: AMD(campo7, am) with campo7 holding a date sets from to that
                        // date, to to today here, and format to "am".
                        to = DateTimeLocal.instance().str().date();
                    }

                    // assert para o formato automaticamente
                    if(from != null && to != null && format == null) {
                        format = "AMD";
                    }

                    return !(from == null || to == null || format == null);
                }

                @Override
                public String build(String arg) {
                    String t = "";

                    if (from != null && !from.isEmpty()
                        && to != null && !to.isEmpty()
                        && format != null && !format.isEmpty()) {
                        // Uses the shared static context; a blank result gives "".
                        String str = new CalcularPeriodo(context, from, to, format).toString();
                        if(str != null && !str.isEmpty()) {
                            t = str.trim();
                        }
                    }

                    return t;
                }
            });

            functions.add(new Function() {
                String arg;

                @Override
                public boolean of(String str) {
                    // Takes the text between SEXO( and the first ), such as "F" or a field name.
                    arg = TextUtil.regex(str, "(?<=SEXO\\()(.*?)(?=\\))");

                    if (arg == null || arg.isEmpty())
                        return false;

                    return true;
                }

                @Override
                public String build(String str) {
                    // expressão F ou M direta
                    if(str != null && (str.equalsIgnoreCase("F") || str.equalsIgnoreCase("M"))) {
                        return TextUtil.sexo(context, str);
                    }

                    // SEXO(F) ou SEXO(M)
                    if (this.arg != null && (this.arg.equalsIgnoreCase("F") || this.arg.equalsIgnoreCase("M"))) {
                        // A literal F or M in either case is labelled directly; any other argument
                        // is read as a field whose value is labelled, and an unknown field gives
                        // "".
                        return TextUtil.sexo(context, this.arg);
                    }

                    // se o campo existir
                    if (record != null && record.containsKey(this.arg)) {
                        // o valor do campo
                        String value = record.get(this.arg);
                        // retorna o sexo correto, de acordo com o valor do campo
                        return TextUtil.sexo(context, value);
                    }

                    return "";
                }
            });
        }

        public void setRecord(Record r) {
            this.record = r;
        }

        public void setFormato(String f) {
            // Compares ignoring case, so a template differing only in letter case keeps the
            // current text and expressions; null or empty clears the expressions.
            if(f == null || this.formato == null || this.formato.compareToIgnoreCase(f) != 0) {
                this.formato = f;
                if (f == null || f.isEmpty()) {
                    expressions = null;
                } else {
                    expressions = new StringUtil.Matcher(formato, "(?<=\\{)(.*?)(?=\\})", true);
                }
            }
        }

        public void setPosition(int n) {
            this.position = n;
        }

        public String build() {
            defined = false;

            if(formato == null || formato.isEmpty()) {
                return "";
            }

            String t = formato;

            if (expressions != null && expressions.size() > 0) {
                for (String expression : expressions.all()) {
                    for (Function function : functions) {
                        if (!function.of(expression)) {
                            continue;
                        }

                        String value = function.build(expression);

                        if (value != null) {
                            value = value.trim();
                        } else {
                            value = "";
                        }

                        // Replaces every occurrence of the same brace text at once; an expression
                        // no function accepts stays in place with its braces.
                        t = t.replace("{" + expression + "}", value);

                        defined |= !value.isEmpty();

                        break;
                    }
                }

                if (t != null && !t.isEmpty()) {
                    // Empty fields leave doubled spaces: "{campo1} {campo13} X" with campo1 "A"
                    // and campo13 empty gives "A  X", collapsed to "A X".
                    t = t.replaceAll("\\s{2,}", " ").trim();
                }
            }

            return t;
        }
    }

    /**
     * of must run before build on the same instance, since of checks the expression and stores
     * what build then uses.
     */
    private interface Function {
        public boolean of(String strExpression);

        public String build(String strExpression);
    }

    public void initialize() {}
}
