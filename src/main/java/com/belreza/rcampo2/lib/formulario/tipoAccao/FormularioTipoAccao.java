/*
 * Holds the per-action behaviour of a data-entry form. A factory picks a subclass from the form's
 * tipo code, and the base class supplies defaults for validation, messaging, search filters and
 * the row values written on save. Exploracao, tipo, event date and database are copied from the
 * Formulario at construction, so reassigning those form fields later is not seen through the
 * copies. initialize reads flags from formulario.tipoAccaoPermissoes and needs those permissions
 * to exist first. Confirm messages accumulate until showConfirmMessage displays them, and
 * registered field parameters are notified of inserts, updates and deletes through the after
 * methods.
 */
package com.belreza.rcampo2.lib.formulario.tipoAccao;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.view.MenuItem;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.criadores.Exploracao;
import com.belreza.rcampo2.lib.formulario.grupo.Grupos;
import com.belreza.rcampo2.lib.formulario.grupo.Item;
import com.belreza.rcampo2.lib.formulario.tipoAccao.analisesLaboratoriais.FormularioAnalisesLaboratoriais;
import com.belreza.rcampo2.lib.formulario.tipoAccao.classificacao.FormularioClassificacoes;
import com.belreza.rcampo2.lib.formulario.tipoAccao.combates.FormularioCombates;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contraste.FormularioContrastes;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contrasteFrisia.FormularioContrastesFrisia;
import com.belreza.rcampo2.lib.formulario.tipoAccao.cuaServico.FormularioCUAServicos;
import com.belreza.rcampo2.lib.formulario.tipoAccao.identificacao.FormularioIdentificacao;
import com.belreza.rcampo2.lib.formulario.tipoAccao.identificacaoBovinos.FormularioIdentificacaoBovinos;
import com.belreza.rcampo2.lib.formulario.tipoAccao.identificacaoFrisia.FormularioIdentificacaoFrisia;
import com.belreza.rcampo2.lib.formulario.tipoAccao.identificacaoOvinos.FormularioIdentificacaoOvinos;
import com.belreza.rcampo2.lib.formulario.tipoAccao.inseminacaoArtificial.FormularioInseminacaoArtificial;
import com.belreza.rcampo2.lib.formulario.tipoAccao.nci.AforoMontanheira;
import com.belreza.rcampo2.lib.formulario.tipoAccao.nci.EntradaMontanheira;
import com.belreza.rcampo2.lib.formulario.tipoAccao.nci.SaidaMontanheira;
import com.belreza.rcampo2.lib.formulario.tipoAccao.nci.VisitaIntermedia;
import com.belreza.rcampo2.lib.formulario.ui.FormularioAlert;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;
import com.belreza.rcampo2.lib.util.Intervalo;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.TipoAccaoPermissoes;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class FormularioTipoAccao {
    public Formulario formulario;
    protected Exploracao exploracao;
    protected int tipo;
    protected String dataAcontecimento;
    protected Database database;
    public boolean permiteAlterarSincronizado;
    public boolean permiteSemMensagens;
    public boolean permiteVariosRegistosDoAnimalNoMesmoDia;
    public boolean podePesquisarPlaneadoEmTodasAsExploracores;
    public boolean podePesquisarAnimalEmTodasAsExploracoes;
    public String mensagemAposGravar;
    /**
     * True by default and reported by deveValidarTodosOsCamposObrigatorios; being protected,
     * subclasses can clear it.
     */
    protected boolean validarTodosOsCamposObrigatorios = true;
    /**
     * Null until the first non-empty message arrives, and free of repeats because
     * setConfirmMessage checks contains before adding.
     */
    public List<String> confirmMessage = null;
    private String errorMessage;

    /**
     * Field parameters notified after each insert, update or delete; addAfterEvent adds each one
     * at most once and never adds null.
     */
    private final List<FormularioCampoParametro> afterEvents = new ArrayList<>();

    public FormularioTipoAccao(Formulario formulario) {
        this.formulario = formulario;
        this.exploracao = this.formulario.exploracao;
        this.tipo = this.formulario.tipo;
        this.dataAcontecimento = this.formulario.dataAcontecimento;
        this.database = this.formulario.database;
    }

    /**
     * Maps the form's tipo code to a subclass, with several codes sharing one class: 417, 508,
     * 511, 513 and 516 all give FormularioIdentificacao, and 730 to 732 give
     * FormularioInseminacaoArtificial.
     */
    public static FormularioTipoAccao instance(Formulario formulario) {
        switch (formulario.tipo) {
            case 24: return new FormularioContrastes(formulario);

            case 417: return new FormularioIdentificacao(formulario);
            case 508: return new FormularioIdentificacao(formulario);
            case 511: return new FormularioIdentificacao(formulario);
            case 513: return new FormularioIdentificacao(formulario);
            case 516: return new FormularioIdentificacao(formulario);

            case 401: return new FormularioIdentificacaoBovinos(formulario);
            case 416: return new FormularioIdentificacaoOvinos(formulario);

            case 712: return new FormularioIdentificacaoFrisia(formulario);
            case 714: return new FormularioIdentificacaoFrisia(formulario);
            case 710: return new FormularioContrastesFrisia(formulario);

            case 631: return new EntradaMontanheira(formulario);
            case 633: return new VisitaIntermedia(formulario);
            case 630: return new AforoMontanheira(formulario);
            case 634: return new SaidaMontanheira(formulario);

            case 730: return new FormularioInseminacaoArtificial(formulario);
            case 731: return new FormularioInseminacaoArtificial(formulario);
            case 732: return new FormularioInseminacaoArtificial(formulario);

            case 900: return new FormularioCUAServicos(formulario);

            case 700: return new FormularioClassificacoes(formulario);

            case 281: return new FormularioCombates(formulario);

            case 750: return new FormularioAnalisesLaboratoriais(formulario);
            // Unlisted codes go to makeDefault, which can still choose the identification form
            // based on permissions.
            default:
                return makeDefault(formulario);
        }
    }

    /**
     * Returns FormularioIdentificacao only when the intervalo_entre_partos interval reports has()
     * and data_parto_campo is a non-empty string; otherwise it returns the plain base class.
     */
    private static FormularioTipoAccao makeDefault(Formulario formulario) {
        // Stored back on the form so later readers such as initialize reuse the same permissions
        // object.
        if (null == formulario.tipoAccaoPermissoes) formulario.tipoAccaoPermissoes = new TipoAccaoPermissoes(formulario).initialize();
        Intervalo intervalo_entre_partos = formulario.tipoAccaoPermissoes.get("intervalo_entre_partos").intervalo("D");
        String data_parto_campo = formulario.tipoAccaoPermissoes.get("data_parto_campo").getString();
        if (intervalo_entre_partos.has() && null != data_parto_campo && !data_parto_campo.isEmpty())
            return new FormularioIdentificacao(formulario);
        return new FormularioTipoAccao(formulario);
    }

    /**
     * Code 750 takes its date from FormularioAnalisesLaboratoriais; every other code uses
     * formulario.dataAcontecimento, and a missing date is replaced by today's local date.
     */
    public static String getDataAcontecimento(Formulario formulario) {
        // A null form maps to tipo 0 and negative codes clamp to 0, so both take the default
        // branch, where a null form yields no date.
        int tipo = formulario != null ? Math.max(0, formulario.tipo) : 0;
        String data = null;
        switch (tipo) {
            case 750: {
                data = FormularioAnalisesLaboratoriais.getDataAcontecimento(formulario);
                break;
            }
            default: {
                data = formulario != null ? formulario.dataAcontecimento : null;
                break;
            }
        }
        // Null and empty both count as no date, so the caller then receives the current local date
        // instead.
        return null == data || data.isEmpty() ? DateTimeLocal.instance().str().date() : data;
    }

    public void setErrorMessage(int id_message) {
        setErrorMessage(formulario.getString(id_message));
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void clearErrorMessage() {
        errorMessage = null;
    }

    public String getErrorMessage() {
        return TextUtil.trim(errorMessage);
    }

    public void clearConfirmMessages() {
        confirmMessage = null;
    }

    /**
     * Ignores null or empty text and text already present, creating the list on the first accepted
     * message.
     */
    public void setConfirmMessage(String confirmMessage) {
        if (null == confirmMessage || confirmMessage.isEmpty())
            return;
        if (null == this.confirmMessage || !this.confirmMessage.contains(confirmMessage)) {
            if (null == this.confirmMessage) this.confirmMessage = new ArrayList<>();
            this.confirmMessage.add(confirmMessage);
        }
    }

    /**
     * Joins the non-empty messages with a blank line between them: ["A", "", "B"] gives "A\n\nB".
     * An absent list, or one with no non-empty text, gives null.
     */
    public String getConfirmMessage() {
        String s = null;
        if (null != confirmMessage && confirmMessage.size() > 0)
            for (String str : confirmMessage) {
                if (null == str || str.isEmpty()) continue;
                if (null == s || s.isEmpty()) s = str;
                else s += "\n\n" + str;
            }
        return s;
    }

    public boolean showConfirmMessage() {
        return showConfirmMessage(formulario.getString(R.string.atencao));
    }

    /**
     * Shows the joined messages with an OK handler that empties the list and calls gravar, so the
     * save continues once the user acknowledges. Returns whether FormularioAlert.Ok produced a
     * dialog.
     */
    public boolean showConfirmMessage(String title) {
        return FormularioAlert.Ok(formulario, title, getConfirmMessage(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Emptied before gravar, so any check of confirmMessage during that save starts
                // with no pending messages.
                confirmMessage.clear();
                formulario.formularioRegisto.gravar();
            }
        }) != null;
    }


    /**
     * Requires formulario.tipoAccaoPermissoes to be set; each flag reads one named permission.
     */
    public void initialize() {
        permiteAlterarSincronizado = formulario.tipoAccaoPermissoes.get("alterar_registo").permite();
        permiteSemMensagens = formulario.tipoAccaoPermissoes.get("sem_mensagens").permite();
        mensagemAposGravar = formulario.tipoAccaoPermissoes.get("mensagem_apos_gravar").getString();
        permiteVariosRegistosDoAnimalNoMesmoDia = formulario.tipoAccaoPermissoes.get("varios_registos_do_animal_no_mesmo_dia").permite();
        // Inverted, so the planned-record search spans every holding unless
        // pesquisa_animal_no_proprio_criador is granted.
        podePesquisarPlaneadoEmTodasAsExploracores = !formulario.tipoAccaoPermissoes.get("pesquisa_animal_no_proprio_criador").permite();
        podePesquisarAnimalEmTodasAsExploracoes = formulario.tipoAccaoPermissoes.get("pesquisa_em_todos_os_efetivos").permite();
    }

    public void addAfterEvent(FormularioCampoParametro campoParametro) {
        if (null != campoParametro && !afterEvents.contains(campoParametro))
            afterEvents.add(campoParametro);
    }

    /**
     * Forwards to each registered parameter in registration order with the item index, written
     * values and new row id; afterUpdate and afterDelete follow the same pattern.
     */
    public void afterInsert(long item_index, ContentValues dado, long _id) {
        if (null != afterEvents && afterEvents.size() != 0)
            for (FormularioCampoParametro campoParametro : afterEvents) {
                if (null == campoParametro) continue;
                campoParametro.afterInsert(item_index, dado, _id);
            }
    }

    public void afterUpdate(long item_index, ContentValues dado) {
        if (null != afterEvents && afterEvents.size() != 0)
            for (FormularioCampoParametro campoParametro : afterEvents) {
                if (null == campoParametro) continue;
                campoParametro.afterUpdate(item_index, dado);
            }
    }

    public void afterDelete(long item_index, long _id) {
        if (null != afterEvents && afterEvents.size() != 0)
            for (FormularioCampoParametro campoParametro : afterEvents) {
                if (null == campoParametro) continue;
                campoParametro.afterDelete(item_index, _id);
            }
    }

    public void afterLoad() {
        formulario.formularioCampos.afterLoad();
    }

    /**
     * Blocks saving only when the record already exists (id above 0), is marked synchronised and
     * alterar_registo is not granted; it then shows a long toast and returns false.
     */
    public boolean podeGravar() {
        long record_id = formulario.formularioRegisto.getId();
        boolean isReadOnly = formulario.formularioRegisto.isSincronizado();
        if (record_id > 0 && isReadOnly && !permiteAlterarSincronizado) {
            formulario.toastLong(R.string.parametro_nao_permite_alterar_registo_sincronizado);
            return false;
        }
        return true;
    }

    /**
     * This and the empty or constant hooks that follow are base defaults; the subclasses returned
     * by instance can override them.
     */
    public void setMenuItem(MenuItem item) {
    }

    public void clear() {
    }

    public void guardarFotografias() {
    }

    public void load() {
    }

    public void populate() {
    }

    /**
     * Returns false here and does no pre-validation work.
     */
    public boolean beforeValidar() {
        return false;
    }

    public boolean onFormularioCampoInitialize(FormularioCampo formularioCampo) {
        return false;
    }

    public boolean deveValidarTodosOsCamposObrigatorios() {
        return validarTodosOsCamposObrigatorios;
    }

    /**
     * Builds a sex restriction for the given alias from the animal_sexo permission, checked
     * against field campo7; a null form gives an empty fragment. Sugerir appends this to its
     * planos searches.
     */
    public String getTp1000FiltroPesquisa(String tabela) {
        if (null == formulario) return "";
        return formulario.tipoAccaoPermissoes.get("animal_sexo").sqlFilterAnimalSexo(tabela, "campo7");
    }

    public boolean isTipo(int tipo) {
        return isTipo(formulario.tipo, tipo);
    }

    public boolean isTipo(int[] tipos) {
        return isTipo(formulario.tipo, tipos);
    }

    /**
     * ArrayUtils.indexOf gives -1 when the code is absent or the array is null, so both cases
     * yield false.
     */
    public static boolean isTipo(int tipo, int[] tipos) {
        return ArrayUtils.indexOf(tipos, tipo) >= 0;
    }

    /**
     * Skips the sync at startup only when the form uses all animals.
     */
    public boolean podeSincronizarEfetivoNoArranque() {
        return !formulario.utilizaTodosOsAnimais();
    }

    public static boolean isTipo(int tipo1, int tipo2) {
        return tipo1 == tipo2;
    }

    public boolean validar() {
        return true;
    }

    public void onLoseFocus(FormularioCampo formularioCampo) {
    }

    public void onLoseFocusToSibling(FormularioCampo formularioCampo) {
    }

    public void onFocus(FormularioCampo formularioCampo) {
    }

    public void onSeparadorChanged(int separadorAnterior, int separadorAtual) {
    }

    public boolean podeApagar() {
        return true;
    }

    public void onCampoChanged(FormularioCampo formularioCampo, String action, String oldCampoValue, String newCampoValue) {
    }

    /**
     * Reloads the group lists with the iniciar flag, exactly as onAnimalChange does.
     */
    public void onPopulateCarregarListagens(boolean iniciar) {
        formulario.formularioGrupos.carregar(iniciar);
    }

    public void afterPopulateGrupos() {
    }

    public void onAnimalChange(boolean iniciar) {
        formulario.formularioGrupos.carregar(iniciar);
    }

    /**
     * Removes the item from the form's groups and returns it unchanged; _id is not used here.
     */
    public Item onItemDelete(Item item, long _id) {
        formulario.formularioGrupos.delete(item);
        return item;
    }

    public Item onItemInsert(Item item, long _id, Record tp1000) {
        return item;
    }

    public Item onItemUpdate(Item item, long _id, Record tp1000) {
        return item;
    }

    public Grupos onCreateGrupos(Grupos grupos) {
        return grupos;
    }

    public Grupos afterCreateGrupos(Grupos grupos) {
        return grupos;
    }

    public Item onCreateItem(Item item) {
        return item;
    }

    /**
     * Builds an Item from whichever records are non-empty. The animal supplies _id, the animal
     * code and a formatted name, and the dado fills in the code and name when they are still
     * missing. With no animal and a dado whose animal is "PT123", both code and name become
     * "PT123" and _id stays null.
     */
    public Item onCreateItem(Record animal, Record dado, Record plano) {
        String _id = null;
        String animal_id = null;
        String animal_nome = null;
        if (null != animal && animal.size() > 0) {
            _id = animal.getOpt("_id");
            animal_id = animal.getOpt("animal");
            animal_nome = formulario.formularioTp1000.formatoIdentificacao.build(animal);
        }
        if (null != dado && dado.size() > 0) {
            if (null == animal_id || animal_id.isEmpty()) animal_id = dado.getOpt("animal");
            if (null == animal_nome || animal_nome.isEmpty()) animal_nome = dado.getOpt("animal");
        }
        Item item = new Item(_id, animal_id, animal_nome);
        item.setDado(dado);
        // Only the plan row's _id is kept on the item, not the whole record.
        if (null != plano && plano.size() > 0) item.setPlano(plano.getOpt("_id"));
        return item;
    }

    public String getLabelMessage(FormularioCampo formularioCampo) {
        return "";
    }

    /**
     * Checks in order: a services form with a service id, then a known tp1000 animal, then a
     * temporary record's animal sequence; returns null when none applies.
     */
    public String onLoadAnimalIdentificacao() {
        if (formulario.formularioServicos.isTipoServicos() && formulario.formularioServicos.hasServicoId()) {
            return formulario.formularioServicos.getServicoId();
        } else if (formulario.formularioTp1000.hasAnimalId()) {
            return formulario.formularioTp1000.getIdentificacao();
        } else if (formulario.formularioRegistoTemporario.isTemporario()) {
            return formulario.formularioRegistoTemporario.getAnimalSequencia();
        }
        return null;
    }

    /**
     * Fills fixed context columns first, then one column per named form field, so a field whose
     * name matches a context column overwrites that column's value.
     */
    public ContentValues buildDado() {
        String animal = formulario.getAnimalId();
        String identificacao = formulario.getAnimalIdentificacao();
        Integer idagenda = formulario.getAgendaId();
        Boolean agenda_propria = formulario.formularioPlano.getAgendaPropria();

        DateTimeLocal local = DateTimeLocal.instance();
        // One timestamp feeds both data and data_insert, so the two columns are equal on a newly
        // built row.
        String data = local.str().dateTime();
        String timezone = local.toString();

        // Services forms always store 0; other forms store 1 when the tp1000 animal reports
        // transferido, and 0 otherwise.
        int transferido = formulario.formularioServicos.isTipoServicos() ? 0 : formulario.formularioTp1000.transferido() ? 1 : 0;

        ContentValues dado = new ContentValues();
        dado.put("criador", formulario.exploracao.getNif());
        dado.put("expl", formulario.exploracao.getMarca());
        dado.put("tipo", formulario.tipo);
        dado.put("data_acont", formulario.dataAcontecimento);
        dado.put("animal", animal);
        dado.put("transferido", transferido);
        dado.put("dia_sequencia", formulario.formularioRegisto.diaSequencia);
        dado.put("dia_ultimo", formulario.formularioRegisto.diaUltimo);
        dado.put("idagenda", idagenda);
        dado.put("agenda_propria", agenda_propria);
        dado.put("data", data);
        dado.put("timezone", timezone);
        dado.put("identificacao", identificacao);
        dado.put("data_acont_registo", local.str().date());
        dado.put("data_insert", data);
        dado.put("data_acont_plano", formulario.formularioPlano.getDataAcontecimento());

        // Semicolon-separated names of the fields marked for review: flagged campo3 and campo7
        // give "campo3;campo7", and no flagged fields give an empty string.
        String rever_campos = "";
        FormularioCampo[] formularioCampos = formulario.formularioCampos.getCampos();
        for (FormularioCampo formularioCampo : formularioCampos) {
            if (null == formularioCampo) continue;
            String campo_name = formularioCampo.getCampoName();
            if (null == campo_name || campo_name.isEmpty()) continue;
            dado.put(campo_name, formularioCampo.optValue());
            if (formularioCampo.rever()) {
                if (!rever_campos.isEmpty()) rever_campos += ";";
                rever_campos += campo_name;
            }
        }
        dado.put("rever_campos", rever_campos);

        dado.put("status_sync", 1);
        dado.put("dado_temp_id", formulario.formularioRegistoTemporario.getId());

        return dado;
    }

    /**
     * Builds a plan row marked as added by the user, then copies values from the animal mapping.
     * Only keys containing "campo" are copied, so other mapping keys never reach the row.
     */
    public ContentValues buildPlano() {
        String animal = formulario.getAnimalId();
        Integer idagenda = formulario.getAgendaId();
        Integer agenda_iduser = formulario.formularioPlano.getAgendaIdUser();
        Boolean agenda_propria = formulario.formularioPlano.getAgendaPropria();

        int transferido = formulario.formularioServicos.isTipoServicos() ? 0 : formulario.formularioTp1000.transferido() ? 1 : 0;

        DateTimeLocal local = DateTimeLocal.instance();
        String data = local.str().dateTime();
        String timezone = local.toString();

        ContentValues plano = new ContentValues();
        plano.put("criador", formulario.exploracao.getNif());
        plano.put("expl", formulario.exploracao.getMarca());
        plano.put("tipo", formulario.tipo);
        plano.put("data_acont", formulario.dataAcontecimento);
        plano.put("animal", animal);
        plano.put("adicionado_pelo_utilizador", 1);
        plano.put("transferido", transferido);
        plano.put("idagenda", idagenda);
        plano.put("agenda_iduser", agenda_iduser);
        plano.put("agenda_propria", agenda_propria);
        plano.put("data", data);
        plano.put("timezone", timezone);

        Record mapeamentoAnimal = formulario.formularioTp1000.getTipoAccaoMapeamentoAnimal();
        if (null != mapeamentoAnimal && mapeamentoAnimal.size() != 0) {
            for (String campo_name : mapeamentoAnimal.getKeys()) {
                if (null == campo_name || campo_name.isEmpty()) continue;
                if (!campo_name.contains("campo")) continue; // campos personalizados contêm "campo", por exemplo campo7, labelcampo7
                plano.put(campo_name, mapeamentoAnimal.getOpt(campo_name));
            }
        }
        return plano;
    }

    /**
     * A null, empty or zero date falls back to dataAcontecimentoInicial. Alias "d" becomes "d.",
     * giving " AND d.data_acont = '<date>' ". An alias already ending in a dot is kept as is, and
     * a null or empty alias gives an unqualified column.
     */
    public String getSQLJoinDados(String dataAcontecimento, String tabela) {
        if (null == formulario) return "";
        if (null == dataAcontecimento || dataAcontecimento.isEmpty() || dataAcontecimento.startsWith("0000-00-00"))
            dataAcontecimento = formulario.dataAcontecimentoInicial;
        if(null == tabela) tabela = "";
        else if(!tabela.isEmpty() && !tabela.endsWith(".")) tabela += ".";
        return " AND " + tabela + "data_acont = '" + dataAcontecimento + "' ";
    }
}
