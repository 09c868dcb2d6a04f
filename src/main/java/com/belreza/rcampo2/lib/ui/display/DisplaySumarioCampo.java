/*
 * Accumulates one summary value for a single field: each call to calculate folds a value into
 * valor according to funcao (sum or average, count, min, max) and increments counter, and getValor
 * later turns the result into a whole-number string or a fallback. campoReference, the field name
 * with dots turned into underscores, is what is() matches against, and the geometry and font-style
 * setters hold layout values assigned from outside.
 */
package com.belreza.rcampo2.lib.ui.display;

import android.text.TextUtils;

import com.belreza.rcampo2.lib.util.TextUtil;

public class DisplaySumarioCampo {
    private String funcao;
    private String campo;
    private String campoReference;

    /**
     * Running result; stays null until calculate runs with a recognised function, which lets
     * getValor tell "no data" apart from zero.
     */
    private Float valor;
    private Float x;
    private Float y;
    private Float width;
    private Float height;
    private String fontStyle = "N";
    /**
     * Counts every calculate call whatever the function, and is the divisor for averages.
     */
    private int counter = 0;

    public DisplaySumarioCampo(String funcao, String campo) {
        this.funcao = funcao;
        this.campo = campo;

        if (campo != null && !campo.isEmpty()) {
            // For example "tp1000.campo13" becomes "tp1000_campo13".
            this.campoReference = campo.replace(".", "_");
        }
    }

    public String getCampoReference() {
        return (campoReference == null || campoReference.isEmpty())? "" : campoReference;
    }

    public void calculate(String value) {
        float value_float = TextUtil.toFloat(value, 0f);

        // Incremented before the switch, so even a call under an unrecognised function is counted.
        counter ++;

        switch (funcao) {
            case "media":
            case "avg":
            case "sum":
            case "soma":
                // Averages share the sum branch: only the total is kept here, and the division by
                // counter happens in getValor.
                if (this.valor == null) this.valor = 0f;

                this.valor = this.valor + value_float;
                break;

            case "contar":
            case "count":
                if (this.valor == null) this.valor = 0f;

                // Counting ignores the value itself; each call adds one.
                this.valor ++;
                break;

            case "min":
                // min and max take the first value as it is, then replace it only with a strictly
                // smaller or larger one.
                if (this.valor == null || this.valor.compareTo(value_float) > 0)
                    this.valor = value_float;
                break;

            case "max":
                if (this.valor == null || this.valor.compareTo(value_float) < 0)
                    this.valor = value_float;
                break;
        }
    }

    public String getValor() {
        return getValor("-");
    }

    public String getValor(String valor_padrao) {
        String valor = null;
        if (funcao != null && !funcao.isEmpty()) {
            switch (funcao) {
                case "media":
                case "avg":
                    // Averages whose total is zero or less give the fallback instead of a number.
                    // Example: values 3 and 4 give 7 / 2 = 3.5, which Math.round turns into "4".
                    if (counter > 0 && this.valor != null && this.valor.compareTo(0f) > 0) {
                        valor = String.valueOf(Math.round(this.valor / counter));
                    }
                    break;

                case "contar":
                case "count":
                    if (this.valor != null) {
                        valor = String.valueOf(this.valor.intValue());
                    }
                    break;

                default:
                    // Sum, min and max are truncated, not rounded: 3.7 becomes "3".
                    if (this.valor != null) {
                        valor = String.valueOf(this.valor.intValue());
                    }
                    break;
            }
        }

        // A null or empty funcao, or no data yet, returns the caller's fallback, which is "-" in
        // the no-argument form.
        return valor != null ? valor : valor_padrao;
    }

    public boolean is(String campo) {
        // The comparison ignores case and uses the underscored form, so a name matches only when
        // written like "tp1000_campo13"; an empty or null argument is never a match.
        return !TextUtils.isEmpty(campo) && campo.compareToIgnoreCase(campoReference) == 0;
    }

    public void setX(Float x) {
        this.x = x;
    }

    public void setY(Float y) {
        this.y = y;
    }

    public void setWidth(Float width) {
        this.width = width;
    }

    public void setHeight(Float height) {
        this.height = height;
    }

    public void setFontStyle(String fontStyle) {
        this.fontStyle = fontStyle;
    }

    public String getFontStyle() {
        return fontStyle;
    }

    public Float getX() {
        return x;
    }

    public Float getWidth() {
        return width;
    }
}
