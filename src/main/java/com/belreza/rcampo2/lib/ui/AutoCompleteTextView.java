/*
 * An auto-complete field that also filters when empty: enoughToFilter accepts zero-length text,
 * and showAll focuses the field, filters with a null constraint and opens the drop-down before
 * anything is typed.
 */
package com.belreza.rcampo2.lib.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

public class AutoCompleteTextView extends AppCompatAutoCompleteTextView {

    public AutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean enoughToFilter() {
        return super.enoughToFilter() || getText().length() == 0;
    }

    public void showAll() {
        requestFocus();
        performFiltering(null, 0);
        showDropDown();
    }

}
