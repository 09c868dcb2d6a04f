/*
 * Wires a RecyclerView to show a vertical list of Animal rows with a custom divider. It forwards
 * each new list and search criterion to its adapter, which reports row taps through Listener.
 */
package com.belreza.rcampo2.lib.formulario;

import android.content.Context;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.R;

import java.util.List;

public class AnimaisRecyclerView {
    private RecyclerView recyclerView;
    private AnimaisRecyclerViewAdapter adapter;

    /**
     * Receives a tap on a row: the position bound to that row and the Animal it shows.
     */
    public interface Listener {
        void onSelect(int position, Animal animal);
    }
    public AnimaisRecyclerView(RecyclerView recyclerView, AnimaisRecyclerView.Listener listener) {
        this.recyclerView = recyclerView;

        Context context = recyclerView.getContext();

        adapter = new AnimaisRecyclerViewAdapter(context, listener);

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(context.getResources().getDrawable(R.drawable.divider));

        recyclerView.addItemDecoration(dividerItemDecoration);
    }


    /**
     * Replaces the whole list shown and redraws every row; a non-empty criterio is highlighted in
     * each identification.
     */
    public void fetch(List<Animal> list, AnimaisFragment.Criterio criterio) {
        adapter.fetch(list, criterio);
    }
}
