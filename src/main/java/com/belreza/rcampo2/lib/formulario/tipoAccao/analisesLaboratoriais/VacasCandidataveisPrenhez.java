/*
 * Loads pregnancy-test candidate cows for the current exploração from two web-service endpoints,
 * groups them by motive in the form's group list, and lets the user confirm cows that already have
 * a sample by inserting rows into the local "dados" table. requestBovinfor shows a progress
 * dialog, and the dialog's show event starts a background task. That task refreshes the herd,
 * fetches the motives and builds one GrupoMotivo per motive plus a catch-all group, then fetches
 * the suggested cows into the bovinfor map and sorts the breeder's own requests into three Records
 * lists. Progress and results reach the UI thread only through Bundles posted to the handler,
 * which ends the load by showing a summary dialog for each non-empty list. contrasteAmostras must
 * run before the task, because each suggestion looks up its sample in the map that method fills.
 */
package com.belreza.rcampo2.lib.formulario.tipoAccao.analisesLaboratoriais;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Configuracao;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.hardware.network.ConnectionDetector;
import com.belreza.rcampo2.lib.criadores.Exploracao;
import com.belreza.rcampo2.lib.criadores.agrupar.Agrupar;
import com.belreza.rcampo2.lib.formulario.grupo.Grupo;
import com.belreza.rcampo2.lib.formulario.grupo.Grupos;
import com.belreza.rcampo2.lib.formulario.grupo.Item;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contraste.FormularioSeparadorOrdenha;
import com.belreza.rcampo2.lib.sincronizacao.SincronizacaoFunctions;
import com.belreza.rcampo2.lib.sincronizacao.core.Request;
import com.belreza.rcampo2.lib.sincronizacao.models.Efetivo;
import com.belreza.rcampo2.lib.ui.alertsdialog.AlertsDialogInterface;
import com.belreza.rcampo2.lib.ui.alertsdialog.AlertsDialogList;
import com.belreza.rcampo2.lib.ui.alertsdialog.AlertsDialogListAdapter;
import com.belreza.rcampo2.lib.util.UIUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;
import com.belreza.rcampo2.lib.util.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one form's state across a load: the maps and lists below are cleared and refilled by
 * requestBovinfor, then read by the group callbacks, the summary dialogs and confimar.
 */
public class VacasCandidataveisPrenhez {

    private final Formulario formulario;
    /**
     * Suggested cows keyed by the snirb value from the server. The background task fills it, and
     * group subtitles, podeAdicionar and the summary dialogs read it on the UI thread. A repeated
     * snirb replaces the earlier entry.
     */
    private final HashMap<String, Sugerida> bovinfor = new HashMap<>();
    /**
     * Cows with idmotivo -1 that have no saved data row yet, split across these three lists.
     * Requests dated on another day go to the third list. Today's or undated requests go to the
     * first or second, depending on whether a sample was found.
     */
    private final Records pedidasPeloCriadorComAmostras = new Records();
    private final Records pedidasPeloCriadorSemAmostras = new Records();
    private final Records pedidasPeloCriadorParaOutraData = new Records();
    /**
     * Maps animal id to sample code, built by contrasteAmostras from rows of one date. It stays
     * empty until that method runs with a non-empty date.
     */
    private final HashMap<String, String> contrasteAmostras = new HashMap<>();

    /**
     * Groups built from the last motives response that arrived, with the catch-all group first;
     * getGrupos returns this live list.
     */
    private final List<GrupoMotivo> grupoMotivos = new ArrayList<>();
    /**
     * Motive ids returned by the server, in response order. The catch-all group uses this list to
     * exclude cows whose motive already has its own group.
     */
    private final List<Integer> idMotivos = new ArrayList<>();

    private ProgressDialog progressDialog;
    private AlertDialog alertDialog;
    private AsyncTask asyncTask;
    /**
     * Set when at least one suggestion in the last response had a sample; it adds the labels
     * notice at the end of the load.
     */
    private boolean amostrasAssociadas;

    /**
     * One listener shared by every GrupoMotivo this class builds; it supplies the confirm button
     * and its action.
     */
    private final Grupo.ActionListener actionListener;

    /**
     * Bound to the Looper of the thread that constructs this object, so the background task
     * touches dialogs only through it. Each Bundle is handled by the first key that matches, in
     * this order: internet, message_resource, message_string, concluido.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            // The task always posts the connection status first. When connected,
            // formularioGrupos.cancelar() is called. When offline, both dialogs close and the user
            // may retry, which runs requestBovinfor again with a new dialog and task.
            if (bundle.containsKey("internet") && bundle.getBoolean("internet", true)) {
                formulario.formularioGrupos.cancelar();
            } else if (bundle.containsKey("internet") && !bundle.getBoolean("internet", true)) {
                UIUtil.dismiss(progressDialog);
                UIUtil.dismiss(alertDialog);
                AlertDialog.Builder builder = new AlertDialog.Builder(formulario);
                builder.setTitle(R.string.erro);
                builder.setMessage(R.string.sem_ligacao_a_internet);
                builder.setPositiveButton(R.string.tentar_novamente, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        requestBovinfor();
                    }
                });
                builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();

            } else {
                // A nonzero resource id takes precedence over a literal string. A Bundle with
                // neither and without the concluido flag changes nothing.
                int messageRes = bundle.getInt("message_resource", 0);
                if (messageRes != 0) {
                    String message = formulario.getString(messageRes);
                    progressDialog.setMessage(message);
                } else {
                    String messageStr = bundle.getString("message_string", null);
                    if (messageStr != null && !messageStr.isEmpty()) {
                        progressDialog.setMessage(messageStr);
                    } else if (bundle.getBoolean("concluido", false)) {

                        UIUtil.dismiss(progressDialog);
                        UIUtil.dismiss(alertDialog);
                        formulario.toast(R.string.a_listagem_foi_carregada, Toast.LENGTH_LONG);

                        if (pedidasPeloCriadorComAmostras.size() > 0) {
                            // Only this list can confirm cows, and a back press cannot dismiss it.
                            // Confirmar inserts every listed cow through confimar, while the other
                            // button only closes the list.
                            AlertsDialogList alertDialogList = new AlertsDialogList(formulario, R.string.escolhidas_com_amostra);
                            alertDialogList.setCancelable(false);
                            alertDialogList.setMessage(formulario.getString(R.string.vacas_escolhidas_com_amostra, pedidasPeloCriadorComAmostras.size()) + "\n" +
                                    formulario.getString(R.string.pretende_confirmar_todas_ou_rever_mais_tarde));
                            alertDialogList.addItemListener(new AlertsDialogListAdapter.ItemListener() {
                                @Override
                                public String onId(Record record) {
                                    return record.getOpt("animal");
                                }

                                @Override
                                public List<AlertsDialogListAdapter.ItemSubTextListener> getSubTexts() {
                                    return null;
                                }

                                @Override
                                public String onText(Record record) {
                                    return record.getOpt("identificacao");
                                }

                                @Override
                                public String onSubText(Record record) {
                                    String snirb = record.getOpt("animal");
                                    Sugerida sugerida = bovinfor.get(snirb);
                                    if (sugerida != null) {
                                        return sugerida.getDescricao(formulario);
                                    }
                                    return "";
                                }

                                @Override
                                public boolean shouldShowSubText(Record record) {
                                    return true;
                                }
                            });
                            alertDialogList.fetch(pedidasPeloCriadorComAmostras);
                            alertDialogList.addPositiveButton(R.string.confirmar, new AlertsDialogInterface.OnClickListener() {
                                @Override
                                public boolean onClick(View v, int id) {
                                    confimar(pedidasPeloCriadorComAmostras);
                                    return false;
                                }
                            });
                            alertDialogList.addNegativeButton(R.string.rever_mais_tarde, new AlertsDialogInterface.OnClickListener() {
                                @Override
                                public boolean onClick(View v, int id) {
                                    return false;
                                }
                            });
                            alertDialogList.show();
                        }

                        if (pedidasPeloCriadorSemAmostras.size() > 0) {
                            // Cows requested for today without a sample are listed for later
                            // review only; this list has no confirm action.
                            AlertsDialogList alertDialogList = new AlertsDialogList(formulario, R.string.escolhidas_sem_amostra);
                            alertDialogList.setCancelable(true);
                            alertDialogList.setMessage(formulario.getString(R.string.vacas_escolhidas_sem_amostra, pedidasPeloCriadorSemAmostras.size()));
                            alertDialogList.addItemListener(new AlertsDialogListAdapter.ItemListener() {
                                @Override
                                public String onId(Record record) {
                                    return record.getOpt("animal");
                                }

                                @Override
                                public List<AlertsDialogListAdapter.ItemSubTextListener> getSubTexts() {
                                    return null;
                                }

                                @Override
                                public String onText(Record record) {
                                    return record.getOpt("identificacao");
                                }

                                @Override
                                public String onSubText(Record record) {
                                    String snirb = record.getOpt("animal");
                                    Sugerida sugerida = bovinfor.get(snirb);
                                    if (sugerida != null) {
                                        return sugerida.getDescricao(formulario);
                                    }
                                    return "";
                                }

                                @Override
                                public boolean shouldShowSubText(Record record) {
                                    return true;
                                }
                            });
                            alertDialogList.fetch(pedidasPeloCriadorSemAmostras);
                            alertDialogList.addPositiveButton(R.string.rever_mais_tarde, new AlertsDialogInterface.OnClickListener() {
                                @Override
                                public boolean onClick(View v, int id) {
                                    return false;
                                }
                            });
                            alertDialogList.show();
                        }

                        if (pedidasPeloCriadorParaOutraData.size() > 0) {
                            // Requests dated on another day are likewise only listed, with no way
                            // to confirm them here.
                            AlertsDialogList alertDialogList = new AlertsDialogList(formulario, R.string.escolhidas_para_outra_data);
                            alertDialogList.setCancelable(true);
                            alertDialogList.setMessage(formulario.getString(R.string.vacas_escolhidas_para_outra_data, pedidasPeloCriadorParaOutraData.size()));
                            alertDialogList.addItemListener(new AlertsDialogListAdapter.ItemListener() {
                                @Override
                                public String onId(Record record) {
                                    return record.getOpt("animal");
                                }

                                @Override
                                public List<AlertsDialogListAdapter.ItemSubTextListener> getSubTexts() {
                                    return null;
                                }

                                @Override
                                public String onText(Record record) {
                                    return record.getOpt("identificacao");
                                }

                                @Override
                                public String onSubText(Record record) {
                                    String snirb = record.getOpt("animal");
                                    Sugerida sugerida = bovinfor.get(snirb);
                                    if (sugerida != null) {
                                        return sugerida.getDescricao(formulario);
                                    }
                                    return "";
                                }

                                @Override
                                public boolean shouldShowSubText(Record record) {
                                    return true;
                                }
                            });
                            alertDialogList.fetch(pedidasPeloCriadorParaOutraData);
                            alertDialogList.addPositiveButton(R.string.rever_mais_tarde, new AlertsDialogInterface.OnClickListener() {
                                @Override
                                public boolean onClick(View v, int id) {
                                    return false;
                                }
                            });
                            alertDialogList.show();
                        }

                        // Shown when any suggestion, not only a breeder request, found a sample in
                        // contrasteAmostras.
                        if (amostrasAssociadas) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(formulario);
                            builder.setTitle(R.string.etiquetas);
                            builder.setMessage(R.string.amostras_associadas_as_vacas_sugeridas);
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.show();
                        }
                    }
                }
            }
        }
    };

    /**
     * Only stores the form and builds the shared action listener; no data is loaded until
     * requestBovinfor runs.
     */
    public VacasCandidataveisPrenhez(Formulario formulario) {
        this.formulario = formulario;
        actionListener = new Grupo.ActionListener() {
            @Override
            public String getText(Grupo grupo) {
                return formulario.getString(R.string.confirmar);
            }

            @Override
            public boolean shouldShow(Grupo grupo) {
                // The confirm button appears only on motive groups flagged comAmostras; any other
                // group type never shows it.
                if (grupo != null && grupo instanceof GrupoMotivo) {
                    GrupoMotivo grupoMotivo = (GrupoMotivo) grupo;
                    return grupoMotivo.comAmostras;
                }
                return false;
            }

            @Override
            public boolean onClick(Grupo grupo) {
                boolean ret = false;
                if (grupo != null && grupo instanceof GrupoMotivo) {
                    GrupoMotivo grupoMotivo = (GrupoMotivo) grupo;
                    // Confirms the group's cows in one pass. For example, if rows are inserted for
                    // two of its cows, the toast reports 2 and the click returns true. When
                    // nothing is inserted, there is no toast and the click returns false.
                    int total = confimar(grupoMotivo.vacas);
                    if (total > 0) {
                        formulario.toast(formulario.getString(R.string.foram_confirmados_total_vacas_com_amostra, total), Toast.LENGTH_LONG);
                    }
                    ret = total > 0;
                }
                return ret;
            }
        };
    }

    /**
     * Inserts one confirmation row by writing animal, identificacao and campo1 into the caller's
     * shared ContentValues, so those keys keep the last cow's values between calls. A null or
     * empty map, animal or sample inserts nothing and returns false. The label comes from the
     * animal's group item when one exists, and otherwise is the animal id itself.
     */
    private boolean confirmarVaca(ContentValues contentValues, String animal, String amostra) {
        if (contentValues != null && contentValues.size() != 0 && animal != null && !animal.isEmpty() &&
                amostra != null && !amostra.isEmpty()) {
            String identificacao = animal;
            Item item = formulario.formularioGrupos.getGrupos().getItem(animal, 0);
            if (item != null) {
                identificacao = item.text;
            }
            contentValues.put("animal", animal);
            contentValues.put("identificacao", identificacao);
            contentValues.put("campo1", amostra);

            // Only a positive row id counts as success. The stored row is then read back by that
            // id and added to the group list, so the list shows what the table actually holds.
            final long id = formulario.database.insert("dados", contentValues);
            if (id > 0) {
                final Record record = formulario.database.simple("SELECT * FROM dados WHERE _id = " + id);
                formulario.formularioGrupos.insert(id, record, null, false);

                return true;
            }
        }
        return false;
    }

    /**
     * @param information {@link Records} com as vacas pedidas pelo criador com amostras associadas,
     *                    ou o HashMap<String, Sugerida> com as vacas de um grupo (via ActionListener)
     */
    @SuppressWarnings("unchecked")
    private int confimar(Object information) {
        // Accepts either a Records list or a HashMap of Sugerida. Any other type still builds the
        // template but confirms nothing and returns 0.
        if (information == null) {
            return 0;
        }

        // One timestamp is taken for the whole batch, so data, timezone and campo2 are the same on
        // every row this call inserts.
        final DateTimeLocal dateTimeLocal = DateTimeLocal.instance();

        final ContentValues dados = new ContentValues();
        dados.put("criador", formulario.exploracao.getNif());
        dados.put("expl", formulario.exploracao.getMarca());
        dados.put("tipo", formulario.tipo);
        dados.put("data_acont", formulario.dataAcontecimento);
        dados.put("transferido", false);
        dados.put("dia_sequencia", 1);
        dados.put("dia_ultimo", true);
        dados.put("idagenda", (Integer) null);
        dados.put("data", dateTimeLocal.str().dateTime());
        dados.put("timezone", dateTimeLocal.toString());
        dados.put("rever_campos", "");
        dados.put("status_sync", 1);
        dados.put("dado_temp_id", (Integer) null);

        // Every form field from campo1 up to FORMULARIO_MAXIMO_CAMPOS starts empty, except campo2,
        // which gets the batch date-time, and campo3, which gets "1". confirmarVaca later
        // overwrites campo1 with each cow's sample.
        for (int i = 1; i <= Formulario.FORMULARIO_MAXIMO_CAMPOS; i++) {
            String campo = "campo" + i;
            String defaultValue = "";
            switch (campo) {
                case "campo2":
                    defaultValue = dateTimeLocal.str().dateTime();
                    break;
                case "campo3":
                    defaultValue = "1";
                    break;
            }
            dados.put(campo, defaultValue);
        }
        int total = 0;
        if (information instanceof Records) {
            Records records = (Records) information;
            // An empty list returns before any insert, so no signing or refresh happens.
            if (records.size() == 0) {
                return 0;
            }
            for (Record record : records) {
                // Rows built by requestBovinfor carry the sample under campo1.
                if (confirmarVaca(dados, record.getOpt("animal"), record.getOpt("campo1"))) {
                    total++;
                }
            }
        }
        if (information instanceof HashMap) {
            // The map keys are ignored; each Sugerida supplies its own snirb and sample, and
            // confirmarVaca skips entries without a sample.
            HashMap<String, Sugerida> map = (HashMap<String, Sugerida>) information;
            for (Map.Entry<String, Sugerida> item : map.entrySet()) {
                Sugerida sugerida = item.getValue();
                if (confirmarVaca(dados, sugerida.snirb, sugerida.amostra)) {
                    total++;
                }
            }
        }

        // Signing and the group refresh run once per batch, and only when at least one row was
        // inserted.
        if (total > 0) {
            if (formulario.assinaturaDados.podeAssinar(formulario.tipo)) {
                formulario.assinaturaDados.assinar(formulario);
            }
            formulario.formularioGrupos.refresh();
        }

        return total;
    }

    /**
     * Returns the live list itself, which a later load that receives motives clears and refills.
     */
    public List<GrupoMotivo> getGrupos() {
        return grupoMotivos;
    }

    /**
     * Clears the form and prepares the background task, then shows the progress dialog. The task
     * starts only from the dialog's show callback, so asyncTask is already assigned when that
     * callback or the cancel confirmation uses it.
     */
    public void requestBovinfor() {
        formulario.clear();

        asyncTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                // The connection status is posted before anything else. When offline, the task
                // ends here and the handler offers a retry.
                final ConnectionDetector cd = ConnectionDetector.instance(formulario);
                boolean isConnected = cd.isConnected();
                Bundle status = new Bundle();
                status.putBoolean("internet", isConnected);
                sendToHandler(status);
                if (!isConnected) {
                    return null;
                }

                final SincronizacaoFunctions functions = new SincronizacaoFunctions(formulario, formulario.user, handler);
                // The herd update reports progress as "a of b" messages: onTotal with 40 posts 0
                // of 40, then each onCount posts its count of 40. Grouping runs only on success.
                // Either way, the task goes on to the motives request once this call returns.
                functions.atualizarEfetivo(formulario.exploracao, null, new Efetivo.Listener() {
                    @Override
                    public void onTotal(Exploracao exploracao, int total) {
                        String mensagem = formulario.getString(R.string.a_atualizar_animais_a_de_b, 0, total);
                        sendToHandler(mensagem);
                    }

                    @Override
                    public void onCount(Exploracao exploracao, int count, int total) {
                        String mensagem = formulario.getString(R.string.a_atualizar_animais_a_de_b, count, total);
                        sendToHandler(mensagem);
                    }

                    @Override
                    public void onFinish(Exploracao exploracao, boolean success) {
                        if (success) {
                            Agrupar agrupar = new Agrupar(formulario.user);
                            agrupar.agrupar();
                            sendToHandler(R.string.o_efetivo_foi_atualizado);
                        } else {
                            sendToHandler(R.string.nao_foi_encontrado_efetivo_para_sincronizar);
                        }
                    }

                    @Override
                    public boolean getBack2Days() {
                        return false;
                    }
                });

                sendToHandler(R.string.a_verificar_lista_de_motivos);

                final String ws = Configuracao.getWebServiceAddress(formulario);

                // Both requests authenticate with the user's token and wait at most one minute; a
                // null JSON array means no usable response.
                Request initRequest = new Request(formulario, 0, ws + "/bovinfor/motivostesteprenhez");
                initRequest.addHeader("Authorization", formulario.user.getAuthenticationToken());
                initRequest.setTimeout(1, TimeUnit.MINUTES);
                initRequest.submit();

                JSONArray motivos = initRequest.toJSONArray(null);
                Grupos grupos = formulario.formularioGrupos.getGrupos();
                // Groups are rebuilt only when motives arrived. Otherwise the previous groups and
                // motive ids stay in place.
                if (motivos != null) {
                    idMotivos.clear();
                    grupoMotivos.clear();

                    formulario.formularioGrupos.fetch();

                    // Catch-all group with id 0 for suggestions whose motive has no group of its
                    // own, such as breeder requests with idmotivo -1 when the motives list has no
                    // -1. Unlike the motive groups, it hides when empty.
                    Grupo grupoSugeridas = new GrupoMotivo(0, formulario.getString(R.string.sugeridas), formulario.getString(R.string.com_motivo_desconhecido)) {
                        @Override
                        public Grupo add(Item item) {
                            // Before the normal add, the item's suggestion from bovinfor is passed
                            // to putSugerida; that suggestion may be null.
                            putSugerida(item.animalId, bovinfor.get(item.animalId));
                            return super.add(item);
                        }

                        @Override
                        public String getItemSubtitle(Context context, Item item) {
                            Sugerida sugerida = bovinfor.get(item.animalId);
                            if (sugerida != null) {
                                return sugerida.getDescricao(formulario);
                            }
                            return super.getItemSubtitle(context, item);
                        }

                        @Override
                        public boolean podeAdicionar(Item item) {
                            // Accepts only items that have an animal id and no saved data row,
                            // whose suggestion exists, and whose motive id is not in idMotivos.
                            if (item != null && item.animalId != null && !item.animalId.isEmpty() && !item.hasDadoId()) {
                                Sugerida sugerida = bovinfor.get(item.animalId);
                                return sugerida != null && !idMotivos.contains(sugerida.idmotivo);
                            }
                            return false;
                        }
                    };
                    grupoSugeridas.setActionListener(actionListener);
                    grupoSugeridas.setPosicaoFixa(true);
                    grupoSugeridas.setHideOnEmpty(true);
                    grupos.adiciona(grupoSugeridas);
                    grupoMotivos.add((GrupoMotivo) grupoSugeridas);

                    // A malformed motive entry is logged and skipped, leaving the other groups
                    // intact. A missing id is read as 0 by optInt.
                    for (int i = 0; i < motivos.length(); i++) {
                        try {
                            JSONObject motivo = motivos.getJSONObject(i);
                            final int idmotivo = motivo.optInt("id");
                            final String descricao = motivo.optString("descricao");
                            final String condicao = motivo.optString("condicao");
                            Grupo grupo = new GrupoMotivo(idmotivo, descricao, condicao) {
                                @Override
                                public Grupo add(Item item) {
                                    putSugerida(item.animalId, bovinfor.get(item.animalId));
                                    return super.add(item);
                                }

                                @Override
                                public String getItemSubtitle(Context context, Item item) {
                                    Sugerida sugerida = bovinfor.get(item.animalId);
                                    if (sugerida != null) {
                                        return sugerida.getDescricao(formulario);
                                    }
                                    return "";
                                }

                                @Override
                                public boolean podeAdicionar(Item item) {
                                    if (item != null && item.animalId != null && !item.animalId.isEmpty() && !item.hasDadoId()) {
                                        Sugerida sugerida = bovinfor.get(item.animalId);
                                        return sugerida != null && sugerida.idmotivo == id;
                                    }
                                    return false;
                                }
                            };
                            grupo.setActionListener(actionListener);
                            grupo.setPosicaoFixa(true);
                            // Motive groups stay visible even when empty, unlike the catch-all
                            // group.
                            grupo.setHideOnEmpty(false);
                            grupos.adiciona(grupo);
                            grupoMotivos.add((GrupoMotivo) grupo);
                            idMotivos.add(idmotivo);
                        } catch (Exception e) {
                            Logger.me(this.getClass(), "requestBovinfor", e);
                        }
                    }
                }

                sendToHandler(R.string.a_verificar_vacas_sugeridas_no_bovinfor);

                // The suggestion request is scoped by the breeder's NIF, the exploração mark and
                // the form's event date.
                final Request request = new Request(formulario, 1, ws + "/bovinfor/testeprenhez");
                request.addHeader("Authorization", formulario.user.getAuthenticationToken());
                request.addParam("criador", formulario.exploracao.getNif());
                request.addParam("expl", formulario.exploracao.getMarca());
                request.addParam("data_acont", formulario.dataAcontecimento);
                request.setTimeout(1, TimeUnit.MINUTES);
                request.submit();

                final JSONArray sugeridas = request.toJSONArray(null);

                // The three breeder lists are cleared even if this request fails. bovinfor and
                // amostrasAssociadas are reset only when a response arrives.
                pedidasPeloCriadorParaOutraData.clear();
                pedidasPeloCriadorComAmostras.clear();
                pedidasPeloCriadorSemAmostras.clear();

                if (sugeridas != null) {
                    bovinfor.clear();
                    amostrasAssociadas = false;


                    for (int i = 0; i < sugeridas.length(); i++) {
                        try {
                            JSONObject sugerida = sugeridas.getJSONObject(i);

                            final String snirb = sugerida.optString("snirb");
                            final int motivo = sugerida.optInt("idmotivo");
                            final String datacontraste = sugerida.optString("datacontraste");
                            // The sample comes from the map filled by contrasteAmostras and is ""
                            // when the animal has none, never null.
                            final String amostra = getContrasteAmostra(snirb);

                            Sugerida sug = new Sugerida();
                            sug.snirb = snirb;
                            sug.idmotivo = motivo;
                            // datacontraste is parsed as given; when the key is absent, optString
                            // yields an empty string.
                            sug.data = DateTimeLocal.instance(datacontraste);
                            sug.amostra = amostra;

                            if (amostra != null && !amostra.isEmpty()) {
                                amostrasAssociadas = true;
                            }

                            bovinfor.put(snirb, sug);

                            // Example: a -1 cow dated yesterday goes to the other-date list. Dated
                            // today, it goes to the with-sample list if a sample was found and to
                            // the without-sample list if not. A value without a date-time is
                            // treated like today.
                            if (motivo == -1) {
                                // Vaca pedida pelo criador: só entra nas listas se ainda não houver dado para o animal
                                final Item item = grupos.getItem(snirb, 0);
                                // A cow whose group item already has a data id is left out of all
                                // three lists.
                                if (item == null || !item.hasDadoId()) {
                                    // The displayed label falls back to the snirb when there is no
                                    // item or its text is empty.
                                    final String identificacao = item != null && item.text != null && !item.text.isEmpty() ? item.text : snirb;
                                    final Record record = new Record();
                                    record.add("animal", snirb);
                                    record.add("campo1", amostra);
                                    record.add("identificacao", identificacao);
                                    record.add("data", sug.data.str().date());

                                    if (sug.data.hasDateTime() && !sug.data.isDateToday()) {
                                        pedidasPeloCriadorParaOutraData.add(record);
                                    } else {
                                        if (amostra != null && !amostra.isEmpty()) {
                                            pedidasPeloCriadorComAmostras.add(record);
                                        } else {
                                            pedidasPeloCriadorSemAmostras.add(record);
                                        }
                                    }
                                }
                            }

                        } catch (Exception e) {
                            Logger.me(this.getClass(), "requestBovinfor", e);
                        }
                    }
                }

                sendToHandler(R.string.a_atualizar_listagens);

                // Refreshes only after bovinfor is filled, so every group's podeAdicionar check
                // sees the new suggestions.
                formulario.formularioGrupos.refresh();

                // Posted last, so the handler opens the summary dialogs after every progress
                // message.
                Bundle concluido = new Bundle();
                concluido.putBoolean("concluido", true);
                sendToHandler(concluido);
                return null;
            }

            // Posts a Bundle as is, an Integer as a string resource id, or a String as literal
            // text. Null or any other type posts nothing.
            private void sendToHandler(Object obj) {
                Bundle data = new Bundle();

                if (obj == null) {
                    return;
                }

                if (obj instanceof Bundle) {
                    data = (Bundle) obj;
                } else if (obj instanceof Integer) {
                    data.putInt("message_resource", (Integer) obj);
                } else if (obj instanceof String) {
                    data.putString("message_string", (String) obj);
                } else {
                    return;
                }

                Message message = handler.obtainMessage();
                message.setData(data);
                handler.sendMessage(message);
            }
        };

        // A fresh dialog is created on each call. Cancelling it asks before leaving: Sair cancels
        // the task and closes the form without saving, while Cancelar only closes the question and
        // the task keeps running.
        progressDialog = new ProgressDialog(formulario);
        progressDialog.setMessage(formulario.getString(R.string.a_verificar_acesso_a_internet));
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                AlertDialog.Builder builder = new AlertDialog.Builder(formulario);
                builder.setCancelable(false);
                builder.setMessage(R.string.pretende_sair_sem_gravar);
                builder.setPositiveButton(R.string.sair, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        asyncTask.cancel(true);
                        formulario.finish();
                    }
                });
                builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog = builder.show();
            }
        });
        progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Starting the task here ties it to the dialog being visible, so the first handler
                // message finds progressDialog already showing.
                asyncTask.execute();
            }
        });
        progressDialog.show();
    }

    /**
     * Rebuilds the animal-to-sample map from type 710 rows for this breeder, this mark and the
     * given date. A null or empty date just leaves the map empty. The query selects animal plus
     * the non-empty sample column of each FormularioSeparadorOrdenha value.
     */
    public void contrasteAmostras(String contrasteDate) {
        contrasteAmostras.clear();
        if (contrasteDate != null && !contrasteDate.isEmpty()) {
            final FormularioSeparadorOrdenha[] separadorOrdenhas = FormularioSeparadorOrdenha.values();
            String colunas = "animal";
            for (FormularioSeparadorOrdenha separador : separadorOrdenhas) {
                if (separador.campoAmostra != null && !separador.campoAmostra.isEmpty()) {
                    colunas += ", " + separador.campoAmostra;
                }
            }
            Cursor cursor = formulario.database.cursor("SELECT " + colunas + " FROM dados " +
                    "WHERE criador = " + DatabaseUtils.sqlEscapeString(String.valueOf(formulario.exploracao.getNif())) + " " +
                    "AND expl = " + DatabaseUtils.sqlEscapeString(String.valueOf(formulario.exploracao.getMarca())) + " " +
                    "AND tipo = 710 " +
                    "AND data_acont = " + DatabaseUtils.sqlEscapeString(contrasteDate));
            if (cursor != null) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);

                    String animal = cursor.getString(cursor.getColumnIndex("animal"));
                    // For each row, the first separator in enum order with a non-empty sample
                    // wins. When several rows share an animal, a later row with a sample replaces
                    // the earlier one.
                    for (FormularioSeparadorOrdenha separador : FormularioSeparadorOrdenha.values()) {
                        if (separador.campoAmostra != null && !separador.campoAmostra.isEmpty()) {
                            String amostra = cursor.getString(cursor.getColumnIndex(separador.campoAmostra));
                            if (amostra != null && !amostra.isEmpty()) {
                                contrasteAmostras.put(animal, amostra);
                                break;
                            }
                        }
                    }
                }
                cursor.close();
            }
        }
    }

    /**
     * Returns null for a null or empty id, and also for an animal without a suggestion.
     */
    public Sugerida get(String animalId) {
        if (animalId != null && !animalId.isEmpty()) {
            return bovinfor.get(animalId);
        }
        return null;
    }

    /**
     * Returns "" rather than null when the id is empty or unknown; requestBovinfor relies on this
     * when it tests whether a sample exists.
     */
    public String getContrasteAmostra(String animalId) {
        if (animalId != null && !animalId.isEmpty()) {
            String amostra = contrasteAmostras.get(animalId);
            if (amostra != null) {
                return amostra;
            }
        }
        return "";
    }
}
