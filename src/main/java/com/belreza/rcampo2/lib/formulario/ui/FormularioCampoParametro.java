/*
 * Base class for one rule attached to a form field. It holds the rule's type, its argument record
 * and its parameter record, and offers hooks that the field calls on focus, change, validation,
 * load and save. Here every hook does nothing or returns a neutral value, so a subclass overrides
 * only what it needs. Errors are shown on the field and, for level 1 rules, in a dialog that lets
 * the user keep the value anyway; the accepted value is remembered until the field changes or is
 * cleared. On construction, the rule also registers its field with each other field that its "val"
 * expression names.
 */
package com.belreza.rcampo2.lib.formulario.ui;

import android.content.ContentValues;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.util.StringUtil;

import org.json.JSONObject;

import java.util.List;

public class FormularioCampoParametro {
    public Formulario formulario;
    public FormularioCampos formularioCampos;
    public FormularioCampo formularioCampo;

    protected boolean showToast = true;
    protected AlertDialog alertDialog;
    protected String valorConfirmado;
    protected String tipo;
    protected String argumento;
    protected Record parametro;
    protected Record argumentos;
    protected int nivel;

    /**
     * Order matters here. The fields are set before onInitialize so an overriding hook can read
     * them, and setParcelas runs last. The first argument, trimmed, becomes the main argument, and
     * nivel comes from the parameter record.
     */
    public FormularioCampoParametro(FormularioCampo formularioCampo, String tipo, Record argumentos, Record parametro) {
        this.formulario = formularioCampo.formulario;
        this.formularioCampos = this.formulario.formularioCampos;
        this.formularioCampo = formularioCampo;
        this.tipo = tipo;
        this.argumentos = argumentos;
        this.argumento = argumentos.getOpt(0);
        this.argumento = this.argumento.trim();
        this.parametro = parametro;
        this.nivel = parametro.getAsInt("nivel");

        onInitialize();
        setParcelas();
    }

    /**
     * Parses the main argument as JSON; any parse failure yields null instead of an exception.
     */
    public JSONObject getJSONObject() {
        try {
            return new JSONObject(this.argumento);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The comparison ignores case and gives false when either type is null.
     */
    public boolean isTipo(String tipo) {
        return tipo != null && this.tipo != null && tipo.equalsIgnoreCase(this.tipo);
    }

    /**
     * True only while the field still holds exactly the value the user accepted through the
     * dialog.
     */
    protected boolean isValorConfirmado() {
        if (this.valorConfirmado == null) return false;

        String valorAtual = this.formularioCampo.optValue();
        return this.valorConfirmado.equals(valorAtual);
    }

    public boolean setError(int idMensagem) {
        return this.setError(idMensagem, idMensagem);
    }

    public boolean setError(int idMensagem, int idMensagemDialogo) {
        return this.setError(this.formulario.getString(idMensagem), this.formulario.getString(idMensagemDialogo));
    }

    public boolean setError(String mensagem) {
        return this.setError(mensagem, mensagem);
    }

    /**
     * Always returns false, so a failed validation can simply return the result of setError. Only
     * level 1 opens the dialog; other levels just mark the field.
     */
    public boolean setError(String mensagem, String mensagemDialogo) {
        this.formularioCampo.setError(mensagem);

        if (this.nivel == 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(formulario);
            builder.setTitle(this.formularioCampo.getLabelText());
            builder.setCancelable(false);
            builder.setMessage(mensagemDialogo);
            // Accepting stores the current value as confirmed, so isValorConfirmado passes it
            // until it changes, and tells the record that the pending dialog is resolved.
            builder.setPositiveButton(R.string.aceitar_na_mesma, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    valorConfirmado = formularioCampo.optValue();
                    formulario.formularioRegisto.resolveu(alertDialog, true);
                }});
            builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling drops any earlier confirmation and tells the record the pending
                    // dialog was cancelled.
                    valorConfirmado = null;
                    formulario.formularioRegisto.cancelarPorResolver();
                }});

            // The shown dialog is handed to the record as pending; one of the two buttons later
            // resolves or cancels it.
            this.alertDialog = builder.show();
            this.formulario.formularioRegisto.porResolver(this.alertDialog);
        }

        return false;
    }

    @Override
    public String toString() {
        String str = "";
        if (this.tipo != null && !this.tipo.isEmpty()) {
            str += "Evento: " + this.tipo;
        }

        if (this.argumentos != null && this.argumentos.size() > 0) {
            str += "\nArgumentos:";
            for (String key : this.argumentos.getColumns()) {
                str += "\n" + key + ": " + this.argumentos.getOpt(key);
            }
        }

        if (this.parametro != null && this.parametro.size() > 0) {
            str += "\n\nParametros:";
            for (String key : this.parametro.getColumns()) {
                str += "\n" + key + ": " + this.parametro.getOpt(key);
            }
        }

        return str;
    }

    public void setShowToast(boolean showToast) {
        this.showToast = showToast;
    }

    public FormularioCampo getFormularioCampo() {
        return this.formularioCampo;
    }
    
    public String getTipo() {
        return this.tipo;
    }

    public String getArgumento() {
        return this.argumento;
    }

    /**
     * Example: val "campo1 + P.campo2 + campo12" is lowercased, and its qualified reference
     * p.campo2 is stripped. That leaves campo1 and campo12, and each field that exists gets this
     * field added as a parcela. Names with no matching field are skipped.
     */
    private void setParcelas() {
        String val = this.parametro.getOpt("val");
        val = val.trim().toLowerCase();
        val = val.replaceAll("(tp1000|planos|plano|p)\\.campo\\d+", "");
        if (val.isEmpty()) return;

        List<String> lista;
        lista = StringUtil.stringMatcher(val, "campo\\d+");

        for (String nome : lista) {
            FormularioCampo parcela = this.formularioCampos.getCampo(nome);
            if (parcela == null) continue;
            parcela.addParcela(this.formularioCampo);
        }
    }

    public String onLabelMessage() {
        return "";
    }

    public void onInitialize() {
    }

    public void onFocus() {
    }

    public void onLoseFocusToSibling() {
    }

    public void onLoseFocus() {
    }

    public void onPreValidation() {
    }

    public boolean onValidation() {
        return true;
    }

    public boolean validate() {
        return true;
    }

    public void afterLoad() {
    }

    /**
     * Any edit drops the earlier confirmation, so the new value is checked again.
     */
    public void onChange(String originalValue, String changeText, String newText) {
        this.valorConfirmado = null;
    }

    public void onTexting(String originalText, String newText) {
    }

    public void onCallback(boolean showToast) {
        this.showToast = showToast;
    }

    /**
     * Clearing the field also forgets the confirmed value.
     */
    public void onClear() {
        this.valorConfirmado = null;
    }

    public void onLoad() {
    }

    public void onPopulate() {
    }

    public void afterInsert(long recordId, ContentValues values, long idPagina) {
    }

    public void afterUpdate(long recordId, ContentValues values) {
    }

    public void afterDelete(long recordId, long idPagina) {
    }

    public boolean onTouchDown() {
        return false;
    }

    public boolean podeMostrarTeclado() {
        return true;
    }

    public String getResult() {
        return "";
    }
}
