/*
 * Fills a field with the current date and time on touch. For the "curtime" type with a value
 * already set, it instead lets the user pick a time in a 24-hour dialog. Arguments 1 and 2 give
 * the lower and upper bound, either another field or 0 for now. The same arguments also list
 * fields that must be filled first: while none of them is, touching clears the field and getResult
 * returns an empty string. onValidation checks the value against both bounds before deferring to
 * the parent.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import android.content.DialogInterface;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeBase;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

public class InputCurrentDateTime extends FormularioCampoParametro {

	/**
	 * Set from arguments 1 and 2 through TextUtil.regex with the campo-plus-digits pattern, with
	 * null as fallback, and used only by onValidation.
	 */
	private String campoDateTimeMin;
	private String campoDateTimeMax;

	public InputCurrentDateTime(FormularioCampo formularioCampo, String tipo, Record registro, Record registroAuxiliar) {
		super(formularioCampo, tipo, registro, registroAuxiliar);
	}

	@Override
	public void onInitialize() {
		if (formularioCampo.textView == null || formularioCampo.isCampoLock()) {
			return;
		}

		campoDateTimeMin = TextUtil.regex(argumentos.getOpt(1), "campo\\d+",null);
		campoDateTimeMax = TextUtil.regex(argumentos.getOpt(2), "campo\\d+",null);

		formularioCampo.setCampoHint(R.string.input_current_datetime);
	}

	private DateTimeLocal getMinDateTime() {
		return getArgumentoDateTime(1);
	}

	private DateTimeLocal getMaxDateTime() {
		return getArgumentoDateTime(2);
	}

	/**
	 * Used only for the picker limits. A field reference resolves to that field's date and time,
	 * or to now if the field is missing or empty. A plain 0 means now. Anything else, including a
	 * missing argument that reads as 1, gives no limit.
	 */
	private DateTimeLocal getArgumentoDateTime(int indice) {
		String s = argumentos.getOpt(indice);
		s = TextUtil.regex(s,"campo\\d+","");
		if (!s.isEmpty()) {
			FormularioCampo campo = formularioCampos.getCampo(s);
			DateTimeLocal range = campo != null ? campo.getDateTimeLocal() : null;
			if (range != null && range.hasDateTime()) {
				return range;
			}
			// hoje
			return DateTimeLocal.instance();

		} else if (argumentos.getAsInt(indice, 1) == 0) {
			return DateTimeLocal.instance();
		}

		return null;
	}

	@Override
	public boolean onValidation() {
		DateTimeBase base = formularioCampo.getDateTimeLocal();
		if (base == null || !base.hasDateTime()) {
			return true;
		}

		// campo menor que...
		FormularioCampo formularioCampoDateTimeMin = formularioCampos.getCampo(campoDateTimeMin);
		DateTimeLocal baseMin = formularioCampoDateTimeMin != null ? formularioCampoDateTimeMin.getDateTimeLocal() : null;
		// For example, with the minimum field at 10:00 and this field at 09:30, compareDateTime is
		// negative and the error shows the minimum.
		if (baseMin != null && baseMin.hasDateTime() && base.compareDateTime(baseMin) < 0) {
			setError(formulario.getString(R.string.nao_pode_ser_inferior_a, baseMin.str().dateTimeShort(false)));
			return false;
		}

		// campo maior que ...
		DateTimeLocal baseMax = null;
		// Unlike the minimum, the maximum also accepts a 0 argument, which keeps the value from
		// lying in the future.
		if (campoDateTimeMax != null) {
			FormularioCampo formularioCampoDateTimeMax = formularioCampos.getCampo(campoDateTimeMax);
			baseMax = formularioCampoDateTimeMax != null ? formularioCampoDateTimeMax.getDateTimeLocal() : null;

		} else if (argumentos.getAsInt(2, 1) == 0) {
			baseMax = DateTimeLocal.instance();
		}

		if (baseMax != null && baseMax.hasDateTime() && base.compareDateTime(baseMax) > 0) {
			setError(formulario.getString(R.string.nao_pode_ser_posterior_a, baseMax.str().dateTimeShort(false)));
			return false;
		}

		return super.validate();
	}

	@Override
	public boolean onTouchDown() {
		if (formularioCampo.textView == null || formularioCampo.isCampoLock()) {
			return false;
		}

		String camposPorPreencher = getCamposPorPreencher();

		if (!camposPorPreencher.isEmpty()) {
			formularioCampo.set("");
			if (showToast) {
				formulario.toastLong(formulario.getString(R.string.existem_campos_por_preencher) + "\n" + camposPorPreencher);
			}
			return false;
		}

		// With "curtime" and a value already present, the user edits the time; otherwise each
		// touch overwrites the field with now.
		if (isTipo("curtime") && formularioCampo.hasValue()) {
			final DateTimeBase valor = formularioCampo.getDateTimeLocal();

			TimePickerDialog dialog = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePickerDialog timePicker, int hourOfDay, int minute, int second) {
					// The picked time is put on today's date with seconds set to zero, whatever
					// date the field held before.
					DateTimeLocal dateTime = DateTimeLocal.instance();
					dateTime.setTime(hourOfDay, minute, 0);
					formularioCampo.set(dateTime);
					formularioCampos.nextFocus(formularioCampo);

					timePicker.dismiss();
				}
			}, valor.hour(), valor.minute(), valor.seconds(), true);

			dialog.setTitle(formularioCampo.getLabelText());

			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the dialog still moves focus on to the next field.
					formularioCampos.nextFocus(formularioCampo);
					dialog.dismiss();
				}
			});

			DateTimeBase minTime = getMinDateTime();
			DateTimeBase maxTime = getMaxDateTime();

			// The bounds pass only hour, minute and second, so a bound from another day still
			// limits just the time of day.
			if (minTime != null && minTime.hasDateTime()) {
				dialog.setMinTime(minTime.hour(), minTime.minute(), minTime.seconds());
			}

			if (maxTime != null && maxTime.hasDateTime()) {
				dialog.setMaxTime(maxTime.hour(), maxTime.minute(), maxTime.seconds());
			}

			dialog.showNow(formulario.getSupportFragmentManager(), "TimePickerDialog");
			return false;

		} else {
			DateTimeLocal dateTime = DateTimeLocal.instance();
			formularioCampo.set(dateTime);
		}

		return false;
	}

	/**
	 * Builds a comma-separated list of the labels of the fields named from argument 1 on, skipping
	 * names that match no field. It returns "" as soon as one of them has a value, so the list is
	 * non-empty only when every listed field that exists is empty. For example, empty fields A and
	 * B give "A, B"; if B is filled, the result is "".
	 */
	private String getCamposPorPreencher() {
		String r = "";
		for (int i = 1; i < argumentos.size(); i++) {
			String campoNome = argumentos.getOpt(i);
			FormularioCampo campo = formularioCampo.getCampo(campoNome);
			if (campo == null) {
				continue;
			}
			if (campo.hasValue()) {
				return "";
			}
			if (!r.isEmpty()) {
				r += ", ";
			}
			r += campo.getLabelText();

		}
		return r;
	}

	@Override
	public boolean podeMostrarTeclado() {
		return false;
	}

	@Override
	public String getResult() {
		// The result is the current date and time, computed at each call rather than read from the
		// field, unless required fields are still empty.
		if (!getCamposPorPreencher().isEmpty()) {
			return "";
		}
		DateTimeLocal dateTime = DateTimeLocal.instance();
		return dateTime.toString();
	}
}
