/*
 * Enforces a length rule on a form field, chosen by `tipo`: `size_min`, `size_max` or
 * `size_exact`. The limit is read once from the first argument at initialization. With `size_max`
 * it also caps how much can be typed. Validation and focus loss both go through `validate()` and
 * `getErrorMessage()`, so both report the same message. When no limit could be read, every check
 * passes and the message is empty.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;

public class Comprimento extends FormularioCampoParametro{
    private Integer tamanho;

    public Comprimento(FormularioCampo filho, String argumento, Record _campo, Record _dados) {
        super(filho, argumento, _campo, _dados);
    }
    //region METODOS
    @Override
    public void onInitialize() {
        // May be null when the first argument yields no integer; `onPopulate`, `validate` and
        // `getErrorMessage` all check for that before using it.
        tamanho = this.argumentos.getAsInteger(0);
    }
    @Override
    public void onPopulate() {
        // Only the maximum rule can be enforced while typing; minimum and exact lengths are left
        // to validation.
        if(tamanho != null){
            if (isTipo("size_max")){
                this.formularioCampo.setMaxLength(tamanho);
            }
        }
    }
    @Override
    public boolean onValidation() {
        // When the field is already marked invalid, this rule reports success and leaves the
        // existing state as it is.
        if (!formularioCampo.isValido()) {
            return true;
        }
        if (validate() == false) {
            return setError(getErrorMessage());
        }
        return true;
    }
    @Override
    public void onLoseFocus() {
        if(!validate()){
            final String error = getErrorMessage();
            this.formularioCampo.setError(error);
        }
    }
    private String getErrorMessage() {
        if(tamanho == null){
            return "";
        }
        switch (tipo) {
            case "size_min":
                return formulario.getString(R.string.comprimento_minimo, tamanho.toString());
            case "size_max":
                return formulario.getString(R.string.comprimento_maximo, tamanho.toString());
            case "size_exact":
                return formulario.getString(R.string.comprimento_exato, tamanho.toString());
        }
        return "";
    }
    @Override
    public boolean validate() {
        if(tamanho == null) return true;
        // Empty values, fields under review (`rever`) and confirmed values always pass, so only
        // real, unconfirmed content is measured.
        if(formularioCampo.isEmpty() || formularioCampo.rever() || isValorConfirmado()){
            return true;
        }
        final int length = formularioCampo.optValue().length();
        switch (tipo) {
            case "size_min":
                // Example: a limit of 5 with the value "abc" (length 3) gives `compareTo > 0`, so
                // the minimum fails.
                if(tamanho.compareTo(length) > 0){
                    return false;
                }
                break;
            case "size_max":
                if(tamanho.compareTo(length) < 0){
                    return false;
                }
                break;
            case "size_exact":
                if(tamanho.compareTo(length) != 0){
                    return false;
                }
                break;
            // An unknown `tipo` never fails, and `getErrorMessage` returns "" for it.
            default:
                return true;
        }
        return true;
    }
    //endregion
}
