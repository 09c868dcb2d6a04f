/*
 * Shows a standard AlertDialog whose title, message and button labels may each be given as a
 * string resource id or as text. The shorter showDialog overloads only fill in defaults and
 * delegate to the eight-argument one. That method resolves every label through getString and gives
 * up silently when no message or no usable button remains. It keeps the created dialog in a field.
 */
package com.belreza.rcampo2.lib.ui.alertsdialog;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.lib.util.TextUtil;

public class Alerts {
    public Context context;
    /**
     * Nothing in this class reassigns it, so every dialog built here is cancelable.
     */
    private boolean isCancelable = true;
    /**
     * Holds the most recently created dialog; each call overwrites it without dismissing the
     * previous one.
     */
    private AlertDialog dialog;

    public Alerts(Context context) {
        this.context = context;
    }

    public void showDialog(Object titleReference, Object messageReference) {

        // Supplies one positive button labelled by the R.string.ok resource whose listener only
        // dismisses, so the caller needs to pass just a title and a message.
        showDialog(
                titleReference,
                messageReference,
                R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        );
    }

    public void showDialog(
            Object titleReference,
            Object messageReference,
            Object positiveTextReference,
            DialogInterface.OnClickListener positiveClickListener
    ) {
        showDialog(
                titleReference,
                messageReference,
                positiveTextReference,
                positiveClickListener,
                null,
                null,
                null,
                null
        );
    }

    public void showDialog(
            Object titleReference,
            Object messageReference,
            Object positiveTextReference,
            DialogInterface.OnClickListener positiveClickListener,
            Object negativeTextReference,
            DialogInterface.OnClickListener negativeClickListener,
            Object neutralTextReference,
            DialogInterface.OnClickListener neutralClickListener
    ) {
        // Each reference becomes a String or null; a null or zero reference leaves that part
        // unset.
        String title = getString(titleReference);
        String message = getString(messageReference);
        String positiveText = getString(positiveTextReference);
        String negativeText = getString(negativeTextReference);
        String neutralText = getString(neutralTextReference);

        boolean haveMessage = message != null && !message.isEmpty();
        // A button counts only with both a non-empty label and a listener; for example a negative
        // label passed with a null listener is dropped.
        boolean havePositive = positiveText != null && !positiveText.isEmpty() && positiveClickListener != null;
        boolean haveNegative = negativeText != null && !negativeText.isEmpty() && negativeClickListener != null;
        boolean haveNeutral = neutralText != null && !neutralText.isEmpty() && neutralClickListener != null;

        // Nothing is shown when the message is empty or no button qualifies; for instance a title
        // with no message returns here without creating a dialog.
        if (
                !haveMessage ||
                        !(havePositive || haveNegative || haveNeutral)
        ) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(isCancelable);


        // setando títulos
        if (TextUtil.have(title)) {
            builder.setTitle(title);
        }

        builder.setMessage(message);

        // setando os botões
        if (havePositive) {
            builder.setPositiveButton(positiveText, positiveClickListener);
        }
        if (haveNegative) {
            builder.setNegativeButton(negativeText, negativeClickListener);
        }
        if (haveNeutral) {
            builder.setNeutralButton(neutralText, neutralClickListener);
        }

        // Criar o AlertDialog
        dialog = builder.create();

        // Mostrar o AlertDialog
        dialog.show();
    }

    /**
     * A non-zero Integer is looked up as a string resource through the context, a CharSequence is
     * converted with String.valueOf, and null, zero or any other type yields null.
     */
    private String getString(Object reference) {
        if (reference == null) {
            return null;
        } else if (reference instanceof Integer) {
            int res = (int) reference;
            if (res != 0) {
                return context.getResources().getString(res);
            }
        } else if (reference instanceof String || reference instanceof CharSequence) {
            return String.valueOf(reference);
        }
        return null;
    }
}
