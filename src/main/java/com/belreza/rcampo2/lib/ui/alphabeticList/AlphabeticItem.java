/*
 * Pairs one index character with the TextView that draws it, and keeps a numeric status that sets
 * the view's text color.
 */
package com.belreza.rcampo2.lib.ui.alphabeticList;

import android.content.Context;
import android.widget.TextView;

import com.belreza.rcampo2.R;

public class AlphabeticItem {
    private String letter;
    private int status;
    private TextView textView;

    public AlphabeticItem(String letter, TextView textView) {
        this.status = 0;
        this.letter = letter;
        this.textView = textView;
    }

    public String letter() {
        return letter;
    }

    /**
     * Stores the status even when there is no view, then recolors it: 2 gives red, 1 gives black,
     * and any other value, including the initial 0, gives linha4. Returns this so calls can be
     * chained.
     */
    public AlphabeticItem status(int status) {
        this.status = status;
        if (textView == null) return this;

        Context context = textView.getContext();

        int colorResId;
        switch (status) {
            case 2:  colorResId = R.color.red; break;
            case 1:  colorResId = R.color.black; break;
            default: colorResId = R.color.linha4; break;
        }

        textView.setTextColor(context.getResources().getColor(colorResId));

        return this;
    }

}
