/*
 * Implements the artificial insemination action type of a form. It binds the fields it works with
 * by their campo keys, assigns or restores a talão code, and records the semen quantity loaded
 * from campo36 before any edit. validar recomputes semen and service prices into the price fields.
 * The after-insert, update and delete hooks adjust semen stock by comparing that snapshot with the
 * semen actually used, store the talão code on the user and rebuild
 * InseminacoesArtificiaisAnteriores entries. When isIALusogenes is set, printing, saving and
 * deleting depend on the record's sync status and doc_id.
 */
package com.belreza.rcampo2.lib.formulario.tipoAccao.inseminacaoArtificial;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Const;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.emitirDocumento.EmitirDocumentoActivity;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.database.DatabaseCore;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.faturacao.Documento;
import com.belreza.rcampo2.lib.formulario.servico.Servico;
import com.belreza.rcampo2.lib.formulario.servico.Servicos;
import com.belreza.rcampo2.lib.formulario.tipoAccao.FormularioTipoAccao;
import com.belreza.rcampo2.lib.formulario.tipoAccao.inseminacaoArtificial.taloes.InseminacaoArtificialTalaoPreImpressao;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;
import com.belreza.rcampo2.lib.util.ListUtil;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeBase;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

public class FormularioInseminacaoArtificial extends FormularioTipoAccao {

    /**
     * Replaced in load, either by a new code derived from the user's last one or by the code
     * already stored in campo100. afterInsert and afterUpdate pass it back to the user.
     */
    private TalaoCodigo talaoCodigo = new TalaoCodigo();

    /**
     * True only when load generated the code. afterUpdate then stores it on the user, while
     * afterInsert stores it unconditionally.
     */
    private boolean talaoCodigoNovo;

    /**
     * Set only by setMenuItem, so it stays null until that menu item is passed in; load and clear
     * check for null before using it.
     */
    private MenuItem menuItemIAImprimirTalao;

    private MenuItem menuItemIAFaturar;

    private FormularioCampo campoOrigemTouro;
    private FormularioCampo campoTouroProdutor;
    private FormularioCampo campoTouroProdutorSexado;
    private FormularioCampo campoTouroInseminador;
    private FormularioCampo campoPrecoSemenUnidade;
    private FormularioCampo campoPrecoSemenTotal;
    private FormularioCampo campoValorTotal;
    private FormularioCampo campoTouroEscolhido;
    private FormularioCampo campoQuantidade;
    private FormularioCampo campoOcorrenciaNaoPresente;
    private FormularioCampo campoTalaoCodigo;

    /**
     * Set once in initialize. It gates how printing, saving and deleting behave.
     */
    private boolean isIALusogenes;

    /**
     * Built in load with the quantity read from campo36 before the user edits it, and dropped in
     * clear. calcularSemenQuantidades dereferences it when apagar is false, so load must have run
     * before the after-insert and after-update hooks.
     */
    private InseminacaoArtificialSemen semenAnterior;
    /**
     * Rebuilt on each validar call, so the after-insert and after-update stock adjustments use the
     * semen from the most recent validation.
     */
    private InseminacaoArtificialSemen semenUtilizado;

    public Servicos servicos;

    public FormularioInseminacaoArtificial(Formulario mFormulario) {
        super(mFormulario);
    }

    public TalaoCodigo getTalaoCodigo() {
        return talaoCodigo;
    }
    public InseminacaoArtificialSemen getSemenUtilizado() {
        return semenUtilizado;
    }

    @Override
    public void initialize() {
        super.initialize();

        // Read by validar to price the service slots.
        servicos = formulario.formularioServicos.getServicos();

        // Each field is looked up once here. load, toggle and validar dereference these fields
        // without null checks, so every key must exist in the form's field set.
        campoOcorrenciaNaoPresente = formulario.formularioCampos.getCampo("campo45");
        campoOrigemTouro = formulario.formularioCampos.getCampo("campo33");
        campoTouroProdutor = formulario.formularioCampos.getCampo("campo35");
        campoTouroProdutorSexado = formulario.formularioCampos.getCampo("campo40");
        campoTouroInseminador = formulario.formularioCampos.getCampo("campo34");
        campoQuantidade = formulario.formularioCampos.getCampo("campo36");
        campoTalaoCodigo = formulario.formularioCampos.getCampo("campo100");
        campoPrecoSemenUnidade = formulario.formularioCampos.getCampo("campo97");
        campoPrecoSemenTotal = formulario.formularioCampos.getCampo("campo98");
        campoValorTotal = formulario.formularioCampos.getCampo("campo99");
        campoTouroEscolhido = formulario.formularioCampos.getCampo("campo38");

        isIALusogenes = formulario.user.isProjetoEntidade("ia", "LUSOGENES");

    }

    @Override
    public void setMenuItem(MenuItem menuItem) {
        // A null item is ignored. Items whose id matches neither case below are left without a
        // listener.
        if (menuItem == null)
            return;

        switch (menuItem.getItemId()) {

            case R.id.formularioMenuItemIAFaturar: {

                menuItemIAFaturar = menuItem;

                menuItemIAFaturar.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        String criador = formulario.exploracao.getNif();
                        String explCode = formulario.exploracao.getMarca();
                        // Returning false leaves the click unconsumed, so Android continues its
                        // default menu handling after the document activity is started.
                        EmitirDocumentoActivity.emitir(formulario, criador, explCode, formulario.tipo);
                        return false;
                    }
                });


                // Shown only when a Documento exists for this form type and either the fields are
                // hidden or the record has no id yet. load later recomputes visibility with a
                // different rule.
                if (Documento.Instance(formulario, formulario.tipo) != null && (!formulario.formularioCampos.isVisible() || !formulario.formularioRegisto.hasId())) {
                    menuItemIAFaturar.setVisible(true);
                } else {
                    menuItemIAFaturar.setVisible(false);
                }

                break;
            }

            case R.id.formularioMenuItemIAImprimirTalao: {

                menuItemIAImprimirTalao = menuItem;

                menuItemIAImprimirTalao.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        long regId = formulario.formularioRegisto.getId();
                        Record r = formulario.formularioRegisto.getDado();

                        // Printing needs a saved record: a non-positive id or empty stored data
                        // blocks it.
                        if (regId <= 0 || r == null || r.size() == 0) {
                            formulario.toast(R.string.tem_de_gravar_o_registo, Toast.LENGTH_SHORT);
                            return true;
                        }

                        String doc_id = r.getOpt("doc_id");
                        // Read from the stored record rather than the on-screen
                        // campoOcorrenciaNaoPresente, so an unsaved change to that field does not
                        // affect printing.
                        boolean ocorrenciaNaoPresente = r.getAsBoolean("campo45");

                        if (ocorrenciaNaoPresente) {
                            formulario.toast(R.string.animal_nao_presente, Toast.LENGTH_SHORT);
                            return true;
                        }

                        // Without the flag the talão is shown at once. With the flag it is shown
                        // only once doc_id is filled in; otherwise the user is asked to emit the
                        // document first. Together these three checks cover every combination of
                        // the flag and doc_id.
                        if (!isIALusogenes) {
                            InseminacaoArtificialTalaoPreImpressao.show(formulario, regId);
                            return true;
                        }

                        if (isIALusogenes && (doc_id != null && !doc_id.isEmpty())) {
                            InseminacaoArtificialTalaoPreImpressao.show(formulario, regId);
                            return true;
                        }

                        if (isIALusogenes && (doc_id == null || doc_id.isEmpty())) {
                            formulario.toast(R.string.tem_de_emitir_o_documento_sellavia, Toast.LENGTH_SHORT);
                            return true;
                        }


                        return true;
                    }
                });

                break;
            }

        }
    }

    @Override
    public boolean podeGravar() {
        boolean podeGravar;

        // With the flag, the superclass rule is not consulted. A new record (regId <= 0) can
        // always be saved, and an existing one only while it is unsynced and has no doc_id. For
        // example, regId 5, unsynced, empty doc_id gives true; regId 5 already synced gives false
        // and a toast.
        if (isIALusogenes) {

            long regId = formulario.formularioRegisto.getId();
            boolean sincronizado = formulario.formularioRegisto.isSincronizado();
            String docId = formulario.formularioRegisto.get("doc_id");

            podeGravar = regId <= 0 || (regId > 0 && !sincronizado && (docId == null || docId.isEmpty()));

            if (!podeGravar) {
                formulario.toast(R.string.nao_pode_alterar_este_registo, Toast.LENGTH_SHORT);
            }

        } else {
            podeGravar = super.podeGravar();
        }

        return podeGravar;
    }

    @Override
    public boolean podeApagar() {
        boolean podeApagar;

        // Without the flag this superclass result is returned; with the flag it is overwritten
        // below.
        podeApagar = super.podeApagar();

        if (isIALusogenes) {

            boolean sincronizado = formulario.formularioRegisto.isSincronizado();
            String docId = formulario.formularioRegisto.get("doc_id");
            // Deletion is allowed only when both conditions move together: synced with a document,
            // or unsynced without one. For example, synced with an empty doc_id gives false and
            // shows the dialog.
            podeApagar = (sincronizado && docId != null && !docId.isEmpty()) || (!sincronizado && (docId == null || docId.isEmpty()));

            if (!podeApagar) {

                AlertDialog.Builder d = new AlertDialog.Builder(formulario);
                d.setCancelable(false);
                d.setTitle(R.string.erro);

                String str = formulario.getString(R.string.nao_e_possivel_apagar_este_registo);

                // Only mismatched states reach this point, so sincronizado here implies no doc_id,
                // and the else branch covers an unsynced record that already has a doc_id.
                if (sincronizado) {
                    str += "\n\n";
                    str += formulario.getString(R.string.ja_foi_sincronizado_mas_o_documento_nao_foi_emitido);
                } else if (docId != null && !docId.isEmpty()) {
                    str += "\n\n";
                    str += formulario.getString(R.string.o_documento_ja_foi_emitido_mas_nao_foi_sincronizado);
                }

                d.setMessage(str);
                d.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                d.show();
            }

        }

        return podeApagar;
    }

    @Override
    public void load() {

        // An empty campo100 means a new talão: the next code after the user's stored one is
        // written into the field. Otherwise the existing code is parsed and marked as not new.
        if (campoTalaoCodigo.isEmpty()) {
            talaoCodigo = this.formulario.user.getTalaoCodigo();
            talaoCodigo = talaoCodigo.novo();
            talaoCodigoNovo = true;
            String code = talaoCodigo.codigo();
            campoTalaoCodigo.set(code);
        } else {
            String code = campoTalaoCodigo.getValue();
            talaoCodigo = new TalaoCodigo(code);
            talaoCodigoNovo = false;
        }

        boolean isOcorrenciaNaoPresent = campoOcorrenciaNaoPresente.getAsBoolean();
        // The quantity is captured before any edit, so calcularSemenQuantidades can later compare
        // the stored usage with the new one.
        Float quantidadeInicial = campoQuantidade.getAsFloat();
        semenAnterior = new InseminacaoArtificialSemen(formulario);
        semenAnterior.setQuantidade(quantidadeInicial);

        if (menuItemIAImprimirTalao != null) {
            menuItemIAImprimirTalao.setVisible(formulario.formularioRegisto.hasId() && !isOcorrenciaNaoPresent);
        }

        if (menuItemIAFaturar != null) {
            // Unlike setMenuItem, this requires a saved record and an animal that is present.
            boolean emitirDocumento = Documento.Instance(formulario, formulario.tipo) != null && formulario.formularioRegisto.hasId() && !isOcorrenciaNaoPresent;
            menuItemIAFaturar.setVisible(emitirDocumento);
        }

        // Separators 1 up to FORMULARIO_MAXIMO_SEPARADORES - 1 are locked when campo45 is set and
        // unlocked otherwise; separator 0 is left untouched.
        for(int separador = 1; separador < Formulario.FORMULARIO_MAXIMO_SEPARADORES; separador++) {
            formulario.formularioCampos.lock(separador, isOcorrenciaNaoPresent);
        }

        campoOrigemTouro.callbacks();
    }

    /**
     * Applies the current campo45 state. When it is set, the tabs are locked and the bull and
     * quantity fields are cleared; otherwise a missing quantity gets a default value.
     */
    public void toggle() {

        boolean ocorrenciaNaoPresente = campoOcorrenciaNaoPresente.getAsBoolean();

        for(int separador = 1; separador < Formulario.FORMULARIO_MAXIMO_SEPARADORES; separador++) {
            formulario.formularioCampos.lock(separador, ocorrenciaNaoPresente);
        }

        if (ocorrenciaNaoPresente) {
            campoTouroProdutor.clear();
            campoTouroInseminador.clear();
            campoQuantidade.clear();
            return;
        }


        // A zero, negative or empty quantity is replaced by the "defaul" parameter's result as an
        // integer, or by 1 when that parameter is absent; with no parameter, campo36 becomes 1.
        if (campoQuantidade.getAsFloat(0f) <= 0) {

            FormularioCampoParametro parametroCampoQuantidade = campoQuantidade.getParametro("defaul");
            String param = parametroCampoQuantidade != null ? parametroCampoQuantidade.getResult() : null;
            Integer valorDefault = TextUtil.toInteger(param, 1);

            campoQuantidade.set(valorDefault);
        }
    }

    @Override
    public boolean validar() {

        // Runs first so that clearing for a non-present animal and the default quantity are in
        // place before the values are read below.
        toggle();

        semenUtilizado = new InseminacaoArtificialSemen(formulario);

        boolean ocorrenciaNaoPresente = campoOcorrenciaNaoPresente.getAsBoolean();
        boolean valida1 = true;

        float quantidade = campoQuantidade.getAsFloat(0f);
        // Holds the bull field matching the origin so it can be marked as required. It stays null
        // for any other origin, and then no bull error is set.
        FormularioCampo campo = null;

        // Origem do sémen: 1 = touro inseminador, 2 = touro produtor
        switch (semenUtilizado.origem()) {

            case 1:
                campo = campoTouroInseminador;
                campoTouroProdutor.clear();
                break;

            case 2:
                campo = campoTouroProdutor;
                campoTouroInseminador.clear();
                break;
        }

        // The semen part is valid only for a present animal with valid semen and a positive
        // quantity. Otherwise the missing fields are flagged, but only when the animal is present.
        if (!ocorrenciaNaoPresente && semenUtilizado.valido() && quantidade > 0) {

            semenUtilizado.setQuantidade(quantidade);

        } else {
            valida1 = false;

            if (!ocorrenciaNaoPresente) {

                if (campo != null && campo.isEmpty()){
                    campo.setError(R.string.obrigatorio);
                }

                if (quantidade <= 0) {
                    campoQuantidade.setError(R.string.obrigatorio);
                }

            }
        }

        // Fields campo51 to campo70 hold service quantities, and campo71 to campo90 receive their
        // price strings; each pair advances together over 20 slots.
        int campoId = 51;
        int campoIdPreco = 71;
        float total = 0f;

        boolean valida2 = false;


        while(campoId <= 70) {

            Servico s = servicos.getServico("campo" + campoId);
            FormularioCampo servicoCodigo = formulario.formularioCampos.getCampo("campo" + campoId);
            FormularioCampo servicoPreco = formulario.formularioCampos.getCampo("campo" + campoIdPreco);

            // Despite the name servicoCodigo, this field's value is used as the service quantity.
            int servicoQuantidade = servicoCodigo.getAsInt();

            float servicoPreco1 = 0f;
            float servicoIVA1 = 0f;
            float subTotal1 = 0f;
            String referencia = "";
            String nome = "";

            // A slot with no configured Servico keeps a price of 0, so a positive quantity there
            // still sets valida2 while adding nothing to the total.
            if (s != null) {
                servicoPreco1 = s.getPreco();
                servicoIVA1 = s.getIva();
                nome = s.getDescricao();
                referencia = s.getReferencia();
            }

            if (servicoQuantidade > 0) {
                // The line total is quantity times price, plus IVA as a percentage of it. For
                // example, quantity 2 at price 10 with IVA 23 gives 20 + 4.6, about 24.6.
                subTotal1 =  servicoQuantidade * servicoPreco1;

                if (servicoIVA1 > 0) {
                    subTotal1 += (servicoIVA1 / 100f) * subTotal1;
                }

                total += subTotal1;
                valida2 = true;
            }

            // Written for every slot, including slots with zero quantity, so values from an
            // earlier validation are overwritten. The format is price;iva;name;subtotal;reference.
            servicoPreco.set(servicoPreco1 + ";" + servicoIVA1 + ";" + nome + ";" + subTotal1 + ";" + referencia);
            campoId++;
            campoIdPreco++;
        }

        // The semen's final price is added after all service subtotals to form campo99.
        total += semenUtilizado.getPrecoFinal();


        campoPrecoSemenUnidade.set(semenUtilizado.getPrecoUnitario());
        campoPrecoSemenTotal.set(semenUtilizado.getPrecoFinal());
        campoValorTotal.set(total);
        campoTouroEscolhido.set(semenUtilizado.getText());

        // The form passes when the animal is absent, the semen part is valid, or at least one
        // service has a positive quantity. Services alone are therefore enough to pass.
        return ocorrenciaNaoPresente || valida1 || valida2;
    }

    @Override
    public String getSQLJoinDados(String params, String wheres) {
        return "";
    }

    @Override
    public void afterInsert(long regId, ContentValues dados, long pai_formulario_registo_id) {
        super.afterInsert(regId, dados, pai_formulario_registo_id);
        // Stock is adjusted before the history entry is added. The talão pre-print is shown last,
        // only when mostrarPreImpressaoTalao's conditions hold.
        calcularSemenQuantidades(false);
        formulario.user.setTalaoCodigo(talaoCodigo);
        new InseminacoesArtificiaisAnteriores(formulario, null).adicionar(formulario, regId);
        mostrarPreImpressaoTalao(regId);
    }

    @Override
    public void afterUpdate(long regId, ContentValues dados) {
        super.afterUpdate(regId, dados);
        calcularSemenQuantidades(false);
        if (talaoCodigoNovo) {
            formulario.user.setTalaoCodigo(talaoCodigo);
        }
        // The previous history entry for this record is removed and added again, so it reflects
        // the updated values.
        InseminacoesArtificiaisAnteriores anteriores = new InseminacoesArtificiaisAnteriores(formulario, null);
        anteriores.apagar(regId);
        anteriores.adicionar(formulario, regId);
        mostrarPreImpressaoTalao(regId);
    }

    @Override
    public void afterDelete(long regId, long pai_formulario_registo_id) {
        super.afterDelete(regId, pai_formulario_registo_id);
        // On delete, the quantity captured at load is put back into stock.
        calcularSemenQuantidades(true);
        new InseminacoesArtificiaisAnteriores(formulario, null).apagar(regId);
    }

    @Override
    public void clear() {
        // After clearing, printing is hidden, and invoicing is shown whenever a Documento exists
        // for this form type.
        if (semenAnterior != null) {
            semenAnterior = null;
        }

        if (menuItemIAImprimirTalao != null) {
            menuItemIAImprimirTalao.setVisible(false);
        }

        if (menuItemIAFaturar != null) {
            Documento documento = Documento.Instance(formulario, formulario.tipo);
            menuItemIAFaturar.setVisible(documento != null);
        }
    }

    /**
     * With apagar set, the loaded quantity is restored. Otherwise the change is applied by
     * comparing the loaded semen with the semen used; the same semen with the same quantity leaves
     * stock unchanged. If apagar is set while semenAnterior is null, nothing is done, because the
     * later checks require apagar to be false.
     */
    public void calcularSemenQuantidades(boolean apagar) {

        if (apagar && semenAnterior != null) {
            semenAnterior.reporQuantidade();
            return;
        }

        // When the same semen is kept with a new quantity, only the difference is passed on:
        // 3 before and 1 now adds 2 back, 1 before and 3 now withdraws 2.
        if (!apagar && semenAnterior.mesmoSemenQuantidadeDiferente(semenUtilizado)) {

            // The larger and smaller of the two quantities give the absolute difference between
            // them, whichever one is bigger.
            float quantidade = semenUtilizado.getQuantidade() > semenAnterior.getQuantidade() ? semenUtilizado.getQuantidade() : semenAnterior.getQuantidade();
            float quantidadeMenos = semenUtilizado.getQuantidade() > semenAnterior.getQuantidade() ? semenAnterior.getQuantidade() : semenUtilizado.getQuantidade();
            float novaQuantidade = quantidade - quantidadeMenos;

            if (semenUtilizado.getQuantidade() > semenAnterior.getQuantidade()) {
                semenUtilizado.retirarQuantidade(novaQuantidade);
            } else {
                semenUtilizado.adicionarQuantidade(novaQuantidade);
            }
            return;
        }

        // For a different semen, the whole previous quantity is put back and the whole new
        // quantity is withdrawn.
        if (!apagar && !semenAnterior.mesmoSemen(semenUtilizado)) {

            semenAnterior.reporQuantidade();
            semenUtilizado.retirarQuantidade();
        }

    }

    public void mostrarPreImpressaoTalao(long regId) {

        boolean isOcorrenciaNaoPresent = campoOcorrenciaNaoPresente.getAsBoolean();
        boolean isTemporario = formulario.formularioRegistoTemporario.isTemporario();
        // This is checked with isEntidade, not the isProjetoEntidade call used to set
        // isIALusogenes, so the two conditions can differ.
        boolean isLusogenes = formulario.user.isEntidade("LUSOGENES", false);

        // The pre-print is shown only for a saved, non-temporary record whose animal is present.
        if (!isOcorrenciaNaoPresent && !isTemporario && !isLusogenes && regId > 0) {
            InseminacaoArtificialTalaoPreImpressao.show(formulario, regId);
        }
    }

    /**
     * For tipo 731 or 732, campo44 is tried first; then the record date; then the current local
     * time. Each later source is used only when the earlier one has no date-time.
     */
    public String getDataIa() {

        DateTimeBase dateTime = null;

        if (ListUtil.in(formulario.tipo , 731, 732)) {
            dateTime = formulario.formularioCampos.getCampo("campo44").getDateTimeLocal();
        }

        if (dateTime == null || !dateTime.hasDateTime()) {
            dateTime = formulario.formularioRegisto.getData();
        }

        if (dateTime == null || !dateTime.hasDateTime()) {
            dateTime = DateTimeLocal.instance();
        }

        return dateTime.str().dateTime();
    }

    /**
     * Tries campo44 (only for tipo 731 or 732), then timezone, then data. A null or empty record,
     * or every lookup returning null, yields DateTimeLocal.instance(null). A non-null value
     * without a date-time is returned as it is.
     */
    public static DateTimeLocal getDataIa(Record record) {
        DateTimeLocal dateTimeLocal = null;
        if (record != null && record.size() > 0) {

            if (ListUtil.in(record.getAsInt("tipo"), 731, 732)) {
                dateTimeLocal = record.getAsDateTimeLocal("campo44");
            }

            if (dateTimeLocal == null || !dateTimeLocal.hasDateTime()) {
                dateTimeLocal = record.getAsDateTimeLocal("timezone");
            }

            if (dateTimeLocal == null || !dateTimeLocal.hasDateTime()) {
                dateTimeLocal = record.getAsDateTimeLocal("data");
            }

        }

        if (dateTimeLocal == null) {
            return DateTimeLocal.instance((String)null);
        }

        return dateTimeLocal;
    }


    /**
     * Works like the Record overload but reads the cursor's current row, so the caller must
     * position the cursor first. A missing tipo column counts as 0, which skips campo44, and any
     * missing column is simply passed over.
     */
    public static DateTimeLocal getDataIa(Cursor cursor) {
        DateTimeLocal dateTimeLocal = null;

        if (cursor != null) {


            int columnIndex = cursor.getColumnIndex("tipo");
            int tipo = columnIndex >= 0 ? cursor.getInt(columnIndex) : 0;


            if (ListUtil.in(tipo, 731, 732)) {
                columnIndex = cursor.getColumnIndex("campo44");
                if (columnIndex >= 0) {
                    dateTimeLocal = DateTimeLocal.instance(cursor.getString(columnIndex));
                }
            }

            if (dateTimeLocal == null || !dateTimeLocal.hasDateTime()) {
                columnIndex = cursor.getColumnIndex("timezone");
                if (columnIndex >= 0) {
                    dateTimeLocal = DateTimeLocal.instance(cursor.getString(columnIndex));
                }
            }

            if (dateTimeLocal == null || !dateTimeLocal.hasDateTime()) {
                columnIndex = cursor.getColumnIndex("data");
                if (columnIndex >= 0) {
                    dateTimeLocal = DateTimeLocal.instance(cursor.getString(columnIndex));
                }
            }
        }

        if (dateTimeLocal == null) {
            return DateTimeLocal.instance((String)null);
        }

        return dateTimeLocal;
    }

    public static String getOrigemNome(Context context, int origem) {
        User user = User.instance(context);
        Database db = user.getDatabase();

        // Looks up the label for origem among the tcampo33 select options of every insemination
        // action type.
        String sql = "SELECT label FROM parametros_select WHERE tipo IN (" + ListUtil.implode(", ", Const.TIPOS_ACCAO.INSEMINACOES_ARTIFICIAIS) + ") AND campo = 'tcampo33' AND val = '" + origem + "'";
        String origemNome = db.single(sql);

        // Without a stored label, origem 1 and 2 map to fixed string resources and any other value
        // to the unknown label; for example, origem 2 gives the criador string.
        if (origemNome == null || origemNome.isEmpty()) {
            switch (origem) {
                case 1:
                    origemNome = context.getString(R.string.subcentro);
                    break;
                case 2:
                    origemNome = context.getString(R.string.criador);
                    break;
                default:
                    origemNome = context.getString(R.string.desconhecida);
                    break;
            }
        }

        // Guards against an empty string resource. The result is trimmed and lower-cased.
        if (origemNome == null || origemNome.isEmpty()) {
            return "";
        }

        return origemNome.trim().toLowerCase();
    }


    public static boolean reporPorSincronizar(Activity activity, String criador, String expl, int tipo) {
        // Selects rows by criador, expl and tipo, with no animal filter and no specific record id.
        return reporPorSincronizar(activity, criador, expl, tipo, null, 0);
    }

    public static boolean reporPorSincronizar(Activity activity, String criador, String expl, int tipo, String animal, long dadoId) {

        // Returns false for a null activity or a tipo outside the insemination action types.
        if (activity == null || !ListUtil.in(tipo, Const.TIPOS_ACCAO.INSEMINACOES_ARTIFICIAIS)) {
            return false;
        }

        DatabaseCore db = User.instance(activity).getDatabase();
        String where = null;

        // A positive dadoId takes precedence over the criador/expl filter. With neither, where
        // stays null and the method returns false.
        if (dadoId > 0) {
            where = "status_sync = 1 AND _id = " + dadoId;
        } else if (criador != null && expl != null) {
            // Plicas duplicadas para os valores serem literais SQL válidos
            where = "status_sync = 1 AND criador = '" + criador.replace("'", "''") + "' AND expl = '" + expl.replace("'", "''") + "' AND tipo = " + tipo;

            if (animal != null && !animal.isEmpty()) {
                where += " AND animal = '" + animal.replace("'", "''") + "'";
            }

        }


        if (where != null) {

            // Only rows with status_sync = 1 are processed.
            Records records = db.query("SELECT * FROM dados WHERE " + where);

            if (records != null) {

                InseminacoesArtificiaisAnteriores ia = null;

                for (Record record : records) {

                    int id = record.getAsInteger("_id");
                    String criador_c = record.getOpt("criador");
                    String expl_c = record.getOpt("expl");
                    String animal_c = record.getOpt("animal");
                    // Each matched row's history entry is deleted, but its semen quantity is added
                    // back only when campo33 is 1.
                    int origem = record.getAsInt("campo33");

                    ia = new InseminacoesArtificiaisAnteriores(activity, criador_c, expl_c, animal_c);
                    ia.apagar(id);

                    if (origem == 1) {
                        InseminacaoArtificialSemen semenAnterior = new InseminacaoArtificialSemen(activity, record);
                        semenAnterior.adicionarQuantidade(semenAnterior.getQuantidadeAnterior());
                    }

                }

                // Returns true once the query gives a result set, even an empty one.
                return true;
            }

        }

        return false;
    }
}
