package com.belreza.rcampo2.lib.ui.alertsdialog;

import com.belreza.rcampo2.database.Record;

/**
 * Receives the chosen item's id, text, record and position.
 */
public interface AlertsDialogInterface$OnSelectListener {
    void onSelect(String id, String text, Record data, int position);
}
