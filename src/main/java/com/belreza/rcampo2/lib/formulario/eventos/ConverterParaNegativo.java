/*
 * Forces the field's numeric value to be negative on focus loss, pre-validation and callbacks.
 * Each handler writes the result only when the field does not already equal it. Text that is not a
 * number, and an empty field, both yield "", which clears the field.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;
import com.belreza.rcampo2.lib.util.TextUtil;

import java.text.DecimalFormat;

public class ConverterParaNegativo extends FormularioCampoParametro{
    public ConverterParaNegativo(FormularioCampo filho, String argumento, Record _campo, Record _dados) {
        super(filho, argumento, _campo, _dados);
    }
    //region EVENTOS
    @Override
    public void onLoseFocus(){
        final String result = getResult();
        if(!this.formularioCampo.equals(result)){
            this.formularioCampo.set(result);
        }
    }
    @Override
    public void onPreValidation() {
        final String result = getResult();
        if(!this.formularioCampo.equals(result)){
            this.formularioCampo.set(result);
        }
    }

    @Override
    public void onCallback(boolean manual) {
        final String result = getResult();
        if(!this.formularioCampo.equals(result)){
            this.formularioCampo.set(result);
        }
    }

    @Override
    public String getResult() {
        if(this.formularioCampo.isEmpty()){
            return "";
        }
        Float amount = TextUtil.toFloat(this.formularioCampo.optValue());
        if(amount == null){
            return "";
        }
        Float result = amount;
        // Only positive amounts are flipped; zero and negative values are kept. Example: 12.5
        // becomes -12.5.
        if (amount.compareTo((float) 0) > 0) {
            result = amount * -1;
        }
        // The pattern "0.##" keeps at most two decimals and drops trailing zeros. Example: -3.0
        // gives "-3" and -3.456 gives "-3.46".
        final DecimalFormat df = new DecimalFormat("0.##");
        return df.format(result);
    }
    //endregion
}
