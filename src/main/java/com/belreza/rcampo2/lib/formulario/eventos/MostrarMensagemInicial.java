/*
 * Shows an informational dialog after the form loads, only for a record whose id is 0 and only
 * when the optional conditions hold. onInitialize parses the conditions, message and comparison
 * mode. afterLoad tests them and shows a non-cancellable dialog whose single button just dismisses
 * it, with nothing recorded.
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

public class MostrarMensagemInicial extends FormularioCampoParametro {
    private List<List<String>> condicoes;
    private String compareAs;
    private String mensagem;

    public MostrarMensagemInicial(FormularioCampo formularioCampo, String argumento, Record registo, Record registoParametros) {
        super(formularioCampo, argumento, registo, registoParametros);
    }

    @Override
    public void onInitialize() {
        // Any other argument count leaves all three fields null.
        switch (argumentos.size()){
            case 1: // [mensagem]
                condicoes = null;
                mensagem = argumentos.getOpt(0).trim();
                compareAs = "string";
                break;
            case 2: // [condicoes, mensagem]
            case 3: // [condicoes, mensagem, como_comparar]
                condicoes = StringUtil.parseCondicoes(argumentos.getOpt(0).trim());
                mensagem = argumentos.getOpt(1).trim();
                // "string" is the fallback comparison mode passed to parseComparador, and it also
                // covers the two-argument form.
                compareAs = StringUtil.parseComparador(argumentos.getOpt(2), "string");
                break;
        }
    }

    @Override
    public void afterLoad(){
        // apenas para registos novos
        if (formulario.formularioRegisto.id != 0) return;
        // if para testar condicao
        if (condicoes != null && StringUtil.compararCondicoes(formularioCampo, condicoes, compareAs) == false) return;

        String mensagem = StringUtil.parseText(formulario, this.mensagem);
        // A message that parses to null or empty shows nothing.
        if (mensagem == null || mensagem.isEmpty()) return;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(formulario);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setTitle(formularioCampo.getLabelText());
        alertDialogBuilder.setMessage(mensagem);
        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        alertDialogBuilder.show();
    }

}
