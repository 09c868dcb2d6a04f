/*
 * Marks a field's label as carrying information. On initialization the raw argument is stored as
 * the label information, and the label's paint flags gain the underline bit so it is drawn
 * underlined.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import android.graphics.Paint;
import android.widget.TextView;

import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;

public class LabelInformation extends FormularioCampoParametro {

    public LabelInformation(FormularioCampo formularioCampo, String argumento, Record registo, Record registoParametros) {
        super(formularioCampo, argumento, registo, registoParametros);
    }

    @Override
    public void onInitialize() {
        formularioCampo.setLabelInformation(argumento);
        TextView label = formularioCampo.getTextViewLabel();
        // The label view may be absent, in which case only the information text is set.
        if (label != null)
            formularioCampo.setLabelFlags(label.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

}
