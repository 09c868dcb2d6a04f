/*
 * Builds and shows the start dialog of a contrast form. With no room, or an invalid one, it shows
 * a dialog whose single button only cancels. Otherwise the dialog holds the information and
 * milkings sections, plus the units section for form type 710, with buttons to leave or start. The
 * Listener gets onCancel or onStart right after the dialog is dismissed.
 */
package com.belreza.rcampo2.lib.formulario.tipoAccao.contrasteFrisia.viewDialogInicial;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contrasteFrisia.FormularioContrastesFrisia;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contrasteFrisia.sala.Sala;

public class ViewDialog {
    private FormularioContrastesFrisia formularioContrastesFrisia;
    private Listener listener;
    private ViewInformacoes viewInformacoes;
    private ViewMomentos viewMomentos;
    private ViewUnidades viewUnidades;
    public ViewDialog(FormularioContrastesFrisia formularioContrastesFrisia, Listener listener) {
        this.formularioContrastesFrisia = formularioContrastesFrisia;
        this.listener = listener;

        // All three sections are built here when there is a room, before show checks it. Building them also sets
        // the current milking and unit on the room, even when the units section is not shown.
        if (getSala() != null) {
            this.viewInformacoes = new ViewInformacoes(this);
            this.viewMomentos = new ViewMomentos(this);
            this.viewUnidades = new ViewUnidades(this);
        }
    }

    public Context getContext() {
        return formularioContrastesFrisia.formulario;
    }

    public Sala getSala() {
        return formularioContrastesFrisia.getSala();
    }

    public Formulario getFormulario() {
        return formularioContrastesFrisia.formulario;
    }

    public void show() {
        Formulario formulario = formularioContrastesFrisia.formulario;
        Sala sala = getSala();
        // The room is checked again because an invalid room still has its sections built; they are
        // simply not shown.
        if (sala == null || sala.invalida()) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(formulario);
            // Not cancelable, so back and outside touches cannot close it; the listener only hears
            // about a button press.
            dialog.setCancelable(false);
            dialog.setTitle(R.string.contrastes);
            dialog.setMessage(R.string.nao_foi_encontrado_o_plano_deste_contraste);
            dialog.setPositiveButton(R.string.sair, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    listener.onCancel();
                }
            });
            dialog.show();
            return;
        }

        View view = LayoutInflater.from(formulario).inflate(R.layout.formulario_contraste_dialog_inicial2, null);

        LinearLayout container = view.findViewById(R.id.informacoes);

        container.addView(viewInformacoes.getView());
        container.addView(viewMomentos.getView());

        // Only form type 710 shows the units section.
        if(formulario.tipo == 710){
            container.addView(viewUnidades.getView());
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(formulario);
        dialog.setCancelable(false);
        // The dialog title is left empty; the information section carries its own title text.
        dialog.setTitle(null);
        dialog.setView(view);

        dialog.setNegativeButton(R.string.sair, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                listener.onCancel();
            }
        });

        // Starting needs no extra check here; the milking and unit picked in the sections are
        // already set on the room.
        dialog.setPositiveButton(R.string.comecar_contraste, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                listener.onStart();
            }
        });

        dialog.show();
    }

    /**
     * onCancel comes from either leave button and onStart from the start button, each called after
     * dismiss.
     */
    public interface Listener {
        void onCancel();

        void onStart();
    }
}
