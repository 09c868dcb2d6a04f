/*
 * Aligns a form field's text left, right or centre according to its parameter argument. setAlign
 * maps the argument once at initialization to l, r or c. align applies that code when the field
 * loads and again each time it loses focus, and also places the cursor. onAlign is raised on the
 * field while align changes gravity and selection.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import android.view.Gravity;
import android.view.View;
import android.widget.AutoCompleteTextView;

import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;
import com.belreza.rcampo2.lib.util.TextUtil;

public class Alinhamento extends FormularioCampoParametro {

    /**
     * Normalized code l, r or c, or null when the argument was not recognized, in which case align
     * does nothing.
     */
    private String alignment;

    public Alinhamento(FormularioCampo formularioCampo, String argumento, Record parent, Record element) {
        super(formularioCampo, argumento, parent, element);
    }

    @Override
    public void onInitialize() {
        setAlign(argumento);
    }

    @Override
    public void onLoad() {
        align();
    }

    @Override
    public void onLoseFocus() {
        align();
    }

    public void align() {
        AutoCompleteTextView textView = this.formularioCampo.textView;

        if (textView == null)
            return;

        if (alignment == null || alignment.isEmpty())
            return;

        int length = textView.getText().toString().length();

        // Empty text is skipped, so alignment takes effect only once the field has content.
        if (length == 0)
            return;

        this.formularioCampo.onAlign = true;

        textView.isTextSelectable();

        switch (alignment) {
            case "l":
                textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                textView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                textView.setSelection(0);
                break;

            case "r":
                textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                textView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
                textView.setSelection(length);
                break;

            case "c":
                textView.setGravity(Gravity.CENTER);
                textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                // For centre the cursor goes to the middle, e.g. length 7 puts it at 3; text of a
                // single character keeps its cursor.
                if (length >= 2)
                    textView.setSelection(length / 2);
                break;
        }

        this.formularioCampo.onAlign = false;
    }

    public void setAlign(String align) {
        // Matching is done after trimming and lowercasing, so " Direita " maps to r.
        align = TextUtil.trim(align).toLowerCase();

        switch (align) {
            case "l":
            case "left":
            case "esquerda":
            case "e":
                alignment = "l";
                break;
            case "r":
            case "right":
            case "direita":
            case "d":
                alignment = "r";
                break;
            case "c":
            case "center":
            case "centro":
                alignment = "c";
                break;
            default:
                alignment = null;
                break;
        }
    }
}
