package com.belreza.rcampo2.activities.manutencao;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;

/**
 * Dialog that edits the user's transport-guide number. The saved number is shown on the index
 * screen and printed on the insemination receipts; saving an empty text clears it.
 */
public class GuiaTransporte {

    private final Context context;
    private final User user;

    public GuiaTransporte(Context context) {
        this.context = context;
        this.user = User.instance(context);
    }

    /**
     * The field starts with the number saved now. Only the save button writes it (trimmed).
     */
    public AlertDialog show() {
        final EditText editText = new EditText(context);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setSingleLine(true);
        editText.setHint(R.string.guia_transporte);
        editText.setText(user.getGuiaTransporte());
        editText.setSelection(editText.getText().length());

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.guia_transporte);
        builder.setView(editText);
        builder.setPositiveButton(R.string.gravar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                user.setGuiaTransporte(editText.getText().toString());
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        return alertDialog;
    }
}
