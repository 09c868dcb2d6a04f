/*
 * Forces a field's value and text to lower case, both while the user types and when a callback
 * refreshes the form.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;

public class LowerCase extends FormularioCampoParametro {

    public LowerCase(FormularioCampo formularioCampo, String argumento, Record registo, Record registoParametros){
    	super(formularioCampo, argumento, registo, registoParametros);
	}

    @Override
    public void onTexting(String oldValue, String newValue){
		// A null old or new value becomes an empty string, so set never receives null from here.
		String valor = "";
		if (oldValue != null)
			valor = oldValue.toLowerCase();

        String texto = "";
        if (newValue != null)
            texto = newValue.toLowerCase();

		// Writes back only when either part differs from its lower-cased form, so a field that is
		// already lower case is left untouched.
		if (!formularioCampo.valueEquals(valor) || !formularioCampo.textEquals(texto))
            formularioCampo.set(valor, texto);
	}
    
    @Override
    public void onCallback(boolean somaCampos){
		String valor = formularioCampo.optValue().toLowerCase();
		String texto = formularioCampo.optText().toLowerCase();
		if (!formularioCampo.valueEquals(valor) || !formularioCampo.textEquals(texto))
			formularioCampo.set(valor, texto);
    }

}
