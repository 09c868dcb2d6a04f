/*
 * A text view that works as a picker: tapping it hides the keyboard and opens a DialogFilter over
 * the list given to fetch(). The picked item becomes the selection and is shown by the name the
 * Listener returns. Taps do nothing until fetch() has run, and the Listener must be set before
 * fetch() for the first item's name to appear. A null or empty list hides the view.
 */
package com.belreza.rcampo2.lib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.belreza.rcampo2.lib.ui.dialogFilter.DialogFilter;
import com.belreza.rcampo2.lib.ui.keyboard.Keyboard;

import java.util.LinkedList;

public class TextViewFilter<T> extends AppCompatTextView {

    private T selected;
    private Listener<T> listener;
    private DialogFilter<T> dialogFilter;

    public interface Listener<T> {
        void onSelect(T selection);
        String getNome(T selection);
    }

    public TextViewFilter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void fetch(LinkedList<T> list) {
        fetch(list, null);
    }

    public void fetch(LinkedList<T> list, T selectedInitial) {
        selected = selectedInitial;
        dialogFilter = new DialogFilter<>(getContext(), list, new DialogFilter.DialogItemListener<T>() {
            @Override
            public void onSelect(T item) {
                selected = item;
                // Without a Listener the text is cleared, since nothing can turn the item into a
                // name.
                String nome = selected != null && listener != null ? listener.getNome(selected) : null;
                setText(nome);
                if (listener != null) listener.onSelect(selected);
            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Keyboard.hide(v);
                if (dialogFilter != null) dialogFilter.show();
            }
        });
        if (list != null && list.size() > 0) {
            // With no initial selection the first item is chosen, but onSelect is not called for
            // it.
            if (selected == null) selected = list.get(0);
            if (listener != null) setText(listener.getNome(selected));
        } else {
            setVisibility(GONE);
        }
    }

    public void setSelected(T item) {
        // The dialog is only updated for a non-null item and only after fetch(); the shown text
        // stays as it was.
        selected = item;
        if (dialogFilter != null && item != null) dialogFilter.setSelected(item);
    }

    public T getSelected() {
        return selected;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

}
