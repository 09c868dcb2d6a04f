/*
 * Binds each milking moment (Momento) to one row of the scheduling layout and drives that row's
 * look: title, extra text, checkbox, highlight, strikethrough and visibility. instance(View) must
 * run first, because every other view method uses the widgets and colours it caches. Each enum
 * constant is a single instance, so binding a constant to a new row replaces all view state from
 * the previous binding. Row clicks go to a Listener, which receives the constant itself.
 */
package com.belreza.rcampo2.activities.agenda.agendar;

import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.lib.agenda.Momento;

public enum ViewMomento {
    EMPTY(Momento.EMPTY), MANHA(Momento.MANHA), INTERMEDIO(Momento.INTERMEDIO), TARDE(Momento.TARDE);

    private TextView tvTitulo, tvExtra;
    private String extra;
    private int tvTituloColor, tvExtraColor;
    private CheckBox checkBox;
    private View row;
    private Resources resources;
    private boolean selected, visible;
    private Listener listener;

    interface Listener {
        public void onClick(ViewMomento viewMomento);
    }

    /**
     * Scans values() in declaration order, so EMPTY is tested first, and returns the first
     * constant whose Momento accepts the number; if none matches the result is EMPTY, never null.
     */
    public static ViewMomento instance(int momento) {
        for (ViewMomento vm : values()) {
            if (vm.momento.is(momento)) return vm;
        }
        return EMPTY;
    }

    private Momento momento;

    ViewMomento(Momento momento) {
        this.momento = momento;
    }

    /**
     * Caches the row's widgets and their current text colours, so that setSelected can restore the
     * layout's own colours later. It then resets the row to the moment's name, with no extra text
     * and the checkbox clear.
     */
    public ViewMomento instance(View row) {
        this.row = row;

        resources = row.getContext().getResources();

        tvTitulo = (TextView)row.findViewById(R.id.titulo);
        tvTituloColor = tvTitulo.getCurrentTextColor();

        tvExtra = (TextView)row.findViewById(R.id.extra);
        tvExtraColor = tvExtra.getCurrentTextColor();

        checkBox = (CheckBox)row.findViewById(R.id.checkBox);

        tvTitulo.setText(momento.getNome(tvTitulo.getContext()));
        tvExtra.setText(null);

        checkBox.setChecked(false);

        return this;
    }

    /**
     * The checkbox follows selected even for a hidden row, but the green background and white text
     * apply only when the row is also visible. For example, setSelected(true) on a hidden row
     * checks the box yet keeps the cached colours and no background.
     */
    public void setSelected(boolean selected) {
        Drawable background = null;
        int color = tvTituloColor, colorExtra = tvExtraColor;

        this.selected = selected;

        checkBox.setChecked(selected);

        if (visible && selected) {
            background = resources.getDrawable(R.drawable.button_background_green);
            color = resources.getColor(R.color.white);

            colorExtra = color;
        }

        row.setBackgroundDrawable(background);
        tvTitulo.setTextColor(color);
        tvExtra.setTextColor(colorExtra);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;

        // Hiding a row also clears its selected flag and highlight, so a row that is gone cannot
        // stay chosen.
        if (!visible && selected) setSelected(false);

        row.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Only updates the label; the extra field is set by semRecolha and comRecolha.
     */
    public void setExtra(String extra) {
        tvExtra.setText(extra);
    }

    /**
     * Marks the row as not collected: the extra text becomes the nao_havera_recolha string, and
     * both texts get struck through.
     */
    public void semRecolha() {
        extra = row.getResources().getString(R.string.nao_havera_recolha);
        setExtra(extra);
        tvTitulo.setPaintFlags(Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
        tvExtra.setPaintFlags(Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
    }

    /**
     * Setting the paint flags to anti-alias alone removes any strikethrough left by semRecolha.
     */
    public void comRecolha(String extra) {
        this.extra = extra;
        setExtra(extra);
        tvTitulo.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
        tvExtra.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
    }

    public Momento momento() {
        return momento;
    }

    /**
     * The click handler is attached only when a row is already bound; if this runs before
     * instance(View), the listener is stored but clicks are not wired. The handler reads
     * self.listener at click time.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
        if (row != null) {
            final ViewMomento self = this;

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (self.listener != null) self.listener.onClick(self);
                }
            });
        }
    }
}
