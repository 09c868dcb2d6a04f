/*
 * Shows a custom keyboard, built from the field's arguments, whenever the field is touched. A
 * definition that is not valid is dropped at initialize, and keyboard.mostrar is then called with
 * null.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;
import com.belreza.rcampo2.lib.formulario.ui.teclado.Teclado;

public class TecladoPersonalizado extends FormularioCampoParametro {

    private Teclado teclado;

    public TecladoPersonalizado(FormularioCampo campo, String argumento, Record argumentos, Record objectsArray) {
        super(campo, argumento, argumentos, objectsArray);

    }

    @Override
    public void onInitialize() {

        teclado = new Teclado(argumentos);
        // Only a definition that the Teclado constructor marks valido is kept.
        if (!teclado.valido) {
            teclado = null;
        }
    }

    @Override
    public boolean onTouchDown() {
        // Returns false on every touch after asking the form's keyboard to show.
        formulario.keyboard.mostrar(formularioCampo.textView, teclado);
        return false;
    }
}
