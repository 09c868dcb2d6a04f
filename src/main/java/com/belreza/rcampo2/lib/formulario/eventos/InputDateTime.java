/*
 * Fills a form field with a date and optionally a time when it is tapped. The dialogs open only
 * when the field's current value passes DatetimeUtil.haveDateTime and the first argument is true.
 * Then a date picker, limited by InputDate.GetMinMax, opens, and picking a day opens a 24-hour
 * time picker. Only after the time is chosen is the value written, remembered, run through the
 * callbacks and focus moved. In the other case no dialog appears: the starting value is written
 * straight into the field and focus moves on.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import android.content.DialogInterface;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;
import com.belreza.rcampo2.lib.util.dateTime.DatetimeUtil;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

public class InputDateTime extends FormularioCampoParametro {
  public InputDateTime(FormularioCampo formularioCampo, String tipo, Record argumentos, Record parametro) {
    super(formularioCampo, tipo, argumentos, parametro);
  }

  @Override
  public void onInitialize() {
    this.formularioCampo.setCampoHint(R.string.input_toque_definir);
    this.formularioCampo.setCampoCursorVisible(false);
  }

  /**
   * Remembered after a full date-and-time pick and reused as the starting point when the field
   * holds no date. It is the same object as dateTimeLocal at that moment.
   */
  private DateTimeLocal lastDateTime;

  public DateTimeLocal getLastDateTime() {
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
    // A locked field, or one without a text view, gets neither dialogs nor a written value.
    if (formularioCampo.textView == null || formularioCampo.isCampoLock()) return false;

    String value = formularioCampo.optValue();
    // Both flags must be true for the dialogs to open. onlyDateTime is tested on the raw value,
    // and hasHour comes from argument index 1.
    boolean onlyDateTime = DatetimeUtil.haveDateTime(value);
    boolean hasHour = argumentos.getAsBoolean(1);

    dateTimeLocal = DateTimeLocal.instance(value);

    // Same fallback chain as InputDate: the field value, then the last pick, then
    // DateTimeLocal.instance().
    if (!dateTimeLocal.hasDateTime()) dateTimeLocal = getLastDateTime();
    if (!dateTimeLocal.hasDateTime()) dateTimeLocal = DateTimeLocal.instance();

    DateTimeLocal minMax[] = InputDate.GetMinMax(formularioCampo);
    min = minMax[0];
    max = minMax[1];

    // AJUSTAR A DATA INICIAL CASO ESTEJA FORA DO INTERVALO DEFINIDO
    if (min != null && dateTimeLocal.compareTo(min) < 0) {
      // Only the date part is replaced by the bound's day, so hour and minute stay as they were
      // before the pickers open.
      dateTimeLocal.setDate(min.year(), min.month(), min.day());
    } else if (max != null && dateTimeLocal.compareTo(max) > 0) {
      dateTimeLocal.setDate(max.year(), max.month(), max.day());
    }

    if (onlyDateTime && hasHour) {
      DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
          new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
              // The day is written into dateTimeLocal at once, before the time is known. If the
              // time picker is then cancelled, the field keeps its old text.
              dateTimeLocal.setDate(year, monthOfYear + 1, dayOfMonth);
              view.dismiss();
              //Chamr o Time Picker
              TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(
                  new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                      // The picker's second is ignored and seconds are stored as 0, so a pick of
                      // 14:35:20 is saved as 14:35:00.
                      dateTimeLocal.setTime(hourOfDay, minute, 0);
                      setLastDateTime(dateTimeLocal);
                      formularioCampo.set(dateTimeLocal);
                      formularioCampo.callbacks();
                      formularioCampos.nextFocus(formularioCampo);
                      view.dismiss();
                    }
                  },
                  dateTimeLocal.hour(),
                  dateTimeLocal.minute(),
                  dateTimeLocal.seconds(),
                  true
              );

              timePickerDialog.setTitle(formularioCampo.getLabelText());
              timePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                  formularioCampos.nextFocus(formularioCampo);
                  dialog.dismiss();
                }
              });

              timePickerDialog.showNow(formulario.getSupportFragmentManager(), "TimePickerDialog");
            }
          },
          dateTimeLocal.year(),
          dateTimeLocal.month() - 1,
          dateTimeLocal.day()
      );

      // Only the date picker is bounded; the time picked afterwards is not checked against min or
      // max.
      if (min != null) datePickerDialog.setMinDate(min.toCalendar());
      if (max != null) datePickerDialog.setMaxDate(max.toCalendar());

      datePickerDialog.setTitle(formularioCampo.getLabelText());
      datePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          // Cancelling the date picker leaves the field untouched and only moves focus.
          formularioCampos.nextFocus(formularioCampo);
          dialog.dismiss();
        }
      });

      datePickerDialog.showNow(formulario.getSupportFragmentManager(), "DatePickerDialog");
      return true;

    } else {
      // Without dialogs, the starting value after the range adjustment is written directly. This
      // branch does not call callbacks() and returns false.
      formularioCampo.set(dateTimeLocal);
      formularioCampos.nextFocus(formularioCampo);
    }

    return false;
  }

  @Override
  public boolean podeMostrarTeclado() {
    return false;
  }
}
