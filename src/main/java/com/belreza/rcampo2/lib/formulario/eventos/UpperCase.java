/*
 * Forces its field's value and text to upper case, both while typing and on callback.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;

public class UpperCase extends FormularioCampoParametro {

    public UpperCase(FormularioCampo campo, String argumento, Record argumentos, Record objectsArray) {
        super(campo, argumento, argumentos, objectsArray);
    }

    @Override
    public void onTexting(String value, String text) {
        value = value != null ? value.toUpperCase() : "";
        text = text != null ? text.toUpperCase() : "";

        // Writing only when something changed means a repeat event on already upper-cased content
        // returns without another set.
        if (formularioCampo.valueEquals(value) && formularioCampo.textEquals(text)) return;

        formularioCampo.set(value, text);
    }

    @Override
    public void onCallback(boolean bySetMethod) {
        String v = formularioCampo.optValue().toUpperCase();
        String t = formularioCampo.optText().toUpperCase();

        if (formularioCampo.valueEquals(v) && formularioCampo.textEquals(t)) return;

        formularioCampo.set(v, t);
    }
}
