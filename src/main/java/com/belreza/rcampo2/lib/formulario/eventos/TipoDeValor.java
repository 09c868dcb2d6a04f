/*
 * Checks that a field's value has the type named by the argument, INT or DATE, without regard to
 * case. validate drives onValidation, which reports the message through setError and returns its
 * result. It also drives onCallback, which puts the message on the field. Any other type name
 * passes.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;
import com.belreza.rcampo2.lib.util.StringUtil;

public class TipoDeValor extends FormularioCampoParametro {

    public TipoDeValor(FormularioCampo campo, String argumento, Record argumentos, Record objectsArray) {
        super(campo, argumento, argumentos, objectsArray);
    }

    @Override
    public void onInitialize() {

        // Normalized once so the switches below also match "int" or " Date ".
        argumento = (argumento != null ? argumento.trim() : "");
        argumento = argumento.toUpperCase();
    }

    @Override
    public boolean onValidation() {
        if (!validate()) {
            return setError(getErrorMessage());
        }
        return true;
    }

    @Override
    public void onCallback(boolean programmatically) {
        if (!validate()) {
            String msgErro = getErrorMessage();
            formularioCampo.setError(msgErro);
        }
    }

    /**
     * Unknown type names give an empty message.
     */
    private String getErrorMessage() {

        if (argumento == null) {
            return "";
        }

        switch (argumento) {
            case "INT":
                return formulario.getString(R.string.tem_de_ser_numerico);
            case "DATE":
                return formulario.getString(R.string.tem_de_ser_data);
            default:
                return "";
        }
    }

    @Override
    public boolean validate() {

        // No check is made when there are no arguments, when the field is under review (rever) or
        // empty, or when isValorConfirmado holds.
        if (argumentos.size() == 0 || formularioCampo.rever() || formularioCampo.isEmpty() || isValorConfirmado()) {
            return true;
        }

        String valor = formularioCampo.optValue();

        switch (argumento) {
            case "INT":
                return StringUtil.isNumeric(valor);
            case "DATE":
                return StringUtil.isDate(valor);
        }

        return true;
    }
}
