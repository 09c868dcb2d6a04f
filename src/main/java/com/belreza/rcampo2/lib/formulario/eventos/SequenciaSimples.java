/*
 * Generates the next unused value for a field from values already saved in the dados table.
 * onInitialize reads the arguments (group fields, a regex locating the number, an optional output
 * format and a mode for the starting number) and requests indexes on the queried columns.
 * getResult takes the last or highest saved value for the same criador, expl, tipo, data_acont and
 * group field values, then increments its number and formats it. It keeps incrementing until
 * existe finds no saved record with that value. onTouchDown puts the result into an empty field.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;
import com.belreza.rcampo2.lib.util.FormularioFunctionsUtil;
import com.belreza.rcampo2.lib.util.StringUtil;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class SequenciaSimples extends FormularioCampoParametro {

    /**
     * Column names from argument 1 after parseCampoNome, used as equality filters in both queries.
     */
    private List<String> agruparCampos;
    private String regex;
    private String formato;
    private int modoPrimeiroNumero;

    public SequenciaSimples(FormularioCampo formularioCampo, String tipo, Record argumentos, Record parametro) {
        super(formularioCampo, tipo, argumentos, parametro);
    }

    @Override
    public void onInitialize() {

        if (argumentos.size() == 0) {
            //nao existe parametros
            return ;
        }

        agruparCampos = new ArrayList<String>();
        // Each word in argument 1 becomes a group field, and empty results from parseCampoNome are
        // dropped.
        List<String> parts = TextUtil.optRegexAll(argumentos.getOpt(1), "\\w+");
        String campoName = formularioCampo.getCampoName();
        List<String> columns = new ArrayList<String>();
        columns.add("criador");
        columns.add("expl");
        columns.add("tipo");
        columns.add("data_acont");
        columns.add(campoName);
        for(String p: parts) {
            p = FormularioFunctionsUtil.parseCampoNome(p);
            if (p != null && !p.isEmpty()) {
                agruparCampos.add(p);
                if (!columns.contains(p)) {
                    columns.add(p);
                }
            }
        }

        //o terceiro argumento é um regex, que pode utilizar grupos, e pode ser por ex: "(\\d*.)(?:.*)"
        regex = argumentos.getOpt(2);
        if (regex == null || regex.isEmpty()) {
            // The default matches the last run of digits, because the lookahead allows only
            // non-digits after it. For example, "A12B034" yields "034".
            regex = "(\\d+)(?=\\D*$)";
        }

        //o quarto argumento representa o formato, e pode ser por ex: "{campo1}/{numero}" ou "{numero} de {campo1}:{campo3}"
        formato = argumentos.getOpt(3);

        //o quinto argumento representa o modo de pegar o primeiro numero; 0 pelo ultimo quando houver, 1 pelo maior numero, 2 começa sempre em 1
        modoPrimeiroNumero = argumentos.getAsInt(4, 0);

        formularioCampo.setCampoHint(R.string.toque_para_sequenciar);

        //criamos um indice simples ou um indice composto utilizando estes campos
        formulario.database.runIndex("dados", columns.toArray(new String[]{}));
        //adicionamos o _id pois sera utilizado para excluir o registo em edicao
        columns.add("_id");
        // The second index is the first index plus _id, which both queries use to leave out the
        // record being edited.
        formulario.database.runIndex("dados", columns.toArray(new String[]{}));
    }

    @Override
    public boolean onTouchDown() {
        if (argumentos.size() == 0) {
            //nao existe parametros
            return false;
        }
        // A field that has a value or is gaining focus is left untouched.
        if (formularioCampo.hasValue() || formularioCampo.isGettingFocus()) {
            return false;
        }

        String result = getResult();

        if (result == null || result.isEmpty()) {
            return false;
        }

        formularioCampo.set(result);

        return false;
    }

    @Override
    public String getResult() {
        try {
            if (!podeExecutar()) {
                return null;
            }
            //obtemos o ultimo registado
            String ultimo = ultimoRegistado();
            //a partir do ultimo registado obtemos o novo
            //se nao houver formato, utilizamos o ultimo registado como modelo
            String template = (formato == null || formato.isEmpty() ? ultimo : formato);

            //obtemos o primeiro número a colocar
            Integer numero = TextUtil.toInteger(TextUtil.regex(ultimo, regex));
            // For example, ultimo "L-007" in mode 0 gives 8. In mode 2, or when no number is
            // found, counting starts at 1.
            if (numero == null || modoPrimeiroNumero == 2) {
                numero = 1;
            } else {
                numero += 1;
            }
            String texto = parse(template, numero);
            // Each value already taken raises the number again. For example, if "L-008" is saved
            // but was not picked as the last value, "L-009" is tried next.
            while (existe(texto)) {
                texto = parse(template, ++numero);
            }
            return texto;

        } catch(Exception e) {
            Logger.me(getClass(), "getResult", e);
        }
        return null;
    }

    private String parse(String template, Integer numero) {
        if (numero == null) {
            return "";
        }
        String numeroString = numero.toString();
        if (template == null || template.isEmpty()) {
            return numeroString;
        }

        String texto;
        // A {numero} placeholder is replaced by the plain number, with no padding.
        if (template.contains("{numero}")) {
            texto = template.replace("{numero}", numeroString);
        } else {
            //colocamos o formato adequado
            String regexString = TextUtil.regex(template, regex, "");
            // Pads with zeros to the width of the number matched in the template, so template
            // "L-007" with 8 gives "L-008". Numbers that are already wider are not padded.
            if (regexString.length() > numeroString.length()) {
                numeroString = StringUtil.repeat("0", regexString.length() - numeroString.length()) + numeroString;
            }
            texto = template.replaceFirst(regex, numeroString);
        }
        return TextUtil.formato(formularioCampo, texto);
    }

    private boolean podeExecutar() {
        // With no group fields there is nothing to check.
        if (agruparCampos.size() <= 0) {
            return true;
        }
        for (String grupoNome: agruparCampos) {
            FormularioCampo campo = formularioCampos.getCampo(grupoNome);
            // Group names missing from the form are ignored, but an existing group field without a
            // value blocks generation.
            if (campo == null) {
                continue;
            }

            if (!campo.hasValue()) {
                return false;
            }
        }
        return true;
    }

    // duplica as plicas para usar o valor dentro de um literal SQL
    private static String sqlEscape(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Returns true when another saved record in the same scope already holds exactly this value.
     * IFNULL makes a null column compare as empty text.
     */
    private boolean existe(String value) {
        String campoName = formularioCampo.getCampoName();
        String sqlWhere = "";
        for (String grupoNome: agruparCampos) {
            FormularioCampo campo = formularioCampos.getCampo(grupoNome);
            if (campo == null || !campo.hasValue()) {
                continue;
            }
            String campoName2 = campo.getCampoName();
            String value2 = sqlEscape(campo.optValue());
            sqlWhere += " AND " + campoName2 + " = '" + value2 + "' ";
        }
        int id = formulario.formularioRegisto.getIntId();
        // Only a positive id is excluded from the search.
        if (id > 0) {
            sqlWhere += " AND _id <> " + id +  " " ;
        }
        String sql = "SELECT " + campoName + " FROM dados WHERE criador = '"
                + formulario.exploracao.getNif() + "' AND expl = '"
                + formulario.exploracao.getMarca() + "' AND tipo = "
                + formulario.tipo + " AND data_acont = '"
                + formulario.dataAcontecimento + "' AND IFNULL(" + campoName + ", '') = '" + sqlEscape(value) + "' " +  sqlWhere + " LIMIT 1";
        Record record = formulario.database.simple(sql);
        return (record != null && record.size() > 0);
    }

    /**
     * Returns the saved value that sets the starting number. In mode 1 this is the value with the
     * highest number; otherwise it is the most recent value by data that contains a number.
     * Returns null when there is none.
     */
    private String ultimoRegistado() {
        String campoName = formularioCampo.getCampoName();
        String sqlWhere = "";
        for (String grupoNome: agruparCampos) {
            FormularioCampo campo = formularioCampos.getCampo(grupoNome);
            if (campo == null || !campo.hasValue()) {
                continue;
            }
            String campoName2 = campo.getCampoName();
            String value2 = sqlEscape(campo.optValue());
            sqlWhere += " AND " + campoName2 + " = '" + value2 + "' ";
        }
        int id = formulario.formularioRegisto.getIntId();
        if (id > 0) {
            sqlWhere += " AND _id <> " + id +  " " ;
        }
        String sql = "SELECT " + campoName + " FROM dados WHERE criador = '"
                + formulario.exploracao.getNif() + "' AND expl = '"
                + formulario.exploracao.getMarca() + "' AND tipo = "
                + formulario.tipo + " AND data_acont = '"
                + formulario.dataAcontecimento + "' AND IFNULL(" + campoName + ", '') <> '' " +  sqlWhere  + "ORDER BY data DESC";
        Records records = formulario.database.query(sql);
        if (records == null || records.size() == 0) {
            //nao existe nenhum registo
            return null;
        }

        String last = null;
        Integer max = null;
        for (Record item: records) {
            String value = item.get(campoName);
            if (value == null || value.isEmpty()) {
                continue;
            }
            Integer numero = TextUtil.toInteger(TextUtil.regex(value, regex));
            if(numero == null) {
                continue;
            }

            if (modoPrimeiroNumero == 1) {
                // Using <= lets a later row with an equal number replace an earlier one, so among
                // ties the oldest by data is kept.
                if (max == null || max.compareTo(numero) <= 0) {
                    max = numero;
                    last = value;
                }
                continue;
            }

            // Modes other than 1 return the first usable row, which is the newest because of ORDER
            // BY data DESC.
            return value;
        }
        return last;
    }
}
