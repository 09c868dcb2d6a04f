package com.belreza.rcampo2.lib.ui.alertsdialog;

import android.view.View;

/**
 * Return true to keep the dialog open, false to let it be dismissed.
 */
public interface AlertsDialogInterface$OnClickListener {
    boolean onClick(View itemView, int which);
}
