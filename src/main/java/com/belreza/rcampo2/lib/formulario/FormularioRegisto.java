/*
 * Keeps the state of the single `dados` row that the form is editing, and drives saving and
 * deleting that row. `load(Record)` or `load()` fill the id, animal, day sequence, last-of-day
 * flag, agenda id and dates, either from a given row or by querying `dados` with the form's farm,
 * type, event date and animal; `clear()` resets them. `gravar()` checks `podeGravar` and
 * `validar`, then opens a progress dialog whose show listener runs the insert, the update or the
 * temporary-record path. After a save, the other rows of the same animal and day lose
 * `dia_ultimo`, and the form's collaborators are notified in a fixed order. Dialogs registered in
 * `alertDialogList` block validation until each is resolved, and `resolveu` calls `gravar` again
 * once the last one is gone.
 */
package com.belreza.rcampo2.lib.formulario;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.formulario.grupo.Item;
import com.belreza.rcampo2.lib.formulario.tipoAccao.identificacaoFrisia.FormularioIdentificacaoFrisia;
import com.belreza.rcampo2.lib.formulario.ui.FormularioAlert;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.UIUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

import java.util.ArrayList;
import java.util.List;

public class FormularioRegisto {

    /**
     * The owning activity; every query, dialog, string lookup and collaborator call in this class
     * goes through it.
     */
    private final Formulario formulario;

    public long id;
    public String animalId;
    public int diaSequencia;
    public boolean diaUltimo;
    /**
     * Holds the inverse of the `status_sync` column, so a row whose `status_sync` is false counts
     * as synchronised.
     */
    private boolean isSincronizado;
    /**
     * When true, `internalInsert` and `internalUpdate` also call `insertPlanos`; `clear()` sets it
     * back to false.
     */
    private boolean criarPlanoAoInserir;
    private int idAgenda;
    /**
     * Read from the `timezone` column, with the `data` column as fallback; `internalInsert` and
     * `internalUpdate` overwrite it with the current time.
     */
    private DateTimeLocal data;
    private DateTimeLocal dataInsert;
    private Record dado;
    /**
     * Replaced by `buildDado()` on every save and then handed to `afterInsert`/`afterUpdate`, so
     * those callbacks see exactly the values written.
     */
    private ContentValues contentValues = new ContentValues();
    private final List<FormularioCampoParametro> formularioCampoParametros = new ArrayList<>();
    /**
     * At most one progress dialog is kept; `insert` and `update` dismiss the previous one before
     * creating a new one.
     */
    private ProgressDialog progressDialog;
    /**
     * Dialogs registered through `porResolver`; while any remain, `validar` returns false and
     * nothing is saved.
     */
    public List<AlertDialog> alertDialogList = new ArrayList<>();

    public FormularioRegisto(Formulario formulario) {
        this.formulario = formulario;
    }

    public void initialize() {

    }

    public boolean criarPlanoAoInserir() {
        return criarPlanoAoInserir;
    }

    /**
     * Clears all state, then keeps only the given record as `dado`; `id` stays 0, so `hasId()` is
     * false and a later save does not take the update path on account of this object's id.
     */
    public FormularioRegisto fetchTemp(Record getDado) {
        clear();
        this.dado = getDado;
        return this;
    }

    /**
     * Null is turned into an empty string before matching. The pattern accepts text that starts
     * with `dados.campo` or `dado.campo` followed by a digit, e.g. "dados.campo12" but not
     * "campo12" or "dados.campo".
     */
    public static boolean isCampo(String campo) {
        campo = campo != null ? campo.trim() : "";
        String pattern = TextUtil.regex(campo, "^(dados|dado)\\.campo\\d+");
        return (pattern != null && !pattern.isEmpty());
    }

    public FormularioRegisto load(Record getDado) {
        // Clearing first guarantees that no value from a previously loaded row leaks into the new
        // one.
        clear();
        // tipo 1000 records are not loaded directly
        if(getDado == null || getDado.size() <= 0 || getDado.getAsInt("tipo") == 1000) {
            load();
            return this;
        }
        dado = getDado;
        id = dado.getAsLong("_id");
        animalId = dado.get("animal");
        isSincronizado = !dado.getAsBoolean("status_sync");
        diaSequencia = dado.getAsInt("dia_sequencia");
        diaUltimo = dado.getAsBoolean("dia_ultimo");
        idAgenda = dado.getAsInt("idagenda");
        data = dado.getAsDateTimeLocal("timezone");
        // `dataInsert` is filled only here; the query-based `load()` leaves it null.
        dataInsert = dado.getAsDateTimeLocal("data_insert");
        // The `timezone` column wins when it holds a date-time; otherwise the plain `data` column
        // is used.
        if(data == null || !data.hasDateTime()) {
            data = dado.getAsDateTimeLocal("data");
        }
        return this;
    }

    /**
     * Does nothing when a row is already identified (`id > 0`) or the form has no animal, so it
     * never replaces a loaded row.
     */
    public void load() {
        if(id > 0) {
            return;
        }
        String getAnimalId = formulario.getAnimalId();
        if(getAnimalId == null || getAnimalId.isEmpty()) {
            return;
        }
        animalId = getAnimalId;
        // A new record starts as sequence 1 of its day unless a lookup below changes it.
        diaSequencia = 1;
        // When several records per animal per day are allowed, it only computes the next free
        // sequence and leaves `id` at 0 so saving inserts. Example: existing sequences 1 and 2
        // give MAX 2, so `diaSequencia` becomes 3.
        if(formulario.formularioTipoAccao.permiteVariosRegistosDoAnimalNoMesmoDia) {
            Record getCount = formulario.database.simple("SELECT MAX(dia_sequencia) AS sequencia, COUNT(_id) AS total FROM dados WHERE criador = '"+formulario.exploracao.getNif()+"' AND expl = '"+formulario.exploracao.getMarca()+"' AND tipo = "+formulario.tipo+" AND data_acont = '"+formulario.dataAcontecimento+"' AND animal = "+textoSql(animalId));
            if(getCount != null && getCount.size() > 0) {
                diaSequencia =  getCount.getAsInt("sequencia") + 1;
            }
            return;
        }
        // Otherwise the single allowed row (sequence 1) is looked up; if it exists it is adopted,
        // so a later save updates it instead of inserting a second one.
        Record getDado = formulario.database.simple("SELECT * FROM dados WHERE criador = '"+formulario.exploracao.getNif()+"' AND expl = '"+formulario.exploracao.getMarca()+"' AND tipo = "+formulario.tipo+" AND data_acont = '"+formulario.dataAcontecimento+"' AND animal = "+textoSql(animalId)+" AND dia_sequencia = "+diaSequencia);
        if(getDado != null && getDado.size() > 0) {
            dado = getDado;
            id = dado.getAsLong("_id");
            isSincronizado = !dado.getAsBoolean("status_sync");
            diaSequencia = dado.getAsInt("dia_sequencia");
            diaUltimo = dado.getAsBoolean("dia_ultimo");
            idAgenda = dado.getAsInt("idagenda");
            data = dado.getAsDateTimeLocal("timezone");
            if(data == null || !data.hasDateTime()) {
                data = dado.getAsDateTimeLocal("data");
            }
        }
    }

    public Record getDado() {
        return dado;
    }

    public DateTimeLocal getData() {
        return data;
    }

    public String buildSql() {
        return buildSql(true);
    }

    public String buildSql(boolean withDataAcontecimento) {
        // Passing false leaves the event-date clause out entirely, widening the match to every
        // date.
        return buildSql(formulario.tipo, (withDataAcontecimento ? formulario.optDataAcontecimento() : null));
    }

    /**
     * Returns a WHERE fragment without the keyword itself. Farm NIF and mark are always filtered;
     * the type and date clauses are added only when their argument is not null, e.g. (5, null)
     * yields farm, mark and tipo = 5 only.
     */
    public String buildSql(Integer tipoRegisto, String dataAcontecimento) {
        String sql = "criador = '"+formulario.exploracao.optNif()+"' AND expl = '"+formulario.exploracao.optMarca()+"' ";
        if(tipoRegisto != null) {
            sql += " AND tipo = "+tipoRegisto+" ";
        }
        if(dataAcontecimento != null) {
            sql += " AND data_acont = '"+dataAcontecimento+"' ";
        }
        return sql;
    }

    public Records getRegistos() {
        return getRegistos(true);
    }

    public Records getRegistos(boolean withDataAcontecimento) {
        // Rows come back ordered by ascending `_id`.
        return formulario.database.query("SELECT * FROM dados WHERE "+buildSql(withDataAcontecimento)+" ORDER BY _id ASC");
    }

    public String getStrId() {
        // Null instead of "0" lets callers tell an unsaved record apart from a saved one.
        return (id > 0 ? String.valueOf(id) : null);
    }

    public int getIntId() {
        // Narrowing cast; an id outside the int range would wrap.
        return (int)id;
    }

    public long getId() {
        return id;
    }

    public boolean isSincronizado() {
        return isSincronizado;
    }

    /**
     * `diaUltimo` defaults to true, so a fresh record counts as the last of its day. The dialog
     * list is emptied without cancelling the dialogs; `cancelarPorResolver` is the method that
     * cancels them. `contentValues`, `progressDialog` and `formularioCampoParametros` are left as
     * they are.
     */
    public FormularioRegisto clear() {
        dado = null;
        id = 0;
        animalId = null;
        diaSequencia = 0;
        diaUltimo = true;
        isSincronizado = false;
        criarPlanoAoInserir = false;
        idAgenda = 0;
        data = null;
        dataInsert = null;
        alertDialogList.clear();
        return this;
    }

    public int getDiaSequencia() {
        return diaSequencia;
    }

    public boolean getDiaUltimo() {
        return diaUltimo;
    }

    public FormularioRegisto criarPlanoAoInserir(boolean criar) {
        criarPlanoAoInserir = criar;
        return this;
    }

    public String getLabel(String coluna) {
        // Reads the column from the form's action-type record and returns "" when that record is
        // missing or empty.
        Record getTipoAccao = formulario.formularioFunctions.getTipoAccao();
        if(getTipoAccao != null && getTipoAccao.size() > 0) {
            return getTipoAccao.getOpt(coluna);
        }
        return "";
    }

    public String get(String coluna) {
        return opt(coluna, null);
    }

    public String opt(String coluna) {
        return opt(coluna, "");
    }

    /**
     * Falls back to the default when the column name is blank or no row is loaded; `get` uses null
     * as the default, `opt` uses "".
     */
    public String opt(String coluna, String valorPorOmissao) {
        if(coluna != null && !coluna.isEmpty() && dado != null && dado.size() > 0) {
            return dado.getOpt(coluna);
        }
        return valorPorOmissao;
    }

    public boolean hasId() {
        return (id > 0);
    }

    /**
     * Runs its checks in order, and the first failing check shows its own dialog and returns
     * false. Pending resolver dialogs and a custom `beforeValidar` failure also return false, but
     * without a dialog from this method.
     */
    public boolean validar() {
        formulario.formularioTipoAccao.clearErrorMessage();
        String camposAnimaisInvalidos = formulario.formularioCampos.getCamposAnimaisInvalidos();
        if(camposAnimaisInvalidos != null && !camposAnimaisInvalidos.isEmpty()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(formulario);
            builder.setCancelable(false);
            builder.setTitle(R.string.animais);
            builder.setMessage(formulario.getString(R.string.os_seguintes_animais_identificados_nao_existem)+"\n"+camposAnimaisInvalidos);
            // "Accept all" marks the invalid animal fields as accepted and starts saving again
            // through navigation, so the whole validation runs anew.
            builder.setPositiveButton(R.string.aceitar_todos, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    formulario.formularioCampos.aceitarCamposComAnimaisInvalidos();
                    formulario.formularioNavegacao.gravar();
                }
            });
            builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.show();
            return false;
        }
        boolean isTipoServicos = formulario.formularioServicos.isTipoServicos();
        boolean hasServicoId = formulario.formularioServicos.hasServicoId();
        boolean hasAnimalId = formulario.formularioTp1000.hasAnimalId();
        boolean isTemporario = formulario.formularioRegistoTemporario.isTemporario();
        boolean temporarioComAnimal = isTemporario && formulario.formularioTp1000.hasAnimalId();
        // At least one of these must hold: a temporary record, a service id or an animal id; the
        // message names the service label for service forms and the animal otherwise.
        if(!isTemporario && !hasServicoId && !hasAnimalId) {
            AlertDialog.Builder builder = new AlertDialog.Builder(formulario);
            builder.setTitle(R.string.formulario_validation_title);
            if(isTipoServicos) {
                String label = formulario.formularioServicos.getLabel();
                builder.setMessage(formulario.getString(R.string.tem_de_identificar_o_servico, label.toLowerCase()));
            }
            else {
                builder.setMessage(formulario.getString(R.string.tem_de_identificar_o_animal));
            }
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.show();
            return false;
        }
        // The age-restriction check only applies when an animal is identified.
        if(hasAnimalId || temporarioComAnimal) {
            if(!formulario.formularioRestricaoIdade.validar()) {
                return false;
            }
        }
        // Both field validation and the custom pre-check run before either result is tested, so
        // both get to run even when the other fails.
        boolean allRequiredWereFilled = formulario.formularioCampos.validar();
        boolean formularioCustomInvalid = formulario.formularioTipoAccao.beforeValidar();
        if(alertDialogList.size() > 0 || formularioCustomInvalid) {
            return false;
        }
        // The generic message is replaced by the action type's own error message when its
        // `validar` set one; that custom check only runs once all required fields are filled.
        String validationMessage = formulario.getString(R.string.nao_foi_possivel_gravar)+"\n"+formulario.getString(R.string.por_favor_verifique_todos_os_campos);
        if(allRequiredWereFilled) {
            allRequiredWereFilled = formulario.formularioTipoAccao.validar();
            String validationMessageCustom = formulario.formularioTipoAccao.getErrorMessage();
            if(validationMessageCustom != null && !validationMessageCustom.isEmpty()) {
                validationMessage = validationMessageCustom;
            }
        }
        if(!allRequiredWereFilled) {
            AlertDialog.Builder builder = new AlertDialog.Builder(formulario);
            builder.setTitle(R.string.formulario_validation_title);
            builder.setMessage(validationMessage);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
        return allRequiredWereFilled;
    }

    /**
     * Returns true only when a dialog was actually registered, so a null dialog never blocks
     * saving.
     */
    public boolean porResolver(AlertDialog dialog) {
        if(dialog != null) {
            alertDialogList.add(dialog);
            return true;
        }
        return false;
    }

    /**
     * Removing a dialog that is not in the list changes nothing. When the list becomes empty and
     * `afterResolver` is true, `gravar` restarts the full check-and-save sequence.
     */
    public void resolveu(AlertDialog dialog, boolean afterResolver) {
        if(dialog != null) {
            alertDialogList.remove(dialog);
        }
        if(alertDialogList.size() == 0 && afterResolver) {
            gravar();
        }
    }

    public void cancelarPorResolver() {
        for(AlertDialog dialog : alertDialogList) {
            dialog.cancel();
        }
        alertDialogList.clear();
    }

    /**
     * The action type's `podeGravar` gate runs first, and `validar` with its dialogs is skipped
     * when it refuses.
     */
    public void gravar() {
        boolean isValid = formulario.formularioTipoAccao.podeGravar();
        if(isValid) {
            isValid = validar();
        }
        if(!isValid) {
            return;
        }
        // An existing row id or a linked temporary record makes this an update, which goes through
        // the confirmation step.
        boolean isUpdate = (hasId() || formulario.formularioRegistoTemporario.hasDadoTempId());
        if(isUpdate) {
            pedirAutorizacaoParaModificar();
        }
        else {
            insert();
        }
    }

    private FormularioRegisto pedirAutorizacaoParaModificar() {
        // Action types with `permiteSemMensagens` update straight away; otherwise the update waits
        // for the user's "yes".
        if(formulario.formularioTipoAccao.permiteSemMensagens) {
            update();
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(formulario);
            builder.setCancelable(false);
            builder.setTitle(R.string.formulario_update_title);
            builder.setMessage(R.string.formulario_update_message);
            builder.setPositiveButton(R.string.formulario_update_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    update();
                }
            });
            builder.setNegativeButton(R.string.formulario_update_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
        return this;
    }

    private void update() {
        UIUtil.dismiss(progressDialog);
        progressDialog = new ProgressDialog(formulario);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(formulario.getString(R.string.a_gravar_alteracoes));
        // The saving work runs in the show listener so the progress dialog is already visible when
        // it starts; every branch ends at the dismiss below.
        progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                boolean isTemporario = formulario.formularioRegistoTemporario.isTemporario();
                boolean hasAnimalId = formulario.formularioTp1000.hasAnimalId();
                // For a temporary record, the temporary row is saved first; a failure stops with
                // an error. Without an animal only the temporary row is kept; with an animal the
                // `dados` row is inserted or updated as well, depending on whether `id` is still
                // 0.
                if(isTemporario) {
                    if(!formulario.formularioRegistoTemporario.update()) {
                        mostrarMensagemErroAoGravar();
                    }
                    else {
                        if(!hasAnimalId) {
                            formulario.formularioRegistoTemporario.onUpdate(null);
                            formulario.formularioCampoGaleria.afterInsertOrUpdate();
                            formulario.formularioAnimal.afterInsertOrUpdate();
                            formulario.formularioGrupos.refresh();
                            formulario.clear();
                            mostrarMensagemGravadoComSucesso();
                        }
                        else {
                            if(id == 0) {
                                internalInsert();
                            }
                            else {
                                internalUpdate();
                            }
                        }
                    }
                }
                else {
                    internalUpdate();
                }
                dialog.dismiss();
            }
        });
        progressDialog.show();
    }

    /**
     * Deletes the row by `id`; zero affected rows counts as failure. Logging is switched off on
     * both exits.
     */
    private boolean internalDelete(boolean keepImages) {
        if(formulario.database.delete("dados", "_id = "+id) <= 0) {
            mostrarMensagemErroAoApagar();
            formulario.database.setLog(false);
            return false;
        }
        // If the deleted row was the day's last one, the animal's remaining row with the latest
        // date takes over `dia_ultimo`; service forms skip this.
        if(diaUltimo && !formulario.formularioServicos.isTipoServicos()) {
            definirRegistoDoAnimalDiaUltimo(formulario.getAnimalId());
        }
        formulario.formularioAnimal.afterDelete();
        formulario.formularioCampoGaleria.afterDelete(keepImages);
        formulario.formularioTipoAccao.afterDelete(id, formulario.formularioPlano.getId());
        // The group item is fetched by id before the groups are refreshed and the form cleared.
        Item itemDadoId = formulario.formularioGrupos.getGrupos().getItemDadoId(id);
        formulario.formularioTipoAccao.onItemDelete(itemDadoId, id);
        formulario.formularioRegistoTemporario.onDelete(keepImages);
        formulario.formularioGrupos.refresh();
        formulario.clear();
        formulario.formularioGrupos.afterDelete();
        mostrarMensagemApagadoComSucesso();
        formulario.database.setLog(false);
        return true;
    }

    private boolean internalUpdate() {
        Integer getDadoTempId = formulario.formularioRegistoTemporario.getId();
        data = DateTimeLocal.instance();
        // The values are rebuilt from the form, then the identity and creation columns are
        // removed. Farm, mark, type, event dates and insert date therefore keep their stored
        // values, and only the entered data changes.
        contentValues = formulario.formularioTipoAccao.buildDado();
        contentValues.remove("criador");
        contentValues.remove("expl");
        contentValues.remove("tipo");
        contentValues.remove("data_acont");
        contentValues.remove("data_acont_registo");
        contentValues.remove("data_acont_plano");
        contentValues.remove("data_insert");
        contentValues.put("dia_ultimo", 1);
        contentValues.put("dado_temp_id", getDadoTempId);
        // For an already synchronised Frisia identification record, `status_sync` is left out so
        // the update does not change it.
        if(isSincronizado && formulario.formularioTipoAccao instanceof FormularioIdentificacaoFrisia) {
            contentValues.remove("status_sync");
        }
        // An update that matches no row counts as a failed save.
        if(formulario.database.update("dados", "_id = "+id, contentValues) <= 0) {
            mostrarMensagemErroAoGravar();
            formulario.database.setLog(false);
            return false;
        }
        if(criarPlanoAoInserir) {
            insertPlanos();
        }
        // The temporary row is linked back to this `dados` row only when a positive temporary id
        // exists.
        if(getDadoTempId != null && getDadoTempId.compareTo(0) > 0) {
            formulario.database.query("UPDATE dados_temp SET dado_id = "+id+" WHERE _id = "+getDadoTempId);
        }
        definirOutrosRegistosDoAnimalComoNaoDiaUltimo(id);
        formulario.formularioTipoAccao.afterUpdate(id, contentValues);
        formulario.formularioCampoGaleria.afterInsertOrUpdate();
        formulario.formularioAnimal.afterInsertOrUpdate();
        formulario.formularioGrupos.update(id);
        // The form is cleared unless it is a service form set neither to open a new service nor to
        // clear after saving.
        if(!formulario.formularioServicos.isTipoServicos() || formulario.formularioServicos.depoisDeGravarAbrirNovo() || formulario.formularioServicos.depoisDeGravarLimparFormulario()) {
            formulario.clear();
        }
        formulario.formularioGrupos.afterUpdate();
        mostrarMensagemGravadoComSucesso();
        formulario.assinaturaDados.assinar(formulario);
        if(formulario.formularioServicos.isTipoServicos() && formulario.formularioServicos.depoisDeGravarAbrirNovo()) {
            formulario.formularioServicos.abrirNovoServico();
        }
        formulario.database.setLog(false);
        return true;
    }

    /**
     * Inserts the row and, when requested, its plan. If either step fails, the one that succeeded
     * is deleted, `id` is reset to 0 and an error is shown. Example: `dados` insert returns 57 and
     * the plan insert returns 0, so row 57 is deleted and 0 is returned.
     */
    private long internalInsert() {
        Integer getDadoTempId = formulario.formularioRegistoTemporario.getId();
        data = DateTimeLocal.instance();
        contentValues = formulario.formularioTipoAccao.buildDado();
        long insertPlanoId = 0;
        long getInsertId = formulario.database.insert("dados", contentValues);
        if(getInsertId > 0 && criarPlanoAoInserir) {
            insertPlanoId = insertPlanos();
        }
        if(getInsertId <= 0 || (criarPlanoAoInserir && insertPlanoId <= 0)) {
            id = 0;
            if(getInsertId > 0) {
                formulario.database.delete("dados", "_id = "+getInsertId);
            }
            if(criarPlanoAoInserir && insertPlanoId > 0) {
                formulario.database.delete("planos", "_id = "+insertPlanoId);
            }
            mostrarMensagemErroAoGravar();
        }
        else {
            id = getInsertId;
            // The row is read back so that `dado` holds what the database actually stored. The
            // plan passed to the groups is the one just created or reused, or otherwise the form's
            // current plan.
            dado = formulario.database.simple("SELECT * FROM dados WHERE _id = "+id);
            Record getPlano = (insertPlanoId > 0 ? formulario.database.simple("SELECT * FROM planos WHERE _id = "+insertPlanoId) : formulario.formularioPlano.getPlano());
            if(getDadoTempId != null && getDadoTempId.compareTo(0) > 0) {
                formulario.database.query("UPDATE dados_temp SET dado_id = "+id+" WHERE _id = "+getDadoTempId);
            }
            definirOutrosRegistosDoAnimalComoNaoDiaUltimo(getInsertId);
            formulario.formularioTipoAccao.afterInsert(getInsertId, contentValues, insertPlanoId);
            formulario.formularioCampoGaleria.afterInsertOrUpdate();
            formulario.formularioAnimal.afterInsertOrUpdate();
            formulario.formularioGrupos.insert(getInsertId, dado, getPlano);
            if(!formulario.formularioServicos.isTipoServicos() || formulario.formularioServicos.depoisDeGravarAbrirNovo() || formulario.formularioServicos.depoisDeGravarLimparFormulario()) {
                formulario.clear();
            }
            formulario.formularioGrupos.afterInsert();
            // The agenda-completion message is checked only after inserts, not updates.
            verificarSeConcluiuTotalPlaneado(true);
            mostrarMensagemGravadoComSucesso();
            formulario.assinaturaDados.assinar(formulario);
            if(formulario.formularioServicos.isTipoServicos() && formulario.formularioServicos.depoisDeGravarAbrirNovo()) {
                formulario.formularioServicos.abrirNovoServico();
            }
            if(formulario.formularioServicos.isTipoServicos() && formulario.formularioServicos.depoisDeGravarManterAberto()) {
                formulario.formularioNavegacao.load();
            }
        }
        formulario.database.setLog(false);
        return id;
    }

    /**
     * Reuses the most recent plan (newest `data`) for the same farm, mark, type, event date and
     * animal, and inserts a new one only when none exists. Returns that plan id, or the insert
     * result.
     */
    private long insertPlanos() {
        ContentValues contentValues = formulario.formularioTipoAccao.buildPlano();
        String where = "criador = '" + contentValues.getAsString("criador") + "' "
                + " AND expl = '" + contentValues.getAsString("expl") + "' "
                + " AND tipo = " + contentValues.getAsInteger("tipo") + " "
                + " AND data_acont = '" + contentValues.getAsString("data_acont") + "' "
                + " AND animal = " + textoSql(contentValues.getAsString("animal"));
        long countRegistosPlano = formulario.database.singleAsLong("SELECT _id FROM planos WHERE "+where+" ORDER BY data DESC LIMIT 1", 0L);
        if(countRegistosPlano > 0) {
            return countRegistosPlano;
        }
        return formulario.database.insert("planos", contentValues);
    }

    /**
     * Same progress-dialog pattern as `update`. A non-temporary record goes straight to
     * `internalInsert`. A temporary one is saved first, stops on failure, and reaches the `dados`
     * insert only when an animal is identified.
     */
    private FormularioRegisto insert() {
        UIUtil.dismiss(progressDialog);
        progressDialog = new ProgressDialog(formulario);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(formulario.getString(R.string.a_gravar_aguarde));
        progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                boolean isTemporario = formulario.formularioRegistoTemporario.isTemporario();
                boolean hasAnimalId = formulario.formularioTp1000.hasAnimalId();
                if(!isTemporario) {
                    internalInsert();
                    dialog.dismiss();
                    return;
                }
                if(!formulario.formularioRegistoTemporario.insert()) {
                    mostrarMensagemErroAoGravar();
                    dialog.dismiss();
                    return;
                }
                if(!hasAnimalId) {
                    formulario.formularioRegistoTemporario.onInsert(null);
                    formulario.formularioCampoGaleria.afterInsertOrUpdate();
                    formulario.formularioAnimal.afterInsertOrUpdate();
                    formulario.formularioGrupos.refresh();
                    formulario.clear();
                    mostrarMensagemGravadoComSucesso();
                    dialog.dismiss();
                    return;
                }
                internalInsert();
                dialog.dismiss();
            }
        });
        progressDialog.show();
        return this;
    }

    /**
     * Temporary records are handled entirely in the first branch, which returns. For other
     * records, a user-added plan is deleted first when requested, and a failure there aborts
     * before the data row is touched.
     */
    public void apagar(boolean apagarPlano, boolean keepImages) {
        boolean isTemporario = formulario.formularioRegistoTemporario.isTemporario();
        int getDadoTempId = formulario.formularioRegistoTemporario.getDadoId();
        boolean plano_isUserAdded = formulario.formularioPlano.isAdicionadoPeloUtilizador();
        if(isTemporario) {
            formulario.formularioRegistoTemporario.limparEliminarDadoIds();
            if(keepImages) {
                if(formulario.formularioRegistoTemporario.delete()) {
                    if(apagarPlano && plano_isUserAdded) {
                        formulario.formularioPlano.apagar();
                    }
                    // When the form's row is the one linked to the temporary record, the full
                    // `dados` delete runs. Otherwise the linked id is queued and removed through
                    // the temporary-record helper.
                    if(getDadoTempId > 0 && id == getDadoTempId) {
                        internalDelete(true);
                    }
                    else {
                        formulario.formularioRegistoTemporario.adicionarDadoIdParaEliminar(getDadoTempId);
                        formulario.formularioRegistoTemporario.eliminarDadoIds();
                        formulario.formularioRegistoTemporario.onDelete(true);
                        formulario.formularioCampoGaleria.afterDelete(true);
                        formulario.formularioGrupos.refresh();
                        formulario.clear();
                        mostrarMensagemApagadoComSucesso();
                    }
                }
                else {
                    mostrarMensagemErroAoApagar();
                }
            }
            else {
                // Without `keepImages`, deletion needs a linked `dados` id; with none, an error is
                // shown.
                if(getDadoTempId > 0) {
                    formulario.formularioRegistoTemporario.adicionarDadoIdParaEliminar(getDadoTempId);
                    formulario.formularioRegistoTemporario.eliminarDadoIds();
                    formulario.formularioRegistoTemporario.onDelete(false);
                    formulario.formularioCampoGaleria.afterDelete(false);
                    formulario.formularioGrupos.refresh();
                    formulario.clear();
                    mostrarMensagemApagadoComSucesso();
                }
                else {
                    mostrarMensagemErroAoApagar();
                }
            }
            return;
        }
        if(plano_isUserAdded && apagarPlano && !formulario.formularioPlano.apagar()) {
            mostrarMensagemErroAoApagar();
            return;
        }
        // With no saved row there is nothing to delete in the database, so only the groups and the
        // form are reset.
        if(id > 0) {
            internalDelete(false);
        }
        else {
            formulario.formularioGrupos.refresh();
            formulario.clear();
            mostrarMensagemApagadoComSucesso();
        }
    }

    /**
     * An action-type message after saving takes precedence and is shown in a non-cancelable
     * dialog. Otherwise service forms that stay open get an alert, and everything else gets a
     * short toast.
     */
    private void mostrarMensagemGravadoComSucesso() {
        if(formulario.formularioTipoAccao.mensagemAposGravar != null && !formulario.formularioTipoAccao.mensagemAposGravar.isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(formulario);
            builder.setCancelable(false);
            builder.setTitle(R.string.gravado);
            builder.setMessage(formulario.formularioTipoAccao.mensagemAposGravar);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
        else {
            if (formulario.formularioServicos.isTipoServicos() && formulario.formularioServicos.depoisDeGravarManterAberto()) {
                FormularioAlert.Ok(formulario, formulario.getString(R.string.gravado), formulario.getString(R.string.formulario_saved));
            }
            else {
                formulario.toast(R.string.formulario_saved, Toast.LENGTH_SHORT);
            }
        }
    }

    private void mostrarMensagemApagadoComSucesso() {
        formulario.toast(R.string.foi_apagado_com_sucesso, Toast.LENGTH_SHORT);
    }

    private void mostrarMensagemErroAoGravar() {
        String message = formulario.getString(R.string.ocorreu_um_erro_ao_tentar_gravar)+"\n"+formulario.getString(R.string.por_favor_verifique_todos_os_campos);
        AlertDialog.Builder builder = new AlertDialog.Builder(formulario);
        builder.setTitle(R.string.erro);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void mostrarMensagemErroAoApagar() {
        AlertDialog.Builder builder = new AlertDialog.Builder(formulario);
        builder.setTitle(R.string.erro);
        builder.setMessage(R.string.nao_foi_possivel_apagar);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Counts distinct animals recorded against the form's agenda and reports completion only on an
     * exact match. Example: 10 planned with 10 counted shows the message; 9 or 11 do not.
     */
    private boolean verificarSeConcluiuTotalPlaneado(boolean mostrarMensagem) {
        int getIdAgenda = formulario.idAgenda;
        int getTotalPlaneado = formulario.totalPlaneado;
        if(getIdAgenda > 0 && getTotalPlaneado > 0) {
            int contIdentificados = formulario.database.singleAsInt("SELECT COUNT(DISTINCT animal) FROM dados WHERE idagenda = "+getIdAgenda);
            if(contIdentificados > 0 && getTotalPlaneado == contIdentificados) {
                if(mostrarMensagem) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(formulario);
                    builder.setTitle(R.string.animais_planeados);
                    builder.setMessage(formulario.getString(R.string.concluiu_os_total_animais_planeados_para_registar, getTotalPlaneado));
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Ids of 0 or below are ignored, so a failed insert never touches sibling rows.
     */
    private void definirOutrosRegistosDoAnimalComoNaoDiaUltimo(long getInsertedDadoId) {
        if(getInsertedDadoId > 0) {
            definirOutrosRegistosDoAnimalComoNaoDiaUltimo(String.valueOf(getInsertedDadoId));
        }
    }

    /**
     * Clears `dia_ultimo` on every other row of the same farm, mark, type, event date and the
     * form's current animal, leaving the given row as the only flagged one.
     */
    private void definirOutrosRegistosDoAnimalComoNaoDiaUltimo(String getInsertedDadoId) {
        if(TextUtil.have(getInsertedDadoId)) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("dia_ultimo", 0);
            String where = "criador = '"+formulario.exploracao.getNif()+"' AND expl = '"+formulario.exploracao.getMarca()+"' AND tipo = "+formulario.tipo+" AND data_acont = '"+formulario.dataAcontecimento+"' AND animal = "+textoSql(formulario.getAnimalId())+" AND _id <> "+getInsertedDadoId+" AND dia_ultimo = 1";
            formulario.database.update("dados", where, contentValues);
        }
    }

    /**
     * Picks the animal's row with the latest `data` for the form's day, clears the flag on all
     * other rows, then sets it on this one; nothing changes when no row remains.
     */
    private void definirRegistoDoAnimalDiaUltimo(String getAnimalId) {
        if(TextUtil.have(getAnimalId)) {
            String getIdMaiorData = formulario.database.single("SELECT _id FROM dados WHERE criador = '"+formulario.exploracao.getNif()+"' AND expl = '"+formulario.exploracao.getMarca()+"' AND tipo = "+formulario.tipo+" AND data_acont = '"+formulario.dataAcontecimento+"' AND animal = "+textoSql(getAnimalId)+" ORDER BY data DESC LIMIT 1");
            if(TextUtil.have(getIdMaiorData)) {
                definirOutrosRegistosDoAnimalComoNaoDiaUltimo(getIdMaiorData);
                ContentValues contentValues = new ContentValues();
                contentValues.put("dia_ultimo", 1);
                formulario.database.update("dados", "_id = "+getIdMaiorData, contentValues);
            }
        }
    }

    /**
     * Quotes and escapes a value for inline SQL; a null value becomes the quoted text 'null', not
     * SQL NULL.
     */
    private static String textoSql(String valor) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(valor));
    }
}
