/*
 * Drives a dairy milk-recording form ("contraste") for one animal at a time, on top of
 * FormularioTipoAccao. A Sala object holds the session state: contrast type, current milking
 * moment, sample moment and unit of measure. initialize() must run first because it builds the
 * Sala and binds the fields that populate(), load() and the validators read. populate() hides the
 * moments that do not apply and opens the start dialog. load() and each field change then call
 * toggle(), which locks or unlocks the moment fields depending on occurrences and calving dates.
 * validar() runs a fixed chain of checks in which the first failure stops the save, and every
 * insert, update or delete refreshes the Sala.
 */
package com.belreza.rcampo2.lib.formulario.tipoAccao.contrasteFrisia;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.agenda.Momento;
import com.belreza.rcampo2.lib.formulario.grupo.Contraste;
import com.belreza.rcampo2.lib.formulario.grupo.Grupo;
import com.belreza.rcampo2.lib.formulario.grupo.Grupos;
import com.belreza.rcampo2.lib.formulario.grupo.Item;
import com.belreza.rcampo2.lib.formulario.pesquisa.Argumentos;
import com.belreza.rcampo2.lib.formulario.tipoAccao.FormularioTipoAccao;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contraste.ContrasteMomento;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contraste.FormularioSeparadorOrdenha;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contraste.TipoContraste;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contraste.UnidadeMedida;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contrasteFrisia.sala.Sala;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contrasteFrisia.viewDialogInicial.ViewDialog;
import com.belreza.rcampo2.lib.formulario.ui.DialogListItens;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.ui.menusidebar.MenuSideBar;
import com.belreza.rcampo2.lib.util.Intervalo;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeBase;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;
import com.belreza.rcampo2.lib.util.periodo.CalcularPeriodo;

import java.util.List;

public class FormularioContrastesFrisia extends FormularioTipoAccao {
    /**
     * Fallback passed to intervalo() when the "minimo_dias_idade_para_partos" permission is read
     * in initialize(); the result lands in idadeMinimaParaParto.
     */
    protected Intervalo idadeMinimaParaPartoDefault = new Intervalo("547D");
    /**
     * Fallback passed to intervalo() for the "intervalo_entre_partos" permission; the result lands
     * in intervaloEntrePartos and drives validarIntervaloMinimoEntrePartos().
     */
    protected Intervalo intervaloEntrePartosDefault = new Intervalo("270D");
    /**
     * Both resolved intervals are null until initialize() runs. Each validator checks for null and
     * has() before use, so an absent interval skips its check instead of failing.
     */
    protected Intervalo idadeMinimaParaParto;
    protected Intervalo intervaloEntrePartos;

    /**
     * Field bindings depend on formulario.tipo and are set in initialize(). For tipo 24, several
     * are standalone FormularioCampo objects rather than named form fields, so load() can write to
     * them without a matching form field. For any tipo other than 24 or 710, the switch leaves
     * these fields null.
     */
    protected FormularioCampo campoGrupo;
    protected FormularioCampo campoTipoContraste;
    protected FormularioCampo campoDataUltimoParto;
    protected FormularioCampo campoDataUltimoPartoJustificacao;
    protected FormularioCampo campoDataUltimoContraste;
    protected FormularioCampo campoDataContrasteLimite;
    protected FormularioCampo campoMomentoAmostra;
    protected FormularioCampo campoMomentoOrdenha;
    /**
     * Wrapper over the occurrence fields (new calving, abortion, "do not record", summary) that
     * the validators and toggle() query.
     */
    protected FormularioContrasteFrisiaOcorrencia campoOcorrencia;
    /**
     * One wrapper per possible milking moment. All four are built whatever the contrast type is,
     * so the validators can OR across them without checking which moments the type contains.
     */
    protected FormularioContrasteFrisiaOrdenha campoOrdenhaManha;
    protected FormularioContrasteFrisiaOrdenha campoOrdenhaIntermedia;
    protected FormularioContrasteFrisiaOrdenha campoOrdenhaTarde;
    protected FormularioContrasteFrisiaOrdenha campoOrdenhaDia;
    protected FormularioCampo campoDataNovoPartoIDT;

    /**
     * Shared session state for the whole form. It is created in initialize() and refetched after
     * every insert, update, delete and animal change, so later reads see the stored records.
     */
    protected Sala sala;
    /**
     * Three-state flag. Null means no answer yet, and true or false is the stored answer for the
     * current plan. It feeds buildPlano() and the visibility of the pregnancy-test menu item.
     */
    protected Boolean incluirTestePrenhez;

    public FormularioContrastesFrisia(Formulario formulario) {
        super(formulario);
    }

    /**
     * Adds a group for the moment that is still incomplete, placed after the fixed groups. The key
     * is "m" plus the moment id, so a moment with id 3 gives "m3". If the key already exists the
     * list is returned unchanged, so repeated calls never add a second group.
     */
    @Override
    public Grupos onCreateGrupos(Grupos grupos) {
        ContrasteMomento momentoIncompleto = sala.getContrasteMomentoAtual();

        // EMPTY is treated the same as null: there is no current moment, so no extra group is
        // made.
        if ( momentoIncompleto == null || momentoIncompleto == ContrasteMomento.EMPTY ) {
            return grupos;
        }

        String key = (new StringBuilder()).append("m").append(momentoIncompleto.getId()).toString();
        String descricao = (new StringBuilder())
                .append(momentoIncompleto.getDescricao(formulario))
                .append(" ")
                .append(formulario.getString(R.string.incompleta))
                .toString();

        if ( grupos.getGrupo(key) != null ) {
            return grupos;
        }

        // podeAdicionar reads sala.getContrasteMomentoAtual() each time it is called, not the
        // captured momentoIncompleto. If the session moment changes later, the filter follows the
        // new moment. Items already in the group, and items already done for that moment, are
        // rejected.
        Grupo grupo = (new Grupo(key, descricao) {
            @Override
            public boolean podeAdicionar(Item item) {
                return item != null && ! hasItem(item)
                && ! item.feito(sala.getContrasteMomentoAtual());
            }
        });

        grupo.setContrasteMomento(momentoIncompleto);
        grupos.adicionaDepoisDosGruposFixos(grupo);

        return grupos;
    }

    /**
     * The Sala is refetched before the parent handler runs, so anything the parent triggers on the
     * new animal already sees that animal's contrast state.
     */
    @Override
    public void onAnimalChange(boolean isRegistoLoaded) {
        sala.refetch();

        super.onAnimalChange(isRegistoLoaded);
    }

    /**
     * Asks once per plan whether a pregnancy test will be requested in this contrast. It does
     * nothing unless a parametros row with _id 750 exists. The query takes the maximum non-empty
     * campo95 across the matching plans, treating empty strings as null. A stored answer is reused
     * without a prompt. Only when every matching plan lacks one does the yes/no dialog appear, and
     * either button stores the answer through incluirTestePrenhez(Boolean).
     */
    public void questionarTestePrenhez() {
        Boolean parametrizado = database.optBoolean("SELECT COUNT(*) AS total FROM parametros WHERE _id = 750");

        if ( ! parametrizado ) {
            return;
        }

        Boolean pedido = database.getBoolean( "SELECT MAX(CASE WHEN IFNULL(campo95, '') = '' THEN null ELSE campo95 END) AS pedido FROM planos WHERE " + formulario.formularioPlano.getSQL() );
        // The field takes the queried value before the branch, so a null result leaves the flag
        // null until the user answers.
        incluirTestePrenhez = pedido;

        if ( pedido != null ) {
            incluirTestePrenhez(pedido);

            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(formulario);
        builder.setCancelable(true);
        builder.setTitle(R.string.teste_prenhez);
        builder.setMessage(R.string.vai_pretender_pedir_teste_prenhez_neste_contraste);

        builder.setPositiveButton(R.string.sim, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                incluirTestePrenhez(true);

                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.nao,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                incluirTestePrenhez(false);

                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Writes the answer into campo95 of every plan row matching the current plan's SQL filter. The
     * in-memory flag only changes when update reports a non-negative count. The menu item is shown
     * only for an explicit true and hidden for false or null.
     */
    private void incluirTestePrenhez(Boolean teste) {
        String where = formulario.formularioPlano.getSQL();
        ContentValues values = new ContentValues();

        values.put("campo95", teste);

        long rowsAffected = database.update("planos", where, values);
        if ( rowsAffected >= 0 ) {
            this.incluirTestePrenhez = teste;
        }

        if ( menuItemPedirTestePrenhez != null ) {
            menuItemPedirTestePrenhez.setVisible( teste != null && teste );
        }
    }

    /**
     * Adds the pregnancy-test answer to the parent's plan values, so a newly created plan row
     * carries the current choice, including null.
     */
    @Override
    public ContentValues buildPlano() {
        ContentValues cv = super.buildPlano();

        cv.put("campo95", incluirTestePrenhez);

        return cv;
    }

    /**
     * Locks the whole separator of every moment in the contrast type. This is used when only
     * occurrences may be recorded, or when an occurrence or a calving-date problem rules out
     * production and samples.
     */
    private void bloquearTodosOsCamposDosMomentos() {
        Momento[] momentos = sala.getTipoContraste().momentos();

        for ( Momento momento : momentos ) {
            FormularioSeparadorOrdenha separador = momento.getFormularioSeparadorOrdenha();

            formulario.formularioCampos.lock(separador.separador);
        }
    }

    /**
     * Returns at once when the plan started before the event date, so the full lock set by
     * bloquearTodosOsCamposDosMomentos() stays in place. Otherwise it loops over the moments of
     * the contrast type. Kilo and litre rows are shown only when production is recorded and the
     * unit matches. Every moment other than the current one is locked. In the current moment, the
     * sample field is editable only if that moment is also the sample moment, and only the weight
     * field of the active unit is editable.
     */
    public void desbloquearCamposDoTipoDeMomento() {
        if ( formulario.iniciouAntesDaDataAcontecimento ) {
            return;
        }

        ContrasteMomento momentoAtual = sala.getContrasteMomentoAtual();
        ContrasteMomento momentoAmostra = sala.getContrasteMomentoAmostra();
        UnidadeMedida unidadeMedida = sala.getUnidadeMedida();
        boolean registaProducao = sala.registaProducao();
        Momento[] momentos = sala.getTipoContraste().momentos();

        for ( Momento momento : momentos ) {
            FormularioSeparadorOrdenha separador = momento.getFormularioSeparadorOrdenha();
            FormularioCampo campoAmostra = separador.getFormularioCampoAmostra(formulario);
            FormularioCampo campoKilos = separador.getFormularioCampoKilos(formulario);
            FormularioCampo campoLitros = separador.getFormularioCampoLitros(formulario);
            boolean mostoInfoMomentoAmostra = false;

            // Visibility is set for every moment, not only the current one, so the unused unit's
            // row is hidden throughout the form.
            campoKilos.setViewRowVisible(registaProducao && unidadeMedida == UnidadeMedida.KILOS);
            campoLitros.setViewRowVisible(registaProducao && unidadeMedida == UnidadeMedida.LITROS);

            if ( separador.contrasteMomento == momentoAmostra ) {
                mostoInfoMomentoAmostra = true;
            }

            if ( separador.contrasteMomento != momentoAtual ) {
                formulario.formularioCampos.lock(separador.separador, true);
            } else {
                formulario.formularioCampos.lock(separador.separador, false);

                campoAmostra.setLock(!mostoInfoMomentoAmostra);
                campoKilos.setLock(!registaProducao || unidadeMedida != UnidadeMedida.KILOS);
                campoLitros.setLock(!registaProducao || unidadeMedida != UnidadeMedida.LITROS);
            }

            // The hint shows what to enter: the barcode hint when the sample field takes barcode
            // input, no hint for a plain sample field, and the "do not record" hint for moments
            // where no sample is taken.
            if ( mostoInfoMomentoAmostra && campoAmostra.hasParametro("input-barcode") ) {
                campoAmostra.setCampoHint(R.string.codigo_de_barras);
            } else if ( mostoInfoMomentoAmostra ) {
                campoAmostra.setCampoHint(null);
            } else {
                campoAmostra.setCampoHint(R.string.nao_registar);
            }
        }
    }

    @Override
    public void initialize() {
        super.initialize();

        // The permission values override the defaults declared above. Both must be resolved here
        // because the validators read them on every save.
        idadeMinimaParaParto = formulario.tipoAccaoPermissoes.get("minimo_dias_idade_para_partos").intervalo("D", idadeMinimaParaPartoDefault);
        intervaloEntrePartos = formulario.tipoAccaoPermissoes.get("intervalo_entre_partos").intervalo("D", intervaloEntrePartosDefault);

        // The Sala must exist before the field bindings below, because
        // FormularioContrasteFrisiaOrdenha receives this object and populate() and load() read the
        // Sala straight away.
        sala = new Sala(formulario);

        switch ( formulario.tipo ) {
            case 24:
                campoGrupo = formulario.formularioCampos.getCampo("campo1");
                campoTipoContraste = new FormularioCampo(formulario);
                campoDataUltimoParto = formulario.formularioCampos.getCampo("campo4");
                campoDataUltimoContraste = new FormularioCampo(formulario);
                campoDataContrasteLimite = new FormularioCampo(formulario);
                campoDataUltimoPartoJustificacao = formulario.formularioCampos.getCampo("campo77");
                campoMomentoAmostra = formulario.formularioCampos.getCampo("campo98");
                campoMomentoOrdenha = formulario.formularioCampos.getCampo("campo100");
                break;
            case 710:
                campoGrupo = formulario.formularioCampos.getCampo("campo1");
                campoTipoContraste = formulario.formularioCampos.getCampo("campo9");
                campoDataUltimoParto = formulario.formularioCampos.getCampo("campo5");
                campoDataUltimoContraste = formulario.formularioCampos.getCampo("campo10");
                campoDataContrasteLimite = formulario.formularioCampos.getCampo("campo99");
                campoDataUltimoPartoJustificacao = formulario.formularioCampos.getCampo("campo77");
                campoMomentoAmostra = formulario.formularioCampos.getCampo("campo98");
                campoMomentoOrdenha = formulario.formularioCampos.getCampo("campo100");
                break;
        }

        // One wrapper per ContrasteMomento constant, whatever moments the contrast type actually
        // uses.
        campoOrdenhaManha = new FormularioContrasteFrisiaOrdenha(this, ContrasteMomento.MANHA);
        campoOrdenhaIntermedia = new FormularioContrasteFrisiaOrdenha(this, ContrasteMomento.INTERMEDIO);
        campoOrdenhaTarde = new FormularioContrasteFrisiaOrdenha(this, ContrasteMomento.TARDE);
        campoOrdenhaDia = new FormularioContrasteFrisiaOrdenha(this, ContrasteMomento.DIA);
        campoOcorrencia = new FormularioContrasteFrisiaOcorrencia(this);

        // Bound by name whatever the tipo is. load() compares this date against the last known
        // calving date.
        campoDataNovoPartoIDT = formulario.formularioCampos.getCampo("campo94");
    }

    /**
     * Sets the title to the contrast type name, then hides the separators of moments the type
     * lacks. An EMPTY type hides them all.
     */
    @Override
    public void populate() {
        final TipoContraste tipoContraste = sala.getTipoContraste();

        formulario.setDescricao(tipoContraste.getNome());

        // Esconde os separadores para os momentos não aplicáveis
        for ( FormularioSeparadorOrdenha separador : FormularioSeparadorOrdenha.values() ) {
            if ( separador == null || separador == FormularioSeparadorOrdenha.EMPTY ) { continue; }

            if (
                tipoContraste == TipoContraste.EMPTY ||
                ! tipoContraste.has(separador.contrasteMomento)
            ) {
                formulario.formularioSeparadores.hide(separador.separador);
            }
        }

        // When the plan started before the event date, lists load with false, every moment is
        // locked, and an informational dialog explains that only occurrences can be recorded. The
        // method then returns without showing the start dialog.
        if ( formulario.iniciouAntesDaDataAcontecimento ) {
            onPopulateCarregarListagens(false);

            // Nota: Apenas poderá registar ocorrências!
            bloquearTodosOsCamposDosMomentos();

            String msg = formulario.getString(R.string.iniciou_o_plano_antes_da_data2, formulario.dataAcontecimento) + "\n" +
                         formulario.getString(R.string.apenas_pode_registar_ocorrencias);

            AlertDialog.Builder builder = new AlertDialog.Builder(formulario);
            builder.setTitle(R.string.data_de_contraste);
            builder.setMessage(msg);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.show();

            return;
        }

        // The current moment is preset to the initial moment before ViewDialog opens, so the
        // dialog starts from that choice.
        ContrasteMomento contrasteMomentoInicial = sala.getContrasteMomentoInicial();
        sala.setContrasteMomentoAtual(contrasteMomentoInicial);

        // Cancelling the start dialog leaves the form for the side-bar index. Starting it fixes
        // the session: the title gains the moment, fields are unlocked for that moment, and a
        // toast appears unless the moment is EMPTY. Then the pregnancy-test question is asked, and
        // lists load with true.
        new ViewDialog(this, new ViewDialog.Listener() {
            @Override
            public void onCancel() {
                MenuSideBar.GoToIndex(formulario);
            }

            @Override
            public void onStart() {
                ContrasteMomento momentoAtual = sala.getContrasteMomentoAtual();

                String contrasteDescripao = sala.getTipoContraste().getNome() + " " + momentoAtual.getDescricao(formulario);
                formulario.setDescricao(contrasteDescripao);

                desbloquearCamposDoTipoDeMomento();

                if ( momentoAtual != ContrasteMomento.EMPTY ) {
                    String msg = formulario.getString(R.string.selecionou_momento2, momentoAtual.getDescricao(formulario).toLowerCase()) + "\n" +
                                    formulario.getString(R.string.pesquise_agora_pelo_animal);

                    formulario.toast(msg, Toast.LENGTH_SHORT);
                }

                questionarTestePrenhez();
                onPopulateCarregarListagens(true);
            }
        }).show();
    }

    /**
     * Opens the list of planned animals that are not yet complete for the current moment. Choosing
     * an entry searches for that animal with the form's grower, holding, tipo, initial event date
     * and stored record id. An id that is not a number becomes 0.
     */
    private void verificarIncompletos() {
        DialogListItens dialog = new DialogListItens();

        dialog.set(formulario, new DialogListItens.Listener() {
            @Override
            public void onSelect(Grupo grupo, int position, Item item) {
                // A missing group, a negative position or a null item means the row cannot be
                // resolved, so only a toast is shown.
                if ( grupo == null || position < 0 || item == null ) {
                    formulario.toast(R.string.nao_foi_possivel_abrir_o_registo_selecionado, Toast.LENGTH_SHORT);
                    return;
                }

                Argumentos argumentos = new Argumentos(formulario);

                argumentos.nif = formulario.exploracao.getNif();
                argumentos.marca = formulario.exploracao.getMarca();
                argumentos.tipoAccaoId = formulario.tipo;
                argumentos.dataAcontecimento = formulario.dataAcontecimentoInicial;
                argumentos.animalId = item.animalId;
                argumentos.dadoId = TextUtil.toLong(item.dadoId, 0L);

                formulario.formularioPesquisa.pesquisar(argumentos);
            }

            @Override
            public void onEmpty() {
                formulario.toast(R.string.todos_os_animais_planeados_estao_registados, Toast.LENGTH_LONG);
            }

            // An item is listed unless it already has a record and that record's entry for the
            // current moment is done. Items flagged for field review are always listed. For
            // example, a recorded animal whose morning entry is done is hidden while the session
            // is on the morning moment, but shown again if one of its fields needs review.
            @Override
            public boolean shouldAdd(Item item) {
                if ( item == null || sala == null || item.contraste == null ) {
                    return false;
                }

                ContrasteMomento momentoAtual = sala.getContrasteMomentoAtual();
                Contraste.Momento momento = item.contraste.get(momentoAtual);

                return ! ( item.hasDadoId() && momento != null && momento.feito() ) || item.reverCampos();
            }

            @Override
            public String getTitle(int totalDeItens) {
                return formulario.getString(R.string.incompletos_total, totalDeItens);
            }

            @Override
            public String getItemSubtitle(int position, Item item) {
                if ( item == null ) {
                    return null;
                }

                // The review subtitle joins the lowercased labels of the fields under review with
                // ", " and skips fields that have no label. If every label is blank, the string
                // argument is empty.
                if ( item.reverCampos() ) {
                    String fieldsRever = "";

                    for ( String campoNumero : item.getReverCampos() ) {
                        String nomeDoCampo = formulario.formularioCampos.getCampoLabel(campoNumero);

                        if ( nomeDoCampo == null || nomeDoCampo.isEmpty() ) {
                            continue;
                        }

                        if ( ! fieldsRever.isEmpty() ) {
                            fieldsRever += ", ";
                        }

                        fieldsRever += nomeDoCampo.toLowerCase();
                    }

                    return formulario.getString(R.string.rever_titulo, fieldsRever);
                }

                // Order of precedence: review notice, then the registration moment, then "not yet
                // recorded" for items without a record. An item with a record but no registration
                // time gets no subtitle.
                if ( item.dadoDataRegisto.hasDateTime() ) {
                    return formulario.getString(R.string.registado_momento, item.dadoDataRegisto.str().moment(formulario));
                }

                return ! item.hasDadoId() ? formulario.getString(R.string.ainda_sem_registo) : null;
            }
        });

        // The "do not record remaining productions" button is offered only when the user has the
        // zero-production option, the current moment still lacks productions, at least one other
        // moment is complete, and the current moment is not one of the complete ones. The button
        // hands this form to Momento.colocarProducaoZero.
        if ( formulario.user.isContrasteProducaoZero() ) {
            List<ContrasteMomento> contrasteMomentoCompleto = sala.contrasteMomentoCompletos();

            com.belreza.rcampo2.lib.formulario.tipoAccao.contrasteFrisia.sala.Momento momentoSelecionado = sala.getMomentoAtual();

            ContrasteMomento momento = momentoSelecionado.getContrasteMomento();

            if (
                momentoSelecionado.totalProducoesEmFalta() > 0 &&
                contrasteMomentoCompleto.size() > 0 &&
                !contrasteMomentoCompleto.contains(momento)
            ) {
                dialog.setNeutralButton(R.string.nao_registar_restantes_producoes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            com.belreza.rcampo2.lib.formulario.tipoAccao.contrasteFrisia.sala.Momento.colocarProducaoZero(FormularioContrastesFrisia.this);
                            dialog.dismiss();
                        }
                    });
            }
        }

        dialog.show();
    }

    /**
     * Kept so that incluirTestePrenhez(Boolean) can update the item's visibility after the menu is
     * built. It stays null until setMenuItem receives that item.
     */
    private MenuItem menuItemPedirTestePrenhez;

    @Override
    public void setMenuItem(MenuItem menuItem) {
        if ( menuItem == null ) { return; }

        // The close-contrast item is hidden when the plan started before the event date. When its
        // groups are not loaded yet, a click queues operacao 13 to run after loading and posts
        // operacao 2 to the handler instead of opening the list. The list dialog opens only once
        // the groups are loaded.
        switch ( menuItem.getItemId() ) {
            case R.id.formularioMenuItemEncerrarContraste:
                if ( formulario.iniciouAntesDaDataAcontecimento ) {
                    menuItem.setVisible(false);

                    return;
                }

                menuItem.setVisible(true);

                menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if ( ! formulario.formularioGrupos.gruposCarregados() ) {
                            Bundle data = new Bundle();
                            data.putInt("operacao", 13);
                            formulario.formularioGrupos.depoisDeCarregar(data);

                            Message message = formulario.handler.obtainMessage();
                            message.getData().putInt("operacao", 2);
                            formulario.handler.sendMessage(message);

                            return true;
                        }

                        verificarIncompletos();

                        return true;
                    }
                });

                break;
            case R.id.pedir_teste_prenhez:
                menuItemPedirTestePrenhez = menuItem;

                // Visible only for an explicit true. A null or false answer hides the request
                // item.
                menuItem.setVisible(incluirTestePrenhez != null && incluirTestePrenhez);

                // Opens a new form of tipo 750 for the same animal, holding, event date and Tp1000
                // id, marked as a manual task. The current form is then finished, so unsaved
                // entries in it are not kept.
                menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        String animal = formulario.getAnimalId();
                        Intent intent = new Intent(formulario, Formulario.class);

                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("criador", formulario.exploracao.getNif());
                        intent.putExtra("expl", formulario.exploracao.getMarca());
                        intent.putExtra("tipo", 750);
                        intent.putExtra("data_acont",  formulario.dataAcontecimento);
                        intent.putExtra("animal", animal);
                        intent.putExtra("tp1000_id", formulario.formularioTp1000.getTp1000Id());
                        intent.putExtra("via_tarefa_manual", true);
                        intent.putIntegerArrayListExtra("especies", formulario.especies);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        formulario.startActivity(intent);
                        formulario.finish();

                        return false;
                    }
                });

                break;
            default:
                break;
        }
    }

    public Sala getSala() {
        return sala;
    }

    /**
     * Copies the session's contrast values into their fields. It locks each moment's sample field
     * unless that moment is the sample moment. It then decides whether the occurrence's
     * new-calving date must be prefilled before calling toggle(). An existing record goes straight
     * to toggle(), without the calving checks.
     */
    @Override
    public void load() {
        TipoContraste tipoContraste = sala.getTipoContraste();
        DateTimeBase dataUltimoContraste = sala.getDataContrasteAnterior();
        DateTimeBase dataContrasteLimite = sala.getDataContraste();
        ContrasteMomento momentoAmostras = sala.getContrasteMomentoAmostra();
        ContrasteMomento momentoAtual = sala.getContrasteMomentoAtual();

        campoTipoContraste.set(tipoContraste.getId());
        campoDataUltimoContraste.set(dataUltimoContraste.str().date());
        campoDataContrasteLimite.set(dataContrasteLimite.str().date());
        campoMomentoAmostra.set(momentoAmostras.getId());
        campoMomentoOrdenha.set(momentoAtual.getId());

        Momento[] momentos = tipoContraste.momentos();

        for ( Momento momento : momentos ) {
            FormularioSeparadorOrdenha separador = momento.getFormularioSeparadorOrdenha();
            FormularioCampo amostra = separador.getFormularioCampoAmostra(formulario);
            boolean mostoInfoMomentoAmostra = separador.contrasteMomento == momentoAmostras;

            if ( mostoInfoMomentoAmostra && amostra.hasParametro("input-barcode") ) {
                amostra.setLock(false);
                amostra.setCampoHint(R.string.codigo_de_barras);
            } else if ( mostoInfoMomentoAmostra ) {
                amostra.setLock(false);
                amostra.setCampoHint(null);
            } else {
                amostra.setLock(true);
                amostra.setCampoHint(R.string.nao_registar);
            }
        }

        if ( formulario.formularioRegisto.hasId() ) {
            toggle();
            return;
        }

        final DateTimeLocal idtDataNovoParto = campoDataNovoPartoIDT.getDateTimeLocal();
        final DateTimeLocal dataUltimoParto = formulario.formularioTp1000.getDataUltimoParto();

        // A new-calving date newer than the last known calving needs an answer. Because the dialog
        // cannot be cancelled, one of three paths always runs: confirm copies the date with no
        // review flag, "review later" copies it with the review flag, and reject clears the field.
        // Each path then calls toggle().
        if ( idtDataNovoParto.hasDateTime() && idtDataNovoParto.compareTo(dataUltimoParto) > 0 ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(formulario);

            builder.setCancelable(false);
            builder.setTitle(R.string.novo_parto);
            builder.setMessage(
                formulario.getString(R.string.existe_indicacao_de_um_novo_parto, idtDataNovoParto.str().date()) +
                "\n\n" + formulario.getString(R.string.por_favor_confirme)
            );
            builder.setPositiveButton(R.string.confirmo, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    FormularioCampo campoDataNovoParto = campoOcorrencia.getDataNovoParto();

                    campoDataNovoParto.set(idtDataNovoParto.str().date());
                    campoDataNovoParto.rever(false);

                    toggle();
                }
            });
            builder.setNeutralButton(R.string.rever_mais_tarde, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    FormularioCampo campoDataNovoParto = campoOcorrencia.getDataNovoParto();

                    campoDataNovoParto.set(idtDataNovoParto.str().date());
                    campoDataNovoParto.rever(true);

                    toggle();
                }
            });
            builder.setNegativeButton(R.string.rejeitar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    FormularioCampo campoDataNovoParto = campoOcorrencia.getDataNovoParto();

                    campoDataNovoParto.clear();
                    campoDataNovoParto.rever(false);

                    toggle();
                }
            });

            builder.show();

            return;
        }

        // A plan-less record gets the last calving date as a new calving date to review if that
        // calving falls within 66 days before the contrast limit date. For example, with the limit
        // on day 100 the threshold is day 34, so a calving on day 40 is prefilled and a calving on
        // day 30 is not.
        boolean criarPlano = ! formulario.formularioPlano.hasId();

        DateTimeBase partoDetetadoEGR = DateTimeLocal.instance(dataContrasteLimite);
        partoDetetadoEGR.minusDays(66);

        if ( criarPlano && dataUltimoParto.hasDateTime() && partoDetetadoEGR.compareTo(dataUltimoParto) <= 0 ) {
            FormularioCampo campoDataNovoParto = campoOcorrencia.getDataNovoParto();

            campoDataNovoParto.set(dataUltimoParto);
            campoDataNovoParto.rever(true);

            toggle();

            return;
        }

        toggle();
    }

    /**
     * Takes the latest of the last calving, new calving and abortion dates and adds the minimum
     * gap after calving. If the event date falls before that result, it ticks "do not contrast"
     * and returns false. Otherwise it clears the new-calving error. When all three dates are
     * empty, the hasDateTime check lets the method pass.
     */
    private boolean validarIntervaloDiasNovoParto() {
        DateTimeLocal dataUltimoParto = formulario.formularioTp1000.getDataUltimoParto();
        DateTimeLocal dataNovoParto = campoOcorrencia.getDataNovoParto().getDateTimeLocal();
        DateTimeLocal dataAborto = campoOcorrencia.getDataAborto().getDateTimeLocal();

        DateTimeLocal dataContrastarApos = DateTimeLocal.instance(null);

        dataContrastarApos.setGreatest(dataUltimoParto, dataNovoParto, dataAborto);
        DateTimeBase dataMinimaContraste = dataContrastarApos.plus(ContrasteFrisia.MINIMO_DIAS_APOS_NOVO_PARTO);

        DateTimeBase dataAcontecimento = DateTimeLocal.instance(formulario.dataAcontecimento);

        if ( dataMinimaContraste.hasDateTime() && dataAcontecimento.hasDateTime() && dataAcontecimento.compareTo(dataMinimaContraste) < 0 ) {
            campoOcorrencia.getNaoContrastar().set(true);

            return false;
        }

        campoOcorrencia.getDataNovoParto().clearError();

        return true;
    }

    /**
     * Priority order: a calving too recent for contrast locks everything and shows a toast. Next,
     * a plan started before the event date locks everything. Next, any occurrence sets the summary
     * and locks everything. Only when none of these apply is the summary cleared and the current
     * moment unlocked.
     */
    public void toggle() {
        if ( ! validarIntervaloDiasNovoParto() ) {
            formulario.toast(formulario.getString(R.string.data_de_parto_inferior_a, ContrasteFrisia.MINIMO_DIAS_APOS_NOVO_PARTO.descricao(formulario)), Toast.LENGTH_SHORT);

            bloquearTodosOsCamposDosMomentos();
        } else if ( formulario.iniciouAntesDaDataAcontecimento ) {
            bloquearTodosOsCamposDosMomentos();
        } else if ( campoOcorrencia.comOcorrencia() ) {
            campoOcorrencia.getSumario().set(true);

            bloquearTodosOsCamposDosMomentos();
        } else {
            campoOcorrencia.getSumario().set(false);

            desbloquearCamposDoTipoDeMomento();
        }
    }

    @Override
    public void onCampoChanged(FormularioCampo campo, String anterior, String novo, String nomeCampo) {
        switch (campo.getCampoName()) {
            case "campo45":
            case "campo46":
                campoDataUltimoPartoJustificacao.clear();
                toggle();
                break;
            case "campo42":
            case "campo44":
            case "campo43":
            case "campo50":
                toggle();
                break;
            case "campo41":
                // When campo41 becomes true and today is on or before the last calving plus the
                // minimum interval for drying, a warning shows the elapsed days and the calving
                // date. The warning does not block the change, and toggle() still runs either way.
                if ( campo.getAsBoolean() ) {
                    DateTimeLocal dataUltimoParto = formulario.formularioTp1000.getDataUltimoParto();
                    DateTimeBase dataPrimeiroDiaParaSecar = dataUltimoParto.plus(ContrasteFrisia.MINIMO_DIAS_ULTIMO_PARTO_PARA_SECAR);
                    DateTimeLocal agora = DateTimeLocal.instance();

                    if ( dataPrimeiroDiaParaSecar.hasDateTime() && agora.compareTo(dataPrimeiroDiaParaSecar) <= 0 ) {
                        String desdeDataDoUltimoParto = (new CalcularPeriodo(formulario, dataUltimoParto, agora, "D")).toString();
                        String msg = formulario.getString(R.string.esta_a_secar_um_animal_com_menos_de_dias_desde_da_data_do_ultimo_parto,
                                ContrasteFrisia.MINIMO_DIAS_ULTIMO_PARTO_PARA_SECAR.descricao(formulario),
                                desdeDataDoUltimoParto,
                                ( dataUltimoParto.str().date() )
                        );

                        AlertDialog.Builder builder = new AlertDialog.Builder(formulario);

                        builder.setTitle(R.string.aviso);
                        builder.setMessage(msg);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            }
                        });

                        builder.show();
                    }
                }

                toggle();
                break;
        }
    }

    /**
     * Clearing the form only reapplies the moment locks. The early return in
     * desbloquearCamposDoTipoDeMomento keeps the full lock for plans started before the event
     * date.
     */
    @Override
    public void clear() {
        desbloquearCamposDoTipoDeMomento();
    }

    /**
     * An occurrence cannot coexist with production or a sample in any of the four milking moments,
     * whether or not the type uses them.
     */
    private boolean validarOcorrenciasAmostraProducao() {
        boolean hasOcorrencia = campoOcorrencia.comOcorrencia();
        boolean hasProducao = campoOrdenhaManha.hasProducao() ||
                campoOrdenhaIntermedia.hasProducao() ||
                campoOrdenhaTarde.hasProducao() ||
                campoOrdenhaDia.hasProducao();

        boolean hasAmostra = campoOrdenhaManha.hasAmostra() ||
                campoOrdenhaIntermedia.hasAmostra() ||
                campoOrdenhaTarde.hasAmostra() ||
                campoOrdenhaDia.hasAmostra();

        return ! ( hasOcorrencia && ( hasProducao || hasAmostra ) );
    }

    /**
     * At most one occurrence per record. Zero is valid.
     */
    private boolean validarTotalOcorrencias() {
        return campoOcorrencia.getTotal() <= 1;
    }

    /**
     * Passes when a last calving date is on record. Otherwise a new calving or abortion date must
     * be given, either with a value or flagged for review.
     */
    private boolean validarUltimaDataDePartoConhecida() {
        if ( campoDataUltimoParto.hasValue() ) {
            return true;
        }

        return
            campoOcorrencia.getDataNovoParto().hasValue() ||
            campoOcorrencia.getDataNovoParto().rever() ||
            campoOcorrencia.getDataAborto().hasValue() ||
            campoOcorrencia.getDataAborto().rever();
    }

    /**
     * Fails only when both a new calving date and an abortion date have values. Review flags alone
     * are not counted here.
     */
    private boolean validarDataNovoPartoDataAborto() {
        return
            ! campoOcorrencia.getDataNovoParto().hasValue() ||
            ! campoOcorrencia.getDataAborto().hasValue();
    }

    /**
     * Enforced only for tipo 710. An animal added to the plan, by record insertion or by the user,
     * must carry a new calving or abortion date, with a value or flagged for review.
     */
    private boolean validarDataPartoNovoPlaneado() {
        boolean partoNovoPlaneado = formulario.formularioRegisto.criarPlanoAoInserir() ||
                                    formulario.formularioPlano.isAdicionadoPeloUtilizador();

        boolean indicouDataDeParto = campoOcorrencia.getDataNovoParto().hasValue() ||
                                     campoOcorrencia.getDataNovoParto().rever();

        boolean indicouDataDeAborto = campoOcorrencia.getDataAborto().hasValue() ||
                                      campoOcorrencia.getDataAborto().rever();

        return !partoNovoPlaneado || indicouDataDeParto || indicouDataDeAborto || formulario.tipo != 710;
    }

    /**
     * Skips when either date is missing. A new calving before the last one is an error, and an
     * identical date passes as the same event. A date later than the last calving but short of the
     * last calving plus the interval is an error, and the message shows the elapsed years, months
     * and days.
     */
    private boolean validarIntervaloMinimoEntrePartos() {
        DateTimeLocal dataUltimoParto = formulario.formularioTp1000.getDataUltimoParto();
        DateTimeLocal dataNovoParto = campoOcorrencia.getDataNovoParto().getDateTimeLocal();

        if ( ! dataUltimoParto.hasDateTime() || ! dataNovoParto.hasDateTime() ) {
            return true;
        }

        if ( dataNovoParto.compareTo(dataUltimoParto) < 0  ) {
            String mensagem = formulario.getResources().getString(R.string.data_novo_parto_tem_de_ser_posterior) +
                              " (" + dataUltimoParto.str().date() + ")";

            setErrorMessage(mensagem);

            return false;
        }

        if ( dataNovoParto.compareTo(dataUltimoParto) == 0 ) {
            return true;
        }

        if (
            intervaloEntrePartos != null &&
            intervaloEntrePartos.has() &&
            dataNovoParto.compareTo( dataUltimoParto.plus(intervaloEntrePartos) ) < 0
        ) {
            String duracao = (new CalcularPeriodo(formulario, dataUltimoParto, dataNovoParto, "AMD")).toString();
            String msg = formulario.getString(
                R.string.data_do_novo_parto_inferior_a,
                dataNovoParto.str().date(),
                intervaloEntrePartos.descricao(formulario),
                ( dataUltimoParto.str().date() + " " + duracao )
            );

            setErrorMessage(msg);

            return false;
        }

        return true;
    }

    /**
     * Uses the new calving date if given, otherwise the abortion date. Review flags on either skip
     * the check, as does a missing dam birth date. A date on or before the dam's birth fails. A
     * date before birth plus the minimum age also fails. Either failure marks the field invalid.
     */
    private boolean validarIdadeMinimaParaParto() {
        if ( campoOcorrencia.getDataNovoParto().rever() || campoOcorrencia.getDataAborto().rever() ) {
            return true;
        }

        DateTimeBase dataParto = null;

        FormularioCampo campoValidacao = null;

        if ( campoOcorrencia.getDataNovoParto().hasValue() ) {
            campoValidacao = campoOcorrencia.getDataNovoParto();
            dataParto = campoValidacao.getDateTimeLocal();
        } else if ( campoOcorrencia.getDataAborto().hasValue() ) {
            campoValidacao = campoOcorrencia.getDataAborto();
            dataParto = campoValidacao.getDateTimeLocal();
        }

        if ( dataParto == null || ! dataParto.hasDateTime() ) {
            return true;
        }

        DateTimeLocal dataNascimentoProgenitora = formulario.formularioTp1000.getDataNascimento();

        if ( dataNascimentoProgenitora == null || ! dataNascimentoProgenitora.hasDateTime() ) {
            return true;
        }

        if ( dataParto.compareTo(dataNascimentoProgenitora) <= 0 ) {
            campoValidacao.setError(R.string.data_invalida);

            String mensagemErro = formulario.getString(
                R.string.a_data_parto_e_inferior_ou_igual_a_data_de_nascimento_da_progenitora,
                campoValidacao.getLabelText().toLowerCase(),
                dataNascimentoProgenitora.str().date()
            );

            setErrorMessage(mensagemErro);

            return false;
        }

        if (
            idadeMinimaParaParto != null &&
            idadeMinimaParaParto.has() &&
            dataParto.compareTo(dataNascimentoProgenitora.plus(idadeMinimaParaParto)) < 0
        ) {
            campoValidacao.setError(R.string.data_invalida);

            String mensagemErro = formulario.getString(
                R.string.a_data_parto_e_inferior_a_idade_a_data_de_nascimento,
                campoValidacao.getLabelText().toLowerCase(),
                dataParto.str().date(),
                idadeMinimaParaParto.descricao(formulario),
                dataNascimentoProgenitora.str().date()
            );

            setErrorMessage(mensagemErro);

            return false;
        }

        return true;
    }

    /**
     * Checks only the current moment's sample and production, through a fresh wrapper for that
     * moment. A calving or abortion flagged for review counts as filled, and an occurrence counts
     * when present or under review.
     */
    private boolean validarPreenchimento() {
        ContrasteMomento momentoAtual = sala.getContrasteMomentoAtual();
        FormularioContrasteFrisiaOrdenha selecionado = new FormularioContrasteFrisiaOrdenha(this, momentoAtual);

        boolean preenchidoGrupo = campoGrupo.hasValue();

        boolean preenchidoDataUltimoParto = campoDataUltimoParto.hasValue();
        boolean preenchidoDataNovoParto = campoOcorrencia.getDataNovoParto().hasValue() || campoOcorrencia.getDataNovoParto().rever();
        boolean preenchidoDataAborto = campoOcorrencia.getDataAborto().hasValue() || campoOcorrencia.getDataAborto().rever();
        boolean preenchidoData =
            preenchidoDataUltimoParto ||
            preenchidoDataNovoParto ||
            preenchidoDataAborto;

        boolean preenchidoOcorrencia = campoOcorrencia.comOcorrencia() || campoOcorrencia.comRever();
        boolean preenchidoAmostra = selecionado.hasAmostra();
        boolean preenchidoProducao = selecionado.hasProducao();

        // A - Registo base (Grupo + Data do último parto | novo parto | aborto)
        if ( preenchidoGrupo && preenchidoData && !preenchidoOcorrencia && !preenchidoAmostra && !preenchidoProducao ) {
            return true;
        }

        // B - Registo com amostra ou produção
        if ( !preenchidoOcorrencia && preenchidoData && ( preenchidoAmostra || preenchidoProducao ) ) {
            return true;
        }

        // C - Registo de ocorrência sem amostra nem produção
        if ( preenchidoOcorrencia && !preenchidoAmostra && !preenchidoProducao ) {
            return true;
        }

        // D - Registo de novo parto ou aborto
        if ( !preenchidoOcorrencia && ( preenchidoDataNovoParto || preenchidoDataAborto ) ) {
            return true;
        }

        // E - Ocorrência com amostra ou produção (inválido)
        if ( preenchidoOcorrencia && ( preenchidoAmostra || preenchidoProducao ) ) {
            setErrorMessage( R.string.esta_ocorrencia_nao_permite_recolha_de_amostra_e_producao );
        }

        // F - Sem grupo, data nem ocorrência (inválido)
        if ( ! preenchidoGrupo && ! preenchidoData && ! preenchidoOcorrencia ) {
            setErrorMessage( R.string.deve_indicar_uma_data_de_novo_parto_ou_aborto );
        }

        return false;
    }

    /**
     * The first failing check stops the save, so later checks never run on a form that failed an
     * earlier one. Errors on the calving and abortion fields are cleared first, so errors from a
     * previous attempt do not linger.
     */
    @Override
    public boolean validar() {
        campoOcorrencia.getDataNovoParto().clearError();
        campoOcorrencia.getDataAborto().clearError();

        // Called for its side effect of ticking "do not contrast". Its result does not stop the
        // chain here.
        validarIntervaloDiasNovoParto();

        if ( ! validarOcorrenciasAmostraProducao() ) {
            setErrorMessage(R.string.a_ocorrencia_nao_permite_producoes);
            return false;
        }

        if ( ! validarTotalOcorrencias() ) {
            setErrorMessage(R.string.existe_mais_do_que_uma_ocorrencia);
            return false;
        }

        if ( ! validarUltimaDataDePartoConhecida() ) {
            setErrorMessage(R.string.deve_indicar_a_data_do_novo_parto_ou_aborto);
            return false;
        }

        if ( ! validarDataNovoPartoDataAborto() ) {
            setErrorMessage(R.string.so_pode_indicar_uma_data_novo_parto_ou_aborto);
            return false;
        }

        if ( ! validarDataPartoNovoPlaneado() ) {
            setErrorMessage(R.string.animal_adicionado_deve_indicar_novo_parto_ou_aborto);
            return false;
        }

        if ( ! validarIdadeMinimaParaParto() ) {
            return false;
        }

        if ( ! validarIntervaloMinimoEntrePartos() ) {
            return false;
        }

        if ( ! validarPreenchimento() ) {
            setErrorMessage(R.string.deve_indicar_amostra_producao_ocorrencia);
            return false;
        }

        // After all checks pass, the summary is stored as 1 or 0 and each milking wrapper is
        // updated to match. This happens before the record is written.
        if ( campoOcorrencia.comOcorrencia() ) {
            campoOcorrencia.getSumario().set(1);

            campoOrdenhaManha.comOcorrencia();
            campoOrdenhaIntermedia.comOcorrencia();
            campoOrdenhaTarde.comOcorrencia();
            campoOrdenhaDia.comOcorrencia();
        } else {
            campoOcorrencia.getSumario().set(0);

            campoOrdenhaManha.verificarEstado();
            campoOrdenhaIntermedia.verificarEstado();
            campoOrdenhaTarde.verificarEstado();
            campoOrdenhaDia.verificarEstado();
        }

        return true;
    }

    /**
     * Insert, update and delete each refetch the Sala after the parent's handling, so moment
     * completion and the incomplete lists reflect the stored change.
     */
    @Override
    public void afterInsert(long cursor, ContentValues recordo, long id) {
        super.afterInsert(cursor, recordo, id);

        // Atualiza a informação de sala para o animal
        sala.refetch();
    }

    @Override
    public void afterUpdate(long registoId, ContentValues cv) {
        super.afterUpdate(registoId, cv);

        // Atualiza a informação de sala para o animal
        sala.refetch();
    }

    @Override
    public void afterDelete(long cursor, long registoId) {
        super.afterDelete(cursor, registoId);

        // Atualiza a informação de sala para o animal
        sala.refetch();
    }

    /**
     * Attaches a Contraste built from the stored record to each list item, on both update and
     * insert, so its per-moment state is available to the filters.
     */
    @Override
    public Item onItemUpdate(Item item, long cursor, Record registo) {
        item.setContraste(new Contraste(formulario.formularioTipoAccao, registo));

        return item;
    }

    @Override
    public Item onItemInsert(Item item, long cursor, Record registo) {
        item.setContraste(new Contraste(formulario.formularioTipoAccao, registo));

        return item;
    }
}
