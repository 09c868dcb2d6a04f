/*
 * Fills a sex spinner from R.array.sexos and shows entry 0 as a grey "select sex" hint. When the
 * sex is already known, the spinner is locked on female or male. An explicit F or M in
 * tipoAccaoAnimalSexo, in any letter case, comes first. Otherwise the sex follows from whether
 * tipoAccao appears in Const.TIPOS_ACCAO.FEMEAS or MACHOS.
 */
package com.belreza.rcampo2.lib.animal;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Const;

import org.apache.commons.lang3.ArrayUtils;

public class SpinnerSexos {
    private Spinner spinner;
    private Context context;
    private int tipoAccao;
    private String tipoAccaoAnimalSexo;

    public SpinnerSexos(int tipoAccao, String tipoAccaoAnimalSexo, Spinner sexo, View.OnTouchListener onTouchListener) {
        // inicia variáveis
        this.tipoAccao = tipoAccao;
        this.tipoAccaoAnimalSexo = tipoAccaoAnimalSexo;
        this.spinner = sexo;
        this.spinner.setOnTouchListener(onTouchListener);
        this.context = this.spinner.getContext();

        // preenche spinner com sexos
        ArrayAdapter<String> adapterSexo = new ArrayAdapter<String>(this.context, android.R.layout.simple_dropdown_item_1line, context.getResources().getStringArray(R.array.sexos)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Only the closed view is restyled here. getDropDownView is not overridden, so the
                // open list shows entry 0 with its plain text.
                View v = super.getView(position, convertView, parent);
                ((TextView) v.findViewById(android.R.id.text1)).setTypeface(null, android.graphics.Typeface.NORMAL);
                // setTextAppearance(Context, int) is the only form available before API 23; newer
                // versions take just the style.
                if (Build.VERSION.SDK_INT < 23) ((TextView) v.findViewById(android.R.id.text1)).setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_Medium);
                else ((TextView) v.findViewById(android.R.id.text1)).setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Medium);
                // Clearing the text lets the hint show in place of entry 0.
                if (position == 0) {
                    ((TextView) v.findViewById(android.R.id.text1)).setText(null);
                    ((TextView) v.findViewById(android.R.id.text1)).setHint(R.string.selecione_o_sexo);
                    ((TextView) v.findViewById(android.R.id.text1)).setTextColor(context.getResources().getColor(R.color.linha4));
                }
                return v;
            }
        };
        adapterSexo.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.spinner.setAdapter(adapterSexo);

        String animalSexo = null;
        // An explicit sex overrides the action lists. For example, a tipoAccao listed in FEMEAS
        // together with "m" gives M.
        if (tipoAccaoAnimalSexo != null && tipoAccaoAnimalSexo.equalsIgnoreCase("F")) animalSexo = "F";
        else if (tipoAccaoAnimalSexo != null && tipoAccaoAnimalSexo.equalsIgnoreCase("M")) animalSexo = "M";
        else if (ArrayUtils.indexOf(Const.TIPOS_ACCAO.FEMEAS, tipoAccao) >= 0) animalSexo = "F";
        else if (ArrayUtils.indexOf(Const.TIPOS_ACCAO.MACHOS, tipoAccao) >= 0) animalSexo = "M";

        // não editar sexo do animal
        if (animalSexo != null && !animalSexo.isEmpty()) {
            // This relies on R.array.sexos holding female at position 1 and male at position 2.
            // Disabling the spinner stops the user from changing the choice.
            if (animalSexo.equals("F")) { this.spinner.setSelection(1); this.spinner.setEnabled(false); }
            else if (animalSexo.equals("M")) { this.spinner.setSelection(2); this.spinner.setEnabled(false); }
        }
    }

    public int selected() { return this.spinner.getSelectedItemPosition(); }

    /**
     * The call is ignored while the spinner is disabled, as it is after the constructor locks it.
     */
    public void select(int position) { if (this.spinner.isEnabled()) this.spinner.setSelection(position); }
}
