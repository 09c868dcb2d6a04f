/*
 * Keeps its field soft-locked whenever it holds a value. The lock is released on initialize and on
 * clear, and it is recomputed from hasValue on load, on losing focus, after a change and on
 * callback.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;

public class Softlock extends FormularioCampoParametro {


    public Softlock(FormularioCampo campo, String argumento, Record argumentoMap, Record objetoArray) {
        super(campo, argumento, argumentoMap, objetoArray);
    }

    @Override
    public void onInitialize() {
        formularioCampo.setSoftLock(false);
    }

    @Override
    public void onClear() {
        formularioCampo.setSoftLock(false);
    }

    @Override
    public void onLoad() {
        boolean hasValue = formularioCampo.hasValue();
        formularioCampo.setSoftLock(hasValue);
    }

    @Override
    public void onLoseFocus() {
        boolean hasValue = formularioCampo.hasValue();
        formularioCampo.setSoftLock(hasValue);
    }

    /**
     * The parent handling runs first. While the field is in onTexting the lock is left as it is,
     * so typed input is only locked once onLoseFocus or a later non-typing change recomputes it.
     */
    @Override
    public void onChange(String value, String text, String byWidget) {
        super.onChange(value, text, byWidget);

        if (formularioCampo.onTexting) return;

        boolean hasValue = formularioCampo.hasValue();
        formularioCampo.setSoftLock(hasValue);
    }

    @Override
    public void onCallback(boolean bySetMethod) {
        boolean hasValue = formularioCampo.hasValue();
        formularioCampo.setSoftLock(hasValue);
    }
}
