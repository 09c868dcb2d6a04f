/*
 * Presents a field as a single checkbox, hiding the text box and its buttons. Each user toggle is
 * mirrored into the field's value. The "checkbox-lock" type shows the box disabled.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import android.widget.CompoundButton;

import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;

public class InputCheckBox extends FormularioCampoParametro {

	public InputCheckBox(FormularioCampo formularioCampo, String tipo, Record registro, Record registroAuxiliar) {
		super(formularioCampo, tipo, registro, registroAuxiliar);
	}

	@Override
	public void onInitialize() {

		// Fields built without a checkbox keep their normal layout.
		if (formularioCampo.checkbox == null) {
			return;
		}

		formularioCampo.setCampoVisible(false);
		formularioCampo.setButtonVisible(false);
		formularioCampo.setButtonMinusVisible(false);
		formularioCampo.setButtonPlusVisible(false);
		formularioCampo.setCheckBoxVisible(true);

		formularioCampo.checkbox.setEnabled(!this.tipo.equalsIgnoreCase("checkbox-lock"));
		formularioCampo.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				// These flags mark programmatic changes to the field. Skipping them keeps loading,
				// clearing or setting a value from being handled as a user edit and firing
				// callbacks.
				if (formularioCampo.onInitialize || formularioCampo.onPopulate
						|| formularioCampo.onClear || formularioCampo.onSet
						|| formularioCampo.onSetText) {
					return;
				}

				// onTexting stays true while the new value is stored and while the onTexting
				// handlers and callbacks run, so code reached from them can tell the change came
				// from the user.
				formularioCampo.onTexting = true;
				formularioCampo.set(Boolean.valueOf(isChecked));
				String result = formularioCampo.optValue();
				String text = formularioCampo.optText();

				formularioCampo.onTexting(result, text);
				formularioCampo.callbacks();

				formularioCampo.onTexting = false;
			}
		});
	}

	@Override
	public boolean podeMostrarTeclado() {
		return false;
	}
}
