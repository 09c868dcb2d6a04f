/*
 * Fills a form field with a starting value when the form loads, taking it from one argument that
 * is either an expression or a plain default. onInitialize sorts the argument into strConta or
 * strDefault. onLoad then writes getResult() into the field, but only when no data is loading, the
 * user has not typed and the field is empty. getResult tries, in order, the expression evaluator
 * Conta, a Tp1000 field, a plan field, another form field and finally the literal text.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.FormularioPlano;
import com.belreza.rcampo2.lib.formulario.FormularioTp1000;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;
import com.belreza.rcampo2.lib.util.TextUtil;

public class Default extends FormularioCampoParametro {

    /**
     * Set only when IsConta accepts the argument; it and strDefault are never both set.
     */
    private String strConta;
    private String strDefault;

    public Default(FormularioCampo formularioCampo, String args, Record tipoRecord, Record campoRecord) {
        super(formularioCampo, args, tipoRecord, campoRecord);
    }

    @Override
    public void onInitialize() {

        // The expression check runs first, so an argument such as "a+b" goes to strConta even if
        // it also names a field; a null or empty argument leaves both fields null, and onLoad then
        // does nothing.
        if(IsConta(argumento)) {
            strConta = argumento;
        }
        else {
            if(argumento != null && !argumento.isEmpty()) {
                strDefault = argumento;
            }
        }
    }

    /**
     * Any non-empty match from TextUtil.regex counts as an expression: the word "if", or two word
     * runs joined by *, +, - or backslash, as in "peso*2"; null and empty give false.
     */
    public static boolean IsConta(String str) {
        String regex;
        if(str == null || str.isEmpty()) {
            regex = "";
        }
        else {
            regex = TextUtil.regex(str, "\\bif\\b|\\w+[\\*\\+\\-\\\\]\\w+");
        }
        if(regex != null && !regex.isEmpty()) {
            return true;
        }
        return false;
    }

    @Override
    public void onLoad() {

        if(strDefault != null || strConta != null) {
            // These guards keep a value loaded from saved data, or typed by the user, from being
            // overwritten.
            if (!formularioCampos.isDadosLoading() && !formularioCampo.isManualInput() && !formularioCampo.hasValue()) {
                String valor = getResult();
                formularioCampo.set(valor);
            }
        }
    }

    @Override
    public String getResult() {
        if(strConta != null) {
            return Conta.Execute(formularioCampo, strConta, null);
        }
        else if (strDefault != null && FormularioTp1000.isTp1000Campo(strDefault)) {
            return formulario.formularioTp1000.opt(strDefault);
        }
        else if (strDefault != null && FormularioPlano.isPlanoCampo(strDefault)) {
            return formulario.formularioPlano.opt(strDefault);
        }
        else if(strDefault != null && FormularioCampo.isCampo(strDefault)) {
            FormularioCampo campo = formulario.formularioCampos.getCampo(strDefault);
            // A field name with no matching field yields an empty string, not null.
            return campo != null ? campo.optValue() : "";
        }
        else if(strDefault != null) {
            return strDefault;
        }
        return null;
    }
}
