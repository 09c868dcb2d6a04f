/*
 * Field event type that only forwards its field, type, arguments and parameter to the shared base
 * class and overrides none of its hooks.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;

/**
 * Evento "text": campo de texto sem comportamento adicional.
 */
public class InputText extends FormularioCampoParametro {

	public InputText(FormularioCampo formularioCampo, String tipo, Record argumentos, Record parametro) {
		super(formularioCampo, tipo, argumentos, parametro);
	}
}
