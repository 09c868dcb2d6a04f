/*
 * Binds selectable option rows, each with a text, up to two subtexts and a checkbox, and keeps the
 * current choice in selects. selects holds the same Record objects as records and is searched with
 * indexOf. fetch replaces the data and preselects by id. After that, the checkbox listener in each
 * row adds or removes records; in single-selection mode it replaces the choice and refreshes the
 * other rows. The listener's shouldSelect can veto any selection, and the getters read the result
 * back for the dialog's OK button.
 */
package com.belreza.rcampo2.lib.ui.alertsdialog;

import android.content.Context;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;

public class AlertsDialogListSelectionAdapter extends RecyclerView.Adapter<AlertsDialogListSelectionAdapter.AlertsDialogListSelectionItem> {

    private Context context;
    private LayoutInflater layoutInflater;
    /**
     * selects starts empty and is cleared by fetch, setAsMultiSelection, unselectAll and
     * selectAll.
     */
    private Records records, selects = new Records();
    private boolean isMultiSelection;
    private AlertsDialogListSelection.Listener listener;

    public AlertsDialogListSelectionAdapter(final Context context) {
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
    }

    public void setListener(final AlertsDialogListSelection.Listener listener) {
        this.listener = listener;
    }

    public void fetch(final Records records, final String ids) {
        this.records = records == null ? new Records() : records;
        selects.clear();
        // ids is split on ';' and empty pieces are skipped; each piece selects the first record
        // whose id matches ignoring case, if the listener allows it.
        if (ids != null && !ids.isEmpty() && this.records.size() > 0) {
            for (final String id : ids.split(";")) {
                if (id == null || id.isEmpty()) {
                    continue;
                }
                for (int i = 0; i < this.records.size(); i++) {
                    final Record record = this.records.get(i);
                    if (!id.equalsIgnoreCase(record.getOpt("id"))) {
                        continue;
                    }
                    final boolean shouldSelect = listener == null || listener.shouldSelect(i, record, true);
                    if (shouldSelect) {
                        // In single-selection mode the first allowed id wins and the method
                        // returns at once. For ids "a;b", only a is selected; b is tried only if a
                        // is vetoed or absent.
                        if (isMultiSelection && selects.indexOf(record) < 0) {
                            selects.add(record);
                            break;
                        } else if (!isMultiSelection) {
                            selects.clear();
                            selects.add(record);
                            notifyDataSetChanged();
                            return;
                        }
                    }
                    // Matching stops at the first record with this id, whether or not it was
                    // selected, so a vetoed id is not tried on later records with the same id.
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returns -1 unless exactly one record is selected, which can also happen in multi-selection
     * mode; the position is that record's index in records.
     */
    public int getSelectPosition() {
        if (selects == null || selects.size() != 1) {
            return -1;
        }
        final Record select = selects.get(0);
        return this.records.indexOf(select);
    }

    public String getSelectId() {
        if (selects == null || selects.size() != 1) {
            return null;
        }
        final Record select = selects.get(0);
        return select.getOpt("id");
    }

    public String getSelectText() {
        if (selects == null || selects.size() != 1) {
            return null;
        }
        final Record select = selects.get(0);
        return select.getOpt("text");
    }

    public Record getSelect() {
        if (selects == null || selects.size() != 1) {
            return null;
        }
        final Record select = selects.get(0);
        return select;
    }

    /**
     * Switching mode drops the selection without redrawing; the checkboxes catch up on the next
     * fetch or rebind.
     */
    public void setAsMultiSelection(final boolean isMultiSelection) {
        this.isMultiSelection = isMultiSelection;
        selects.clear();
    }

    /**
     * Only the counts are compared, so this is true when selects has as many entries as records,
     * including when both are empty.
     */
    public boolean isAllSelected() {
        return records != null
                && selects != null
                && records.size() == selects.size();
    }

    public void unselectAll() {
        selects.clear();
        notifyDataSetChanged();
    }

    public void selectAll() {
        // selects is rebuilt from scratch, so its order follows records and no record appears
        // twice.
        selects.clear();
        for (int i = 0; i < records.size(); i++) {
            final Record record = records.get(i);
            final boolean shouldSelect;
            if (listener != null) {
                shouldSelect = listener.shouldSelect(i, record, true);
            } else {
                shouldSelect = true;
            }
            if (shouldSelect) {
                selects.add(record);
            }
        }
        notifyDataSetChanged();
    }

    public Records getSelects() {
        return selects;
    }

    /**
     * Returns "" when nothing is selected, the first id in single-selection mode, and otherwise
     * the ids joined with ';', e.g. "3;7", the same format fetch accepts.
     */
    public String getSelectIds() {
        String selectIds = "";
        if (selects == null || selects.size() == 0) {
            // nothing selected: keep the empty string
        } else if (!isMultiSelection) {
            selectIds = selects.get(0).getOpt("id");
        } else {
            for (final Record select : selects) {
                final String id = select.getOpt("id");
                if (!selectIds.isEmpty()) {
                    selectIds += ";";
                }
                selectIds += id;
            }
        }
        return selectIds;
    }

    @NonNull
    @Override
    public AlertsDialogListSelectionItem onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AlertsDialogListSelectionItem(layoutInflater.inflate(R.layout.alert_dialog_list_selection_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull AlertsDialogListSelectionItem holder, int position) {
        holder.fetch(position, records.get(position));
    }

    @Override
    public int getItemCount() {
        return records != null ? records.size() : 0;
    }

    public class AlertsDialogListSelectionItem extends RecyclerView.ViewHolder {

        private LinearLayout row;
        private TextView tvPosicao;
        private TextView tvText, tvSubtext, tvSubtext2;
        private CheckBox checkBox;
        private int position;
        private Record record;
        private String id, text;
        private int textHeight;

        /**
         * A confirmed single tap anywhere on the row clicks the checkbox, which toggles it and
         * runs its change listener.
         */
        private GestureDetectorCompat rowGesture = new GestureDetectorCompat(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                checkBox.performClick();
                return true;
            }
        });

        public AlertsDialogListSelectionItem(final View view) {
            super(view);
            row = view.findViewById(R.id.row);
            tvPosicao = view.findViewById(R.id.posicao);
            tvText = view.findViewById(R.id.text);
            // The layout height is kept so fetch can restore it after a recycled row had its text
            // stretched to MATCH_PARENT.
            textHeight = tvText.getLayoutParams().height;
            tvSubtext = view.findViewById(R.id.subtext);
            tvSubtext2 = view.findViewById(R.id.subtext2);
            checkBox = view.findViewById(R.id.selected);
            // Returning true consumes every touch on the row, so taps reach only the gesture
            // detector.
            row.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    rowGesture.onTouchEvent(event);
                    return true;
                }
            });
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Unchecking removes the record. Checking adds it only if it is not already
                    // selected, which also makes the setChecked calls in fetch for
                    // already-selected records do nothing here.
                    if (!isChecked) {
                        selects.remove(record);
                    } else if (isChecked && selects.indexOf(record) < 0) {
                        boolean shouldSelect = listener == null || listener.shouldSelect(position, record, false);
                        if (shouldSelect) {
                            if (isMultiSelection && selects.indexOf(record) < 0) {
                                selects.add(record);
                            } else if (!isMultiSelection) {
                                selects.clear();
                                selects.add(record);
                                // In single-selection mode the other rows are rebound, so fetch
                                // unchecks the previously chosen one; this row is skipped because
                                // its box is already checked.
                                for (int i = 0; i < getItemCount(); i++) {
                                    if (i != position) {
                                        notifyItemChanged(i);
                                    }
                                }
                            }
                        } else {
                            // A veto unchecks the box again; that re-fires this listener with
                            // false, which removes a record that is not in selects.
                            checkBox.setChecked(false);
                        }
                    }
                }
            });
        }

        public AlertsDialogListSelectionItem fetch(final int position, final Record record) {
            this.position = position;
            this.record = record;
            id = record.get("id");
            text = record.get("text");
            final String subtext = record.getOpt("subtext");
            final String subtext2 = record.getOpt("subtext2");
            tvText.setText(text);
            if (!subtext.isEmpty()) {
                tvSubtext.setText(subtext);
                tvSubtext.setVisibility(View.VISIBLE);
            } else {
                tvSubtext.setVisibility(View.GONE);
            }
            if (!subtext2.isEmpty()) {
                tvSubtext2.setText(subtext2);
                tvSubtext2.setVisibility(View.VISIBLE);
            } else {
                tvSubtext2.setVisibility(View.GONE);
            }
            // With no subtexts the text takes the full row height; otherwise the height read at
            // creation is restored.
            if (subtext.isEmpty() && subtext2.isEmpty()) {
                ViewGroup.LayoutParams layoutParams = tvText.getLayoutParams();
                layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
                tvText.setLayoutParams(layoutParams);
            } else {
                ViewGroup.LayoutParams layoutParams = tvText.getLayoutParams();
                layoutParams.height = textHeight;
                tvText.setLayoutParams(layoutParams);
            }
            final boolean isSelected = selects.indexOf(record) >= 0;
            // setChecked runs only on a mismatch, so binding fires the change listener only when
            // the box must flip.
            if (isSelected != checkBox.isChecked()) {
                checkBox.setChecked(isSelected);
            }
            return this;
        }

    }

}
