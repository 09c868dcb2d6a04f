/*
 * Shows database rows for a plan as an adaptive table, with one column per display parameter and a
 * header row on top. The constructor loads the column definitions from ParametrosDisplay. fetch
 * must then run the built query, convert selection options and set the dimensions before the
 * table's rows are bound. Column 0 serves as the top-left header, the row header and the source of
 * every row's height. Rows whose notDoneColumn flag is true get a different background in both the
 * row header and the cells.
 */
package com.belreza.rcampo2.activities.plano;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cleveroad.adaptivetablelayout.LinkedAdaptiveTableAdapter;
import com.cleveroad.adaptivetablelayout.ViewHolderImpl;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.ui.display.DisplayParametro;
import com.belreza.rcampo2.lib.ui.display2.ParametroDisplay;
import com.belreza.rcampo2.lib.ui.display2.ParametrosDisplay;
import com.belreza.rcampo2.lib.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

public class PlanoAdapter
        extends LinkedAdaptiveTableAdapter<ViewHolderImpl> {

    private User user;
    private Database database;
    private Context context;

    private int tipoAccaoId;
    private Records records;
    private LayoutInflater layoutInflater;
    private ParametrosDisplay parametrosDisplay;
    private DisplayParametro displayParametro;
    /**
     * Name of a boolean column in the records that marks rows for highlighting; when it is null or
     * empty, no row is highlighted.
     */
    private String notDoneColumn;

    /**
     * Aliases whose values are shown as the sim or nao string instead of the stored text.
     */
    private List<String> simNaoCampos = new ArrayList();
    /**
     * Column definitions, loaded once in the constructor: their count is the column count, and
     * entry 0 sizes the headers and every row.
     */
    private List<ParametroDisplay> parametroDisplayList;

    public PlanoAdapter(Context context, int tipoAccaoId, String notDoneColumn) {
        this.context = context;
        this.tipoAccaoId = tipoAccaoId;
        this.notDoneColumn = notDoneColumn;
        this.user = User.instance(context);
        this.database = user.getDatabase();
        this.layoutInflater = LayoutInflater.from(context);
        this.parametrosDisplay = new ParametrosDisplay(context, "monitor", "planos", tipoAccaoId);
        this.displayParametro = new DisplayParametro(context);
        // Only this action type gets a field converted to sim/nao; for every other type the list
        // stays empty and values are shown as stored.
        if (tipoAccaoId == 710) {
            simNaoCampos.add("dados_campo74");
        }
        this.parametroDisplayList = parametrosDisplay.getParametrosDisplay();
    }

    /**
     * Replaces any earlier records and returns this so calls can be chained. setDimensions runs
     * after parseOpcoesSelecao, so it receives the parsed records.
     */
    public PlanoAdapter fetch(String planCondition) {
        String sql = parametrosDisplay.buildQuery(planCondition, notDoneColumn);
        records = database.query(sql);
        records = displayParametro.parseOpcoesSelecao(tipoAccaoId, records);
        parametrosDisplay.setDimensions(records);
        return this;
    }

    public boolean hasRecords() {
        return records != null && records.size() > 0;
    }

    public int getTotalRecords() {
        return records != null ? records.size() : 0;
    }

    @Override
    public int getRowCount() {
        // One extra row for the header: with 4 records the table has 5 rows, and before fetch or
        // with no results it has only the header row.
        return (records != null ? records.size() : 0) + 1;
    }

    @Override
    public int getColumnCount() {
        return parametroDisplayList.size();
    }

    @Override
    public ViewHolderImpl onCreateLeftTopHeaderViewHolder(ViewGroup parent) {
        //create header holder
        return new ViewHolder(layoutInflater.inflate(R.layout.adaptive_table_header_view, parent, false));
    }

    @Override
    public ViewHolderImpl onCreateColumnHeaderViewHolder(ViewGroup parent) {
        //create column header holder, same layout as the left top header
        return new ViewHolder(layoutInflater.inflate(R.layout.adaptive_table_header_view, parent, false));
    }

    @Override
    public ViewHolderImpl onCreateRowHeaderViewHolder(ViewGroup parent) {
        //create row header holder, same layout as the items
        return new ViewHolder(layoutInflater.inflate(R.layout.adaptive_table_item_view, parent, false));
    }

    @Override
    public ViewHolderImpl onCreateItemViewHolder(ViewGroup parent) {
        //create item holder
        return new ViewHolder(layoutInflater.inflate(R.layout.adaptive_table_item_view, parent, false));
    }

    @Override
    public void onBindLeftTopHeaderViewHolder(ViewHolderImpl viewHolder) {
        //bind left top header text
        ParametroDisplay parametroDisplay = parametroDisplayList.get(0);
        // The top-left corner shows the title of column 0, the same text as the first column
        // header.
        String text = parametroDisplay.getTitulo();
        ViewHolder impl = (ViewHolder) viewHolder;
        impl.textView.setText(text);
    }

    @Override
    public void onBindHeaderColumnViewHolder(ViewHolderImpl viewHolder, int columnPosition) {
        ParametroDisplay parametroDisplay = parametroDisplayList.get(columnPosition);
        String text = parametroDisplay.getTitulo();
        ViewHolder impl = (ViewHolder) viewHolder;
        impl.textView.setText(text);
    }

    @Override
    public void onBindHeaderRowViewHolder(ViewHolderImpl viewHolder, int rowPosition) {
        //set value to the row headers, located in the left-most column
        rowPosition = Math.max(0, rowPosition - 1); // Header row
        // The row header shows the value of column 0's alias for this record.
        ParametroDisplay parametroDisplay = parametroDisplayList.get(0);
        String alias = parametroDisplay.getAlias();
        Record record = records.get(rowPosition);
        String text = record.get(alias);
        int colorId = R.color.white;
        ViewHolder impl = (ViewHolder) viewHolder;
        impl.textView.setText(text);
        // The flag is read only when a column name was given.
        if (notDoneColumn != null && !notDoneColumn.isEmpty() && record.getAsBoolean(notDoneColumn)) {
            colorId = R.color.table_not_view;
        }
        int color = context.getResources().getColor(colorId);
        impl.holder.setBackgroundColor(color);
    }

    @Override
    public void onBindViewHolder(ViewHolderImpl viewHolder, int rowPosition, int columnPosition) {
        //bind cell text and background
        rowPosition = Math.max(0, rowPosition - 1); // Header row
        Record record = records.get(rowPosition);
        ParametroDisplay parametroDisplay = parametroDisplayList.get(columnPosition);
        String alias = parametroDisplay.getAlias();
        // A null or empty value in a sim/nao field stays blank. Any other value goes through
        // TextUtil.toBoolean to choose the sim or nao string.
        String text = record.getOpt(alias);
        if (simNaoCampos.contains(alias)) {
            if (text == null || text.isEmpty()) {
                text = null;
            } else {
                int id = TextUtil.toBoolean(text) ? R.string.sim : R.string.nao;
                text = context.getString(id);
            }
        }
        int colorId = R.color.white;
        ViewHolder impl = (ViewHolder) viewHolder;
        impl.textView.setText(text);
        // Uses the same highlight rule as the row header, so a flagged row is colored across its
        // whole width.
        if (notDoneColumn != null && !notDoneColumn.isEmpty() && record.getAsBoolean(notDoneColumn)) {
            colorId = R.color.table_not_view;
        }
        int color = context.getResources().getColor(colorId);
        impl.holder.setBackgroundColor(color);
    }

    @Override
    public int getRowHeight(int rowPosition) {
        // Every row takes column 0's height whatever rowPosition is, so all rows are the same
        // height.
        ParametroDisplay parametroDisplay = parametroDisplayList.get(0);
        return (int) parametroDisplay.getHeight();
    }

    @Override
    public int getColumnWidth(int columnPosition) {
        ParametroDisplay parametroDisplay = parametroDisplayList.get(columnPosition);
        return (int) parametroDisplay.getWidth();
    }

    @Override
    public int getHeaderRowWidth() {
        // The header row uses column 0's width, and the header column uses column 0's height.
        ParametroDisplay parametroDisplay = parametroDisplayList.get(0);
        return (int) parametroDisplay.getWidth();
    }

    @Override
    public int getHeaderColumnHeight() {
        ParametroDisplay parametroDisplay = parametroDisplayList.get(0);
        return (int) parametroDisplay.getHeight();
    }

    /**
     * Both inflated layouts must contain views with the holder and text ids, because every bind
     * method writes to both.
     */
    private static class ViewHolder
            extends ViewHolderImpl {

        public TextView textView;
        public RelativeLayout holder;

        public ViewHolder(View itemView) {
            super(itemView);
            //get references to views
            holder = (RelativeLayout) itemView.findViewById(R.id.holder);
            textView = (TextView) itemView.findViewById(R.id.text);
        }
    }
}
