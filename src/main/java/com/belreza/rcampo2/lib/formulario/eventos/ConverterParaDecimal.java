/*
 * Reformats the field's value as a decimal through `StringUtil.parseToDecimal`, passing the
 * argument along with it. This runs on focus loss, pre-validation and callbacks. Each handler
 * writes only when the field does not already equal the result.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;
import com.belreza.rcampo2.lib.util.StringUtil;

public class ConverterParaDecimal extends FormularioCampoParametro {
    public ConverterParaDecimal(FormularioCampo filho, String argumento, Record _campo, Record _dados) {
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
        // An empty field yields "" without calling the parser, so an empty field stays empty.
        if(this.formularioCampo.isEmpty()){
            return "";
        }
        return StringUtil.parseToDecimal(formularioCampo.optValue(), this.argumento);
    }
    //endregion
}
