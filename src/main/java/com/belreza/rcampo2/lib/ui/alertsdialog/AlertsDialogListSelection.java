/*
 * Dialog that lets the user pick one or several options from a list of Records, with OK and Cancel
 * buttons, plus a select/unselect-all button in multi-selection mode. Options are kept in records.
 * show() inflates the layout, builds list from records with transform once and reuses it, then
 * passes list and the stored ids to the adapter, which owns the selection. On OK the selection is
 * read back from the adapter and checked against totalRequired; the dialog is then dismissed and
 * listener.onSubmit is called. Call setListener and setAsMultiSelection before show(), because
 * show() applies the preselected ids through the adapter using both.
 */
package com.belreza.rcampo2.lib.ui.alertsdialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.log.Logger;

public class AlertsDialogListSelection extends AlertsDialog {

    /**
     * records holds the options as added; list is the transformed copy shown in the dialog, built
     * on the first show() after it has been cleared.
     */
    private Records records, list;
    private final Record formats = new Record();
    private Listener listener;
    private AlertsDialogListSelectionAdapter adapter;
    private View content;
    private String message, ids;
    private int totalRequired;

    public AlertsDialogListSelection(final Context context, final Object title, final Object message) {
        this(context, title, message, new Records());
    }

    public AlertsDialogListSelection(final Context context, final Object title, final Object message, final Records records) {
        super(context, title);
        this.message = TextUtil.getString(context, message);
        this.records = records == null ? new Records() : records;
        adapter = new AlertsDialogListSelectionAdapter(context);
        addPositiveButton(R.string.ok, new AlertsDialogInterface.OnClickListener() {
            @Override
            public boolean onClick(View v, int whichButton) {
                // The single-selection getters return -1 or null unless exactly one record is
                // selected; in multi-selection mode selectIds joins all ids with ';'.
                final int selectPosition = adapter.getSelectPosition();
                final String selectId = adapter.getSelectId();
                final String selectText = adapter.getSelectText();
                final Record select = adapter.getSelect();
                final String selectIds = adapter.getSelectIds();
                final Records selects = adapter.getSelects();
                // With fewer selections than totalRequired, a toast names the minimum and the
                // handler returns before dismiss() and onSubmit; a totalRequired of 0 or less
                // turns the check off.
                if (totalRequired > 0 && selects.size() < totalRequired) {
                    Toast.makeText(context, context.getString(R.string.escolha_pelo_menos, totalRequired), Toast.LENGTH_LONG).show();
                    return true;
                }
                dismiss();
                if (listener != null) {
                    listener.onSubmit(selectPosition, selectId, selectText, select, selectIds, selects);
                }
                return false;
            }
        });
        setCancelable(true);
    }

    public void addOption(final int id, final String text) {
        addOption(String.valueOf(id), text);
    }

    /**
     * Options added here appear only until list is first built; after that, show() reuses list
     * unless fetch() clears it.
     */
    public void addOption(final String id, final String text) {
        records.add(new Record()
                .add("id", id)
                .add("text", text));
    }

    public Record getOption(final String id) {
        Record option;
        // A null or empty id, or one matching no option, yields an empty Record instead of null,
        // so getOptionText can call getOpt on the result.
        if (id == null || id.isEmpty()) {
            option = new Record();
        } else {
            option = null;
            for (final Record _option : records) {
                // The match ignores case, and the first matching option wins.
                if (_option.getOpt("id").equalsIgnoreCase(id)) {
                    option = _option;
                    break;
                }
            }
            if (option == null) {
                option = new Record();
            }
        }
        return option;
    }

    public String getOptionText(final String id) {
        final Record option = getOption(id);
        final String optionText = option.getOpt("text");
        return optionText;
    }

    public void toastOptionText(final int id) {
        toastOptionText(String.valueOf(id));
    }

    public void toastOptionText(final String id) {
        final String optionText = getOptionText(id);
        // Nothing is shown when the id has no text.
        if (optionText != null && !optionText.isEmpty()) {
            Toast.makeText(context, optionText, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public AlertsDialog setCancelable(final boolean cancelable) {
        // true adds a Cancel button that only dismisses; the constructor calls this with true, so
        // every dialog starts with one.
        if (cancelable) {
            addNegativeButton(R.string.cancelar, new AlertsDialogInterface.OnClickListener() {
                @Override
                public boolean onClick(View v, int whichButton) {
                    dismiss();
                    return false;
                }
            });
        } else {
            addNegativeButton(null, null);
        }
        return super.setCancelable(cancelable);
    }

    public void setTotalRequired(int totalRequired) {
        this.totalRequired = totalRequired;
    }

    public void setListener(final Listener listener) {
        this.listener = listener;
        adapter.setListener(listener);
    }

    /**
     * Passing the same Records instance does nothing. Anything else, null included, dismisses the
     * dialog, replaces the options and clears list, so the next show() rebuilds it.
     */
    public void fetch(final Records records) {
        if (records != null && this.records != null && records == this.records) {
            // same records already loaded: nothing to do
        } else {
            dismiss();
            this.records = records;
            list = null;
        }
    }

    public AlertsDialogListSelection setAsMultiSelection(final boolean isMultiSelection) {
        adapter.setAsMultiSelection(isMultiSelection);
        if (isMultiSelection) {
            // The neutral button selects every option the listener allows, or clears all when
            // isAllSelected() finds the counts equal.
            addNeutralButton(R.string.des_selec_tudo, new AlertsDialogInterface.OnClickListener() {
                @Override
                public boolean onClick(View v, int whichButton) {
                    final boolean isAllSelected = adapter.isAllSelected();
                    if (isAllSelected) {
                        adapter.unselectAll();
                    } else {
                        adapter.selectAll();
                    }
                    return true;
                }
            });
        }
        return this;
    }

    public void setSelected(final int id) {
        setSelected(String.valueOf(id));
    }

    /**
     * Ids separated by ';' are stored here and applied only by the next show().
     */
    public void setSelected(final String ids) {
        this.ids = ids;
    }

    public AlertsDialogListSelection show() {
        content = null;
        // Without a context, nothing is inflated or shown.
        if (context == null) {
            return this;
        }
        try {
            content = LayoutInflater.from(context).inflate(R.layout.alert_dialog_list, null);
            TextView tvMessage;
            tvMessage = content.findViewById(R.id.message);
            if (tvMessage != null && message != null && !message.isEmpty()) {
                tvMessage.setText(message);
                tvMessage.setVisibility(View.VISIBLE);
            }
            // This local RecyclerView shadows the field list; the code after the try block uses
            // this.list for the records.
            RecyclerView list = content.findViewById(R.id.list);
            list.setLayoutManager(new LinearLayoutManager(context));
            list.setItemAnimator(new DefaultItemAnimator());
            list.setAdapter(adapter);
        } catch (final Exception e) {
            Logger.me(getClass(), "show", e);
            content = null;
            return this;
        }
        // A null records gives an empty list, so the adapter always receives a non-null Records.
        if (this.list == null && this.records != null) {
            this.list = records.transform(formats);
        } else if (this.list == null) {
            this.list = new Records();
        }
        adapter.fetch(this.list, ids);
        show(content);
        return this;
    }

    /**
     * shouldSelect is asked with preview true for preselected ids and select-all, and with false
     * for taps on a row; returning false keeps that record unselected.
     */
    public interface Listener {
        void onSubmit(final int position, final String id, final String text, final Record record, final String ids, final Records records);

        boolean shouldSelect(final int position, final Record record, final boolean preview);
    }

}
