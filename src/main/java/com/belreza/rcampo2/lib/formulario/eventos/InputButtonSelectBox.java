/*
 * Turns a field into a button that opens another field's selection list and shows how many options
 * are chosen there. onInitialize resolves the target field named by the argument and wires the
 * click. setLabel is called there and on every onLoad, and rebuilds the caption from the target's
 * current value.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import android.view.View;
import android.widget.Button;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;
import com.belreza.rcampo2.lib.util.FormularioFunctionsUtil;

public class InputButtonSelectBox extends FormularioCampoParametro {

	private FormularioCampo formularioCampoTarget;
	private Button button;

	public InputButtonSelectBox(FormularioCampo formularioCampo, String tipo, Record registro, Record registroAuxiliar) {
		super(formularioCampo, tipo, registro, registroAuxiliar);
	}

	@Override
	public void onLoad() {
		setLabel();
	}

	private void setLabel() {
		// Both fields are set only in onInitialize; if the target field or the button is missing,
		// the caption is never touched.
		if (formularioCampoTarget != null && button != null) {
			int quantidade = 0;
			String valor = formularioCampoTarget.optValue();
			if (!valor.isEmpty()) {
				// Selected values are separated by semicolons, so "a;b;c" counts as 3. Trailing
				// empty pieces are dropped by split, so "a;b;" counts as 2.
				quantidade = valor.split(";").length;
			}

			String labelText = formularioCampoTarget.getLabelText();

			// With no label and nothing chosen, the caption is the open text. With no label and 3
			// chosen, it is "3 " plus the options text. With label "Cows" and 3 chosen, it is "3
			// Cows". A label with nothing chosen is shown unchanged.
			if (labelText.isEmpty() && quantidade == 0) {
				labelText = formulario.getString(R.string.abrir);
			} else if (labelText.isEmpty() && quantidade > 0) {
				labelText = quantidade + " " + formulario.getString(R.string.opcoes);
			} else if (!labelText.isEmpty() && quantidade > 0) {
				labelText = quantidade + " " + labelText;
			}

			button.setText(labelText);
		}
	}

	@Override
	public void onInitialize() {
		String nome = FormularioFunctionsUtil.parseCampoNome(argumento);
		formularioCampoTarget = formulario.formularioCampos.getCampo(nome);
		button = formularioCampo.getButton();

		if (formularioCampoTarget != null && button != null) {
			formularioCampo.setCampoVisible(true);
			formularioCampo.setButtonVisible(true);
			setLabel();

			// Removes any icon the button had.
			button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (formularioCampoTarget == null) {
						return;
					}

					FormularioCampoParametro parametro = formularioCampoTarget.getInput();
					// Only a target driven by InputSelectBox opens a list; for any other target
					// the click just moves focus to this field.
					if (parametro != null && parametro instanceof InputSelectBox) {
						InputSelectBox inputSelectBox = (InputSelectBox) parametro;
						inputSelectBox.onTouchDown();
					}

					formularioCampo.setCampoFocus();
				}
			});
		}
	}
}
