/*
 * Holds one row view. fetch stores the record and position in the holder and fills two text lines
 * from the attribute's line templates, highlighting the current search text when there is one. The
 * click listener reads those fields when clicked, so after RecyclerView rebinds a recycled view
 * the click goes to the newly bound record.
 */
package com.belreza.rcampo2.lib.ui.picklist;

import android.text.Spanned;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.util.UIUtil;

public class PickListAdapterHolder extends RecyclerView.ViewHolder {

    public PickListAdapter pickListAdapter;
    public LinearLayout row;
    public TextView line1, line2;
    public int position;
    public Record record;

    public PickListAdapterHolder(PickListAdapter pickListAdapter, View view) {
        super(view);
        this.pickListAdapter = pickListAdapter;
        row = view.findViewById(R.id.row);
        line1 = view.findViewById(R.id.line1);
        line2 = view.findViewById(R.id.line2);
        // The listener is set once per view; position and record are read at click time, not
        // captured when the listener is created.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickListAdapter.onClick(position, record);
            }
        });
    }

    public void fetch(PickListAttribute pickListAttribute, int position, Record record) {
        this.position = position;
        this.record = record;
        // getPesquisa returns the text from the last createQuery call, so highlighting matches the
        // query that produced these rows.
        if (pickListAttribute.isPesquisa()) {
            String pesquisa = pickListAttribute.getPesquisa();
            String line = record.transform(pickListAttribute.getLine());
            Spanned highlightedLine = UIUtil.highlight(line, pesquisa);
            line1.setText(highlightedLine);
            String line2 = record.transform(pickListAttribute.getLine2());
            Spanned highlightedLine2 = UIUtil.highlight(line2, pesquisa);
            this.line2.setText(highlightedLine2);
        }
        else {
            String line = record.transform(pickListAttribute.getLine());
            line1.setText(line);
            String line2 = record.transform(pickListAttribute.getLine2());
            this.line2.setText(line2);
        }
    }
}
