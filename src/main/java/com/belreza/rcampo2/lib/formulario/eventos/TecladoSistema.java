/*
 * Opens the system keyboard for its field's text view on each touch down, returning false.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;

public class TecladoSistema extends FormularioCampoParametro {
    public TecladoSistema(FormularioCampo campo, String argumento, Record argumentos, Record objectsArray) {
        super(campo, argumento, argumentos, objectsArray);
    }

    @Override
    public boolean onTouchDown() {
        formulario.keyboard.show(formularioCampo.textView);
        return false;
    }
}
