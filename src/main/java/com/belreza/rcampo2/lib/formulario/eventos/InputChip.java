/*
 * Moves focus onward after the RFID reader or the Bluetooth reader writes into the field. Argument
 * 0 switches this jump on or off and defaults to true.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.hardware.lfrfid.RFID;
import com.belreza.rcampo2.lib.formulario.eventos.subformulario.SubFormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;

public class InputChip extends FormularioCampoParametro {

	private boolean saltar = true;

	public InputChip(FormularioCampo formularioCampo, String tipo, Record registro, Record registroAuxiliar) {
		super(formularioCampo, tipo, registro, registroAuxiliar);
	}

	@Override
	public void onInitialize() {
		saltar = argumentos.getAsBoolean(0, true);

		RFID.Instance(formularioCampo.textView);
	}

	@Override
	public void onTexting(String result, String text) {
		// Only text arriving from the Bluetooth reader or the RFID reader triggers the jump; typed
		// text does not.
		if (saltar && (formulario.formularioBluetooth.onTexting || RFID.Instance(formulario).onText)) {
			if (formularioCampo instanceof SubFormularioCampo) {
				SubFormularioCampo subFormularioCampo = (SubFormularioCampo) formularioCampo;
				// In a subform with at most one field, a filled and valid row adds a new row for
				// the next reading, and an incomplete row stays put. With more fields, focus moves
				// to the next field within the subform.
				if (subFormularioCampo.subFormulario.campos.size() <= 1
						&& subFormularioCampo.subFormulario.isFilled()
						&& subFormularioCampo.subFormulario.validar()) {
					subFormularioCampo.subFormulario.subFormularioFragment.adicionarNovaLinha();
					return;
				} else if (subFormularioCampo.subFormulario.campos.size() <= 1) {
					return;
				}
				subFormularioCampo.subFormulario.getNextFocus(subFormularioCampo);
			} else {
				formularioCampos.nextFocus(formularioCampo);
			}
		}
	}
}
