/*
 * Renders the records held by an Efetivo screen as a scrollable table whose columns come from that
 * screen's display parameters, and opens an animal detail fragment when a data row is tapped.
 * Table row 0 is the header row, so each data row r is read from records at index r-1. Records are
 * supplied through fetch; until then getRowCount reports only the header row. Row and header sizes
 * come from the first display parameter, and column widths come from each column's own parameter.
 */
package com.belreza.rcampo2.activities.efetivo;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cleveroad.adaptivetablelayout.LinkedAdaptiveTableAdapter;
import com.cleveroad.adaptivetablelayout.OnItemClickListener;
import com.cleveroad.adaptivetablelayout.ViewHolderImpl;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.animal.AnimalFragment;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.animal.Animal;
import com.belreza.rcampo2.lib.ui.display2.ParametroDisplay;
import com.belreza.rcampo2.lib.util.UIUtil;

public class EfetivoAdapter2 extends LinkedAdaptiveTableAdapter<ViewHolderImpl> {
    private LayoutInflater layoutInflater;
    private Efetivo efetivo;
    /**
     * Set by fetch. Null means there are no data rows, and the data-row bind methods read it
     * without a null check, so only rows counted by getRowCount should be bound.
     */
    private Records records;

    public EfetivoAdapter2(Efetivo efetivo) {
        this.efetivo = efetivo;
        layoutInflater = LayoutInflater.from(efetivo);
        // Tapping a cell or the row header of a data row opens the same detail view; taps on
        // column headers and the corner header do nothing.
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int row, int column) {
                onRowClick(row);
            }

            @Override
            public void onRowHeaderClick(int row) {
                onRowClick(row);
            }

            @Override
            public void onColumnHeaderClick(int column) {
            }

            @Override
            public void onLeftTopHeaderClick() {
            }

            public void onRowClick(int row) {
                // Row 0 is the header row and is ignored, as are taps while no records are loaded.
                if ( row > 0 && records != null && records.size() > 0){
                    // Converts the table row to a record index, e.g. table row 3 reads
                    // records.get(2).
                    int position = Math.max(0,row-1);
                    Record record = records.get(position);
                    int _id = record.getAsInt("_id");

                    // Stores the table row, not the record index, so lastPositionClicked keeps the
                    // header offset.
                    efetivo.lastPositionClicked = row;
                    efetivo.fragmentsManager.clear();
                    efetivo.fragmentsManager.show(_id,new AnimalFragment.Listener() {
                        // After a delete, the detail fragment is closed and the Efetivo screen
                        // reloads.
                        @Override
                        public void onDelete(Animal animal) {
                            efetivo.fragmentsManager.close();
                            efetivo.reload();
                        }

                        // Related animals opened from the detail view reuse this same listener, so
                        // deleting one of them also closes the fragment and reloads.
                        @Override
                        public void showAnimalInfo(int _id) {
                            efetivo.fragmentsManager.show(_id,this);
                        }
                    });
                }
            }

        });
    }


    /**
     * Replaces the data set and returns this for chaining. Passing null leaves a table with only
     * the header row.
     */
    public EfetivoAdapter2 fetch(Records records){
        this.records = records == null ? null : records;
        return this;
    }

    @Override
    public int getRowCount() {
        int size = records != null ? records.size() : 0;

        // Adds one row for the header, so 5 records give 6 rows and null records give 1.
        size++; //// +1 headers
        return size;
    }

    @Override
    public int getColumnCount() {
        // Gives one column per display parameter. The first parameter also supplies the row header
        // text.
        int count = efetivo.parametrosDisplay.getParametrosDisplay().size();
        return count;
    }

    @Override
    public ViewHolderImpl onCreateLeftTopHeaderViewHolder(ViewGroup parent) {
        return new ViewHolder(layoutInflater.inflate(R.layout.adaptive_table_header_view, parent, false));
    }

    @Override
    public ViewHolderImpl onCreateColumnHeaderViewHolder(ViewGroup parent) {
        return new ViewHolder(layoutInflater.inflate(R.layout.adaptive_table_header_view, parent, false));
    }

    @Override
    public ViewHolderImpl onCreateRowHeaderViewHolder(ViewGroup parent) {
        return new ViewHolder(layoutInflater.inflate(R.layout.adaptive_table_item_view, parent, false));
    }

    @Override
    public ViewHolderImpl onCreateItemViewHolder(ViewGroup parent) {
        return new ViewHolder(layoutInflater.inflate(R.layout.adaptive_table_item_view, parent, false));
    }

    @Override
    public void onBindLeftTopHeaderViewHolder(ViewHolderImpl viewHolder) {
        ViewHolder holder = (ViewHolder) viewHolder;
        // The corner header shows the same title as getTitulo(0).
        String name = efetivo.getTitulo(0);
        holder.textView.setText(name);
    }

    @Override
    public void onBindHeaderColumnViewHolder(ViewHolderImpl viewHolder, int column) {
        ViewHolder holder = (ViewHolder) viewHolder;

        String name = efetivo.getTitulo(column);
        holder.textView.setText(name);
    }

    @Override
    public void onBindHeaderRowViewHolder(ViewHolderImpl viewHolder, int row) {
        ViewHolder holder = (ViewHolder) viewHolder;

        // Shifts past the header row. Math.max maps row 0 to index 0 instead of -1.
        row = Math.max(0, row-1);
        ParametroDisplay pd = efetivo.parametrosDisplay.getParametrosDisplay().get(0);
        String campo_o_alias = pd.getAlias();

        Record record = records.get(row);
        String text = record.get(campo_o_alias);

        // The tp1000.campo2 column is right-aligned and every other column is left-aligned.
        align(holder.textView,pd.isCampo("tp1000.campo2") ? +1 : -1);
        holder.textView.setText(text);
        // Records with a non-empty data_saida are drawn struck through, and the current search
        // text is highlighted in the cell.
        UIUtil.strikeThruText(!record.getOpt("data_saida").isEmpty(),holder.textView);
        UIUtil.highlight(efetivo.getCurrentPesquisaText(),holder.textView);
    }

    /**
     * A negative direction aligns to the start and truncates at the end. A positive direction
     * aligns to the end and truncates at the start, which keeps the tail of the text visible. Zero
     * centers the text. A null view is ignored.
     */
    private  void align(TextView textView,int direction){
        if ( textView == null ){
            return;
        }

        if (direction < 0 ){
            textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            textView.setTextAlignment(TextView.TEXT_ALIGNMENT_VIEW_START);
            textView.setEllipsize(TextUtils.TruncateAt.END);
        }else if ( direction > 0 ){
            textView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            textView.setTextAlignment(TextView.TEXT_ALIGNMENT_VIEW_END);
            textView.setEllipsize(TextUtils.TruncateAt.START);
        }else{
            textView.setGravity(Gravity.CENTER);
            textView.setTextAlignment(TextView.TEXT_ALIGNMENT_GRAVITY);
            textView.setEllipsize(TextUtils.TruncateAt.END);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolderImpl viewHolder, int row, int column) {
        ViewHolder holder = (ViewHolder) viewHolder;
        row = Math.max(0, row-1);

        Record record = records.get(row);
        // Each column reads the value named by its display parameter's alias from that row's
        // record.
        ParametroDisplay pd = efetivo.parametrosDisplay.getParametrosDisplay().get(column);
        String text = record.getOpt(pd.getAlias());

        align(holder.textView,pd.isCampo("tp1000.campo2") ? +1 : -1);

        holder.textView.setText(text);
        UIUtil.strikeThruText(!record.getOpt("data_saida").isEmpty(),holder.textView);
        UIUtil.highlight(efetivo.getCurrentPesquisaText(),holder.textView);
    }

    @Override
    public int getRowHeight(int row) {
        // All rows share the first display parameter's height, and the row argument is not
        // consulted. The float is truncated, e.g. 48.7 becomes 48.
        ParametroDisplay pd = efetivo.parametrosDisplay.getParametrosDisplay().get(0);
        float height = pd.getHeight();
        return (int) height;
    }

    @Override
    public int getColumnWidth(int column) {
        ParametroDisplay pd = efetivo.parametrosDisplay.getParametrosDisplay().get(column);
        float width = pd.getWidth();
        return (int) width;
    }

    /**
     * The row header column takes the first parameter's width, which matches the parameter whose
     * alias fills it in onBindHeaderRowViewHolder.
     */
    @Override
    public int getHeaderRowWidth() {
        ParametroDisplay pd = efetivo.parametrosDisplay.getParametrosDisplay().get(0);
        float width = pd.getWidth();
        return (int) width;
    }

    @Override
    public int getHeaderColumnHeight() {
        ParametroDisplay pd = efetivo.parametrosDisplay.getParametrosDisplay().get(0);
        float height = pd.getHeight();
        return (int) height;
    }

    /**
     * Binding assumes that both inflated layouts contain a TextView with id text; holder is the
     * RelativeLayout with id holder.
     */
    private static class ViewHolder extends ViewHolderImpl {
        public TextView textView;
        public RelativeLayout holder;

        public ViewHolder(View view) {
            super(view);
            holder = (RelativeLayout) view.findViewById(R.id.holder);
            textView = (TextView) view.findViewById(R.id.text);
        }
    }




}
