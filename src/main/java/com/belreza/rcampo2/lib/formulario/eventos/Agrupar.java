/*
 * Form field parameter whose only effect is to mark its FormularioCampo as grouped, by setting
 * agrupar to true during initialization; its argument and records are only passed to the base
 * class.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;

public class Agrupar extends FormularioCampoParametro {
    public Agrupar(FormularioCampo formularioCampo, String argumento, Record parent, Record element) {
        super(formularioCampo, argumento, parent, element);
    }

    @Override
    public void onInitialize() {
        formularioCampo.agrupar = true;
    }
}
