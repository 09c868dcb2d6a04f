/*
 * Runs searches for a Formulario screen and turns each result set into the form's next step. Entry
 * points copy the current farm's nif and marca, the action type and the event date into an
 * Argumentos. While the form's groups are still loading, they hand the request over as a Bundle
 * instead. pesquisar(Argumentos) runs the shared Pesquisar object on an AsyncTask behind a
 * progress dialog. mostrarResultados then walks an ordered chain of checks that loads a record,
 * offers a pick list or reports no results, and many choices start a narrower follow-up search,
 * open another Formulario or launch FormularioCriarNovoAnimal. initialize must run before populate
 * and before every search.
 */
package com.belreza.rcampo2.lib.formulario.pesquisa;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.activities.formularioCriarNovoAnimal.FormularioCriarNovoAnimal;
import com.belreza.rcampo2.activities.sincronizacao.Sincronizacao;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.ui.alertsdialog.AlertsDialogInterface;
import com.belreza.rcampo2.lib.ui.alertsdialog.AlertsDialogList;
import com.belreza.rcampo2.lib.util.UIUtil;

import java.util.ArrayList;

// L= Manter
// L= Abrir Pesquisa
// L= Pesquisar
// L= Difundir
public class FormularioPesquisa {
    /**
     * The owning activity. Every dialog, string, intent and load call goes through it, and its
     * farm, action type and dates seed each Argumentos built here.
     */
    private final Formulario formulario;
    /**
     * Monitor held while onPostExecute builds the result dialogs; within this class that is the
     * only place it is locked.
     */
    private final Object objectLoading = new Object();
    /**
     * Spinner shown during a search. It is replaced on every new search and dismissed when results
     * arrive, so this class tracks at most one at a time.
     */
    private ProgressDialog progressDialog;
    /**
     * The search in flight. Starting another search cancels it, and AsyncTask then runs
     * onCancelled instead of onPostExecute for the cancelled task, so results from an older,
     * slower search never reach mostrarResultados.
     */
    private AsyncTask<Argumentos, String, Resultados> asyncTask;
    /**
     * Last result set handed to mostrarResultados. criarComoNovoAnimal reads the searched text
     * from it later, from a button press, so it must outlive the dialog setup.
     */
    private Resultados resultados;
    /**
     * Single Pesquisar reused by every search. Each background run overwrites its arguments, and
     * the list dialogs read pesquisar.argumentos.texto for highlighting, so they see the arguments
     * of the latest search. It stays null until initialize runs.
     */
    private Pesquisar pesquisar;
    /**
     * Latest list dialog. Listeners dismiss through this field rather than through a captured
     * local, so the field must point at the visible list when they fire.
     */
    private AlertsDialogList alertsDialogList;

    /* Manter */
    public FormularioPesquisa(Formulario formulario) {
        // Only stores the activity; no Pesquisar exists until initialize is called.
        this.formulario = formulario;
    }

    /**
     * Creates the Pesquisar bound to the activity. Calling populate or any search before this
     * leaves pesquisar null.
     */
    public void initialize() {
        pesquisar = new Pesquisar(formulario);
    }

    /**
     * Copies the form's searchable fields into Pesquisar. Needs initialize to have run first.
     */
    public void populate() {
        ArrayList<String> camposPesquisaveis = formulario.formularioCampos.getCamposPesquisaveis();
        pesquisar.setCamposPesquisaveis(camposPesquisaveis);
        // comPlanos is the negation of viaTarefa: a form opened via a task searches without plans,
        // and any other form searches with them.
        pesquisar.comPlanos = !formulario.viaTarefa;
    }
    /* End */


    /* Abrir Pesquisa */
    public void handle(String text) {
        // Null or empty text is ignored. Otherwise the search is not run here but posted to the
        // activity's handler as operation code 9 with the text, so it happens only when the
        // handler processes the message.
        if (text == null || text.isEmpty()) return;

        // obtainMessage returns a Message already targeted at formulario.handler, and getData
        // supplies the Bundle that is filled before sending.
        Message message = formulario.handler.obtainMessage();
        message.getData().putInt("operacao", 9);
        message.getData().putString("text", text);
        formulario.handler.sendMessage(message);
    }
    /* End */


    /* Pesquisar */
    public void pesquisar(String text) {
        // Free-text search. Null or empty text does nothing.
        if (text == null || text.isEmpty()) return;

        // While groups are still loading, the search cannot run. The text is wrapped in a Bundle
        // with the same operation code 9 used by handle and given to
        // formularioGrupos.depoisDeCarregar, and nothing else happens now.
        if (!formulario.formularioGrupos.gruposCarregados()) {
            Bundle bundle = new Bundle();
            bundle.putInt("operacao", 9);
            bundle.putString("text", text);
            formulario.formularioGrupos.depoisDeCarregar(bundle);
            return;
        }

        // Builds the arguments from the form's current farm, action type and dataAcontecimento.
        // Only texto is set, so the id fields keep whatever defaults Argumentos gives them.
        Argumentos argumentos = new Argumentos(formulario);
        argumentos.nif = formulario.exploracao.getNif();
        argumentos.marca = formulario.exploracao.getMarca();
        argumentos.tipoAccaoId = formulario.tipo;
        argumentos.dataAcontecimento = formulario.dataAcontecimento;
        argumentos.texto = text;
        pesquisar(argumentos);
    }

    /**
     * Search by animal id without widening to all farms; delegates with
     * permitiuPesquisarAnimalEmTodasAsExploracoes set to false.
     */
    public void pesquisar(String animalId, long dadoId, Long tp1000Id) {
        pesquisar(animalId, dadoId, false, tp1000Id);
    }

    /**
     * Search for a known animal, in three cases. With groups not loaded and an animal id, the
     * request is parked as a Bundle. With groups loaded and an animal id, the search runs. With a
     * null or empty animal id, nothing happens whether groups are loaded or not.
     */
    public void pesquisar(String animalId, long dadoId, boolean permitiuPesquisarAnimalEmTodasAsExploracoes, Long tp1000Id) {
        // Read once so both checks below see the same answer.
        boolean gruposCarregados = formulario.formularioGrupos.gruposCarregados();
        if (!gruposCarregados && animalId != null && !animalId.isEmpty()) {
            Bundle bundle = new Bundle();
            bundle.putInt("operacao", 9);
            bundle.putString("animal", animalId);
            bundle.putLong("tp1000_id", tp1000Id);
            bundle.putLong("dado_id", dadoId);
            // The Bundle carries every value needed to rebuild the same Argumentos later,
            // including the all-farms flag.
            bundle.putBoolean("pesquisa_em_todas_as_exploracoes", permitiuPesquisarAnimalEmTodasAsExploracoes);
            formulario.formularioGrupos.depoisDeCarregar(bundle);
            return;
        }

        if (gruposCarregados && animalId != null && !animalId.isEmpty()) {
            Argumentos argumentos = new Argumentos(formulario);
            argumentos.nif = formulario.exploracao.getNif();
            argumentos.marca = formulario.exploracao.getMarca();
            argumentos.tipoAccaoId = formulario.tipo;
            argumentos.dataAcontecimento = formulario.dataAcontecimento;
            argumentos.animalId = animalId;
            argumentos.tp1000Id = tp1000Id;
            argumentos.dadoId = dadoId;
            // Unlike the text search, this one carries the animal, tp1000 and dado ids plus the
            // caller's all-farms flag.
            argumentos.permitiuPesquisarAnimalEmTodasAsExploracoes = permitiuPesquisarAnimalEmTodasAsExploracoes;
            pesquisar(argumentos);
        }
    }

    /**
     * Central runner used by every entry point and by the follow-up searches inside the result
     * dialogs. It runs on the UI thread: it tears down the previous task and spinner, shows a new
     * blocking spinner and starts the AsyncTask with these arguments.
     */
    public void pesquisar(Argumentos argumentos) {
        // cancel(true) may also interrupt the worker thread. A cancelled task gets onCancelled
        // instead of onPostExecute, so only the newest search shows results.
        if (asyncTask != null) asyncTask.cancel(true);
        // Drops the previous spinner before the field is reassigned; otherwise nothing would be
        // left holding it to dismiss it.
        UIUtil.dismiss(progressDialog);

        progressDialog = new ProgressDialog(formulario);
        progressDialog.setMessage(formulario.getString(R.string.a_pesquisar_aguarde));
        // Not cancelable. The spinner goes away only in mostrarResultados or when the next search
        // starts, so the form cannot be used mid-search.
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
        // Progress type String is declared but nothing is published; only doInBackground and
        // onPostExecute are overridden.
        asyncTask = new AsyncTask<Argumentos, String, Resultados>() {
            @Override
            protected Resultados doInBackground(Argumentos... args) {
                // Runs off the UI thread and mutates the shared Pesquisar. Arguments are set
                // first, then pesquisa runs, and the results are read only after it has returned.
                pesquisar.setArgumentos(args[0]);
                int total = pesquisar.pesquisa();
                Resultados resultados = pesquisar.getResultados();
                // The count returned by pesquisa is stored on the Resultados. mostrarResultados
                // itself decides from list sizes and flags, not from total.
                resultados.total = total;
                return resultados;
            }

            @Override
            protected void onPostExecute(Resultados resultados) {
                // Back on the UI thread; objectLoading stays locked for the whole dialog setup.
                synchronized (objectLoading) {
                    mostrarResultados(resultados);
                }
            }
        }.execute(argumentos);
    }

    /* Pesquisar End */

    /* Difundir */
    private void mostrarResultados(Resultados resultados) {
        // Takes the first matching case, in this order: service results, then searchable-field
        // matches, existing records (dados), planned animals, herd animals (tp1000s), and finally
        // the no-result dialogs keyed on whether text or an animal id was searched. Order matters.
        // For example, a service search never reaches the non-service cases, because the last
        // isServico case catches every remaining service result.
        UIUtil.dismiss(progressDialog);
        // Kept for criarComoNovoAnimal, which runs later from a button and reads the searched text
        // from here.
        this.resultados = resultados;
        // Read once. It decides between the transfer list and the plain herd list, and it hides
        // the search-elsewhere and sync options.
        boolean utilizaTodosOsAnimais = formulario.utilizaTodosOsAnimais();

        // Service searches check searchable-field matches before dados. With one field match and,
        // say, five dados, the single field match is loaded and the dados are never shown.
        if (pesquisar.isServico && resultados.servicosComCamposPesquisaveis != null && resultados.servicosComCamposPesquisaveis.size() == 1) {
            // A single match is loaded directly, by the record's animal value, with no plan.
            Record record = resultados.servicosComCamposPesquisaveis.get(0);
            String animal = record.getOpt("animal");
            formulario.load(animal, record, null);
        } else if (pesquisar.isServico && resultados.servicosComCamposPesquisaveis != null && resultados.servicosComCamposPesquisaveis.size() > 1) {
            // Two or more field matches: a non-cancelable list labels each row with the animal
            // identification format and shows the matched field title and value underneath, with
            // the typed text highlighted.
            String formato = formulario.formularioTp1000.formatoIdentificacao.getFormato();
            String message = formulario.getString(R.string.foram_encontrados_resultados_na_pesquisa_por,
                    resultados.servicosComCamposPesquisaveis.size(),
                    resultados.argumentos.pesquisaTexto());
            alertsDialogList = new AlertsDialogList(formulario, R.string.campos_pesquisaveis);
            alertsDialogList.setCancelable(false);
            alertsDialogList.setMessage(message);
            alertsDialogList.addIdFormat("{_id}");
            alertsDialogList.addTextFormat(formato);
            alertsDialogList.addSubTextFormat("{campo_titulo} {campo_valor}");
            alertsDialogList.highlight(pesquisar.argumentos.texto);
            alertsDialogList.fetch(resultados.servicosComCamposPesquisaveis);
            alertsDialogList.setOnSelectListener(new AlertsDialogInterface.OnSelectListener() {
                @Override
                public void onSelect(String id, String text, Record record, int position) {
                    UIUtil.dismiss(alertsDialogList);
                    // The row position indexes the same list passed to fetch, so the record is
                    // taken from that list in place of the callback's record argument.
                    record = resultados.servicosComCamposPesquisaveis.get(position);
                    String animal = record.getOpt("animal");
                    formulario.load(animal, record, null);
                }
            });
            alertsDialogList.addNegativeButton(R.string.cancelar, new AlertsDialogInterface.OnClickListener() {
                @Override
                public boolean onClick(View view, int position) {
                    // Cancelling clears the form before dismissing the list; every cancel button
                    // in this method pairs the two the same way.
                    formulario.clear();
                    UIUtil.dismiss(alertsDialogList);
                    return false;
                }
            });
            alertsDialogList.show();
        } else if (pesquisar.isServico && resultados.dados != null && resultados.dados.size() == 1) {
            // With no field matches, exactly one service record is loaded directly, like the
            // single-match case above.
            Record record = resultados.dados.get(0);
            String animal = record.getOpt("animal");
            formulario.load(animal, record, null);
        } else if (pesquisar.isServico && resultados.dados != null && resultados.dados.size() > 1) {
            // Several service records: each row shows the service label, the word from R.string.em
            // and the record date, so entries of the same service are told apart by date.
            String message = formulario.getString(R.string.foram_encontrados_resultados_na_pesquisa_por,
                    resultados.dados.size(),
                    resultados.argumentos.pesquisaTexto());
            String label = formulario.formularioServicos.getLabel();
            alertsDialogList = new AlertsDialogList(formulario, R.string.resultados);
            alertsDialogList.setMessage(message);
            alertsDialogList.setCancelable(false);
            alertsDialogList.addIdFormat("{_id}");
            alertsDialogList.addTextFormat(label + " " + formulario.getString(R.string.em) + " {data}");


            // Users limited to the member view see only the member value; others see criador and
            // expl. The same switch recurs in each list below.
            if (formulario.user.apenasMostrarSocio()) {
                alertsDialogList.addSubTextFormat("{criador_socio}");
            } else {
                alertsDialogList.addSubTextFormat("{criador} {expl}");
            }

            alertsDialogList.highlight(pesquisar.argumentos.texto);
            alertsDialogList.fetch(resultados.dados);
            alertsDialogList.setOnSelectListener(new AlertsDialogInterface.OnSelectListener() {
                @Override
                public void onSelect(String id, String text, Record record, int position) {
                    UIUtil.dismiss(alertsDialogList);
                    record = resultados.dados.get(position);
                    String animal = record.getOpt("animal");
                    formulario.load(animal, record, null);
                }
            });
            alertsDialogList.addNegativeButton(R.string.cancelar, new AlertsDialogInterface.OnClickListener() {
                @Override
                public boolean onClick(View view, int position) {
                    formulario.clear();
                    UIUtil.dismiss(alertsDialogList);
                    return false;
                }
            });
            alertsDialogList.show();
        } else if (pesquisar.isServico) {
            // Every other service result lands here, including empty or null lists. The positive
            // button starts a new service record instead of searching again.
            AlertDialog.Builder alertsDialog = new AlertDialog.Builder(formulario);
            alertsDialog.setCancelable(false);
            alertsDialog.setTitle(R.string.pesquisa);
            alertsDialog.setMessage(R.string.nao_foram_encontrados_resultados);
            alertsDialog.setPositiveButton(R.string.novo_registo, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    formulario.formularioServicos.abrirNovoServico();
                    dialog.dismiss();
                }
            });
            alertsDialog.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    formulario.clear();
                    dialog.dismiss();
                }
            });
            alertsDialog.show();
        } else if (resultados.animaisComDadosCamposPesquisaveis != null && resultados.animaisComDadosCamposPesquisaveis.size() > 1) {
            // Not a service search, and more than one animal matched through searchable fields.
            // Choosing a row does not load it. Instead it starts a follow-up search by that
            // animal, dado and tp1000 id, whose results go through this chain again. A single
            // match skips this case and continues down the chain.
            String formato = formulario.formularioTp1000.formatoIdentificacao.getFormato();
            String message = formulario.getString(R.string.foram_encontrados_resultados_na_pesquisa_por,
                    resultados.animaisComDadosCamposPesquisaveis.size(),
                    resultados.argumentos.pesquisaTexto());
            alertsDialogList = new AlertsDialogList(formulario, R.string.campos_pesquisaveis);
            alertsDialogList.setMessage(message);
            alertsDialogList.addIdFormat("{_id}");
            alertsDialogList.addTextFormat(formato);
            // Subtext shows which searchable field matched and the date of the record it came
            // from.
            alertsDialogList.addSubTextFormat("{campo_titulo} " + formulario.getString(R.string.em) + " {dado_data}");
            alertsDialogList.fetch(resultados.animaisComDadosCamposPesquisaveis);
            alertsDialogList.setOnSelectListener(new AlertsDialogInterface.OnSelectListener() {
                @Override
                public void onSelect(String id, String text, Record record, int position) {
                    UIUtil.dismiss(alertsDialogList);
                    record = resultados.animaisComDadosCamposPesquisaveis.get(position);
                    Argumentos argumentos = new Argumentos(formulario);
                    argumentos.nif = formulario.exploracao.getNif();
                    argumentos.marca = formulario.exploracao.getMarca();
                    argumentos.tipoAccaoId = formulario.tipo;
                    // Follow-up searches use dataAcontecimentoInicial, while the first searches
                    // from the entry points use dataAcontecimento.
                    argumentos.dataAcontecimento = formulario.dataAcontecimentoInicial;
                    argumentos.animalId = record.getOpt("animal");
                    argumentos.dadoId = record.getAsLong("dado_id");
                    // Only this follow-up sets permitiuPesquisarNosCamposPesquisaveis, here to
                    // false, alongside the ids read from the chosen row.
                    argumentos.permitiuPesquisarNosCamposPesquisaveis = false;
                    // tp1000Id comes from the row's _id, while the animal and dado ids come from
                    // their own columns in the same row.
                    argumentos.tp1000Id = record.getAsLong("_id");
                    pesquisar(argumentos);
                }
            });
            alertsDialogList.addNegativeButton(R.string.cancelar, new AlertsDialogInterface.OnClickListener() {
                @Override
                public boolean onClick(View view, int position) {
                    formulario.clear();
                    UIUtil.dismiss(alertsDialogList);
                    return false;
                }
            });
            alertsDialogList.show();
        } else if (resultados.dados != null && resultados.dados.size() == 1 && resultados.argumentos.comDadoId()) {
            // One record, and the arguments carried a dado id: the search targeted that record, so
            // it is loaded with the result's tp1000 and plan.
            formulario.load(resultados.tp1000, resultados.dado, resultados.plano);
        } else if (resultados.dados != null && resultados.dados.size() == 1 && !formulario.formularioTipoAccao.permiteVariosRegistosDoAnimalNoMesmoDia) {
            // One record, and the action type does not allow several records per animal on the
            // same day: it is loaded directly.
            formulario.load(resultados.tp1000, resultados.dado, resultados.plano);
        } else if (resultados.dados != null && resultados.dados.size() >= 1 && !formulario.formularioTipoAccao.permiteVariosRegistosDoAnimalNoMesmoDia) {
            // Several records, but only one allowed per day: the first is loaded and the rest are
            // not offered. Example: three dados with permiteVariosRegistosDoAnimalNoMesmoDia false
            // reach here and load dados.getFirst().
            Record dado = resultados.dados.getFirst();
            formulario.load(resultados.tp1000, dado, resultados.plano);
        } else if (resultados.dados != null && resultados.dados.size() >= 1) {
            // Reached when several records per day are allowed and no dado id was given, so even a
            // single record shows this list. Example: one dado, permiteVarios true and no dadoId
            // fail both earlier single-record checks, and the list offers that record or a new
            // one.
            String identificacao = formulario.formularioTp1000.getIdentificacao(resultados.tp1000);

            String message = formulario.getString(R.string.foram_encontrados_registos_do_animal, resultados.dados.size(), identificacao);
            alertsDialogList = new AlertsDialogList(formulario, R.string.registos_do_animal);
            alertsDialogList.setMessage(message);
            alertsDialogList.setCancelable(false);
            alertsDialogList.addIdFormat("{_id}");
            // Rows read the word from R.string.registo followed by the record date.
            alertsDialogList.addTextFormat(formulario.getString(R.string.registo) + " {data}");

            if (formulario.user.apenasMostrarSocio()) {
                alertsDialogList.addSubTextFormat("{criador_socio} {identificacao}");
            } else {
                alertsDialogList.addSubTextFormat("{expl} {identificacao}");
            }


            alertsDialogList.highlight(pesquisar.argumentos.texto);
            alertsDialogList.fetch(resultados.dados);
            alertsDialogList.setOnSelectListener(new AlertsDialogInterface.OnSelectListener() {
                @Override
                public void onSelect(String id, String text, Record record, int position) {
                    UIUtil.dismiss(alertsDialogList);
                    record = resultados.dados.get(position);
                    formulario.load(resultados.tp1000, record, resultados.plano);
                }
            });
            alertsDialogList.addPositiveButton(R.string.novo_registo, new AlertsDialogInterface.OnClickListener() {
                @Override
                public boolean onClick(View view, int position) {
                    UIUtil.dismiss(alertsDialogList);
                    // A new record for the same animal: loads tp1000 and plan with a null dado.
                    formulario.load(resultados.tp1000, null, resultados.plano);

                    return false;
                }
            });
            alertsDialogList.addNegativeButton(R.string.cancelar, new AlertsDialogInterface.OnClickListener() {
                @Override
                public boolean onClick(View view, int position) {
                    formulario.clear();
                    UIUtil.dismiss(alertsDialogList);
                    return false;
                }
            });
            alertsDialogList.show();
        } else if (resultados.planeados != null && resultados.planeados.size() == 1 && resultados.comPlaneadosDeOutrasExploracoes) {
            // One planned animal, found in another farm. The message gives its identification, its
            // criador and expl, and the criador's name when that is not empty, then asks whether
            // to register on it.
            Record planead = resultados.planeados.getFirst();
            String identificacao = formulario.formularioTp1000.getIdentificacao(planead);
            String criador = planead.getOpt("criador");
            String expl = planead.getOpt("expl");
            String criador_nome = planead.getOpt("criador_nome");

            String message = formulario.getString(R.string.foi_encontrado_o_animal_planeado, identificacao) + "\n\n";
            // trim removes the stray space when criador or expl is empty.
            message += (criador + " " + expl).trim();
            if (!criador_nome.isEmpty()) message += "\n" + criador_nome;
            message += "\n\n" + formulario.getString(R.string.pretende_registar_neste_animal);

            AlertDialog.Builder alertsDialog = new AlertDialog.Builder(formulario);
            alertsDialog.setCancelable(false);
            alertsDialog.setTitle(R.string.planeado_de_outra_exploracao);
            alertsDialog.setMessage(message);
            alertsDialog.setPositiveButton(R.string.abrir_planeado, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Record planead = resultados.planeados.getFirst();
                    // Accepting reopens Formulario for the planned animal's farm, passing the same
                    // action type, initial date, species and task flag. CLEAR_TOP plus finish
                    // replaces this form instead of stacking another on top of it.
                    Intent intent = new Intent(formulario, Formulario.class);
                    intent.putExtra("criador", planead.getOpt("criador"));
                    intent.putExtra("expl", planead.getOpt("expl"));
                    intent.putExtra("tipo", formulario.tipo);
                    intent.putExtra("data_acont", formulario.dataAcontecimentoInicial);
                    intent.putExtra("animal", planead.getOpt("animal"));
                    intent.putExtra("tp1000_id", planead.getAsLong("_id"));
                    intent.putIntegerArrayListExtra("especies", formulario.especies);
                    intent.putExtra("via_tarefa_manual", formulario.viaTarefa);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    formulario.startActivity(intent);
                    formulario.finish();
                    dialog.dismiss();
                }
            });
            alertsDialog.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    formulario.clear();
                    dialog.dismiss();
                }
            });
            alertsDialog.show();
        } else if (resultados.planeados != null && resultados.planeados.size() > 1 && resultados.comPlaneadosDeOutrasExploracoes) {
            // Several planned animals across farms. Choosing one from the current farm searches
            // here; choosing one from another farm reopens Formulario for that farm.
            String formato = formulario.formularioTp1000.formatoIdentificacao.getFormato();
            String message = formulario.getString(R.string.foram_encontrados_animais_planeados_em_varias_exploracoes,
                    resultados.planeados.size(),
                    resultados.argumentos.pesquisaTexto());
            alertsDialogList = new AlertsDialogList(formulario, R.string.planeados_de_varias_exploracoes);
            alertsDialogList.setMessage(message);
            alertsDialogList.setCancelable(false);
            alertsDialogList.addIdFormat("{_id}");
            alertsDialogList.addTextFormat(formato);

            if (formulario.user.apenasMostrarSocio()) {
                alertsDialogList.addSubTextFormat("{criador_socio}");
            } else {
                alertsDialogList.addSubTextFormat("{criador} {expl} {criador_nome}");
            }


            alertsDialogList.highlight(pesquisar.argumentos.texto);
            alertsDialogList.fetch(resultados.planeados);
            alertsDialogList.setOnSelectListener(new AlertsDialogInterface.OnSelectListener() {
                @Override
                public void onSelect(String id, String text, Record record, int position) {
                    record = resultados.planeados.get(position);
                    String criador = record.getOpt("criador");
                    String expl = record.getOpt("expl");
                    String animal = record.getOpt("animal");
                    // is compares the row's criador and expl with the farm this form is working
                    // on.
                    boolean igual = formulario.exploracao.is(criador, expl);

                    if (igual) {
                        Argumentos argumentos = new Argumentos(formulario);
                        // The search uses the row's own criador and expl as nif and marca, plus
                        // its animal and _id.
                        argumentos.nif = criador;
                        argumentos.marca = expl;
                        argumentos.tipoAccaoId = formulario.tipo;
                        argumentos.dataAcontecimento = formulario.dataAcontecimentoInicial;
                        argumentos.animalId = animal;
                        argumentos.tp1000Id = record.getAsLong("_id");
                        pesquisar(argumentos);
                    } else {
                        Intent intent = new Intent(formulario, Formulario.class);
                        intent.putExtra("criador", criador);
                        intent.putExtra("expl", expl);
                        intent.putExtra("tipo", formulario.tipo);
                        intent.putExtra("data_acont", formulario.dataAcontecimentoInicial);
                        intent.putExtra("animal", animal);
                        intent.putExtra("tp1000_id", record.getAsLong("_id"));
                        intent.putIntegerArrayListExtra("especies", formulario.especies);
                        intent.putExtra("via_tarefa_manual", formulario.viaTarefa);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        formulario.startActivity(intent);
                        formulario.finish();
                    }
                    // The list is dismissed after either path; in the other-farm case that happens
                    // after finish.
                    UIUtil.dismiss(alertsDialogList);
                }
            });
            alertsDialogList.addNegativeButton(R.string.cancelar, new AlertsDialogInterface.OnClickListener() {
                @Override
                public boolean onClick(View view, int position) {
                    formulario.clear();
                    UIUtil.dismiss(alertsDialogList);
                    return false;
                }
            });
            alertsDialogList.show();
        } else if (resultados.planeados != null && resultados.planeados.size() == 1 && !resultados.comPlaneadosDeOutrasExploracoes) {
            // One planned animal, in the current farm only: it is loaded directly with the
            // result's tp1000, dado and plan.
            formulario.load(resultados.tp1000, resultados.dado, resultados.plano);
        } else if (resultados.planeados != null && resultados.planeados.size() > 1 && !resultados.comPlaneadosDeOutrasExploracoes) {
            // Several planned animals in this farm. The subtext starts with a sex expression on
            // campo7, and choosing a row searches again by that animal alone, without a tp1000 id.
            String formato = formulario.formularioTp1000.formatoIdentificacao.getFormato();
            String message = formulario.getString(R.string.foram_encontrados_animais_planeados,
                    resultados.planeados.size(),
                    resultados.argumentos.pesquisaTexto());
            alertsDialogList = new AlertsDialogList(formulario, R.string.planeados);
            alertsDialogList.setMessage(message);
            alertsDialogList.setCancelable(false);
            alertsDialogList.addIdFormat("{_id}");
            alertsDialogList.addTextFormat(formato);

            if (formulario.user.apenasMostrarSocio()) {
                alertsDialogList.addSubTextFormat("{SEXO(campo7)} {criador_socio}");
            } else {
                alertsDialogList.addSubTextFormat("{SEXO(campo7)} {expl} {criador_nome}");
            }


            alertsDialogList.highlight(pesquisar.argumentos.texto);
            alertsDialogList.fetch(resultados.planeados);
            alertsDialogList.setOnSelectListener(new AlertsDialogInterface.OnSelectListener() {
                @Override
                public void onSelect(String id, String text, Record record, int position) {
                    UIUtil.dismiss(alertsDialogList);
                    record = resultados.planeados.get(position);
                    String animal = record.getOpt("animal");

                    Argumentos argumentos = new Argumentos(formulario);
                    argumentos.nif = formulario.exploracao.getNif();
                    argumentos.marca = formulario.exploracao.getMarca();
                    argumentos.tipoAccaoId = formulario.tipo;
                    argumentos.dataAcontecimento = formulario.dataAcontecimentoInicial;
                    argumentos.animalId = animal;
                    pesquisar(argumentos);
                }
            });
            alertsDialogList.addNegativeButton(R.string.cancelar, new AlertsDialogInterface.OnClickListener() {
                @Override
                public boolean onClick(View view, int position) {
                    formulario.clear();
                    UIUtil.dismiss(alertsDialogList);
                    return false;
                }
            });
            alertsDialogList.show();
        } else if (resultados.tp1000s != null && resultados.tp1000s.size() >= 1 && resultados.comAnimaisDeOutrasExploracoes && !utilizaTodosOsAnimais) {
            // Herd animals were found, some belong to other farms, and the form does not use all
            // animals. The check is >= 1, so even a single animal from another farm goes through
            // this list rather than being loaded. Rows from the current farm search again; rows
            // from another farm ask to transfer.
            String formato = formulario.formularioTp1000.formatoIdentificacao.getFormato();
            String message = formulario.getString(R.string.foram_encontrados_animais_em_varias_transfere,
                    resultados.tp1000s.size(),
                    resultados.argumentos.pesquisaTexto());
            alertsDialogList = new AlertsDialogList(formulario, R.string.animais_em_varias_exploracoes);
            alertsDialogList.setMessage(message);
            alertsDialogList.setCancelable(false);
            alertsDialogList.addIdFormat("{_id}");
            alertsDialogList.addTextFormat(formato);

            if (formulario.user.apenasMostrarSocio()) {
                alertsDialogList.addSubTextFormat("{SEXO(campo7)} {criador_socio}");
            } else {
                alertsDialogList.addSubTextFormat("{SEXO(campo7)} {expl} {criador_nome}");
            }


            alertsDialogList.highlight(pesquisar.argumentos.texto);
            alertsDialogList.fetch(resultados.tp1000s);
            alertsDialogList.setOnSelectListener(new AlertsDialogInterface.OnSelectListener() {
                @Override
                public void onSelect(String id, String text, Record record, int position) {
                    // Unlike the other lists, this one is not dismissed up front. For another farm
                    // it stays open under the transfer dialog.
                    Record tp1000 = resultados.tp1000s.get(position);
                    String criador = tp1000.getOpt("criador");
                    String expl = tp1000.getOpt("expl");
                    String animal = tp1000.getOpt("animal");
                    boolean igual = formulario.exploracao.is(criador, expl);

                    if (igual) {
                        UIUtil.dismiss(alertsDialogList);
                        Argumentos argumentos = new Argumentos(formulario);
                        argumentos.nif = formulario.exploracao.getNif();
                        argumentos.marca = formulario.exploracao.getMarca();
                        argumentos.tipoAccaoId = formulario.tipo;
                        argumentos.dataAcontecimento = formulario.dataAcontecimentoInicial;
                        argumentos.animalId = animal;
                        argumentos.tp1000Id = tp1000.getAsLong("_id");
                        pesquisar(argumentos);
                    } else {
                        // Builds the transfer prompt from the animal identification, its current
                        // criador, expl and name, and the question. It ends with this farm's nif,
                        // marca and extras, plus its name when it has one.
                        String identificacao = formulario.formularioTp1000.getIdentificacao(tp1000);
                        String criador_nome = tp1000.getOpt("criador_nome");
                        String message = (criador + " " + expl).trim();
                        if (!criador_nome.isEmpty()) message += "\n" + criador_nome;
                        String extras = formulario.exploracao.getNifMarcaExtras(formulario);
                        String nome = formulario.exploracao.hasNome() ? extras + "\n" + formulario.exploracao.getNome() : extras;


                        message = formulario.getString(R.string.este_animal_pretence_a_outra_exploracao, identificacao)
                                + "\n\n"
                                + message
                                + "\n\n"
                                + formulario.getString(R.string.pretende_transferilo)
                                + "\n\n"
                                + nome;
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(formulario);
                        alertDialog.setCancelable(false);
                        alertDialog.setTitle(R.string.transferir_animal);
                        alertDialog.setMessage(message);
                        alertDialog.setPositiveButton(R.string.transferir, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // transferir reports success as a boolean. On success the list
                                // closes and the animal is searched again under this farm's nif
                                // and marca. On failure only a toast appears, and the list stays
                                // open for another choice.
                                boolean successo = formulario.formularioFunctions.transferir(tp1000);
                                String animal = tp1000.getOpt("animal");

                                if (successo) {
                                    UIUtil.dismiss(alertsDialogList);
                                    formulario.toast(R.string.animal_transferido, 0);

                                    Argumentos argumentos = new Argumentos(formulario);
                                    argumentos.nif = formulario.exploracao.getNif();
                                    argumentos.marca = formulario.exploracao.getMarca();
                                    argumentos.tipoAccaoId = formulario.tipo;
                                    argumentos.dataAcontecimento = formulario.dataAcontecimentoInicial;
                                    argumentos.animalId = animal;
                                    pesquisar(argumentos);
                                } else {
                                    formulario.toast(R.string.nao_foi_possivel_transferir_animal, 0);
                                }
                            }
                        });
                        alertDialog.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling the transfer clears the form and dismisses only this
                                // confirmation; the list underneath remains.
                                formulario.clear();
                                dialog.dismiss();
                            }
                        });
                        alertDialog.show();
                    }
                }
            });
            alertsDialogList.addNegativeButton(R.string.cancelar, new AlertsDialogInterface.OnClickListener() {
                @Override
                public boolean onClick(View view, int position) {
                    formulario.clear();
                    UIUtil.dismiss(alertsDialogList);
                    return false;
                }
            });
            // The create-new button appears only when the form allows new animals.
            if (formulario.podeCriarNovosAnimais()) {
                alertsDialogList.addPositiveButton(R.string.criar_novo_animal, new AlertsDialogInterface.OnClickListener() {
                    @Override
                    public boolean onClick(View view, int position) {
                        UIUtil.dismiss(alertsDialogList);
                        criarComoNovoAnimal();
                        return false;
                    }
                });
            }

            alertsDialogList.show();
        } else if (resultados.tp1000s != null && resultados.tp1000s.size() == 1 && (!resultados.comAnimaisDeOutrasExploracoes || utilizaTodosOsAnimais)) {
            // One herd animal, with no other farms involved or with the form using all animals: it
            // is loaded directly.
            formulario.load(resultados.tp1000, resultados.dado, resultados.plano);
        } else if (resultados.tp1000s != null && resultados.tp1000s.size() > 1 && (!resultados.comAnimaisDeOutrasExploracoes || utilizaTodosOsAnimais)) {
            // Several herd animals with no transfer needed. Choosing one searches again by its
            // animal and _id.
            String formato = formulario.formularioTp1000.formatoIdentificacao.getFormato();
            String message = formulario.getString(R.string.foram_encontrados_resultados_na_pesquisa_por,
                    resultados.tp1000s.size(),
                    resultados.argumentos.pesquisaTexto());
            alertsDialogList = new AlertsDialogList(formulario, R.string.animais_do_efetivo);
            alertsDialogList.setCancelable(false);
            alertsDialogList.setMessage(message);
            alertsDialogList.addIdFormat("{_id}");
            alertsDialogList.addTextFormat(formato);

            if (formulario.user.apenasMostrarSocio()) {
                alertsDialogList.addSubTextFormat("{SEXO(campo7)} {criador_socio}");
            } else {
                alertsDialogList.addSubTextFormat("{SEXO(campo7)} {expl} {criador_nome}");
            }


            alertsDialogList.highlight(pesquisar.argumentos.texto);
            alertsDialogList.fetch(resultados.tp1000s);
            alertsDialogList.setOnSelectListener(new AlertsDialogInterface.OnSelectListener() {
                @Override
                public void onSelect(String id, String text, Record record, int position) {
                    UIUtil.dismiss(alertsDialogList);
                    record = resultados.tp1000s.get(position);
                    Argumentos argumentos = new Argumentos(formulario);
                    argumentos.nif = formulario.exploracao.getNif();
                    argumentos.marca = formulario.exploracao.getMarca();
                    argumentos.tipoAccaoId = formulario.tipo;
                    argumentos.dataAcontecimento = formulario.dataAcontecimentoInicial;
                    argumentos.animalId = record.getOpt("animal");
                    argumentos.tp1000Id = record.getAsLong("_id");
                    pesquisar(argumentos);
                }
            });
            if (formulario.podeCriarNovosAnimais()) {
                alertsDialogList.addPositiveButton(R.string.criar_novo_animal, new AlertsDialogInterface.OnClickListener() {
                    @Override
                    public boolean onClick(View view, int position) {
                        UIUtil.dismiss(alertsDialogList);
                        criarComoNovoAnimal();
                        return false;
                    }
                });
            }

            // Offered only when the action type allows searching all farms, this search has not
            // already done so, and the form does not use all animals. Example: the first search
            // runs with the flag false and shows the button; the widened search sets it true, so
            // its results omit the button.
            if (formulario.formularioTipoAccao.podePesquisarAnimalEmTodasAsExploracoes && !resultados.argumentos.permitiuPesquisarAnimalEmTodasAsExploracoes && !utilizaTodosOsAnimais) {
                alertsDialogList.addNeutralButton(R.string.pesquisar_noutras_exploracoes, new AlertsDialogInterface.OnClickListener() {
                    @Override
                    public boolean onClick(View view, int position) {
                        UIUtil.dismiss(alertsDialogList);
                        Argumentos argumentos = new Argumentos(formulario);
                        argumentos.nif = formulario.exploracao.getNif();
                        argumentos.marca = formulario.exploracao.getMarca();
                        argumentos.tipoAccaoId = formulario.tipo;
                        argumentos.dataAcontecimento = formulario.dataAcontecimentoInicial;
                        // The widened search reuses the original text and sets the all-farms flag,
                        // carrying no animal or tp1000 id.
                        argumentos.texto = resultados.argumentos.texto;
                        argumentos.permitiuPesquisarAnimalEmTodasAsExploracoes = true;
                        pesquisar(argumentos);
                        return false;
                    }
                });
            }

            alertsDialogList.addNegativeButton(R.string.cancelar, new AlertsDialogInterface.OnClickListener() {
                @Override
                public boolean onClick(View view, int position) {
                    formulario.clear();
                    UIUtil.dismiss(alertsDialogList);
                    return false;
                }
            });

            alertsDialogList.show();
        } else if (resultados.argumentos.comTexto() && formulario.formularioTipoAccao.podePesquisarAnimalEmTodasAsExploracoes && !resultados.argumentos.permitiuPesquisarAnimalEmTodasAsExploracoes) {
            // No match for the text, and a search in all farms is possible but not yet done. The
            // dialog offers to create a new animal, to widen the search unless all animals are in
            // use, or to cancel.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(formulario);
            alertDialog.setCancelable(false);
            alertDialog.setTitle(R.string.sem_resultados);
            alertDialog.setMessage(formulario.getString(R.string.nao_foram_encontrados_resultados_na_pesquisar_por, resultados.argumentos.texto));

            if (formulario.podeCriarNovosAnimais()) {
                alertDialog.setPositiveButton(R.string.criar_como_novo_animal, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        criarComoNovoAnimal();
                    }
                });
            }

            if (!utilizaTodosOsAnimais) {
                alertDialog.setNeutralButton(R.string.pesquisar_noutras_exploracoes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Argumentos argumentos = new Argumentos(formulario);
                        argumentos.nif = formulario.exploracao.getNif();
                        argumentos.marca = formulario.exploracao.getMarca();
                        argumentos.tipoAccaoId = formulario.tipo;
                        argumentos.dataAcontecimento = formulario.dataAcontecimentoInicial;
                        argumentos.texto = resultados.argumentos.texto;
                        argumentos.permitiuPesquisarAnimalEmTodasAsExploracoes = true;
                        pesquisar(argumentos);
                    }
                });
            }
            alertDialog.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    formulario.clear();
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        } else if (resultados.argumentos.comTexto() && formulario.formularioTipoAccao.podePesquisarAnimalEmTodasAsExploracoes && resultados.argumentos.permitiuPesquisarAnimalEmTodasAsExploracoes) {
            // No match even after searching all farms. The dialog suggests syncing every herd, and
            // the neutral button leaves this form for Sincronizacao.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(formulario);
            alertDialog.setCancelable(false);
            alertDialog.setTitle(R.string.sem_resultados);
            alertDialog.setMessage(formulario.getString(R.string.nao_foram_encontrados_resultados_em_todas_as_exploracoes, resultados.argumentos.texto) + "\n\n" + formulario.getString(R.string.faca_uma_sincronizacao_de_todos_os_efetivos));
            if (formulario.podeCriarNovosAnimais()) {
                alertDialog.setPositiveButton(R.string.criar_como_novo_animal, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        criarComoNovoAnimal();
                    }
                });
            }
            alertDialog.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    formulario.clear();
                    dialog.dismiss();
                }
            });
            alertDialog.setNeutralButton(R.string.sincronizar_efetivos, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // CLEAR_TOP plus finish closes this form when opening sync.
                    Intent intent = new Intent(formulario, Sincronizacao.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    formulario.startActivity(intent);
                    formulario.finish();
                }
            });
            alertDialog.show();
        } else if (resultados.argumentos.comTexto()) {
            // Text search where widening is not available. The sync hint is appended only when the
            // form does not use all animals.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(formulario);
            alertDialog.setCancelable(false);
            alertDialog.setTitle(R.string.sem_resultados);
            if (utilizaTodosOsAnimais)
                alertDialog.setMessage(formulario.getString(R.string.nao_foram_encontrados_resultados_na_pesquisar_por, resultados.argumentos.texto));
            else
                alertDialog.setMessage(formulario.getString(R.string.nao_foram_encontrados_resultados_na_pesquisar_por, resultados.argumentos.texto) + "\n\n" + formulario.getString(R.string.faca_uma_sincronizacao_do_efetivo));
            // Button slots depend on the SDK level. On Marshmallow or older, create goes to the
            // neutral slot and sync to the positive one; on newer versions, create is positive and
            // sync neutral. Each slot holds one button, and these pairs never set the same slot
            // twice.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M && formulario.podeCriarNovosAnimais()) {
                alertDialog.setNeutralButton(R.string.criar_novo_animal, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        criarComoNovoAnimal();
                    }
                });
            } else {
                if (formulario.podeCriarNovosAnimais()) {
                    alertDialog.setPositiveButton(R.string.criar_novo_animal, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            criarComoNovoAnimal();
                        }
                    });
                }
            }
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M && !utilizaTodosOsAnimais) {
                alertDialog.setPositiveButton(R.string.sincronizar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        formulario.sincronizarEfetivo();
                    }
                });
            } else {
                if (!utilizaTodosOsAnimais) {
                    alertDialog.setNeutralButton(R.string.sincronizar_efetivo, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            formulario.sincronizarEfetivo();
                        }
                    });
                }
            }
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                alertDialog.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        formulario.clear();
                        dialog.dismiss();
                    }
                });
            } else {
                alertDialog.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        formulario.clear();
                        dialog.dismiss();
                    }
                });
            }
            alertDialog.show();
        } else if (resultados.argumentos.comAnimalId()) {
            // Search by animal id with no result. The layout matches the text case, but the
            // message names the animal id.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(formulario);
            alertDialog.setCancelable(false);
            alertDialog.setTitle(R.string.sem_resultados);
            if (utilizaTodosOsAnimais)
                alertDialog.setMessage(formulario.getString(R.string.nao_foram_encontrados_resultados_na_pesquisar_por, resultados.argumentos.animalId));
            else
                alertDialog.setMessage(formulario.getString(R.string.nao_foram_encontrados_resultados_na_pesquisar_por, resultados.argumentos.animalId) + "\n\n" + formulario.getString(R.string.faca_uma_sincronizacao_do_efetivo));
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M && formulario.podeCriarNovosAnimais()) {
                alertDialog.setNeutralButton(R.string.criar_novo_animal, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        criarComoNovoAnimal();
                    }
                });
            } else {
                if (formulario.podeCriarNovosAnimais()) {
                    alertDialog.setPositiveButton(R.string.criar_novo_animal, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            criarComoNovoAnimal();
                        }
                    });
                }
            }
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M && !utilizaTodosOsAnimais) {
                alertDialog.setPositiveButton(R.string.sincronizar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        formulario.sincronizarEfetivo();
                    }
                });
            } else {
                if (!utilizaTodosOsAnimais) {
                    alertDialog.setNeutralButton(R.string.sincronizar_efetivo, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            formulario.sincronizarEfetivo();
                        }
                    });
                }
            }
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                alertDialog.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        formulario.clear();
                        dialog.dismiss();
                    }
                });
            } else {
                alertDialog.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        formulario.clear();
                        dialog.dismiss();
                    }
                });
            }
            alertDialog.show();
        } else {
            // Neither text nor an animal id was searched and nothing matched, so only a cancel
            // button is shown, and it clears the form.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(formulario);
            alertDialog.setCancelable(false);
            alertDialog.setTitle(R.string.sem_resultados);
            alertDialog.setMessage(R.string.nao_foram_encontrados_resultados);
            alertDialog.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    formulario.clear();
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }
    }
    /* Difundir End */

    private void criarComoNovoAnimal() {
        // Launches the new-animal screen prefilled with the searched text. Every caller is a
        // button built by mostrarResultados, so resultados is set by then. The keyboard is hidden
        // and the form cleared before leaving.
        formulario.keyboard.hideAll();
        formulario.clear();
        // Resets the static listener on FormularioCriarNovoAnimal before starting it.
        FormularioCriarNovoAnimal.listener = null;
        String formato = formulario.formularioTp1000.formatoIdentificacao.getFormato();
        // animal_sexo comes from the action type, defaulting to empty when absent, and is passed
        // on with the identification format.
        String sexo_animal = formulario.formularioFunctions.getTipoAccao().get("animal_sexo", "");
        Intent intent = new Intent(formulario, FormularioCriarNovoAnimal.class);
        // For the genpro project when all animals are used, fixed criador and expl strings are
        // sent instead of the current farm's nif and marca.
        if (formulario.user.isProject("genpro") && formulario.utilizaTodosOsAnimais()) {
            intent.putExtra("criador", "SNIF-TEMP");
            intent.putExtra("expl", "SEXPL-TEMP");
        } else {
            intent.putExtra("criador", formulario.exploracao.getNif());
            intent.putExtra("expl", formulario.exploracao.getMarca());
        }
        intent.putExtra("tipo", formulario.tipo);
        intent.putExtra("input", resultados.argumentos.texto);
        intent.putExtra("formato_identificacao_animal", formato);
        intent.putExtra("animal_sexo", sexo_animal);
        intent.putIntegerArrayListExtra("especies", formulario.especies);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Started for a result with request code 20, so the answer comes back through the
        // activity's onActivityResult; CLEAR_TOP is also set on the intent.
        formulario.startActivityForResult(intent, 20);
    }


}
