/*
 * A form field that stays invisible: it hides its whole row and never requests the soft keyboard,
 * while keeping whatever value the form loads into it.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;

public class InputHidden extends FormularioCampoParametro {

    public InputHidden(FormularioCampo formularioCampo, String tabela, Record argumentos, Record dados) {
        super(formularioCampo, tabela, argumentos, dados);
    }

    @Override
    public void onInitialize() {
        formularioCampo.setViewRowVisible(false);
    }

    @Override
    public boolean podeMostrarTeclado() {
        return false;
    }
}
