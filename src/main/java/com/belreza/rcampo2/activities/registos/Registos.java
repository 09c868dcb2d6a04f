/*
 * Lists the records stored on the device, grouped by criador, expl, action type and data_acont,
 * and lets the user search, filter, open, edit, delete, print tickets, bill, sign or download
 * documents for each group. onCreate restores the search text and filter, builds the filter dialog
 * and a RegistosAdapter whose listener decides which actions each row offers and carries them out,
 * then calls pesquisa. pesquisa builds one grouped SQL query and loads it on a background task
 * into the list. Deletion passes through confirmation dialogs into the five-argument eliminar,
 * which clears forms, photos, data rows and then a plan or herd entry before searching again.
 * currentPesquisa and tipoFiltro are the shared state that searches, refreshes and the saved
 * instance state all read.
 */
package com.belreza.rcampo2.activities.registos;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Const;
import com.belreza.rcampo2.account.Shared;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.assinatura.AssinaturaDados;
import com.belreza.rcampo2.activities.devicesManager.DevicesManager;
import com.belreza.rcampo2.activities.devicesManager.devices.Impressora;
import com.belreza.rcampo2.activities.efetivo.Efetivo;
import com.belreza.rcampo2.activities.emitirDocumento.EmitirDocumentoActivity;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.activities.galeria.Galeria;
import com.belreza.rcampo2.activities.registo.Registo;
import com.belreza.rcampo2.activities.sincronizacao.Sincronizacao;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.hardware.printers.PrinterManager;
import com.belreza.rcampo2.hardware.printers.Taloes;
import com.belreza.rcampo2.hardware.printers.util.Documents;
import com.belreza.rcampo2.hardware.printers.util.PrinterJob;
import com.belreza.rcampo2.lib.controltime.ControlTime;
import com.belreza.rcampo2.lib.faturacao.Documento;
import com.belreza.rcampo2.lib.faturacao.sellaVia.SellaVia;
import com.belreza.rcampo2.lib.formulario.FormularioRegistoTemporario;
import com.belreza.rcampo2.lib.formulario.tipoAccao.inseminacaoArtificial.FormularioInseminacaoArtificial;
import com.belreza.rcampo2.lib.planos.PlanosManager;
import com.belreza.rcampo2.lib.ui.alertsdialog.AlertsDialogListSelection;
import com.belreza.rcampo2.lib.ui.menusidebar.MenuSideBar;
import com.belreza.rcampo2.lib.ui.menusidebar.MenuSideItem;
import com.belreza.rcampo2.lib.ui.widget.TextBox;
import com.belreza.rcampo2.lib.util.ListUtil;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.TiposAccaoManager;
import com.belreza.rcampo2.lib.util.UIUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;
import com.belreza.rcampo2.lib.util.dateTime.DatetimeUtil;

import org.apache.commons.lang3.ArrayUtils;

public class Registos extends AppCompatActivity {

    private User user;
    private Database database;
    /**
     * Trimmed text of the last pesquisa call. It is saved under "pesquisa" and reused by the
     * refreshes after deletes, filter changes and onRestart. The row listener also checks it to
     * detect a non-empty search.
     */
    private String currentPesquisa;
    private TextBox tvPesquisa;
    private TextView tvTotalResultados;
    private TextView tvEmpty;
    private MenuSideBar menuSideBar;

    private TextView tvSubtitulo;
    private RecyclerView rvResultados;
    private RegistosAdapter adapter;

    private PlanosManager planosManager;

    /**
     * Ticket print job kept between showing the ticket dialog and onActivityResult. That method
     * resumes it on requests 9000 or 9001 when the result is OK and otherwise sets it to null.
     */
    private Documents taloes;
    /**
     * Query task currently loading; pesquisa cancels it before starting the next one.
     */
    private AsyncTask<String, Void, Records> asyncTask;
    /**
     * Lock held while onPostExecute updates the result views and the adapter.
     */
    private final Object objectLoading = new Object();
    /**
     * Active filter, matching the option keys added in onCreate: 0 for unsynced groups, 1 for all,
     * 2 for identifications without photos, 3 for ticket search, 4 for records without a doc_id.
     * The value -1 appears only while restoring, until the session default replaces it.
     */
    private int tipoFiltro;
    private AlertsDialogListSelection alertsDialogListSelection;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The filter is saved next to the search text so a recreated activity gets both back
        // through restoreInstanceState.
        outState.putString("pesquisa", currentPesquisa);
        outState.putInt("filter", tipoFiltro);
        super.onSaveInstanceState(outState);
    }

    /**
     * Fills currentPesquisa and tipoFiltro from the saved state, falling back first to the
     * launching intent's extras and then to an empty bundle. A fresh start with no extras
     * therefore yields an empty search and a filter of -1, which the session default then
     * replaces.
     */
    public void restoreInstanceState(Bundle savedInstanceState)
    {
        Bundle bundle = savedInstanceState;

        // check from intent
        if(bundle == null || bundle.size() == 0) {
            bundle = getIntent().getExtras();
        }

        if(bundle == null) {
            bundle = new Bundle();
        }

        currentPesquisa = bundle.getString("pesquisa", "");
        tipoFiltro = bundle.getInt("filter", -1);

        // default filter saved session
        if(user != null && tipoFiltro == -1) {
            tipoFiltro = user.getSessionManager().getInt("registos_filter", 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies to every view inflated
        // afterwards.
        this.setTheme(R.style.RCampo_SplashWithActionBar);
        super.onCreate(savedInstanceState);

        user = User.instance(this);
        database = user.getDatabase();
        // Must come after the user lookup, because the default filter is read from the user's
        // session.
        restoreInstanceState(savedInstanceState);

        setContentView(R.layout.registos);

        UIUtil.setActionBarTitle(this, getString(R.string.consultas));
        tvPesquisa = (TextBox) findViewById(R.id.pesquisa);
        tvSubtitulo = (TextView) findViewById(R.id.subtitulo);
        tvTotalResultados = (TextView) findViewById(R.id.total_resultados);
        tvEmpty = (TextView) findViewById(R.id.texto_informacao);
        rvResultados = (RecyclerView) findViewById(R.id.nova_lista);

        tvPesquisa.setListener(new TextBox.Listener() {
            @Override
            public void onTextChange(String text) {
                // Every text change starts a new search, and that search cancels any query still
                // loading.
                pesquisa(text);
            }

            @Override
            public void onFocus(TextBox view, boolean hasFocus) {

            }

            @Override
            public boolean onTouch(TextBox view, MotionEvent motionEvent) {
                return false;
            }
        });

        menuSideBar = (MenuSideBar) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        menuSideBar.initialize(this);

        // Options 0 and 1 are always offered, while 2, 3 and 4 appear only when the matching
        // action types, and for 4 also the project entity check, are present for this user.
        alertsDialogListSelection = new AlertsDialogListSelection(this, getString(R.string.filtrar), getString(R.string.escolha_uma_opcao_de_filtragem));
        alertsDialogListSelection.addOption(0, getString(R.string.ver_registos_por_sincronizar));
        alertsDialogListSelection.addOption(1, getString(R.string.ver_todos_os_registos));

        TiposAccaoManager tiposAccaoManager = new TiposAccaoManager(this);
        if(tiposAccaoManager.have(Const.TIPOS_ACCAO.IDENTIFICACOES)) {
            alertsDialogListSelection.addOption(2, getString(R.string.identificacoes_sem_fotografias));
        }

        if(tiposAccaoManager.have(Const.TIPOS_ACCAO.TALOES)) {
            alertsDialogListSelection.addOption(3, getString(R.string.pesquisar_taloes));
        }

        if(user.isProjetoEntidade("ia", "LUSOGENES") && tiposAccaoManager.have(Const.TIPOS_ACCAO.INSEMINACOES_ARTIFICIAIS)) {
            alertsDialogListSelection.addOption(4, getString(R.string.por_emitir_documento));
        }

        alertsDialogListSelection.setSelected(tipoFiltro);
        alertsDialogListSelection.setListener(new AlertsDialogListSelection.Listener() {
            @Override
            public void onSubmit(int position, String value, String text, Record value2, String itemText, Records items) {
                // The option key arrives as text and is parsed back into the number that pesquisa
                // switches on.
                tipoFiltro = TextUtil.toInt(value);

                // Filter 3 matches the end of the ticket number, so a hint about searching by the
                // ending replaces the usual toast of the option text.
                if(tipoFiltro == 3) { // pesquisar talões
                    Toast.makeText(Registos.this, R.string.pesquise_pela_terminacao_do_talao, Toast.LENGTH_LONG).show();
                }else if(text != null && !text.isEmpty()) {
                    Toast.makeText(Registos.this, text, Toast.LENGTH_SHORT).show();
                }

                // Stored in the session so that restoreInstanceState uses it as the default the
                // next time no filter is passed in.
                user.getSessionManager().put("registos_filter", tipoFiltro); // save user option
                pesquisa(currentPesquisa);
            }

            @Override
            public boolean shouldSelect(int position, Record value, boolean popup) {
                return true;
            }
        });
        alertsDialogListSelection.toastOptionText(tipoFiltro);

        planosManager = new PlanosManager(this);

        adapter = new RegistosAdapter(this, new RegistosAdapter.Listener() {

            @Override
            public void imprimirTaloes(Records root, Record item, String criador, String expl, int accao, String data) {
                // The ticket value is passed only when a non-empty search returned exactly one
                // group, that group holds a single record, and its talao flag is set. In every
                // other case Taloes receives null.
                final String result = currentPesquisa != null && !currentPesquisa.isEmpty() && root != null && root.size() == 1 && item != null && item.getAsInt("total") == 1 && item.getAsBoolean("talao") ? item.get("talao") : null;

                // The job is kept in taloes so onActivityResult can resume it after the printer or
                // device screens return.
                taloes = Taloes.instance(Registos.this, criador, expl, accao, data, result);
                taloes.show();
            }

            @Override
            public boolean podeEditar(Records root, Record item, String criador, String expl, int accao, String data) {
                // Groups of action type 443 cannot be edited; every other type can.
                return !ListUtil.in(accao, 443);
            }

            @Override
            public void editar(Records root, Record item, String criador, String expl, int accao, String data) {
                // A non-empty message from the plan check blocks editing, and the message is shown
                // under the action type's title.
                String errorPlanos = PlanosManager.podeIniciarRegistos(Registos.this, criador, expl, accao, data);

                if(errorPlanos != null && !errorPlanos.isEmpty()) {
                    String titulo = item.getOpt("tipo_accao_titulo");
                    Shared.with(Registos.this).getAlerts().showDialog(titulo, errorPlanos);
                    return;
                }

                Intent i = new Intent(Registos.this, Formulario.class);
                i.putExtra("criador", criador);
                i.putExtra("expl", expl);
                i.putExtra("tipo", accao);
                i.putExtra("data_acont", data);
                // via_tarefa_manual is true when any record in the group joined a matching plan
                // row, because the query sets via_manual from COUNT(p._id) > 0.
                i.putExtra("via_tarefa_manual", item.getAsBoolean("via_manual"));
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
            }

            @Override
            public boolean podeEliminar(Records root, Record item, String criador, String expl, int accao, String data) {
                // Deletion is hidden for type 443 and for every identification type.
                return !ListUtil.in(accao, 443) && !ListUtil.in(accao, Const.TIPOS_ACCAO.IDENTIFICACOES);
            }

            @Override
            public void eliminar(Records root, final Record item, final String criador, final String expl, final int accao, final String data) {

                String textoDados = "";
                String dataAux = data;
                final String tipo_accao_titulo = item.getOpt("tipo_accao_titulo");
                final String criador_nome = item.getOpt("criador_nome");
                // total and total_sincronizado both come from the grouped query. When they differ
                // the group still holds unsynced records, and the confirmation step adds a second
                // dialog.
                final int total = item.getAsInt("total");
                final int total_sync_100 = item.getAsInt("total_sincronizado");

                // When the document check returns false, an error dialog is shown and the method
                // returns before any delete confirmation appears.
                if(!SellaVia.podeEliminarRegistos(Registos.this, criador, expl, accao, data)) { // verifica se os documentos emitidos tem registos por sincronizar.
                    String documentosEmitidos = getString(R.string.nao_e_possivel_apagar_registos) + "\n\n" + getString(R.string.documentos_emitidos_com_registos_por_sincronizar);

                    AlertDialog.Builder builderPopupTemDocumentosRegistosPorSync = new AlertDialog.Builder(Registos.this);
                    builderPopupTemDocumentosRegistosPorSync.setTitle(R.string.erro);
                    builderPopupTemDocumentosRegistosPorSync.setMessage(documentosEmitidos);
                    builderPopupTemDocumentosRegistosPorSync.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builderPopupTemDocumentosRegistosPorSync.show();
                    return;
                }

                // A missing or zero date is left out. For example, data "0000-00-00" with title T
                // gives " T" followed by the total line.
                if(dataAux != null && !dataAux.isEmpty() && !dataAux.equalsIgnoreCase("0000-00-00"))
                {
                    textoDados += dataAux;
                }

                textoDados += " "+tipo_accao_titulo;

                textoDados += "\n"+getString(R.string.total_registos, total); //acrescenta a info -> Total de registos

                String textoPopup  = getString(R.string.tem_certeza_que_pretende_eliminar_do_dispositivo)+"\n\n"+expl+ " "+criador_nome +"\n"+textoDados;
                AlertDialog.Builder builder = new AlertDialog.Builder(Registos.this);
                builder.setTitle(R.string.registos_eliminar_titulo);

                builder.setMessage(textoPopup);

                builder.setPositiveButton(R.string.registos_eliminar_sim, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Example: total 5 and total_sincronizado 3 means two records are
                        // unsynced, so a second dialog offers deleting anyway, opening the sync
                        // screen, or cancelling. With 5 and 5 the deletion goes ahead directly.
                        if(total != total_sync_100) { //caso exista registos por sincronizar
                            String textoPopup = getString(R.string.ainda_existem_registos_por_sincronizar) + "\n" + getString(R.string.tem_certeza_que_pretende_continuar);
                            AlertDialog.Builder builder2 = new AlertDialog.Builder(Registos.this);
                            builder2.setTitle(R.string.registos_eliminar_2_titulo);

                            builder2.setMessage(textoPopup);

                            builder2.setPositiveButton(R.string.registos_eliminar_2_sim, new DialogInterface.OnClickListener() { // confirmação se existe mais regitos por sincronizar
                                public void onClick(DialogInterface dialog, int which) {

                                    Registos.this.eliminar(criador, expl, accao, data);
                                }
                            });

                            builder2.setNegativeButton(R.string.registos_eliminar_2_nao, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    // Choosing not to delete opens the sync screen and closes this
                                    // list.
                                    Intent i = new Intent(Registos.this, Sincronizacao.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(i);
                                    finish();
                                }
                            });

                            builder2.setNeutralButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                }
                            });
                            builder2.show();
                        } else {
                            Registos.this.eliminar(criador, expl, accao, data);
                        }
                    }
                });
                builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss(); //apenas fecha a janela
                    }
                });
                builder.show();
            }

            @Override
            public void detalhe(Records root, Record item, String criador, String expl, int accao, String data) {
                // Same single-ticket rule as in imprimirTaloes: a non-empty search, one group, one
                // record, and a ticket present.
                boolean singleTalao = currentPesquisa != null && !currentPesquisa.isEmpty() && root != null && root.size() == 1 && item != null && item.getAsInt("total") == 1 && item.getAsBoolean("talao");

                Intent intent = new Intent(Registos.this, Registo.class);
                // The extras are read from the row's own columns rather than from the listener
                // arguments.
                intent.putExtra("criador", item.get("criador"));
                intent.putExtra("expl", item.getOpt("expl"));
                intent.putExtra("tipo", item.getAsInt("tipo"));
                intent.putExtra("data_acont", item.get("data_acont"));
                intent.putExtra("via_tarefa_manual", item.getAsBoolean("via_manual"));
                intent.putExtra("pode_alterar_registo", item.getAsBoolean("pode_alterar_registos"));
                intent.putExtra("configuracao", item.getOpt("tipo_accao_configuracao"));
                intent.putExtra("titulo", item.getOpt("tipo_accao_titulo"));
                intent.putExtra("tipo_contraste", item.getAsInt("tipo_contraste"));

                // The ticket extra is added only under the ticket-search filter, and only for a
                // single-ticket match.
                if(tipoFiltro == 3) { // pesquisa por filtro talões
                    if(singleTalao) {
                        intent.putExtra("talao", item.getOpt("talao"));
                    }
                }

                startActivity(intent);
            }

            @Override
            public void verEfetivo(Records root, Record item, String criador, String expl, int accao, String data) {
                Intent i = new Intent(Registos.this, Efetivo.class);
                i.putExtra("criador", criador);
                i.putExtra("expl", expl);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }

            @Override
            public boolean podeVerEfetivo(Records root, Record item, String criador, String expl, int accao, String data) {
                // The herd view is hidden for rows whose action type configuration equals "SRV" in
                // any letter case, and for type 443.
                return !item.getOpt("tipo_accao_configuracao").equalsIgnoreCase("SRV") && !ListUtil.in(accao, 443);
            }

            @Override
            public boolean podeImprimirTaloes(Records root, Record item, String criador, String expl, int accao, String data) {
                // Ticket printing is offered for the artificial insemination types and for type
                // 900.
                return ArrayUtils.indexOf(Const.TIPOS_ACCAO.INSEMINACOES_ARTIFICIAIS, accao) >= 0 || (accao == 900);
            }

            @Override
            public boolean podeFaturar(Records root, Record item, String criador, String expl, int accao, String data) {
                // Billing is offered exactly when a Documento can be built for the action type.
                Documento instanceDocumento = Documento.Instance(Registos.this, accao);
                return instanceDocumento != null;
            }

            @Override
            public void faturar(Records root, Record item, String criador, String expl, int accao, String data) {
                EmitirDocumentoActivity.emitir(Registos.this, criador, expl, accao);
            }

            @Override
            public String getDocumentTitle(Records root, Record item, String criador, String expl, int accao, String data) {

                // 620 and 621 share one title, and 630, 631, 633 and 634 each map to a fixed code.
                // Any other type, 632 included, gets null.
                switch(accao)
                {
                    case 620: { //relatorio de sintese
                        return getString(R.string.relatorio_sintese);
                    }

                    case 621: { //relatorio de sintese
                        return getString(R.string.relatorio_sintese);
                    }

                    case 630:
                    {
                        return "AGC282";
                    }
                    case 631:
                    {
                        return "AGC286";
                    }
                    case 633:
                    {
                        return "AGC287";
                    }
                    case 634:
                    {
                        return "AGC288";
                    }
                }
                return null;
            }

            @Override
            public void getDocument(Records root, Record item, String criador, String expl, int accao, String data) {
                // A download needs the whole group synced and a positive server id, which is the
                // largest servidor_id in the group. Otherwise the alert below asks the user to
                // sync first.
                final boolean existeRegistoNaoSincronizado = item.getAsInt("total_nao_sincronizado") != 0;
                final int servidorId = item.getAsInt("servidor_id");

                if(!existeRegistoNaoSincronizado && servidorId > 0) {
                    // The cases mirror getDocumentTitle. A type not listed falls through to the
                    // return below, with no download and no alert.
                    switch(accao)
                    {
                        case 620: { //relatorio de sintese
                            String tipoPdf = getString(R.string.relatorio_de_sintese);
                            new DownloadPDFMontanheira(Registos.this, tipoPdf, "rs").download(servidorId);
                            return;
                        }

                        case 621: { //relatorio de sintese
                            String tipoPdf = getString(R.string.relatorio_de_sintese);
                            new DownloadPDFMontanheira(Registos.this, tipoPdf, "rs").download(servidorId);
                            return;
                        }

                        case 630:
                        {
                            new DownloadPDFMontanheira(Registos.this, "AGC282").download(servidorId);
                            return;
                        }

                        case 631:
                        {
                            new DownloadPDFMontanheira(Registos.this, "AGC286").download(servidorId);
                            return;
                        }

                        case 633:
                        {
                            new DownloadPDFMontanheira(Registos.this, "AGC287").download(servidorId);
                            return;
                        }

                        case 634:
                        {
                            new DownloadPDFMontanheira(Registos.this, "AGC288").download(servidorId);
                            return;
                        }
                    }
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(Registos.this);
                builder.setTitle(R.string.atencao);
                builder.setMessage(R.string.tem_de_sincronizar_o_registo);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }

            @Override
            public void assinar(Records root, Record item, String criador, String expl, int accao, String data) {

                // An empty or zero date falls back to today's local date, so signing always
                // receives a date string.
                String dataString = data == null || data.isEmpty() || data.startsWith("0000-00-00") ? DateTimeLocal.instance().str().date() : data;

                AssinaturaDados assinaturaDados = new AssinaturaDados(Registos.this, criador, expl, dataString);
                assinaturaDados.fetch();
                assinaturaDados.assinar(accao);
            }

            @Override
            public void onContadoresSet(Records root, Record item, String criador, String expl, int accao, String data, TextView txt, TextView counter1, TextView label1) {
                // Under filter 2, identification rows show their count of records without photos.
                // Every other row shows its unsynced count.
                if (tipoFiltro == 2 && ListUtil.in(accao, Const.TIPOS_ACCAO.IDENTIFICACOES))
                {
                    label1.setText(R.string.registos_sem_fotografia);
                    counter1.setText(item.get("identificacoes_sem_fotografias"));
                } else {
                    label1.setText(R.string.registos_por_sincronizar);
                    counter1.setText(item.get("total_nao_sincronizado"));
                }
            }
        });
        // Row changes do not resize the list itself, which lets RecyclerView skip a full layout on
        // updates.
        rvResultados.setHasFixedSize(true);
        rvResultados.setLayoutManager(new LinearLayoutManager(this));
        rvResultados.setItemAnimator(new DefaultItemAnimator());
        rvResultados.setAdapter(adapter);

        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        // The default divider is replaced by the app's own drawable before the decoration is
        // attached.
        itemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider));
        rvResultados.addItemDecoration(itemDecoration);

        // First load, using the search text and filter restored above.
        pesquisa();
    }

    /**
     * Asks whether to delete the matching plans as well before calling the five-argument eliminar.
     * For the "eexpl" project it skips the question and passes false.
     */
    public void eliminar(String criador, String expl, int accao, String data) {
        if(user.isProject("eexpl")) {
            eliminar(criador, expl, accao, data, false);
        } else {
            // Unlike the delete filter, this count always includes data_acont. A zero or empty
            // date therefore only matches plans stored with that same value.
            String sqlPlanos = "criador = " + sqlLiteral(criador) + " AND expl = " + sqlLiteral(expl) + " AND tipo = " + accao + "  AND data_acont = " + sqlLiteral(data);

            // The question is asked only when matching plan rows exist and the plan manager allows
            // deleting plans for this type. Otherwise false is passed without a dialog.
            if (database.getTotal("planos", sqlPlanos) > 0 && planosManager.podeEliminarPlanos(accao)) { // verifica se existe planos para eliminar
                AlertDialog.Builder builderEliminarPlanoConfirmacao = new AlertDialog.Builder(Registos.this);
                builderEliminarPlanoConfirmacao.setTitle(R.string.registos_eliminar_plano_titulo);
                builderEliminarPlanoConfirmacao.setMessage(R.string.registos_eliminar_plano_mensagem);
                builderEliminarPlanoConfirmacao.setPositiveButton(R.string.registos_eliminar_plano_sim, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        eliminar(criador, expl, accao, data, true);
                    }
                });
                builderEliminarPlanoConfirmacao.setNegativeButton(R.string.registos_eliminar_plano_nao, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        eliminar(criador, expl, accao, data, false);
                    }
                });
                builderEliminarPlanoConfirmacao.setNeutralButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builderEliminarPlanoConfirmacao.show();
            } else {
                eliminar(criador, expl, accao, data, false);
            }
        }
    }

    /**
     * Runs the deletion steps in order and returns the result of the final plan or herd step. On
     * success the list is reloaded with the current search; on failure a toast is shown.
     */
    public boolean eliminar(String criador, String expl, int accao, String data, boolean eliminarPlanoRegisto) {
        boolean sucesso = false;

        String sql = "criador = " + sqlLiteral(criador) + " AND expl = " + sqlLiteral(expl) + " AND tipo = " + accao;
        // Without a usable date the filter covers every data_acont of that criador, expl and type.
        if(data != null && !data.isEmpty() && !data.equalsIgnoreCase("0000-00-00")) {
            sql += " AND data_acont = " + sqlLiteral(data);
        }

        // inseminacoes
        if(ListUtil.in(accao, Const.TIPOS_ACCAO.INSEMINACOES_ARTIFICIAIS)) {
            // Insemination types first reset their entries through the insemination form, before
            // the data rows are removed.
            FormularioInseminacaoArtificial.reporPorSincronizar(Registos.this, criador, expl, accao);
        }

        // The temporary form and the photos are removed before the data rows. Galeria receives the
        // same WHERE filter used for the delete.
        FormularioRegistoTemporario.apagar(database, criador, expl, accao, data);

        Galeria.apagarSqlFilter(database, sql);

        // Any non-negative count, including zero rows, counts as the delete going through. Only
        // then does the plan or herd step run, and its result becomes the return value.
        if(database.delete("dados", sql) >= 0) {
            if(eliminarPlanoRegisto) {
                sucesso = planosManager.eliminarPlano(criador, expl, accao, data);
            } else {
                sucesso = planosManager.eliminarEfetivo(criador, expl);
            }
        }

        if(sucesso) {
            pesquisa(currentPesquisa);
        } else {
            Toast.makeText(Registos.this, R.string.nao_foi_possivel_eliminar, Toast.LENGTH_LONG).show();
        }
        return sucesso;
    }

    /**
     * Wraps a value in single quotes and doubles any quote inside it, so O'Neil becomes 'O''Neil'.
     * A null value becomes the text 'null', because String.valueOf prints null that way.
     */
    private static String sqlLiteral(String value) {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            case 9001: {

                // A result other than OK, or no pending job, sets taloes to null.
                if (resultCode == RESULT_OK && taloes != null) {

                    // When the device screen returned an address, it is stored first so the
                    // printer connection below uses that device.
                    if(data.hasExtra("address")) {
                        String address = data.getStringExtra("address");
                        new Impressora(this).setBluetoothDevice(address);
                    }

                    PrinterJob printerJob = new PrinterJob(this);
                    printerJob.connect(new PrinterJob.OnConnectListener() {
                        @Override
                        public void connected(PrinterManager printerManager) {
                            // Printing resumes only once the connection succeeds. On error nothing
                            // happens and taloes stays set.
                            taloes.resume();
                        }

                        @Override
                        public void onError() {
                        }
                    });
                } else {
                    taloes = null;
                }

            } break;

            case 9000: {
                // The plain request resumes the job directly, with no printer connection step.
                if (resultCode == RESULT_OK && taloes != null) {
                    taloes.resume();
                } else {
                    taloes = null;
                }
            } break;
        }
    }

    /**
     * Re-runs the search with the current text and filter, for callers that have no new text.
     */
    public void pesquisa() {
        pesquisa(currentPesquisa);
    }

    /**
     * Builds one grouped query from the search text and the current filter, then loads it on a
     * background task. The result replaces the adapter's rows and updates the total and the empty
     * text.
     */
    public void pesquisa(String texto) {
        if(asyncTask != null) {
            // Cancelling the previous task keeps an older query from overwriting newer results,
            // because a cancelled AsyncTask does not call onPostExecute.
            asyncTask.cancel(true);
        }

        // The trimmed text becomes the new currentPesquisa before the query is built, so later
        // refreshes repeat this search.
        String termo = currentPesquisa = ( texto == null ? "" : texto ).trim();

        String sql = "";
        String group = "";

        String pesquisa = termo;
        // Example: "joao  silva" becomes "joao%silva", so LIKE '%joao%silva%' also matches names
        // with other text between the two words.
        pesquisa = pesquisa.replaceAll("\\s+","%");
        // escape quotes so the search text stays inside the SQL literals
        pesquisa = pesquisa.replace("'", "''");

        if(pesquisa != null && !pesquisa.isEmpty()) {
            // These users search only the socio column. The others search criador, the name and
            // the normalized name anywhere, expl by prefix only, and the ticket columns of types
            // 730 and 900.
            if(this.user.apenasMostrarSocio()) {
                sql += "WHERE 1 = 1 AND c.socio LIKE '%" + pesquisa + "%' ";
            } else {
                sql += "WHERE 1 = 1 AND (d.criador LIKE '%" + pesquisa + "%' OR d.expl LIKE '" + pesquisa + "%' OR c.nome LIKE '%" + pesquisa + "%' OR c.nome_normalizado LIKE '%" + pesquisa + "%' OR d.tipo = 730 AND d.campo100 LIKE '%" + pesquisa + "%' OR d.tipo = 900 AND d.campo80 LIKE '%" + pesquisa + "%' ) ";
            }
        } else {
            sql += "WHERE 1 = 1";
        }

        switch(tipoFiltro) {
            case 0: { // sem sincronizar
                // HAVING works on the grouped counts, so groups without unsynced records are
                // dropped. Filter 1 adds no condition at all.
                group = "HAVING total_nao_sincronizado > 0 ";
            } break;
            case 2: { // Identificações sem fotografias
                sql += " AND d.tipo IN (" + ListUtil.implode(",",  Const.TIPOS_ACCAO.IDENTIFICACOES) + ") ";
                group = "HAVING identificacoes_sem_fotografias > 0 ";
            } break;
            case 3: { // pesquisar talões
                // LIKE '%x' has no trailing wildcard, so it matches tickets that end in the typed
                // text. An empty search gives '%', which matches every non-null ticket of these
                // types.
                sql += " AND (d.tipo IN (" + ListUtil.implode(", ", Const.TIPOS_ACCAO.INSEMINACOES_ARTIFICIAIS) + ") AND d.campo100 LIKE '%" + pesquisa + "' OR d.tipo = 900 AND d.campo80 LIKE '%" + pesquisa + "') ";
            } break;

            case 4: { // seleciona registos para emitir docs. ia
                // Keeps only records with no doc_id, treating NULL and an empty string alike.
                sql += " AND IFNULL(d.doc_id, '') = '' ";
            } break;
        }

        // Types in AGRUPAR_REGISTOS have criador, expl and the name columns blanked and are
        // grouped by tipo and data_acont alone, so each such pair is one row across all holdings.
        // SUM(status_sync) is used as the unsynced count, and total_sincronizado is COUNT minus
        // that sum. identificacoes_sem_fotografias counts identification rows with campo98 = 1
        // whose data plus 48 hours is not before today. Rows are ordered newest first by their
        // latest record date.
        sql = "SELECT CASE WHEN d.tipo NOT IN (" + ListUtil.implode(",", Const.TIPOS_ACCAO.AGRUPAR_REGISTOS) + ") THEN d.criador ELSE '' END AS criador, CASE WHEN d.tipo NOT IN (" + ListUtil.implode(",", Const.TIPOS_ACCAO.AGRUPAR_REGISTOS) + ") THEN d.expl ELSE '' END AS expl, c.socio, d.tipo, d.data_acont, ta.titulo AS tipo_accao_titulo, ta.tipo AS tipo_accao_configuracao, CASE WHEN d.tipo NOT IN (" + ListUtil.implode(",", Const.TIPOS_ACCAO.AGRUPAR_REGISTOS) + ") THEN c.nome_normalizado ELSE '' END AS criador_nome_normalizado, CASE WHEN d.tipo NOT IN (" + ListUtil.implode(",", Const.TIPOS_ACCAO.AGRUPAR_REGISTOS) + ") THEN c.nome ELSE '' END AS criador_nome, CASE WHEN d.tipo NOT IN (" + ListUtil.implode(",", Const.TIPOS_ACCAO.AGRUPAR_REGISTOS) + ") THEN c.ext_codigo ELSE '' END AS ext_codigo, CASE WHEN d.tipo NOT IN (" + ListUtil.implode(",", Const.TIPOS_ACCAO.AGRUPAR_REGISTOS) + ") THEN c.obs ELSE '' END AS criador_obs, COUNT(d._id) AS total, SUM(d.status_sync) AS total_nao_sincronizado, COUNT(d._id) - SUM(d.status_sync) AS total_sincronizado, MAX(d.data) AS data_ultimo_registo, IFNULL(ppr.permitir, 1) AS permite_alterar_registos, SUM(d.status_sync) > 0 AND IFNULL(ppr.permitir, 1) = 1 AS pode_alterar_registos, COUNT(p._id) > 0 AS via_manual, SUM(d.tipo IN (" + ListUtil.implode(", ", Const.TIPOS_ACCAO.IDENTIFICACOES) + ") AND d.campo98 = 1 AND DATE('now') <= DATE(d.data, '48 hours')) AS identificacoes_sem_fotografias, MAX(CASE WHEN d.tipo IN (" + ListUtil.implode(",", Const.TIPOS_ACCAO.CONTRASTES_LEITEIROS) + ") THEN d.campo9 ELSE 0 END) AS tipo_contraste, CASE WHEN d.tipo IN (" + ListUtil.implode(", ", Const.TIPOS_ACCAO.INSEMINACOES_ARTIFICIAIS) + ") THEN MAX(d.campo100) WHEN d.tipo = 900 THEN MAX(d.campo80) ELSE '' END AS talao, MAX(d.servidor_id) AS servidor_id FROM dados AS d INNER JOIN parametros AS ta ON d.tipo = ta._id LEFT JOIN criadores AS c ON d.criador = c.nif and d.expl = c.expl LEFT JOIN planos AS p ON d.criador = p.criador AND d.expl = p.expl AND d.tipo = p.tipo AND d.data_acont = p.data_acont AND d.animal = p.animal LEFT JOIN parametros_permissoes AS ppr ON ppr.tipo = d.tipo AND ppr.ref = 'alterar_registo' " + sql + " GROUP BY CASE WHEN d.tipo IN (" + ListUtil.implode(",", Const.TIPOS_ACCAO.AGRUPAR_REGISTOS) + ") THEN '' ELSE d.criador END, CASE WHEN d.tipo IN (" + ListUtil.implode(",", Const.TIPOS_ACCAO.AGRUPAR_REGISTOS) + ") THEN '' ELSE d.expl END, d.tipo, d.data_acont " + group + " ORDER BY data_ultimo_registo DESC";

        // The query runs on a background thread, and onPostExecute updates the views on the main
        // thread.
        asyncTask = new AsyncTask<String, Void, Records>() {
            @Override
            protected Records doInBackground(String... strings) {
                String sql = strings != null && strings.length > 0 ? strings[0] : null;
                return database.query(sql);
            }

            @Override
            protected void onPostExecute(Records items) {
                synchronized (objectLoading) {
                    // A null result is shown as zero results together with the empty text.
                    tvTotalResultados.setText(getString(R.string.total_resultados, items != null ? items.size() : 0));

                    if (items != null && items.size() > 0) {
                        rvResultados.setVisibility(View.VISIBLE);
                        tvEmpty.setVisibility(View.GONE);
                    } else {
                        rvResultados.setVisibility(View.GONE);
                        tvEmpty.setVisibility(View.VISIBLE);
                    }

                    adapter.fetch(items, currentPesquisa);
                }
            }
        };
        asyncTask.execute(sql);
    }

    /**
     * Same plan question as the single-group eliminar, but asked through podeEliminarPlanos(0) and
     * applied to all synced groups at once. The "eexpl" project skips it and passes false.
     */
    public void eliminarSincronizados() {
        if(user.isProject("eexpl")) {
            eliminarSincronizados(false);
        } else {
            if (planosManager.podeEliminarPlanos(0)) {  // verifica se pode eliminar planos
                AlertDialog.Builder builderEliminarPlanos = new AlertDialog.Builder(Registos.this);
                builderEliminarPlanos.setTitle(R.string.registos_eliminar_planos_titulo);
                builderEliminarPlanos.setMessage(R.string.registos_eliminar_planos_mensagem);
                builderEliminarPlanos.setPositiveButton(R.string.registos_eliminar_planos_sim, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        eliminarSincronizados(true);
                    }
                });
                builderEliminarPlanos.setNegativeButton(R.string.registos_eliminar_planos_nao, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        eliminarSincronizados(false);
                    }
                });
                builderEliminarPlanos.setNeutralButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builderEliminarPlanos.show();
            } else {
                eliminarSincronizados(false);
            }
        }
    }

    /**
     * Deletes every group returned by getRegistosSincronizados through the five-argument eliminar
     * and ANDs the results. A null or empty list leaves the result true, so the success toast
     * still shows.
     */
    public boolean eliminarSincronizados(boolean eliminarRegistoPlano) {
        Records items = planosManager.getRegistosSincronizados();
        boolean sucesso = true;

        if (items != null && items.size() > 0) {
            for(Record item : items) {
                boolean resultado = eliminar(item.getOpt("criador"), item.getOpt("expl"), item.getAsInt("tipo"), item.get("data_acont"), eliminarRegistoPlano);
                sucesso &= resultado;
            }
        }

        if(sucesso) {
            Toast.makeText(Registos.this, R.string.registos_eliminar_sincronizados_sucesso, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(Registos.this, getString(R.string.ocorreu_um_erro_ao_tentar_eliminar_sincronizados) + "\n" + getString(R.string.por_favor_contate_o_suporte), Toast.LENGTH_LONG).show();
        }

        // Reloads even after a failure, so the list shows whatever remains.
        pesquisa(currentPesquisa);
        return sucesso;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.registos, menu);

        MenuItem menuitemFiltrar = menu.findItem(R.id.menuitem_filtrar);
        menuitemFiltrar.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item)
            {
                // The current filter is marked in the dialog before it opens.
                String option = TextUtil.toString(tipoFiltro);
                alertsDialogListSelection.setSelected(option);
                alertsDialogListSelection.show();
                return true;
            }
        });

        MenuItem eliminarTudo = menu.findItem(R.id.eliminar_tudo);
        // The delete-all entry is hidden for the same project entity that gets filter option 4.
        if(user.isProjetoEntidade("ia", "LUSOGENES")) {
            eliminarTudo.setVisible(false);
        }

        eliminarTudo.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item)
            {
                // There are three outcomes. If synced groups exist, each is listed with expl,
                // name, optional date, title and synced count for confirmation. If none are synced
                // but some are unsynced, the dialog offers the side-bar item at index 5. Otherwise
                // a plain notice is shown.
                Records registos = planosManager.getRegistosSincronizados();

                if(registos != null && registos.size() > 0) { // registos por eliminar
                    String criadorExploracao = "";
                    for(Record registo : registos) {
                        String expl = registo.getOpt("expl");
                        String criadorNome = registo.getOpt("criador_nome");
                        String data = registo.getOpt("data_acont");
                        String tipo_accao_titulo = registo.getOpt("tipo_accao_titulo");
                        int total = registo.getAsInt("total");

                        criadorExploracao += "\n\n"+expl+" "+criadorNome;

                        // The date line is included only when DatetimeUtil.have accepts the value;
                        // otherwise only the title is written.
                        if(DatetimeUtil.have(data)) {
                            criadorExploracao += "\n"+data+" "+tipo_accao_titulo;
                        } else {
                            criadorExploracao += "\n"+tipo_accao_titulo;
                        }

                        criadorExploracao += "\n" + getString(R.string.total_registos_sincronizados, total);
                    }

                    AlertDialog.Builder builderEliminarRegistos = new AlertDialog.Builder(Registos.this);
                    builderEliminarRegistos.setTitle(R.string.registos_eliminar_tudo_titulo);
                    String mensagem = getString(R.string.registos_eliminar_tudo_mensagem2, criadorExploracao);
                    builderEliminarRegistos.setMessage(mensagem);
                    builderEliminarRegistos.setPositiveButton(R.string.registos_eliminar_tudo_sim, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Goes through eliminarSincronizados, so the plan question can still
                        // follow this confirmation.
                        eliminarSincronizados();
                        }
                    });
                    builderEliminarRegistos.setNegativeButton(R.string.registos_eliminar_tudo_nao, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        }
                    });
                    builderEliminarRegistos.show();
                } else if(planosManager.getTotalRegistosPorSincronizar() > 0) { // registos por sincronizar
                 String mensagem = getString(R.string.nao_foi_possivel_eliminar_registos) + "\n" + getString(R.string.por_favor_verifique_se_estao_todos_sincronizados);

                    AlertDialog.Builder builderSemSincronizar = new AlertDialog.Builder(Registos.this);
                    builderSemSincronizar.setTitle(R.string.registos_eliminar_sincronizados_nao_existe_title);
                    builderSemSincronizar.setMessage(mensagem);
                    builderSemSincronizar.setPositiveButton(R.string.registos_eliminar_sincronizados_nao_existe_sim, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Triggers the side-bar item at index 5 from this activity.
                            MenuSideItem itemSincronizar = MenuSideBar.GetItens().get(5);
                            itemSincronizar.performClick(Registos.this);

                            dialog.dismiss();
                        }
                    });
                    builderSemSincronizar.setNegativeButton(R.string.registos_eliminar_sincronizados_nao_existe_nao, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builderSemSincronizar.show();
                } else {
                    String mensagem = getString(R.string.nao_foi_possivel_eliminar_registos) + "\n" + getString(R.string.por_favor_verifique_se_estao_todos_sincronizados);

                    AlertDialog.Builder builderSemSincronizar = new AlertDialog.Builder(Registos.this);
                    builderSemSincronizar.setTitle(R.string.registos_eliminar_sincronizados_nao_existe_title);
                    builderSemSincronizar.setMessage(mensagem);
                    builderSemSincronizar.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        }
                    });
                    builderSemSincronizar.show();
                }
                return false;
            }
        });

        MenuItem sincronizartudo = menu.findItem(R.id.sincronizar_tudo);
        sincronizartudo.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item)
            {
                // Triggers the same side-bar item at index 5 as the delete-all dialog.
                MenuSideItem itemSincronizar = MenuSideBar.GetItens().get(5);
                itemSincronizar.performClick(Registos.this);
                return false;
            }
        });

        MenuItem dispositivosBluetooth = menu.findItem(R.id.dispositivos_bluetooth);
        dispositivosBluetooth.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item)
            {
                Intent i = new Intent(Registos.this, DevicesManager.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                return false;
            }
        });
        return true;
    }

    public void onBackPressed() {
        // Back first closes an open drawer. Otherwise it goes to the side bar's index screen
        // rather than using the default back handling.
        if(menuSideBar.isDrawerOpen()) {
            menuSideBar.closeDrawer();
        } else {
            MenuSideBar.GoToIndex(this);
        }
    }

    @Override
    protected void onRestart() {
        // Each return from the stopped state reloads the list with the current search and filter.
        super.onRestart();
        ControlTime.with(this);
        pesquisa();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called on every resume, and therefore also after onRestart, since onResume follows it.
        ControlTime.with(this);
    }
}
