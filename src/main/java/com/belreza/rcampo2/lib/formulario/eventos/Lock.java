/*
 * Keeps the field locked by calling setLock(true) at initialization and again on every load.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;

public class Lock extends FormularioCampoParametro {
	
	public Lock(FormularioCampo formularioCampo, String argumento, Record registo, Record registoParametros) {
        super(formularioCampo, argumento, registo, registoParametros);
    }

    @Override
	public void onInitialize() {
        formularioCampo.setLock(true);
    }

    @Override
    public void onLoad() {
        formularioCampo.setLock(true);
    }

}
