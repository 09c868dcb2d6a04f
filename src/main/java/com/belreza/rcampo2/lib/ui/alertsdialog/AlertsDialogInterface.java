/*
 * Two nested listener interfaces: one receives a clicked view and an index and returns a boolean,
 * the other a selected item's id, text, record and position.
 */
package com.belreza.rcampo2.lib.ui.alertsdialog;

import android.view.View;
import com.belreza.rcampo2.database.Record;

/**
 * Callbacks of the app's alert dialogs.
 */
public interface AlertsDialogInterface {

    interface OnClickListener {
        boolean onClick(View itemView, int which);
    }

    interface OnSelectListener {
        void onSelect(String id, String text, Record data, int position);
    }
}
