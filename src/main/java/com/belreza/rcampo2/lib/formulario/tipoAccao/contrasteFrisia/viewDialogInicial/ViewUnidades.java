/*
 * Builds the units section: one row per UnidadeMedida value with its name, a register-in line and
 * a check box. Tapping a row sets that unit on the room and checks only that row. Construction
 * starts from the farm's unit.
 */
package com.belreza.rcampo2.lib.formulario.tipoAccao.contrasteFrisia.viewDialogInicial;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contraste.UnidadeMedida;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contrasteFrisia.sala.Sala;

import org.apache.commons.lang3.ArrayUtils;

class ViewUnidades {
    private ViewDialog viewDialog;
    private Sala sala;
    private View view;
    private LinearLayout viewUnidades;

    public ViewUnidades(ViewDialog viewDialog) {
        this.viewDialog = viewDialog;

        this.sala = viewDialog.getSala();

        Context context = viewDialog.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.formulario_contraste_dialog_inicial2_unidades, null);

        viewUnidades = view.findViewById(R.id.unidades);

        // Rows follow the order of values(), so a row's child index equals the unit's index in
        // setUnidadeMedida.
        for (final UnidadeMedida unidadeMedida : UnidadeMedida.values()) {
            View view = inflater.inflate(R.layout.formulario_contraste_dialog_inicial2_unidade, null);

            TextView textView;
            textView = view.findViewById(R.id.titulo);
            textView.setText(unidadeMedida.getNome(context));
            textView = view.findViewById(R.id.descricao);
            textView.setText(context.getString(R.string.registar_em) + " " + unidadeMedida.getNome(context));

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setUnidadeMedida(unidadeMedida);
                }
            });

            viewUnidades.addView(view);
        }

        // The starting unit comes from the room's farm, and setting it here writes it to the room
        // even when this section is never shown.
        setUnidadeMedida(sala.getExploracao().getUnidadeMedida());
    }

    private void setUnidadeMedida(UnidadeMedida unidadeMedida) {
        // The room gets the given unit before the boxes are updated, even when it is null or not
        // in values().
        sala.setUnidadeMedida(unidadeMedida);

        // indexOf gives -1 for null or a missing unit; Math.max turns that into 0, so the first
        // row is checked while the room keeps the value it was given.
        int id = Math.max(0, ArrayUtils.indexOf(UnidadeMedida.values(), unidadeMedida));
        for (int x = 0; x < viewUnidades.getChildCount(); x++) {
            View view = viewUnidades.getChildAt(x);
            CheckBox checkBox = view.findViewById(R.id.checkBox);
            if (id == x && !checkBox.isChecked()) {
                checkBox.setChecked(true);
            } else if (id != x && checkBox.isChecked()) {
                checkBox.setChecked(false);
            }
        }
    }

    public View getView() {
        return view;
    }
}
