/*
 * Manages the form's row of tab buttons. initialize reads the tab labels and the initial tab from
 * the action type, and populate shows one button per label that has a translation, hiding the
 * whole row when at most one is visible. open() moves to the nearest visible tab, tells the action
 * type when the tab changes, restyles every button from the active position and the invalidos
 * error flags, then shows that tab's fields. Hiding or showing a single tab or the whole row is
 * mirrored on the form's field manager.
 */
package com.belreza.rcampo2.lib.formulario.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.lib.formulario.tipoAccao.FormularioTipoAccao;
import com.belreza.rcampo2.lib.util.ListUtil;

public class FormularioSeparadores {
    /**
     * Count of labelled tabs made visible by populate. show() reveals the row only when it is
     * above 1.
     */
    int totalVisible = 0;
    private final Formulario formulario;
    private final LinearLayout viewSeparadoresRow;
    /**
     * -1 until a tab is opened, so the first open always counts as a change and reports -1 as the
     * old tab.
     */
    private int position = -1;
    private Integer separadorInicial;
    private String[] labels;

    /**
     * One error flag per tab, sized to the maximum tab count. clear() replaces the array, so every
     * flag resets to false.
     */
    public boolean[] invalidos;

    /**
     * Taken from the first child button and used by resetMargins as the width and height template.
     */
    private ViewGroup.LayoutParams layoutParams;

    public FormularioSeparadores(Formulario formulario) {

        this.formulario = formulario;
        this.viewSeparadoresRow = formulario.findViewById(R.id.menu);

        invalidos = new boolean[Formulario.FORMULARIO_MAXIMO_SEPARADORES];

        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A single listener serves every button; the tab index is the button's position
                // among the row's children.
                final int index = viewSeparadoresRow.indexOfChild(view);
                open(index);
            }
        };
        for (int i = 0; i < viewSeparadoresRow.getChildCount(); i++) {
            Button button = (Button) viewSeparadoresRow.getChildAt(i);
            button.setOnClickListener(onClick);
            if (layoutParams == null) {
                layoutParams = button.getLayoutParams();
            }
        }
    }

    public void initialize() {

        separadorInicial = formulario.formularioFunctions.getTipoAccao().getAsInteger("tab_inicial");

        labels = formulario.formularioFunctions.getSeparadoresLabels();
    }

    public void populate() {
        final int maximo = Formulario.FORMULARIO_MAXIMO_SEPARADORES;
        // Labels beyond the maximum number of tabs are ignored.
        final int size = Math.min(ListUtil.size(labels), maximo);

        // With one tab or none, no button is made visible and totalVisible stays unchanged.
        if (size <= 1) return;

        Button button = null;
        for (int i = 0; i < size; i++) {
            String label = getLabel(i);
            // Labels with no translation or an empty one are skipped, so that child is not made
            // visible here.
            if (label == null || label.isEmpty()) continue;

            totalVisible++;
            button = (Button) viewSeparadoresRow.getChildAt(i);
            button.setText(label);
            button.setVisibility(View.VISIBLE);
        }

        // Only the last button shown gets weight 1 and zero margins.
        if (button != null) {
            resetMargins(button);
        }

        if (totalVisible <= 1) {
            viewSeparadoresRow.setVisibility(View.GONE);
        }
    }

    public Button getButton(int index) {
        View view = viewSeparadoresRow.getChildAt(index);
        return view != null ? (Button) view : null;
    }

    public String getLabel(int index) {
        if (index < 0 || labels == null || index >= labels.length) return null;

        String label = labels[index];
        // Labels are translation keys; the shown text comes from the form's translations.
        return formulario.traducoes.get(label);
    }

    public void clear() {
        invalidos = new boolean[Formulario.FORMULARIO_MAXIMO_SEPARADORES];
    }

    public void hide(int index) {
        View view = viewSeparadoresRow.getChildAt(index);
        if (view != null) {
            view.setVisibility(View.GONE);
            formulario.formularioCampos.hide(index);
        }
    }

    public void show(int index) {
        View view = viewSeparadoresRow.getChildAt(index);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }

    }

    private void resetMargins(Button buttonView) {
        if (buttonView != null && this.layoutParams != null) {
            ViewGroup.LayoutParams layoutParams = this.layoutParams;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(layoutParams.width, layoutParams.height, 1);
            lp.setMargins(0, 0, 0, 0);
            buttonView.setLayoutParams(lp);
        }
    }

    public int getSeparador() {
        return position;
    }

    public FormularioSeparadores openInitial() {
        int separador = 0;
        if (separadorInicial != null) separador = separadorInicial;
        open(separador, false);
        return this;
    }

    public void load() {
        formulario.formularioSeparadores.show();
        formulario.formularioSeparadores.open();
    }

    public FormularioSeparadores open() {
        // A configured initial tab takes priority over the current position every time this is
        // called.
        int separador = separadorInicial != null ? separadorInicial : position;
        open(separador, true);
        return this;
    }

    public FormularioSeparadores open(int separador) {
        open(separador, true);
        return this;
    }

    public FormularioSeparadores open(int separador, final boolean action) {

        Button button = null;
        final int sep = separador;
        boolean top = true;
        // Looks for a visible tab: first forward to the end, then backward from sep - 1. Example
        // with 4 tabs where 1 and 2 are hidden: open(1) tries 1, then 2, and settles on 3. If no
        // tab is visible, or the start is out of range, it falls back to 0.
        while (separador >= 0 && separador < viewSeparadoresRow.getChildCount()) {

            View view = viewSeparadoresRow.getChildAt(separador);
            if (view == null || view.getVisibility() != View.VISIBLE) {
                // Encontra um separador visivel: primeiro para a frente, depois para trás
                if (top && (separador + 1) < viewSeparadoresRow.getChildCount()) {
                    separador++;
                } else if (top) {
                    top = false;
                    separador = sep - 1;
                } else {
                    separador--;
                }
            } else {
                button = (Button) view;
                break;
            }
        }

        if (button != null) {
            separador = viewSeparadoresRow.indexOfChild(button);
        } else {
            separador = 0;
        }

        FormularioTipoAccao formularioTipoAccao = formulario.formularioTipoAccao;
        if (position != separador && formularioTipoAccao != null) {
            // The action type is told the old and new index before position is overwritten.
            formularioTipoAccao.onSeparadorChanged(position, separador);
        }

        position = separador;

        // Every button is restyled, so the tab that was active loses its active background.
        for (int index = 0; index < viewSeparadoresRow.getChildCount(); index++) {
            updateState(index);
        }

        formulario.formularioCampos.show(separador, action);

        return this;
    }

    public void showError(int separador, boolean invalido) {
        // Indexes outside the flag array are ignored.
        if (separador >= 0 && separador < invalidos.length) {
            invalidos[separador] = invalido;
            updateState(separador);
        }
    }

    public void visibility(int separador, boolean visibilidade) {
        if (visibilidade) {
            show(separador);
        } else {
            hide(separador);
        }
    }

    public void updateState(int separador) {
        final View tabButtonView = viewSeparadoresRow.getChildAt(separador);
        if (tabButtonView == null) return;

        // Active or inactive, combined with error or no error, picks one of four backgrounds.
        if (separador == position && invalidos[separador]) {
            tabButtonView.setBackgroundResource(R.drawable.formulario_separador_activo_com_erro);
        } else if (separador == position && !invalidos[separador]) {
            tabButtonView.setBackgroundResource(R.drawable.formulario_separador_activo);
        } else if (invalidos[separador]) {
            tabButtonView.setBackgroundResource(R.drawable.formulario_separador_inactivo_com_erro);
        } else if (!invalidos[separador]) {
            tabButtonView.setBackgroundResource(R.drawable.formulario_separador_inactivo);
        }
    }

    public FormularioSeparadores hide() {
        if (viewSeparadoresRow != null)
            viewSeparadoresRow.setVisibility(View.GONE);

        formulario.formularioCampos.hide();
        return this;
    }

    public FormularioSeparadores show() {
        // The row itself appears only when more than one tab is visible, but the fields are shown
        // either way.
        if (totalVisible > 1 && viewSeparadoresRow != null)
            viewSeparadoresRow.setVisibility(View.VISIBLE);

        formulario.formularioCampos.show();
        return this;
    }

}
