/*
 * Declares a subform title parameter that adds no behaviour of its own, so every hook it has comes
 * from FormularioCampoParametro.
 */
package com.belreza.rcampo2.lib.formulario.eventos.subformulario;

import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;

public class ParametroSubFormularioTitulo extends FormularioCampoParametro {

    public ParametroSubFormularioTitulo(FormularioCampo formularioCampo, String nome, Record formularioRecord, Record camposRecord) {
        // Passes the four arguments unchanged to the base constructor, which is all the setup this
        // class does.
        super(formularioCampo, nome, formularioRecord, camposRecord);
    }
}
