/*
 * Builds one page of a multi-step picker: it inflates a list layout, wires a vertical RecyclerView
 * with dividers to a PickListAdapter for the given position, and appends the page to the host
 * activity's viewAnimator. The other methods pass search, show, init and refresh calls on to that
 * adapter, which holds the page's data and state.
 */
package com.belreza.rcampo2.lib.ui.picklist;

import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.R;

public class PickList {

    private RecyclerView recyclerView;
    private PickListAdapter adapter;

    public PickList(PickLists activity, int position) {
        adapter = new PickListAdapter(activity, position);

        View contentView = LayoutInflater.from(activity).inflate(R.layout.slide_choices_content, null);

        recyclerView = (RecyclerView) contentView.findViewById(R.id.list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        DividerItemDecoration itemDecorator = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
        itemDecorator.setDrawable(activity.getResources().getDrawable(R.drawable.divider));
        recyclerView.addItemDecoration(itemDecorator);

        // Pages are appended in construction order, so a page's child index in viewAnimator equals
        // the position its adapter later passes to setDisplayedChild; pages built out of order
        // would show the wrong one.
        activity.viewAnimator.addView(contentView);
    }

    public void setOnTouch(View.OnTouchListener l) {
        recyclerView.setOnTouchListener(l);
    }

    public void search(String pesquisa) {
        adapter.search(pesquisa);
    }

    public void show() { adapter.show(); }

    public void init() { adapter.init(); }

    public void refresh() {
        adapter.refresh();
    }
}
