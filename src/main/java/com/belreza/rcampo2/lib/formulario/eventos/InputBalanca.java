/*
 * Fills a form field from a weighing scale through the shared ScaleManager instance, which this
 * class both drives and listens to. onInitialize connects the manager and wires the field's button
 * to a one-off request. Touching an empty field starts continuous reading through start, while
 * touching a filled one stops it. Typing, losing focus or pre-validation also stop it. Between
 * onStart and onStop each reading is written into the field, and shouldStop records in confirm
 * whether the run ended on an accepted weight, so onStop can mark the field.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import android.view.View;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.devicesManager.devices.Balanca;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.hardware.weightScales.ScaleManager;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;

public class InputBalanca extends FormularioCampoParametro implements ScaleManager.Listener {

	/**
	 * Set by shouldStop and reset by onStart; it is true only when the last run ended because a
	 * positive reading was accepted.
	 */
	private boolean confirm;

	public InputBalanca(FormularioCampo formularioCampo, String tipo, Record registro, Record registroAuxiliar) {
		super(formularioCampo, tipo, registro, registroAuxiliar);
	}

	@Override
	public void onInitialize() {
		super.onInitialize();

		ScaleManager.Instance(formulario).connect();

		formularioCampo.setButtonDrawables(R.drawable.icons8_industrial_scales_white, 0, 0, 0);
		formularioCampo.setButtonText(R.string.pedir);
		formularioCampo.setButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ScaleManager.Instance(formulario).request(InputBalanca.this);
			}
		});

		updateUi();
	}

	@Override
	public void onClear() {
		super.onClear();
		if (formularioCampo.onTouchToClearText) {
			start();
		} else {
			stop();
		}
	}

	@Override
	public void onLoad() {
		super.onLoad();
		formularioCampo.setBackground();
	}

	public void updateUi() {
		// The manual request button is shown only when the manager allows user requests.
		boolean allowUserRequest = ScaleManager.Instance(formulario).allowUserRequest();
		formularioCampo.setButtonVisible(allowUserRequest);
	}

	private void start() {
		Balanca balanca = new Balanca(formulario);
		// Without a configured scale address no reading is started, so touching the field does
		// nothing.
		if (!balanca.hasAddress()) {
			return;
		}
		ScaleManager.Instance(formulario).start(this);
	}

	private void stop() {
		ScaleManager.Instance(formulario).stop();
	}

	@Override
	public void onStart(ScaleManager scaleManager) {
		formularioCampo.setBackground();
		formularioCampo.showCampoLoading();
		confirm = false;
	}

	@Override
	public void onReceive(ScaleManager scaleManager, float weight, boolean stable) {
		// Every reading, stable or not, overwrites the field, so the value follows the scale live
		// until the run stops.
		formularioCampo.set(Float.valueOf(weight));
		formularioCampo.setSelectionAtTheEnd();
	}

	@Override
	public void onPreValidation() {
		stop();
	}

	@Override
	public boolean shouldStop(ScaleManager scaleManager, float weight, boolean stable) {
		// The third argument is the manager's "unstable" flag (see ScaleManager.Listener), so a
		// reading ends on the first positive stable weight. Zero or unsteady readings keep it running.
		boolean confirmar = weight > 0 && !stable;
		confirm = confirmar;
		return confirmar;
	}

	@Override
	public void onStop(ScaleManager scaleManager) {
		formularioCampo.hideCampoLoading();
		// A run halted by stop() from elsewhere leaves confirm false, so only an accepted weight
		// gets the weight background.
		if (confirm) {
			formularioCampo.setBackground(R.drawable.formulario_campo_weight);
		}
	}

	@Override
	public void onTexting(String result, String text) {
		stop();
		// Typing by hand cancels the scale reading and clears any weight marking.
		formularioCampo.setBackground();
	}

	@Override
	public void onLoseFocus() {
		super.onLoseFocus();
		stop();
	}

	@Override
	public boolean onTouchDown() {
		super.onTouchDown();

		if (formularioCampo.optValue().isEmpty()) {
			start();
		} else {
			stop();
		}

		return false;
	}
}
