/*
 * Feeds one picker page. Each search builds SQL from the page's PickListAttribute, runs it on the
 * shared Database and rebinds the rows. Picking a row, by tap or automatically when it is the only
 * result, stores the row's key value in the attribute and asks PickLists to advance, so later
 * pages filter on it. The page position indexes both the PickListAttributes list and the
 * viewAnimator children.
 */
package com.belreza.rcampo2.lib.ui.picklist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Shared;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;

import java.util.List;

public class PickListAdapter extends RecyclerView.Adapter<PickListAdapterHolder> {

    public PickLists pickLists;
    public Records records;
    public int position;
    public Database database;
    public LayoutInflater layoutInflater;
    public PickListAttribute pickListAttribute;

    public PickListAdapter(PickLists pickLists, int position) {
        this.pickLists = pickLists;
        this.position = position;
        this.database = Shared.with(pickLists).getDatabase();
        this.layoutInflater = LayoutInflater.from(pickLists);
        // PickListAttributes.get returns null for a position outside the registered list, so
        // attributes must be registered before the page is built.
        this.pickListAttribute = PickListAttributes.get(position);
    }

    /**
     * Shows the page and runs a search. When exactly one record comes back and another page
     * follows, it selects that record and advances with next(true), returning true so a caller can
     * tell the step was skipped. With zero or several records, or on the last page, it returns
     * false.
     */
    public boolean init() {

        show();

        int total = Database.size(records);

        if (total == 1 && pickLists.hasNext()) {
            String key = pickListAttribute.getKey();
            Record record = records.get(0);
            String selected = record.getOpt(key);
            pickListAttribute.setSelected(selected);
            pickLists.next(true);
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * The page is displayed and the options menu reloaded before the query runs, so the total that
     * search reports belongs to this page.
     */
    public void show() {
        pickLists.viewAnimator.setDisplayedChild(position);
        pickLists.loadOptionsMenu();
        search(pickLists.getPesquisaText());
    }

    public void search(String pesquisa) {
        // Column names come from the first record of the previous result; on the first search or
        // after an empty result they stay null, and createQuery then adds no text search clause.
        List<String> columns = null;
        if (records != null && records.size() > 0) {
            Record r = records.get(0);
            columns = r.getColumns();
        }
        String filter = pickLists.getFilter();
        String query = pickListAttribute.createQuery(pesquisa, columns, filter);
        records = database.query(query);
        int total = Database.size(records);
        // This auto-advance fires only on the first page and only once per top-menu click, because
        // the flag is cleared before moving on. For example, a top-menu filter that leaves a
        // single row jumps straight to the next page.
        if (pickLists.topMenuClicked && position == 0 && total == 1 && pickLists.hasNext()) {
            pickLists.topMenuClicked = false;
            String key = pickListAttribute.getKey();
            Record record = records.get(0);
            String selected = record.getOpt(key);
            pickListAttribute.setSelected(selected);
            pickLists.next();
        }
        pickLists.setTotal(total);
        notifyDataSetChanged();
    }

    public void refresh() {
        search(pickLists.getPesquisaText());
    }

    @Override
    public PickListAdapterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        PickListAdapterHolder pickListAdapterHolder;
        PickListAttribute.ViewerListener viewerListener = pickListAttribute.viewerListener;
        if (viewerListener != null) {
            pickListAdapterHolder = viewerListener.onCreateViewHolder(this, parent, viewType);
        }
        else {
            View view = layoutInflater.inflate(R.layout.pick_list_item, parent, false);
            pickListAdapterHolder = new PickListAdapterHolder(this, view);
        }
        return pickListAdapterHolder;
    }

    /**
     * A Listener can veto the choice through podeSelecionar, given the current search text; when
     * vetoed nothing is stored and the picker stays on this page. A null record skips storing but
     * still advances, leaving the previous selection in place.
     */
    public void onClick(int position, Record record) {
        boolean podeSelecionar = true;
        String pesquisa = pickListAttribute.getPesquisa();
        PickListAttribute.Listener listener = pickListAttribute.getListener();
        if (listener != null) {
            podeSelecionar = listener.podeSelecionar(pickLists, pesquisa, record);
        }
        if (!podeSelecionar) {
            return;
        }
        if (pickListAttribute != null && record != null) {
            String key = pickListAttribute.getKey();
            String selected = record.getOpt(key);
            pickListAttribute.setSelected(selected);
        }
        pickLists.next();
    }

    @Override
    public void onBindViewHolder(PickListAdapterHolder holder, int position) {
        // RecyclerView bounds position by getItemCount, which reports the size of this same
        // records list.
        Record record = records.get(position);
        holder.fetch(pickListAttribute, position, record);
    }

    @Override
    public int getItemCount() {
        return Database.size(records);
    }
}
