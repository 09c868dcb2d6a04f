/*
 * Represents one step of the flow: it loads Records off the main thread, lists them in its own
 * RecyclerView, and when a row is clicked it stores the selection and asks its Container for the
 * next step. Subclasses supply the records, their SQL filter and row holders through
 * ContentListener. getPreviousSQLFilter joins the filters of earlier steps so a subclass's query
 * can include them. A search text (pesquisa) is kept per step and cleared whenever the step is
 * entered. setContainer must be called, as Container.add does, before onLoad or any row click,
 * since both call back into the container.
 */
package com.belreza.rcampo2.activities.efetivos2.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.util.UIUtil;

import java.util.List;

public abstract class Content<T extends Content.Holder> implements ContentListener<T> {

    /**
     * -1 means nothing is selected; onLoad resets it to this value.
     */
    protected int selectedPosition = -1;
    protected Records records;
    protected Record selectedRecord;
    protected String title;
    protected Container container;
    protected List<Content> previous;
    protected Database database;
    protected RecyclerView recyclerView;
    protected Content<T>.ContentAdapter adapter;
    protected String pesquisa;
    /**
     * Lock held while a finished load is applied on the main thread.
     */
    private Object objectLoading = new Object();
    AsyncTask<Void, Void, Records> asyncTaskLoad;
    ProgressDialog progressDialogLoad;
    protected AppCompatActivity appCompatActivity;

    public Content(AppCompatActivity appCompatActivity) {
        this.appCompatActivity = appCompatActivity;
        this.database = Database.instance(appCompatActivity);

        adapter = new ContentAdapter();
        this.recyclerView = new RecyclerView(appCompatActivity);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        recyclerView.setLayoutParams(params);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(appCompatActivity));
        // defines animator type for deleting and adding rows
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        DividerItemDecoration itemDecor = new DividerItemDecoration(appCompatActivity, DividerItemDecoration.VERTICAL);
        itemDecor.setDrawable(appCompatActivity.getResources().getDrawable(R.drawable.divider));
        recyclerView.addItemDecoration(itemDecor);
    }

    public void setSelected(Record record) {
        this.selectedRecord = record;
        // records must already be set when a record is given. A null record sets the position to
        // 0, not -1.
        this.selectedPosition = selectedRecord != null ?records.indexOf(selectedRecord) : 0;
    }

    public Records getCurrentRecords() { return records; }

    public void onSelect(int position, Record record, Records records) {
        this.selectedPosition = position;
        this.selectedRecord = record;
        container.next();
    }

    public void onNext(List<Content> previous, Menu menu) {
        setPesquisa(null);
        setPrevious(previous);
        onActionBar(menu);
        onLoad();
    }

    public void onBack(Menu menu) {
        if (previous != null) {
            // The title comes from the last step in previous, which is the one being returned to.
            Content content = previous.get(previous.size() > 0 ? previous.size()-1 : 0);
            appCompatActivity.getSupportActionBar().setTitle(content.title);
        }
    }

    public void setPrevious(List<Content> previous) {
        this.previous = previous;
    }

    public void onActionBar(Menu menu) {
        appCompatActivity.getSupportActionBar().setTitle(title);
        onLoadMenuItem(appCompatActivity, menu);
    }

    public String getPesquisa() { return pesquisa; }

    public String optPesquisa() {
        return pesquisa != null ? pesquisa.trim() : "";
    }

    public void setPesquisa(String pesquisa) {
        this.pesquisa = pesquisa;
    }

    public boolean hasPesquisa() {
        return (pesquisa != null && !pesquisa.isEmpty());
    }

    public String getPesquisaWildcard() {
        // Example: "  Big  Red " trims to "Big  Red", lowers to "big  red" and becomes "big%red",
        // with each whitespace run turned into a % wildcard.
        return pesquisa == null ? null : pesquisa.trim().toLowerCase().replaceAll("\\s+", "%");
    }

    public String optPesquisaWildcard() {
        String wildcard = getPesquisaWildcard();
        return wildcard == null ?"" : wildcard;
    }

    /**
     * Counts the rows shown, so it is 0 until a load finishes.
     */
    public int total() { return adapter.getItemCount(); }

    public void onLoadMenuItem(Activity activity, Menu menu) {
    }

    /**
     * Runs getRecords on the calling thread and returns its result without storing it in records
     * or refreshing the list.
     */
    public Records onSearch(String text) {
        pesquisa = text == null ? "" : text.trim();
        return getRecords();
    }

    public String getPreviousSQLFilter() {
        // Example: previous steps filtering "a=1" and "b=2" give "a=1 AND b=2". An empty previous
        // list gives an empty string.
        if (previous == null) return "";
        String result = "";
        for (ContentListener c : previous) {
            if (!result.isEmpty()) result += " AND ";
            result += c.getSqlFilter();
        }
        return result;
    }

    public Record getselected() {
        return selectedRecord;
    }

    public void setTitle(int title) {
        // 0 means no title; any other value is a string resource id.
        if (title == 0) this.title = null;
        else this.title = appCompatActivity.getString(title);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContainer(Container container) {
        this.container = container;
    }

    public void onLoad() {
        // The selection and the records are cleared before reloading, so stale positions never
        // refer to new records and Container.next() never selects a record of an earlier load.
        selectedPosition = -1;
        selectedRecord = null;
        records = null;
        asyncTaskLoad = new AsyncTask<Void, Void, Records>() {
            @Override
            protected Records doInBackground(Void... params) {
                // Runs on the background thread. records is assigned in onFetch.
                return getRecords();
            }

            @Override
            protected void onPostExecute(Records result) {
                synchronized (objectLoading) {
                    // onFetch sets records and refreshes the list before the container's onLoad
                    // callback, so the listener sees the new records.
                    onFetch(result);
                    container.onLoad(container, Content.this);
                    UIUtil.dismiss(progressDialogLoad);
                }
            }
        };
        // The dialog is made once per step and reused. It cannot be cancelled, so the screen stays
        // blocked until onPostExecute dismisses it.
        if (progressDialogLoad == null) {
            progressDialogLoad = new ProgressDialog(appCompatActivity);
            progressDialogLoad.setMessage(appCompatActivity.getString(R.string.a_carregar));
            progressDialogLoad.setCancelable(false);
            progressDialogLoad.setIndeterminate(true);
        }
        progressDialogLoad.show();
        asyncTaskLoad.execute();
    }

    public View getView() { return recyclerView; }

    public void onFetch(Records result) {
        // Runs on the main thread, and the listener's onFetch is called before the adapter is
        // refreshed.
        records = result;
        container.onFetch(container, this);
        adapter.onDataSetChanged();
    }

    public class ContentAdapter extends RecyclerView.Adapter<T> {
        public ViewBinderHelper viewBinderHelper = new ViewBinderHelper();
        protected LayoutInflater layoutInflater;
        public ContentAdapter() {
            layoutInflater = LayoutInflater.from(appCompatActivity);
            viewBinderHelper.setOpenOnlyOne(true);
        }
        /**
         * A fresh helper drops the open/closed swipe states kept for the old rows. Without it
         * those states would carry over to new records by identifier.
         */
        public void onDataSetChanged() {
            viewBinderHelper = new ViewBinderHelper();
            viewBinderHelper.setOpenOnlyOne(true);
            notifyDataSetChanged();
        }
        @Override
        public T onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each holder gets the helper that is current when it is created, while closeLayout
            // always uses the adapter's current one.
            return Content.this.onCreateViewHolder(layoutInflater, parent, viewType, viewBinderHelper);
        }
        @Override
        public void onBindViewHolder(T holder, int position) { holder.onBind(position, records.get(position)); }
        @Override
        public int getItemCount() { return records == null ? 0 : records.size(); }
    }

    public abstract class Holder extends  RecyclerView.ViewHolder {
        protected String identifier;
        protected int position;
        protected Record record;
        public Holder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(onClickListener);
        }
        public View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeLayout(identifier);
                onSelect(position, record, records);
            }
        };
        public void closeLayout(String identifier) {
            adapter.viewBinderHelper.closeLayout(identifier);
        }
        public void onBind(int position, Record record) {
            // Identifiers are based on position, so row 3 is "holder-3" whatever record it shows.
            identifier = "holder-"+position;
            this.position = position;
            this.record = record;
        }
    }
}
