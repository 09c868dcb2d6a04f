/*
 * Restricts a field to a list of accepted values given as arguments. validate passes when there
 * are no arguments; when the field is under review, empty or already confirmed; or when its value
 * equals one of the arguments. onValidation reports a failure through setError, and onCallback
 * marks the field with the same message.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;

public class Hipoteses extends FormularioCampoParametro {

    public Hipoteses(FormularioCampo formularioCampo, String args, Record tipoRecord, Record campoRecord) {
        super(formularioCampo, args, tipoRecord, campoRecord);
    }

    @Override
    public boolean onValidation() {
        if(!validate()) {
            return setError(getErrorMessage());
        }
        return true;
    }

    @Override
    public void onCallback(boolean saidaDeFoco) {
        if(!validate()) {
            String errorMessage = getErrorMessage();
            formularioCampo.setError(errorMessage);
        }
    }

    /**
     * Joins the accepted values with " ou " after the R.string.hipoteses text, e.g. arguments A
     * and B give that text followed by "A ou B".
     */
    private String getErrorMessage() {
        String errorMessage = "";
        for(int i = 0; i< argumentos.size(); i++) {
            String valor = argumentos.getOpt(i);
            if(!errorMessage.isEmpty()) {
                errorMessage += " ou ";
            }
            errorMessage += valor;
        }
        errorMessage = formulario.getString(R.string.hipoteses) + " " + errorMessage;
        return errorMessage;
    }

    @Override
    public boolean validate() {
        if(argumentos.size() == 0) {
            return true;
        }
        //já está confirmado? ignorar
        if(formularioCampo.rever() || formularioCampo.isEmpty() || isValorConfirmado()) {
            return true;
        }
        for(int i = 0; i< argumentos.size(); i++) {
            String s = argumentos.getOpt(i);
            // Uses FormularioCampo.equals with the string argument, so the field decides what
            // counts as a match.
            if(formularioCampo.equals(s)) {
                return true;
            }
        }
        return false;
    }
}
