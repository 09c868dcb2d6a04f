/*
 * Feeds a list of items to a RecyclerView as one TextView row per item. Each row is labelled
 * through the DialogListener and reports taps back to it. contains and getPosition let
 * DialogFilter find its stored selection in the list.
 */
package com.belreza.rcampo2.lib.ui.dialogFilter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.R;

import java.util.LinkedList;

public class DialogFilterAdapter extends RecyclerView.Adapter<DialogFilterAdapter.Holder> {
    private LinkedList<?> linkedList;
    private LayoutInflater layoutInflater;
    private DialogFilter.DialogListener dialogListener;

    public DialogFilterAdapter(Context context, LinkedList<?> items, DialogFilter.DialogListener dialogListener) {
        // A null list becomes an empty one, so counts and lookups never meet null.
        this.linkedList = items == null ? new LinkedList() : items;
        this.dialogListener = dialogListener;
        this.layoutInflater = LayoutInflater.from(context);
    }

    /**
     * Null is rejected before the lookup, and other objects are matched with equals.
     */
    public boolean contains(Object object) {
        if (object == null) return false;

        return linkedList.contains(object);
    }

    /**
     * Matches with equals and gives -1 when the object is absent, which is why DialogFilter checks
     * contains first.
     */
    public int getPosition(Object object) {
        return linkedList.indexOf(object);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(layoutInflater.inflate(R.layout.textview, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // Rows are rebound as they are recycled, and fetch replaces the row's item each time.
        holder.fetch(linkedList.get(position));
    }

    @Override
    public int getItemCount() {
        return linkedList.size();
    }

    public class Holder<T> extends RecyclerView.ViewHolder {
        private TextView textView;
        private T item;

        public Holder(View view) {
            super(view);
            textView = (TextView) view;

            // Set once per holder. The click reads item at that moment, so a recycled row reports the
            // item it was last bound to.
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialogListener != null)
                        dialogListener.onSelect(item);
                }
            });
        }

        public void fetch(T item) {
            this.item = item;

            String nome;

            // The listener's getNome names the item. Without a listener toString is used, and a
            // null item leaves the row without text.
            if (dialogListener != null)
                nome = dialogListener.getNome(item);
            else if (item != null)
                nome = item.toString();
            else
                nome=null;

            textView.setText(nome);
        }
    }
}
