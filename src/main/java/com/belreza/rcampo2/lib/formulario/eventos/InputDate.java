/*
 * Lets a form field be filled by tapping it and picking a day in a Material date picker instead of
 * typing. On touch the dialog opens on the field's current date, or else the last date chosen
 * here, or else a new DateTimeLocal, moved into the range that GetMinMax reads from the field's
 * val_data parameter. Picking a day writes it to the field, remembers it for the next opening,
 * runs the field callbacks and moves focus on. Cancelling only moves focus.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import android.content.DialogInterface;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

public class InputDate extends FormularioCampoParametro {
  public InputDate(FormularioCampo formularioCampo, String tipo, Record argumentos, Record parametro) {
    super(formularioCampo, tipo, argumentos, parametro);
  }

  @Override
  public void onInitialize() {
    // The field shows a tap-to-set hint and no cursor, because its value comes from the picker
    // rather than from typing.
    this.formularioCampo.setCampoHint(R.string.input_toque_definir);
    this.formularioCampo.setCampoCursorVisible(false);
  }

  /**
   * Last date accepted in the picker. It is stored by reference to dateTimeLocal, so later
   * in-place edits of dateTimeLocal also change it.
   */
  private DateTimeLocal lastDateTime;

  public DateTimeLocal getLastDateTime() {
    // A missing last date is never returned as null; callers get an instance built from null and
    // test it with hasDateTime.
    if (this.lastDateTime == null) {
      return DateTimeLocal.instance(null);
    }
    return this.lastDateTime;
  }

  public void setLastDateTime(DateTimeLocal lastDateTime) {
    this.lastDateTime = lastDateTime;
  }

  private DateTimeLocal dateTimeLocal;
  private DateTimeLocal min, max;

  @Override
  public boolean onTouchDown() {
    formularioCampo.esconderTeclado();
    formularioCampo.setCampoCursorVisible(false);
    // With no text view or a locked field the touch is refused and no dialog opens.
    if (formularioCampo.textView == null || formularioCampo.isCampoLock()) return false;

    // Starts from the field's own value; if that holds no date, falls back to the last pick here
    // and then to DateTimeLocal.instance().
    dateTimeLocal = DateTimeLocal.instance(formularioCampo.optValue());
    if (!dateTimeLocal.hasDateTime()) dateTimeLocal = getLastDateTime();
    if (!dateTimeLocal.hasDateTime()) dateTimeLocal = DateTimeLocal.instance();

    DateTimeLocal minMax[] = GetMinMax(formularioCampo);
    min = minMax[0];
    max = minMax[1];

    // AJUSTAR A DATA INICIAL CASO ESTEJA FORA DO INTERVALO DEFINIDO
    if (min != null && dateTimeLocal.compareTo(min) < 0) {
      // Only year, month and day are copied from the bound, so the time of day already in
      // dateTimeLocal is kept.
      dateTimeLocal.setDate(min.year(), min.month(), min.day());
    } else if (max != null && dateTimeLocal.compareTo(max) > 0) {
      dateTimeLocal.setDate(max.year(), max.month(), max.day());
    }

    // The picker counts months from 0 while DateTimeLocal counts from 1, so month 3 is passed in
    // as 2.
    DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
        new DatePickerDialog.OnDateSetListener() {
          @Override
          public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
            // A picked monthOfYear of 11 is stored as month 12. The same object then becomes the
            // remembered last date before the field is set and its callbacks run.
            dateTimeLocal.setDate(year, monthOfYear + 1, dayOfMonth);
            setLastDateTime(dateTimeLocal);
            formularioCampo.set(dateTimeLocal);
            formularioCampo.callbacks();
            formularioCampos.nextFocus(formularioCampo);
            view.dismiss();
          }
        },
        dateTimeLocal.year(),
        dateTimeLocal.month() - 1,
        dateTimeLocal.day()
    );

    // The same bounds also disable out-of-range days inside the picker itself.
    if (min != null) datePickerDialog.setMinDate(min.toCalendar());
    if (max != null) datePickerDialog.setMaxDate(max.toCalendar());

    datePickerDialog.setTitle(formularioCampo.getLabelText());
    datePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        // Cancelling leaves the field value unchanged but still moves focus to the next field.
        formularioCampos.nextFocus(formularioCampo);
        dialog.dismiss();
      }
    });

    datePickerDialog.showNow(formulario.getSupportFragmentManager(), "DatePickerDialog");
    return true;
  }

  @Override
  public boolean podeMostrarTeclado() {
    return false;
  }

  /**
   * Returns {min, max}, and either may be null. A null field or one without a val_data parameter
   * yields two nulls.
   */
  public static DateTimeLocal[] GetMinMax(FormularioCampo campo) {
    FormularioCampoParametro parametro = null;
    if (campo != null) {
      parametro = campo.getParametro("val_data");
    }

    if (parametro == null) {
      return new DateTimeLocal[2];
    }

    // Interpreta a condição de val_data como limite mínimo (>) ou máximo (<) da data
    String conditionOriginal = parametro.getArgumento().toLowerCase();
    // operador is the run of >, < and = characters that TextUtil.regex finds, with "=" passed as
    // the fallback.
    String operador = TextUtil.regex(conditionOriginal, "[><=]+", "=");
    DateTimeLocal date = DateTimeLocal.instance();

    // "date()" goes through onlyDate_2, and "datetime()" or "time()" keep
    // DateTimeLocal.instance(). Any other text has its operator signs and quotes stripped and is
    // read as a literal date.
    if (conditionOriginal.contains("date()")) {
      date.onlyDate_2();

    } else if (conditionOriginal.contains("datetime()") || conditionOriginal.contains("time()")) {
      date.getDateTime().withSecondOfMinute(0).withMillisOfSecond(0);

    } else {
      String text = TextUtil.trim(conditionOriginal.replaceAll("[><=\\'\\\"]", ""));
      date = DateTimeLocal.instance(text);
    }

    DateTimeLocal min, max;

    // Only "<" or "<=" give an upper bound, and only ">" or ">=" give a lower one. Mixed signs, a
    // bare "=" or an unreadable date give no bound. A strict "<" calls minusDays(1) on the object
    // held as max, so the last allowed day is one before the given date, while "<=" keeps that
    // date.
    if (date.hasDateTime() && operador.contains("<") && !operador.contains(">")) {
      min = null;
      max = date;
      if (!operador.contains("=")) {
        date.minusDays(1);
      }

    } else if (date.hasDateTime() && !operador.contains("<") && operador.contains(">")) {
      min = date;
      max = null;
      if (!operador.contains("=")) {
        date.plusDays(1);
      }

    } else {
      min = null;
      max = null;
    }

    return new DateTimeLocal[]{min, max};
  }
}
