/*
 * Converts this field's number between two unit codes, 0 and 1, and writes the result into another
 * field. The target field is named by argument index 1. The source and destination units come from
 * indexes 2 and 3 and are parsed once at initialization. Focus loss and every text change both
 * recompute and write to the target; callbacks do nothing.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.log.Logger;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class ConverterUnidadeMedida extends FormularioCampoParametro {
    private String campoTarget;
    private int deUnidade;
    private int paraUnidade;

    public ConverterUnidadeMedida(FormularioCampo filho, String argumento, Record _campo, Record _dados) {
        super(filho, argumento, _campo, _dados);
    }

    //region EVENTOS
    @Override
    public void onInitialize(){
        this.campoTarget = this.argumentos.getOpt(1);
        this.deUnidade = parseUnidadeMedida(this.argumentos.getOpt(2));
        this.paraUnidade = parseUnidadeMedida(this.argumentos.getOpt(3));
    }
    @Override
    public void onLoseFocus() {
        FormularioCampo markDestino = this.formularioCampo.getCampo(this.campoTarget);
        // A missing target, or a target that is this same field, is skipped, so the source is
        // never overwritten with its own conversion.
        if(markDestino == null || markDestino == this.formularioCampo){
            return;
        }
        // Equal units mean no conversion, and the target keeps whatever it holds.
        if(this.deUnidade == this.paraUnidade){
            return;
        }

        String result = getResult();
        if(!markDestino.equals(result)){
            markDestino.set(result);
        }
    }

    @Override
    public void onTexting(String ant, String now) {
        FormularioCampo markDestino = this.formularioCampo.getCampo(this.campoTarget);
        if(markDestino == null || markDestino == this.formularioCampo){
            return;
        }
        if(this.deUnidade == this.paraUnidade){
            return;
        }

        String result = getResult();
        if(!markDestino.equals(result)){
            markDestino.set(result);
        }
    }



    @Override
    public String getResult() {
        final String campoValue = this.formularioCampo.optValue();
        BigDecimal output = null;
        try {
            if (!campoValue.isEmpty()) {
                output = new BigDecimal(campoValue);
                // Only the pairs 0→1 and 1→0 change the number: 0→1 divides by 1.03 to two
                // decimals, and 1→0 multiplies by it. Example: 103 with 0→1 gives 100.00.
                if (this.deUnidade == 0 && this.paraUnidade == 1) {
                    output = output.divide(new BigDecimal("1.03"), 2, RoundingMode.HALF_EVEN);
                } else if (this.deUnidade == 1 && this.paraUnidade == 0) {
                    output = output.multiply(new BigDecimal("1.03"));
                }
            }
        }catch(Exception error){
            Logger.me(this.getClass(), "getResult", error.toString());
        }
        // The final value is rounded to one decimal, half-even. Example: 100.00 gives "100.0" and
        // 10.25 gives "10.2".
        return output != null ? output.setScale(1, RoundingMode.HALF_EVEN).toPlainString() : null;
    }

    @Override
    public void onCallback(boolean manual) {
    }

    public static int parseUnidadeMedida(String campoCodigo){
        int output = 0;
        campoCodigo = TextUtil.trim(campoCodigo).toLowerCase();
        // Empty text, text containing "kilo", "k" and "0" map to 0. Text containing "litro", "l"
        // and "1" map to 1. Anything else also falls back to 0.
        if ( campoCodigo.isEmpty() || campoCodigo.contains("kilo") || (campoCodigo.compareToIgnoreCase("k") == 0)  || (campoCodigo.compareToIgnoreCase("0") == 0)) {
            output = 0;
        }else if (campoCodigo.contains("litro") || (campoCodigo.compareToIgnoreCase("l") == 0) || (campoCodigo.compareToIgnoreCase("1") == 0)) {
            output = 1;
        }
        return output;
    }

    //endregion
}
