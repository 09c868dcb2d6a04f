/*
 * Marks the field as searchable by setting its pesquisavel flag at initialization. It does nothing
 * on later events.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;

public class Pesquisavel extends FormularioCampoParametro {

    public Pesquisavel(FormularioCampo formularioCampo, String argumento, Record registo, Record registoParametros) {
        super(formularioCampo, argumento, registo, registoParametros);
    }

    @Override
    public void onInitialize() {
        formularioCampo.pesquisavel = true;
    }

}
