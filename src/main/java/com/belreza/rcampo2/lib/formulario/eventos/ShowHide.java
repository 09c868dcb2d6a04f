/*
 * Shows or hides its field's row according to a rule written as one comparison, such as campo3 <>
 * 'N'. onInitialize splits the argument once into an operator and two operands. onPopulate,
 * onCallback, onLoad and onChange then each resolve both operands through parse and pass them with
 * the operator to StringUtil.CompararString, and the result becomes the row's visibility. An
 * argument with no operator characters leaves visibility untouched.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.FormularioPlano;
import com.belreza.rcampo2.lib.formulario.FormularioRegisto;
import com.belreza.rcampo2.lib.formulario.FormularioTp1000;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;
import com.belreza.rcampo2.lib.util.StringUtil;
import com.belreza.rcampo2.lib.util.TextUtil;

public class ShowHide extends FormularioCampoParametro {

    /**
     * Operator run matched by [<>!=]+, for example "<>" or "="; it stays null when the argument
     * has none, and every hook then returns at once.
     */
    private String condicao;
    /**
     * Raw left and right operands, possibly quoted or naming a field; they are resolved again on
     * each event so the comparison follows current values.
     */
    private String value1;
    private String value2;

    public ShowHide(FormularioCampo campo, String argumento, Record argumentoChar, Record objectsArray) {
        super(campo, argumento, argumentoChar, objectsArray);

    }

    @Override
    public void onInitialize() {

        // With argumento "campo3 <> 'N'" this gives "<>", and splitting on the same pattern below
        // gives "campo3" and "'N'" after trimming.
        condicao = TextUtil.regex(argumento, "[<>!=]+");

        if (condicao != null && !condicao.isEmpty()) {
            StringUtil.Splitter splitter = new StringUtil.Splitter(argumento, "[<>!=]+");

            value1 = splitter.opt(0).trim();
            value2 = splitter.opt(1).trim();
        }
    }

    /**
     * Turns an operand into a comparable string. Quotes are stripped anywhere in the text, and the
     * result is tried in order as a Tp1000 entry, a plan field, a record field and a form field;
     * otherwise the literal itself is returned. Null or blank input gives "", and so does a form
     * field that cannot be found.
     */
    private String parse(String value) {
        value = value == null ? "" : value.trim();
        value = value.replace("\"", "");
        value = value.replace("'", "");

        if (value.isEmpty()) return "";

        if (FormularioTp1000.isTp1000Campo(value)) {
            return formulario.formularioTp1000.get(value);
        } else if (FormularioPlano.isPlanoCampo(value)) {
            return formulario.formularioPlano.get(value);
        } else if (FormularioRegisto.isCampo(value)) {
            return formulario.formularioRegisto.get(value);
        } else if (FormularioCampo.isCampo(value)) {

            FormularioCampo campo = formularioCampo.getCampo(value);
            return campo != null ? campo.optValue() : "";
        } else {
            return value;
        }
    }

    @Override
    public void onPopulate() {
        // Same evaluation as onCallback, onLoad and onChange, so a change to the rule must be made
        // in all four.
        if (argumento.isEmpty()) return;
        if (condicao == null || condicao.isEmpty()) return;

        String x = parse(value1);
        String y = parse(value2);

        Boolean visivel = StringUtil.CompararString(x, condicao, y, true, true);
        formularioCampo.setViewRowVisible(visivel);
    }

    @Override
    public void onCallback(boolean bySetMethod) {


        if (argumento.isEmpty()) return;
        if (condicao == null || condicao.isEmpty()) return;

        String x = parse(value1);
        String y = parse(value2);

        Boolean visivel = StringUtil.CompararString(x, condicao, y, true, true);
        formularioCampo.setViewRowVisible(visivel);
    }

    @Override
    public void onLoad() {
        if (argumento.isEmpty()) return;
        if (condicao == null || condicao.isEmpty()) return;

        String x = parse(value1);
        String y = parse(value2);

        Boolean visivel = StringUtil.CompararString(x, condicao, y, true, true);
        formularioCampo.setViewRowVisible(visivel);
    }

    @Override
    public void onChange(String value, String text, String byWidget) {
        if (argumento.isEmpty()) return;
        if (condicao == null || condicao.isEmpty()) return;

        String x = parse(value1);
        String y = parse(value2);

        Boolean visivel = StringUtil.CompararString(x, condicao, y, true, true);
        formularioCampo.setViewRowVisible(visivel);
    }
}
