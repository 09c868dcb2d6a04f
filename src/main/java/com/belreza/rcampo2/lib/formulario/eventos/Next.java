/*
 * Moves focus to the next field once the typed number falls within a range given as "max" or
 * "min-max". Input is also cut to the number of digits in max.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;
import com.belreza.rcampo2.lib.util.StringUtil;
import com.belreza.rcampo2.lib.util.TextUtil;

public class Next extends FormularioCampoParametro {
    private Integer min;
    private Integer max;

    public Next(FormularioCampo formularioCampo, String argumento, Record registo, Record registoParametros) {
        super(formularioCampo, argumento, registo, registoParametros);
    }

    @Override
    public void onInitialize() {
        // For example, "5-20" gives min 5 and max 20, and "99" gives only max 99. Other shapes
        // leave both bounds null.
        String[] parts = argumento.split("-");
        switch (parts.length){
            case 1: // max
                max = TextUtil.toInteger(parts[0]);
                break;
            case 2: // min-max
                min = TextUtil.toInteger(parts[0]);
                max = TextUtil.toInteger(parts[1]);
                break;
        }
    }

    @Override
    public void onTexting(String value, String text) {
        String texto = value;

        if (texto == null || texto.isEmpty())
                return;

        if (max != null) {
            // The length limit is the digit count of max. With max 20 only two characters are
            // allowed, so "205" becomes "20".
            int maxi = max.toString().length();
            if (maxi < texto.length()) {
                texto = StringUtil.left(texto, maxi);
                formularioCampo.setValue(texto);
                formularioCampo.setText(texto);
            }
        }

        Integer id = TextUtil.toInteger(texto);
        // A null bound is open on that side. With "5-20", typing "7" or "20" moves focus, but "3"
        // does not.
        if (id != null && (min == null || min.compareTo(id) <= 0) && (max == null || max.compareTo(id) >= 0))
            formularioCampos.nextFocus(formularioCampo);
    }

}
