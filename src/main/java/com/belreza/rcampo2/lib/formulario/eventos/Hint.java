/*
 * Sets the field's hint text from the parameter argument during initialization.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;

public class Hint extends FormularioCampoParametro {

    public Hint(FormularioCampo formularioCampo, String args, Record tipoRecord, Record campoRecord) {
        super(formularioCampo, args, tipoRecord, campoRecord);
    }

    @Override
    public void onInitialize() {
        // An empty argument leaves the field's existing hint in place.
        if (!argumento.isEmpty()) {
            formularioCampo.setCampoHint(argumento);
        }
    }
}
