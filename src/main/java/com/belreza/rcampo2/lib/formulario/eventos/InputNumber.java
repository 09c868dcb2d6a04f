/*
 * A numeric form field. Argument 1 chooses between plain keyboard entry and locked stepper
 * buttons; arguments 2 to 4 give the optional min, the optional max and the step (default 1).
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import android.text.InputType;
import android.view.Gravity;
import android.view.View;

import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;
import com.belreza.rcampo2.lib.util.TextUtil;

public class InputNumber extends FormularioCampoParametro {

    /**
     * When true, the field is locked and changes only through the minus and plus buttons, so
     * podeMostrarTeclado returns false.
     */
    private boolean showButtons;
    private Float min;
    private Float max;
    private Float step;

    public InputNumber(FormularioCampo formularioCampo, String tabela, Record argumentos, Record dados) {
        super(formularioCampo, tabela, argumentos, dados);
    }

    @Override
    public boolean podeMostrarTeclado() {
        return !showButtons;
    }

    @Override
    public void onInitialize() {
        showButtons = argumentos.getAsBoolean(1, true);
        min = argumentos.getAsFloat(2, null);
        max = argumentos.getAsFloat(3, null);
        // The arguments are read when the field is initialised, before the listeners use them.
        step = argumentos.getAsFloat(4, 1f);
        formularioCampo.setCampoInputType(InputType.TYPE_CLASS_NUMBER);
        // Without buttons, only the numeric input type applies, and typing is not limited by min,
        // max or step.
        if (!showButtons) {
            return;
        }
        formularioCampo.setButtonMinusVisible(true);
        formularioCampo.setCampoVisible(true);
        formularioCampo.setButtonVisible(false);
        formularioCampo.setButtonPlusVisible(true);
        formularioCampo.setCheckBoxVisible(false);
        // The text is locked so the buttons are the only way to change the value.
        formularioCampo.setCampoLock(true);
        formularioCampo.setCampoGravity(Gravity.CENTER|Gravity.CENTER_HORIZONTAL);
        formularioCampo.setButtonMinusClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String sValor = formularioCampo.optValue();
                Float valor = TextUtil.toFloat(sValor);
                // With a value, one step is subtracted. An empty field jumps to max when one is
                // set. Example with step 1 and min 0: "0" becomes -1, which is below min, so the
                // field is cleared.
                if (valor != null) {
                    valor -= step;
                } else if (max != null) {
                    valor = max;
                }
                if (valor != null && min != null && valor.compareTo(min) < 0) {
                    valor = null;
                }
                sValor = TextUtil.floatToString(valor);
                formularioCampo.set(sValor);
                formularioCampo.setSelectionAtTheEnd();
            }
        });
        formularioCampo.setButtonPlusClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sValor = formularioCampo.optValue();
                Float valor = TextUtil.toFloat(sValor);
                // With a value, one step is added. An empty field starts at min, or at 0 when
                // there is no min. Example with step 1 and max 10: "10" becomes 11, which is above
                // max, so the field is cleared.
                if (valor != null) {
                    valor += step;
                } else if (min != null) {
                    valor = min;
                } else {
                    valor = 0f;
                }
                if (max != null && max.compareTo(valor) < 0) {
                    valor = null;
                }
                sValor = TextUtil.floatToString(valor);
                formularioCampo.set(sValor);
                formularioCampo.setSelectionAtTheEnd();
            }
        });
    }

}
