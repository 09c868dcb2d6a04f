/*
 * Shows a list of Records in a RecyclerView, one row per record, inside an AlertsDialogList. Each
 * row has an id view and a `rows` container: its first two children hold the text and subtext, and
 * further children hold extra subtexts, padded at creation to getTotalRows(). Values come from
 * itemListener when it is set, otherwise straight from the record's keys. A tap goes first to the
 * owning AlertsDialogList, then to onSelectListener, and every shown text is passed to
 * UIUtil.highlight with the current terms. Set itemListener and the select listener before rows
 * are created, since both are read only when a holder is built.
 */
package com.belreza.rcampo2.lib.ui.alertsdialog;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.util.UIUtil;

import java.util.ArrayList;
import java.util.List;

public class AlertsDialogListAdapter extends RecyclerView.Adapter<AlertsDialogListAdapter.AlertsDialogListItem> {

    /**
     * Supplies the id, text and subtext for each record, and through getSubTexts the extra lines,
     * one child view per entry.
     */
    public interface ItemListener {

        String onId(Record record);

        String onText(Record record);

        String onSubText(Record record);

        boolean shouldShowSubText(Record record);

        List<ItemSubTextListener> getSubTexts();
    }

    /**
     * Produces one extra line for a record; shoulShow decides from the record and the produced
     * text whether its view is shown and highlighted.
     */
    public interface ItemSubTextListener {

        String onSubText(Record record);

        boolean shoulShow(Record record, String subtext);
    }

    private final AlertsDialogList alertsDialogList;

    private final LayoutInflater layoutInflater;
    private Records records;
    private AlertsDialogInterface.OnSelectListener onSelectListener;
    private String[] highlights;
    private boolean shouldShowId;

    public ItemListener itemListener;

    public AlertsDialogListAdapter(AlertsDialogList alertsDialogList) {
        this.alertsDialogList = alertsDialogList;
        layoutInflater = LayoutInflater.from(alertsDialogList.context);
    }

    public AlertsDialogListAdapter setOnSelectListener(final AlertsDialogInterface.OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
        return this;
    }

    public AlertsDialogListAdapter highlight(final String[] highlights) {
        this.highlights = highlights;
        return this;
    }

    /**
     * A null or blank term clears the highlights instead of highlighting an empty string.
     */
    public AlertsDialogListAdapter highlight(final String highlight) {
        if (highlight != null && !highlight.trim().isEmpty()) {
            highlights = new String[]{highlight};
        } else {
            highlights = null;
        }
        return this;
    }

    /**
     * Replaces the data and redraws every row; a null or empty Records shows no rows.
     */
    public AlertsDialogListAdapter fetch(final Records records) {
        this.records = records;
        notifyDataSetChanged();
        return this;
    }

    public class AlertsDialogListItem extends RecyclerView.ViewHolder {

        private int position;
        private Record record;
        private String id;
        private String text;
        private String subtext;

        private final LinearLayout rows;

        private final TextView textViewId;
        private TextView textView;
        private TextView subTextView;

        public AlertsDialogListItem(final View itemView) {
            super(itemView);
            LinearLayout row;
            row = itemView.findViewById(R.id.row);
            // The click handler is attached only if onSelectListener is already set when this
            // holder is built, so setting it later leaves existing holders without one. The
            // handler reports the id, text, record and position from this holder's last fetch.
            if (onSelectListener != null && row != null) {
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertsDialogList.onSelect(id, text, record, position);
                        onSelectListener.onSelect(id, text, record, position);
                    }
                });
            }
            textViewId = itemView.findViewById(R.id.posicao);
            rows = itemView.findViewById(R.id.rows);
            // With fewer than two children, textView and subTextView stay null and fetch skips
            // them.
            if (rows.getChildCount() >= 2) {
                textView = (TextView) rows.getChildAt(0);
                subTextView = (TextView) rows.getChildAt(1);
            }
        }

        public void fetch(final int position, final Record record) {
            this.position = position;
            this.record = record;
            if (itemListener != null) {
                id = itemListener.onId(record);
                text = itemListener.onText(record);
                subtext = itemListener.onSubText(record);
            } else {
                // Without an itemListener, records keyed "0" or "1" are read by position (0 id, 1
                // text, 2 subtext); any other record uses the named keys id, text and subtext.
                if (record.hasKey(String.valueOf(0)) || record.hasKey(String.valueOf(1))) {
                    id = record.get(String.valueOf(0));
                    text = record.get(String.valueOf(1));
                    subtext = record.get(String.valueOf(2));
                } else {
                    id = record.get("id");
                    text = record.get("text");
                    subtext = record.get("subtext");
                }
            }
            View view;
            List<TextView> toHighLightList = new ArrayList<>();
            if (textViewId != null) {
                textViewId.setText(id);
                textViewId.setVisibility(shouldShowId ? View.VISIBLE : View.GONE);
            }
            if (textView != null) {
                textView.setText(text);
                textView.setVisibility(View.VISIBLE);
                toHighLightList.add(textView);
            }
            if (subTextView != null) {
                // With a listener, shouldShowSubText can force the subtext visible even when it is
                // empty; otherwise it shows only when non-empty. A hidden subtext is also cleared,
                // so a recycled row keeps no old text.
                if ((itemListener != null && itemListener.shouldShowSubText(record)) || (subtext != null && !subtext.isEmpty())) {
                    subTextView.setText(subtext);
                    subTextView.setVisibility(View.VISIBLE);
                    toHighLightList.add(subTextView);
                } else if (subTextView != null) {
                    subTextView.setVisibility(View.GONE);
                    subTextView.setText(null);
                }
            }
            List<ItemSubTextListener> _listener = itemListener != null ? itemListener.getSubTexts() : null;
            // && binds before ||, so the loop runs when the listener has sub texts, or when the
            // record has more than three entries.
            if (_listener != null && _listener.size() > 0 || record.size() > 3) {
                // Child 2 of `rows` pairs with listener 0.
                for (int i = 2, indiceListener = 0; i < rows.getChildCount(); i++, indiceListener++) {
                    view = rows.getChildAt(i);
                    TextView tv = (TextView) view;
                    String subText = null;
                    boolean shouldShow = false;
                    // A child past the end of the listener list gets null text and is hidden; with
                    // an empty listener list, every extra child is hidden.
                    if (_listener != null && (_listener.size() == 0 || indiceListener >= _listener.size())) {
                        // no sub text listener for this row: leave it empty and hidden
                    } else if (_listener != null) {
                        subText = _listener.get(indiceListener).onSubText(record);
                        shouldShow = _listener.get(indiceListener).shoulShow(record, subText);
                    } else {
                        // Keys 0 to 2 are id, text and subtext, so child 2 reads key "3" and child
                        // 3 reads key "4"; a child shows only if its key exists.
                        String key = String.valueOf(i + 1);
                        subText = record.getOpt(key);
                        shouldShow = record.hasKey(key);
                    }
                    tv.setText(subText);
                    if (shouldShow) {
                        toHighLightList.add(tv);
                    }
                    if (shouldShow && tv.getVisibility() != View.VISIBLE) {
                        tv.setVisibility(View.VISIBLE);
                    } else if (!shouldShow && tv.getVisibility() != View.GONE) {
                        tv.setVisibility(View.GONE);
                    }
                }
                UIUtil.highlight(highlights, toHighLightList);
            } else {
                // Only text and subtext are highlighted here, since no extra children were filled.
                UIUtil.highlight(highlights, toHighLightList);
            }
        }
    }

    @NonNull
    @Override
    public AlertsDialogListItem onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        final View view = layoutInflater.inflate(R.layout.alert_dialog_list_item, parent, false);
        LinearLayout rows = view.findViewById(R.id.rows);
        int totalRows = getTotalRows();
        int cChildCount = rows.getChildCount();
        // Pre-increment counts the views to add: with two children and getTotalRows() of 4,
        // cChildCount becomes 3 and then 4, adding two views, and 5 ends the loop. Rows are sized
        // only here, so a later change to the listener's sub texts does not resize holders already
        // created.
        while (++cChildCount <= totalRows) {
            rows.addView(layoutInflater.inflate(R.layout.alert_dialog_list_subtext, null));
        }
        return new AlertsDialogListItem(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final AlertsDialogListAdapter.AlertsDialogListItem holder, final int position) {
        holder.fetch(position, records.get(position));
    }

    @Override
    public int getItemCount() {
        return records != null && records.size() > 0 ? records.size() : 0;
    }

    public int getTotalRows() {
        // Two fixed lines (text and subtext) plus one per listener sub text; three sub texts give
        // 5.
        return itemListener != null && itemListener.getSubTexts() != null ? 2 + itemListener.getSubTexts().size() : 2;
    }

}
