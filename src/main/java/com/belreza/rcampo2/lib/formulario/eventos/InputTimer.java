/*
 * Edits a duration field as two or three two-digit groups joined by colons, such as 00:00:00,
 * either through a dialog of number pickers or by typing over digits in place. onInitialize reads
 * which units are shown and derives the placeholder and the full text length. In typing mode,
 * onTouchDown selects one digit and onTexting checks each edit against old, the last accepted
 * text. set then writes the result back and selects one character, stepping past colons. In picker
 * mode, onTouchDown opens TimerPicker instead and both text handlers return at once.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;
import com.belreza.rcampo2.lib.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

public class InputTimer extends FormularioCampoParametro {

    /**
     * Indexes into units and into the picker array of TimerPicker, in the order hours, minutes,
     * seconds.
     */
    private static int HOURS = 0;
    private static int MINUTES = 1;
    private static int SECONDS = 2;

    /**
     * Zero-filled template with "00" for each shown unit, joined by colons, used when the field is
     * empty.
     */
    private String placeholder;
    /**
     * Length of a complete value: with three units 3*2 + 3 - 1 = 8, the length of 00:00:00; with
     * two units it is 5.
     */
    private int maxLength;
    private int start = 0;
    private int stop = 1;
    private int totalParcels;
    /**
     * Last text accepted by set or onTouchDown; onTexting puts it back when an edit is rejected.
     */
    private String old;
    private boolean shouldShowWidget;
    /**
     * Which of hours, minutes and seconds are shown, filled by onInitialize.
     */
    private Boolean[] units;

    public InputTimer(FormularioCampo formularioCampo, String tipo, Record argumentos, Record parametro) {
        super(formularioCampo, tipo, argumentos, parametro);
    }

    @Override
    public void onInitialize() {
        // Argument 1 switches to picker mode, where the text cursor is hidden since digits are not
        // typed.
        shouldShowWidget = argumentos.getAsBoolean(1, false);
        if (shouldShowWidget) {
            formularioCampo.setCampoCursorVisible(false);
        }
        units = new Boolean[]{true, true, true};
        // Argument 2 lists the units as the letters h, m and s in any case; an empty value enables
        // all three.
        String units_str = argumentos.getOpt(2).trim().toLowerCase();
        units[HOURS] = units_str.isEmpty() || units_str.contains("h");
        units[MINUTES] = units_str.isEmpty() || units_str.contains("m");
        units[SECONDS] = units_str.isEmpty() || units_str.contains("s");
        // Units are forced to be adjacent and at least two: "h" gives hours and minutes, "m" gives
        // minutes and seconds, "s" or no matching letter also gives minutes and seconds, and "hs"
        // gives all three because minutes are added.
        if (units[HOURS]) {
            units[MINUTES] = true;
        } else if (units[MINUTES]) {
            units[SECONDS] = true;
        } else {
            units[MINUTES] = true;
            units[SECONDS] = true;
        }
        placeholder = "";
        // Builds the placeholder from left to right, adding a colon before every group but the
        // first, and counts the groups in totalParcels.
        for (int i = 0; i < units.length; i++) {
            if (units[i]) {
                totalParcels++;
                if (!placeholder.isEmpty()) {
                    placeholder += ":";
                }
                placeholder += "00";
            }
        }
        maxLength = (totalParcels * 2) + totalParcels - 1;
    }

    @Override
    public boolean onTouchDown() {
        // In picker mode the touch is consumed: the custom keyboard is hidden and the dialog
        // opens.
        if (shouldShowWidget) {
            formularioCampo.setCampoCursorVisible(false);
            formulario.keyboard.hideCustom();
            new TimerPicker().show();
            return true;
        }
        start = 0;
        stop = 1;
        String value = formularioCampo.optValue();
        // An empty field is filled with the placeholder and its first digit is selected.
        if (value.isEmpty()) {
            value = old = placeholder;
            formularioCampo.set(value);
            formularioCampo.textView.setSelection(start, stop);
            return true;
        }
        old = value;
        // Selects the character at the cursor, stepping right past colons; for example, in 12:34 a
        // cursor at 2 lands on the colon and moves on to select the 3.
        start = formularioCampo.textView.getSelectionStart();
        stop = start + 1;
        while (stop < value.length()) {
            String txt = value.substring(start, stop);
            if (txt.equalsIgnoreCase(":")) {
                ++start;
                ++stop;
            } else {
                break;
            }
        }
        // When the scan runs off the end, as with the cursor after the last digit, the last
        // character is selected instead.
        if (stop >= value.length()) {
            start = value.length() - 1;
            stop = value.length();
        }
        formularioCampo.textView.setSelection(start, stop);
        return true;
    }

    /**
     * Stores value as old, clamps current into 0..length-1 and steps it past colons as onTouchDown
     * does, then writes the text and selects one character after it.
     */
    public void set(String value, int current) {
        old = value;
        start = Math.max(0, Math.min(current, value.length() - 1));
        stop = start + 1;
        while (stop < value.length()) {
            String txt = value.substring(start, stop);
            if (txt.equalsIgnoreCase(":")) {
                ++start;
                ++stop;
            } else {
                break;
            }
        }
        if (stop >= value.length()) {
            start = value.length() - 1;
            stop = value.length();
        }
        formularioCampo.set(value);
        formularioCampo.textView.setSelection(start, stop);
    }

    @Override
    public void onChange(String value, String tag, String values) {
        super.onChange(value, tag, values);
        // In picker mode only the base handling runs; otherwise the change is also logged through
        // formulario.user.
        if (shouldShowWidget) {
            return;
        }
        formulario.user.log(getClass(), "onChange", "oldValue " + values + " value " + value);
    }

    @Override
    public void onTexting(String value, String tag) {
        String newValue, _value;
        int last, after;
        if (shouldShowWidget) {
            return;
        }
        if (value == null || value.isEmpty()) {
            return;
        }
        // Until a value has been accepted, the placeholder serves as old.
        if (old == null) {
            old = placeholder;
        }
        last = formularioCampo.textView.getSelectionStart();
        after = last + 1;
        // The edited text goes through TextUtil.regexReplaceAll with a pattern that matches
        // anything other than a digit or a colon.
        _value = TextUtil.regexReplaceAll(value, "[^\\d:]", "0", "");
        // Text with no colon left is rejected, and old is restored with the selection at the
        // cursor.
        if (!_value.contains(":")) {
            set(old, last);
            return;
        }
        newValue = "";
        // newValue first holds the character of old at the cursor, or stays empty at the end of
        // old.
        if (after <= old.length()) {
            newValue = old.substring(last, after);
        }
        // When that character of old is a colon, the edit is dropped and old is restored with the
        // selection one place to the left.
        if (newValue.equalsIgnoreCase(":")) {
            set(old, last - 1);
            return;
        }
        // A shorter text, as after deleting the selected digit, gets a 0 at the cursor: in 12:34,
        // deleting the 3 gives 12:4 with last 3, which becomes 12:04, and set starting from 2
        // skips the colon and selects the new 0.
        if (_value.length() < maxLength) {
            newValue = _value.substring(0, last) + "0" + _value.substring(after - 1);
            set(newValue, last - 1);
            return;
        }
        // A longer text is rejected and old is restored; a text of exactly maxLength is accepted,
        // and set starts its colon-skipping scan one past the cursor.
        if (_value.length() > maxLength) {
            set(old, last);
            return;
        }
        set(_value, after);
    }

    /**
     * Dialog of number pickers for picker mode; it shows only the columns of enabled units and
     * writes its result into the field on confirm.
     */
    class TimerPicker {

        private NumberPicker hours, minutes, seconds;
        private AlertDialog alertDialog;
        private String title;

        /**
         * Formats the enabled pickers as two-digit groups with positional specifiers: three units
         * give %1$02d:%2$02d:%3$02d, so hours 1, minutes 5 and seconds 0 become 01:05:00.
         */
        public String getValue() {
            String pattern;
            List<Object> listOfNumbers;

            pattern = "";
            listOfNumbers = new ArrayList<>();
            if (units[HOURS]) {
                listOfNumbers.add(hours.getValue());
            }
            if (units[MINUTES]) {
                listOfNumbers.add(minutes.getValue());
            }
            if (units[SECONDS]) {
                listOfNumbers.add(seconds.getValue());
            }
            for (int i = 1; i <= listOfNumbers.size(); i++) {
                if (!pattern.isEmpty()) {
                    pattern += ":";
                }
                pattern += "%" + i + "$02d";
            }
            Log.v("onClick", " hours " + hours.getValue() + " minutes " + minutes.getValue() + " seconds " + seconds.getValue());
            String result = String.format(pattern, listOfNumbers.toArray());
            Log.v("onClick", " value " + result);
            return result;
        }

        /**
         * Inflates input_timer, sets up the pickers with wrapping off, hides the column of each
         * disabled unit and prefills the pickers from the field's value; the dialog can be closed
         * only through its buttons.
         */
        public void show() {
            NumberPicker numberPickers[];
            LayoutInflater layoutInflater;
            View view;
            AlertDialog.Builder builder;
            List<String> listOfNumbers;

            layoutInflater = LayoutInflater.from(formulario);
            view = layoutInflater.inflate(R.layout.input_timer, null);
            hours = (NumberPicker) view.findViewById(R.id.hours);
            hours.setWrapSelectorWheel(false);
            hours.setMinValue(0);
            // Hours run from 0 to 99, and minutes and seconds from 0 to 59, so every group formats
            // to exactly two digits.
            hours.setMaxValue(99);
            hours.setValue(0);
            view.findViewById(R.id.column_hours).setVisibility((units[HOURS]) ? View.VISIBLE : View.GONE);

            minutes = (NumberPicker) view.findViewById(R.id.minutes);
            minutes.setWrapSelectorWheel(false);
            minutes.setMinValue(0);
            minutes.setMaxValue(59);
            minutes.setValue(0);
            view.findViewById(R.id.column_minutes).setVisibility((units[MINUTES]) ? View.VISIBLE : View.GONE);
            seconds = (NumberPicker) view.findViewById(R.id.seconds);
            seconds.setWrapSelectorWheel(false);
            seconds.setMinValue(0);
            seconds.setMaxValue(59);
            seconds.setValue(0);
            view.findViewById(R.id.column_seconds).setVisibility((units[SECONDS]) ? View.VISIBLE : View.GONE);

            // Digit runs of the current value, for example 01 and 30 from 01:30.
            listOfNumbers = TextUtil.regexAll(formularioCampo.optValue(), "\\d+", false, new ArrayList<String>());
            numberPickers = new NumberPicker[]{hours, minutes, seconds};
            int index = 0;
            // Fill the shown pickers, in order, with the numbers of the current value
            for (int i = 0; i < listOfNumbers.size() && index < 3; i++) {
                // Each number goes to the next enabled picker at or after index, so with minutes
                // and seconds shown, 01:30 sets minutes to 1 and seconds to 30; numbers beyond the
                // enabled pickers are ignored.
                int number = TextUtil.toInt(listOfNumbers.get(i), 0);
                for (int j = index; j < 3; j++) {
                    if (numberPickers[j] != null && units[j]) {
                        numberPickers[j].setValue(number);
                        index = j + 1;
                        break;
                    }
                }
            }

            builder = new AlertDialog.Builder(formulario);
            builder.setCancelable(false);
            builder.setTitle(title);
            builder.setView(view);
            builder.setPositiveButton(R.string.definir, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Confirm writes the formatted picker values into the field; Cancel leaves the
                    // field unchanged.
                    String value = getValue();
                    formularioCampo.set(value);
                    dialog.dismiss();
                }
            });
            builder.setNeutralButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog = builder.show();
        }
    }
}
