/*
 * Adds a review checkbox to a field. After initialization the field shows a checkbox, and checking
 * it by hand shows a long toast naming the field. Clearing the field also removes the review mark.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import android.widget.CompoundButton;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;

public class Rever extends FormularioCampoParametro{

    public Rever(FormularioCampo formularioCampo, String tipo, Record argumentos, Record parametro) {
        super(formularioCampo, tipo, argumentos, parametro);
    }

    @Override
    public void onClear() {
        super.onClear();
        formularioCampo.rever(false);
    }

    @Override
    public void onInitialize() {
        // Fields already shown as checkboxes get no extra review checkbox.
        if (formularioCampo.isInput("checkbox", "checkbox-lock")) {
            return ;
        }
        formularioCampo.setCheckBoxVisible(true);
        formularioCampo.setcheckBoxChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Loading the field or the whole form also sets the box, so the toast appears only
                // when the box is checked outside loading.
                if (isChecked && !formularioCampo.isOnLoading() && !formularioCampos.isLoading()) {
                    String campoName = formularioCampo.getLabelText().toLowerCase();
                    formulario.toastLong(formulario.getString(R.string.marcado_para_rever_nome, campoName));
                }
            }
        });
    }

}
