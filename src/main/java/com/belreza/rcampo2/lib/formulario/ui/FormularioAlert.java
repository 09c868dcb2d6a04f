package com.belreza.rcampo2.lib.formulario.ui;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.formulario.Formulario;

/**
 * One-button (OK) alert shown over the form.
 */
public class FormularioAlert {

    public static AlertDialog Ok(Formulario formulario, String title, String message) {
        return Ok(formulario, title, message, null);
    }

    /**
     * Shows the alert and returns it. With no message nothing is shown and null is returned, so
     * callers such as FormularioTipoAccao.showConfirmMessage can tell whether an alert is open.
     * onOk, when given, runs after OK is pressed (for example to save again); dismissing the alert
     * with back does not run it.
     */
    public static AlertDialog Ok(Formulario formulario, String title, String message, final DialogInterface.OnClickListener onOk) {
        if (message == null || message.isEmpty()) {
            return null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(formulario);
        if (title != null && !title.isEmpty()) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (onOk != null) {
                    onOk.onClick(dialog, which);
                }
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        return alertDialog;
    }
}
