/*
 * Shows a blocking message dialog when the field's conditions hold, and remembers the value the
 * user accepted. Arguments are parsed once in onInitialize. validate runs both on focus loss and
 * from onValidation, and the onValidation flag tells the form's registo, through resolveu, which
 * path opened the dialog. Every dialog shown is registered with porResolver and cannot be
 * cancelled, so one of its buttons must answer it.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;
import com.belreza.rcampo2.lib.util.StringUtil;

import java.util.List;

public class MostrarMensagem extends FormularioCampoParametro {
    /**
     * Parsed condition groups. While this is null, validate shows nothing.
     */
    private List<List<String>> condicoes;
    private String mensagem;
    /**
     * Comparison mode handed to compararCondicoes. It stays "number" unless the long argument form
     * replaces it.
     */
    private String compareAs = "number";
    private boolean mostrarAceitarValor;
    /**
     * True only while the current validate call came from onValidation. Focus loss, clear and
     * change reset it.
     */
    private boolean onValidation;

    public MostrarMensagem(FormularioCampo formularioCampo, String argumento, Record registo, Record registoParametros) {
        super(formularioCampo, argumento, registo, registoParametros);
    }

    @Override
    public void onInitialize() {
        switch (argumentos.size()) {
            case 1: // [mensagem]
                condicoes = null;
                mensagem = argumentos.getOpt(0).trim();
                mostrarAceitarValor = false;
                break;
            case 2: // [condicoes, mensagem]
            case 3: // [condicoes, mensagem, com_aceitar]
                condicoes = StringUtil.parseCondicoes(argumentos.getOpt(0));
                mensagem = argumentos.getOpt(1).trim();
                mostrarAceitarValor = argumentos.getAsBoolean(2);
                break;
            // In this long form only the comparator is read, so condicoes and mensagem keep their
            // earlier values.
            default: // [condicao_do_outro_campo, condicao, valor_que_pode_dar_certo, valor_que_pode_dar_errado, como_comparar]
                compareAs = StringUtil.parseComparador(argumentos.getOpt(4).trim().toLowerCase(), "number");
        }
    }

    @Override
    public void onLoseFocus() {
        onValidation = false;
        validate();
    }

    @Override
    public void onClear() {
        onValidation = false;
        super.onClear();
    }

    @Override
    public void onChange(String oldValue, String oldText, String newValue) {
        onValidation = false;
    }

    @Override
    public boolean onValidation() {
        onValidation = true;
        return validate();
    }

    @Override
    public boolean validate() {
        // Passes with no dialog while the field is loading, when there is nothing to test or say,
        // or when this handler's dialog is already on screen. This keeps repeated validation from
        // stacking dialogs.
        if (formularioCampo.isOnLoading() ||
                condicoes == null || condicoes.size() == 0 ||
                mensagem == null || mensagem.isEmpty() ||
                alertDialog != null && alertDialog.isShowing())
            return true;

        // Passes when isValorConfirmado reports the current value as already confirmed.
        if (isValorConfirmado())
            return true;

        // if para testar condicao
        if (!StringUtil.compararCondicoes(formularioCampo, condicoes, compareAs))
            return true;

        // The message is expanded with parseText against the form, and a result that is null or
        // empty also passes.
        String mensagem = StringUtil.parseText(formulario, this.mensagem);
        if (mensagem == null || mensagem.isEmpty()) return true;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(formulario);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setTitle(formularioCampo.getLabelText());
        alertDialogBuilder.setMessage(mensagem);

        if (mostrarAceitarValor) {
            alertDialogBuilder.setPositiveButton(R.string.confirmar, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    // Confirm stores the current value as valorConfirmado, then reports the dialog
                    // as resolved.
                    valorConfirmado = formularioCampo.optValue();
                    formulario.formularioRegisto.resolveu(alertDialog, onValidation);
                }
            });
            alertDialogBuilder.setNegativeButton(R.string.rejeitar, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    // Reject drops any confirmation and clears the field before reporting the
                    // dialog as resolved.
                    valorConfirmado = null;
                    formularioCampo.clear();
                    formulario.formularioRegisto.resolveu(alertDialog, onValidation);
                }
            });
        } else {
            alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    valorConfirmado = formularioCampo.optValue();
                    formulario.formularioRegisto.resolveu(alertDialog, onValidation);
                }
            });
        }

        // criamos uma variavel para retornar a propria caixa de dialogo
        AlertDialog dialog = alertDialogBuilder.show();
        // Stored so the isShowing check at the top sees this dialog, and so the button handlers
        // pass it to resolveu.
        alertDialog = dialog;
        formulario.formularioRegisto.porResolver(dialog);

        // False holds validation until the user answers the dialog.
        return false;
    }

}
