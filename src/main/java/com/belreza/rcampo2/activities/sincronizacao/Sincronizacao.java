/*
 * Runs an on-demand data synchronization with a web service from an Android screen, optionally
 * asking for one plan described by parameters the user types in. Pressing start locks the inputs
 * and copies them into a plan request. It then asks whether photos may go over mobile data and
 * what to do with contrast records that lack a pregnancy test. Next it shows a progress dialog
 * while the service is checked. From then on, control passes through the shared Handler. Each
 * SincronizacaoTask posts Bundles keyed by "group", and the Handler picks the next step: check the
 * plan date, check for a previous plan, run the full sync in internalStart, and update the
 * per-group progress views. An "auto_sync" launch extra skips every check and calls internalStart
 * at once.
 */
package com.belreza.rcampo2.activities.sincronizacao;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.interpolator.view.animation.FastOutLinearInInterpolator;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.login.Login;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.hardware.network.ConnectionDetector;
import com.belreza.rcampo2.lib.controltime.ControlTime;
import com.belreza.rcampo2.lib.planos.PlanosManager;
import com.belreza.rcampo2.lib.sincronizacao.SincronizacaoAutomatica;
import com.belreza.rcampo2.lib.sincronizacao.SincronizacaoInputCriadores;
import com.belreza.rcampo2.lib.sincronizacao.SincronizacaoProgress;
import com.belreza.rcampo2.lib.sincronizacao.SincronizacaoRequest;
import com.belreza.rcampo2.lib.sincronizacao.SincronizacaoTask;
import com.belreza.rcampo2.lib.sincronizacao.SincronizacaoView;
import com.belreza.rcampo2.lib.sincronizacao.SincronizacaoViews;
import com.belreza.rcampo2.lib.ui.alertsdialog.AlertsDialogInterface;
import com.belreza.rcampo2.lib.ui.alertsdialog.AlertsDialogList;
import com.belreza.rcampo2.lib.ui.keyboard.Keyboard;
import com.belreza.rcampo2.lib.ui.menusidebar.MenuSideBar;
import com.belreza.rcampo2.lib.util.FileUtil;
import com.belreza.rcampo2.lib.util.GlideMe;
import com.belreza.rcampo2.lib.util.ListUtil;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.TextViewUtil;
import com.belreza.rcampo2.lib.util.UIUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeBase;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;
import com.belreza.rcampo2.lib.util.log.Logger;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.File;
import java.util.HashMap;

/**
 * Keeps the run state in fields shared by the click listeners, dialogs and the Handler: the plan
 * request map, the current task, the progress tracker, and the isRunning and sincronizado flags.
 */
public class Sincronizacao extends AppCompatActivity {
    /**
     * Every SincronizacaoTask built here gets this Handler, and internalStart also posts to it
     * directly. It is created in onCreate, so its messages are handled on the UI thread.
     */
    public Handler handler;
    private User user;
    private PlanosManager planosManager;
    private MenuSideBar menuSideBar;
    private ConnectionDetector connectionDetector;

    private View viewParametros;
    private TextView titulo0;
    /**
     * These three arrays run in parallel: index i is the same layout row, label and input. At most
     * five synchronization parameters can be shown.
     */
    private TableRow[] tableRow = new TableRow[5];
    private TextView[] requestLabels = new TextView[5];
    private AutoCompleteTextView[] requestTexts = new AutoCompleteTextView[5];
    private ImageView sincronizacaoLogotipo;
    private CheckBox atualizarEfetivos;

    private Button buttonIniciar;
    private ProgressDialog progressDialog;
    private ProgressBar globalProgressBar;
    private ObjectAnimator animation;

    private SincronizacaoViews sincronizacaoViews;
    private SincronizacaoView sincronizacaoView;
    /**
     * Holds the plan request map that prepareRequestPlano fills, and the list of contrast records
     * without a pregnancy test that verificarContrasteSemTestePrenhez reads.
     */
    public SincronizacaoRequest sincronizacaoRequest;
    /**
     * Created only when the first "grupo_enviar_dados" message arrives. The other group cases use
     * it without a null check, so they rely on that message coming first.
     */
    private SincronizacaoProgress sincronizacaoProgress;
    private SincronizacaoTask sincronizacaoTask;

    /**
     * After prepareRequestPlano runs, this is the same map object as
     * sincronizacaoRequest.requestPlano. Calling clear() here therefore also empties the request
     * the task will send, which means no plan will be imported.
     */
    private HashMap<String, String> requestPlano = new HashMap<>();

    private Database database;
    /**
     * True from iniciou until concluido or a cancel or failure. While it is true, the back button
     * only shows a toast.
     */
    private boolean isRunning;
    private boolean podeEnviarFotografiasPorDadosMoveis;
    /**
     * Set once the final callback ends. The start button then navigates to the index screen
     * instead of starting a new run.
     */
    private boolean sincronizado;
    /**
     * Length of the last logo file handed to Glide. A file of the same length is not loaded again.
     */
    private long logotipoImagemLength = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so it applies to the layout inflated below.
        setTheme(R.style.RCampo_SplashWithActionBar);
        super.onCreate(savedInstanceState);

        connectionDetector = new ConnectionDetector(this);
        user = User.instance(this);
        database = user.getDatabase();
        planosManager = new PlanosManager(this);
        sincronizacaoRequest = new SincronizacaoRequest(user);

        setContentView(R.layout.sincronizacao);

        sincronizacaoLogotipo = findViewById(R.id.sinc_logotipo);

        viewParametros = findViewById(R.id.parametros);

        titulo0 = findViewById(R.id.sinc_titulo0);
        tableRow[0] = findViewById(R.id.tableRow0);
        tableRow[1] = findViewById(R.id.tableRow1);
        tableRow[2] = findViewById(R.id.tableRow2);
        tableRow[3] = findViewById(R.id.tableRow3);
        tableRow[4] = findViewById(R.id.tableRow4);

        requestLabels[0] = findViewById(R.id.sinc_label0);
        requestLabels[1] = findViewById(R.id.sinc_label1);
        requestLabels[2] = findViewById(R.id.sinc_label2);
        requestLabels[3] = findViewById(R.id.sinc_label3);
        requestLabels[4] = findViewById(R.id.sinc_label4);

        requestTexts[0] = findViewById(R.id.sinc_text0);
        requestTexts[1] = findViewById(R.id.sinc_text1);
        requestTexts[2] = findViewById(R.id.sinc_text2);
        requestTexts[3] = findViewById(R.id.sinc_text3);
        requestTexts[4] = findViewById(R.id.sinc_text4);

        sincronizacaoViews = SincronizacaoViews.instance(this, user);

        atualizarEfetivos = findViewById(R.id.atualizarEfetivos);
        // Updating all herds is on by default. It is forced off and its row hidden when the
        // project has no animals, and the user setting is kept equal to the checkbox.
        atualizarEfetivos.setChecked(true);
        user.sincronizarTodosOsEfetivos(true);

        if (!user.projectoComAnimais()) {
            atualizarEfetivos.setChecked(false);
            user.sincronizarTodosOsEfetivos(false);
            findViewById(R.id.atualizarEfetivosRow).setVisibility(View.GONE);
        }

        atualizarEfetivos.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                user.sincronizarTodosOsEfetivos(isChecked);
            }
        });

        // Tapping the title text toggles the checkbox. performClick fires the change listener
        // above, so the user setting stays in step.
        findViewById(R.id.atualizarEfetivosTitle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                atualizarEfetivos.performClick();
            }
        });

        globalProgressBar = findViewById(R.id.progressBar);

        buttonIniciar = findViewById(R.id.init);
        buttonIniciar.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // After a finished run the button reads "concluído" and only leaves the screen.
                if(sincronizado) {
                    MenuSideBar
                            .GoToIndex(Sincronizacao.this);

                } else {

                    // The inputs are locked before any dialog opens, so the values captured by
                    // prepareRequestPlano cannot change during the checks.
                    iniciou();

                    for(int i = 0; i < requestTexts.length; i++) {
                        if(requestTexts[i] != null) requestTexts[i].setEnabled(false);
                    }
                    atualizarEfetivos.setEnabled(false);

                    requestPlano = prepareRequestPlano();

                    // Starts the chain: photos over mobile data, then contrasts without a
                    // pregnancy test, then the web service check.
                    verificarFotografiasPorDadosMoveis();
                }
            }
        });

        handler = new Handler() {
            @Override
            @TargetApi(14)
            public void handleMessage(Message msg) {
                Bundle bundle = msg.getData();

                // A missing key falls back to an empty string, zero, -1 or false. A message
                // without "group" therefore matches no case and only reaches the generic message
                // display below.
                String group = bundle.getString("group", "");
                String key = bundle.getString("key", "");
                String action = bundle.getString("action", "");
                int total = bundle.getInt("total",0);
                int total_erros = bundle.getInt("total_erros",0);
                int current = bundle.getInt("current", 0);

                String title = bundle.getString("title", "");
                String message = bundle.getString("message", "");
                int messageType = bundle.getInt("message_type", -1);
                boolean erro = bundle.getBoolean("erro", false);

                // An "end" action whose counter did not reach the total is only logged here. Each
                // group decides on its own what that means.
                if(action.equalsIgnoreCase("end") && current != total) {
                    Logger.me(this.getClass(), "SincronizacaoContador", "Error at " + group + "/" + key);
                }

                switch (group) {
                    // Reply to contrasteVerificarDataPlano. If "import_plano_valido" is missing it
                    // counts as valid, and control moves on to the previous-plan check.
                    case "verificar_data_plano_contraste": {
                        if (bundle.getBoolean("import_plano_valido", true)) {
                            verificarPlanoAnterior();
                            break;
                        }

                        // Dropping the plan request lets the sync go on without importing the
                        // rejected plan. The explanation dialog only appears when both title and
                        // message are present.
                        requestPlano.clear();

                        if (null != title && !title.isEmpty() && null != message && !message.isEmpty()) {
                            AlertDialog.Builder planoInvalido = new AlertDialog.Builder(Sincronizacao.this);
                            planoInvalido.setTitle(title);
                            planoInvalido.setMessage(message);
                            planoInvalido.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            planoInvalido.show();
                        }

                        internalStart();
                        break;
                    }
                    // Web service unreachable, or internalStart found no user. This tears the run
                    // down: it cancels the task, closes the progress tracker with an error,
                    // unlocks the inputs and puts back the start button.
                    case "ws_unavailable": {
                        UIUtil.dismiss(progressDialog);

                        if (null != sincronizacaoTask) {
                            sincronizacaoTask.cancel(true);
                            sincronizacaoTask = null;
                        }
                        if(null != sincronizacaoProgress) {
                            sincronizacaoProgress.withError(true);
                            sincronizacaoProgress.conclude();
                            sincronizacaoProgress.end();
                            sincronizacaoProgress = null;
                        }

                        for(int i = 0; i < requestTexts.length; i++) {
                            if(requestTexts[i] != null) requestTexts[i].setEnabled(true);
                        }
                        atualizarEfetivos.setEnabled(true);

                        AlertDialog.Builder acessoWS = new AlertDialog.Builder(Sincronizacao.this);
                        acessoWS.setTitle(R.string.webservice);

                        if(null != message && !message.isEmpty()) acessoWS.setMessage(message);
                        else  acessoWS.setMessage(R.string.ocorreu_um_erro);

                        acessoWS.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        acessoWS.show();
                        isRunning = false;
                        menuSideBar.setEnable(true);
                        buttonIniciar.setText(R.string.iniciar);
                        buttonIniciar.setVisibility(View.VISIBLE);

                        break;
                    }
                    // Only a run that carries plan parameters first has its plan date checked.
                    // That check uses a task without photo permission, and the reply comes back
                    // under "verificar_data_plano_contraste".
                    case "ws_available":
                        if(null != progressDialog && progressDialog.isShowing()){
                            progressDialog.setMessage(getString(R.string.a_preparar_dados_para_sincronizar));
                        }
                        if (ListUtil.have(requestPlano)) {
                            sincronizacaoTask = new SincronizacaoTask(
                                    Sincronizacao.this,
                                    false,
                                    handler,
                                    user);
                            sincronizacaoTask.contrasteVerificarDataPlano(requestPlano);
                        } else {
                            internalStart();
                        }
                        break;
                    case "callback":
                        // A fresh task, with the photo permission chosen earlier, runs the
                        // callback step.
                        sincronizacaoTask = new SincronizacaoTask(
                                Sincronizacao.this,
                                podeEnviarFotografiasPorDadosMoveis,
                                handler,
                                user);

                        sincronizacaoTask.callback();
                        break;
                    // Parameters are the last group, shown in view 3. When its "callback" key
                    // ends, the whole run is over. The user's error flag becomes true only if
                    // total_erros is above zero, and the bar jumps to its final step 4.
                    case "grupo_parametros":
                        sincronizacaoView = sincronizacaoViews.get(3);
                        sincronizacaoProgress.set(group, sincronizacaoView);
                        sincronizacaoProgress.progress(action, total, current, erro);
                        updateProgress(3);
                        if (null != key && key.equalsIgnoreCase("callback") && action.equalsIgnoreCase("end")) {
                            user.sincronizacaoComErro(total_erros > 0);
                            sincronizacaoProgress.conclude();
                            updateProgress(4);
                            sincronizacaoProgress.end();

                            concluido();

                            sincronizado = true;
                        }
                        break;
                    case "grupo_planos":
                        sincronizacaoView = sincronizacaoViews.get(2);
                        sincronizacaoProgress.set(group, sincronizacaoView);
                        sincronizacaoProgress.progress(action, total, current, erro);
                        updateProgress(2);
                        break;
                    case "grupo_criadores":
                        sincronizacaoView = sincronizacaoViews.get(1);
                        sincronizacaoProgress.set(group, sincronizacaoView);
                        sincronizacaoProgress.progress(action, total, current, erro);
                        updateProgress(1);
                        break;
                    // The first group shown means the run has really begun. The web service dialog
                    // is closed and the progress tracker is created here.
                    case "grupo_enviar_dados":
                        buttonIniciar.setVisibility(View.INVISIBLE);
                        UIUtil.dismiss(progressDialog);

                        sincronizacaoView = sincronizacaoViews.get(0);

                        if (sincronizacaoProgress == null) {
                            sincronizacaoProgress = new SincronizacaoProgress(group, sincronizacaoView);
                        }

                        // At "callstart" start, the user is marked as synced-with-error. Only the
                        // final parameters callback can clear that flag.
                        if(key.equalsIgnoreCase("callstart")) {
                            // Start
                            if(action.equalsIgnoreCase("start")) {
                                user.sincronizacaoComErro(true);
                            }
                            // End
                            if(action.equalsIgnoreCase("end") && total != current) {

                                sincronizacaoTask.cancel(true);
                                sincronizacaoProgress.progress(action, total, current, true);
                                sincronizacaoProgress.conclude();
                                sincronizacaoProgress.end();

                                menuSideBar.setEnable(true);
                                atualizarEfetivos.setEnabled(true);

                                AlertDialog.Builder builder = new AlertDialog.Builder(Sincronizacao.this);
                                builder.setCancelable(false);
                                builder.setTitle(R.string.erro);
                                builder.setMessage(R.string.acesso_nao_autorizado);
                                builder.setPositiveButton(R.string.login,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();

                                                Intent intent = new Intent(Sincronizacao.this, Login.class);
                                                intent.putExtra("tipo_pedido", 2);
                                                intent.putExtra("username", user.getUsername());

                                                startActivity(intent);
                                                finish();
                                            }
                                        });
                                builder.setNegativeButton(R.string.cancelar,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();

                                                MenuSideBar.GoToIndex(Sincronizacao.this);
                                                finish();
                                            }
                                        });
                                builder.show();
                                // The return skips the generic message display below, so only the
                                // login dialog is shown.
                                return;
                            }
                        }
                        sincronizacaoProgress.set(group, sincronizacaoView);
                        sincronizacaoProgress.progress(action, total, current, erro);
                        updateProgress(0);
                        break;
                    // For this group the message field carries the logo file path, not text for
                    // the user.
                    case "set_logotipo":
                        if (null != message && !message.isEmpty()) {
                            setLogotipoImagem(message);
                        }
                        break;
                }

                // Shown after the group handling, for any group. Type 0 is a short toast, 1 an OK
                // dialog titled with the given title or the screen name, and 2 replaces the
                // progress description. The default of -1 shows nothing.
                if (null != message && !message.isEmpty() && messageType >= 0) {

                    switch(messageType) {
                        case 0:
                            Toast.makeText(
                                    Sincronizacao.this,
                                    message,
                                    Toast.LENGTH_SHORT)
                                    .show();
                            break;
                        case 1:
                            AlertDialog.Builder builder = new AlertDialog.Builder(Sincronizacao.this);
                            if (null != title && !title.isEmpty()) {
                                builder.setTitle(title);
                            } else {
                                builder.setTitle(R.string.sincronizacao);
                            }
                            builder.setMessage(message);
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.show();
                            break;
                        case 2:
                            if (null != sincronizacaoProgress) {
                                sincronizacaoProgress.setDescricao(message);
                            }
                            break;
                    }
                }
            }
        };

        // Must run after the input views are looked up above. The side menu is found after it and
        // used by any later teardown.
        initSynchronizationFields();

        menuSideBar = (MenuSideBar) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        menuSideBar.initialize(this);

        Bundle bundle = getIntent().getExtras();
        // hasExtra being true means the extras Bundle is not null. An automatic run skips the
        // photo, contrast, web service and plan checks, and podeEnviarFotografiasPorDadosMoveis
        // keeps its default of false.
        if(getIntent().hasExtra("auto_sync") && bundle.getBoolean("auto_sync")) {
            menuSideBar.setMenuVisibility(false);
            internalStart();
        } else {
            menuSideBar.setMenuVisibility(true);
        }
    }

    /**
     * Moves straight on to the web service check when there are no such contrast records.
     * Otherwise it lists them and offers two choices: clear the test request on each record, or
     * continue without changes.
     */
    private void verificarContrasteSemTestePrenhez() {
        if (0 == sincronizacaoRequest.contrasteSemTestePrenhez.size()) {
            verificarWebService();
            return;
        }

        String message = getString(R.string.continua_a_pretender_registar_pedido_de_teste);
        message += "\n\n" + getString(R.string.se_sim_o_contraste_nao_sera_enviado);

        AlertsDialogList alertsDialogList = new AlertsDialogList(this, R.string.teste_prenhez);

        alertsDialogList.setCancelable(false);
        alertsDialogList.setMessage(message);
        // Each listed record is shown by its expl and data_acont fields.
        alertsDialogList.addTextFormat("{expl} {data_acont}");
        alertsDialogList.fetch(sincronizacaoRequest.contrasteSemTestePrenhez);
        alertsDialogList.addPositiveButton(R.string.nao_pedir_testes, new AlertsDialogInterface.OnClickListener() {
            @Override
            public boolean onClick(View view, int which) {

                ContentValues fields = new ContentValues();
                // Setting campo95 to false in planos drops the pregnancy test request for each
                // matching row.
                fields.put("campo95", false);

                for(Record contrasteSemTestePrenhez : sincronizacaoRequest.contrasteSemTestePrenhez) {
                    // Rows are matched on criador, expl, tipo and data_acont. tipo is read as an
                    // int and left unquoted, and the text values are escaped through sqlLiteral.
                    String whereClause = "criador = " + sqlLiteral(contrasteSemTestePrenhez.getOpt("criador")) + " AND " +
                            "expl = " + sqlLiteral(contrasteSemTestePrenhez.getOpt("expl")) + " AND " +
                            "tipo = " + contrasteSemTestePrenhez.getAsInt("tipo") + " AND " +
                            "data_acont = " + sqlLiteral(contrasteSemTestePrenhez.getOpt("data_acont"));

                    database.update("planos", whereClause, fields);
                }

                // Reloads the request's records so the update just made is part of what gets
                // synced.
                sincronizacaoRequest.fetchRegistos();
                verificarWebService();

                return false;
            }
        });
        alertsDialogList.addNeutralButton(R.string.nao_enviar_contraste, new AlertsDialogInterface.OnClickListener() {
            @Override
            public boolean onClick(View view, int which) {
                verificarWebService();
                return false;
            }
        });
        alertsDialogList.show();
    }

    /**
     * Shows a cancelable progress dialog and starts the availability check from its onShow
     * listener, so the task begins only once the dialog is visible. The answer returns to the
     * Handler as "ws_available" or "ws_unavailable".
     */
    private void verificarWebService() {
        buttonIniciar.setVisibility(View.INVISIBLE);

        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setTitle(R.string.sincronizacao);
        progressDialog.setMessage(getString(R.string.a_verificar_acesso_a_internet));
        progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancelar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // Cancelling at any point during this dialog stops the current task and puts the screen
        // back into its idle, editable state.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(null != sincronizacaoTask) {
                    sincronizacaoTask.cancel(true);
                }
                isRunning = false;
                for(int i = 0; i < requestTexts.length; i++) {
                    if(requestTexts[i] != null) requestTexts[i].setEnabled(true);
                }
                atualizarEfetivos.setEnabled(true);
                menuSideBar.setEnable(true);
                buttonIniciar.setText(R.string.iniciar);
                buttonIniciar.setVisibility(View.VISIBLE);
                dialog.dismiss();
            }
        });

        progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                sincronizacaoTask = new SincronizacaoTask(
                        Sincronizacao.this,
                        false,
                        handler,
                        user);

                sincronizacaoTask.checkIfWebServiceIsAvailable();
            }
        });

        if(null != progressDialog && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Asks only when the device is on a mobile connection and at least one photo has is_online =
     * 0. Otherwise photos are allowed. Either dialog answer continues to the contrast check.
     */
    private void verificarFotografiasPorDadosMoveis() {
        podeEnviarFotografiasPorDadosMoveis = false;

        int totalFotosPorEnviar = database.getInt("SELECT COUNT(*) AS total FROM dados_fotografias WHERE is_online = 0");

        if (connectionDetector.getCurrentConnection().isOnMobileConnection() &&
                0 < totalFotosPorEnviar) {

            UIUtil.dismiss(progressDialog);

            AlertDialog.Builder mobileData = new AlertDialog.Builder(Sincronizacao.this);
            mobileData.setCancelable(false);
            mobileData.setTitle(R.string.fotografias);
            mobileData.setMessage(R.string.permite_que_as_fotografias_sejam_enviadas_por_dados_moveis);
            mobileData.setPositiveButton(R.string.sim,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            podeEnviarFotografiasPorDadosMoveis = true;

                            verificarContrasteSemTestePrenhez();
                        }
                    });
            mobileData.setNegativeButton(R.string.enviar_mais_tarde,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            podeEnviarFotografiasPorDadosMoveis = false;

                            verificarContrasteSemTestePrenhez();
                        }
                    });
            mobileData.show();
        } else {
            podeEnviarFotografiasPorDadosMoveis = true;

            verificarContrasteSemTestePrenhez();
        }
    }

    /**
     * Builds the parameter rows from parametros_sinc for the user's project and entity, in ordem
     * order. With no such rows, or no authenticated user, the parameter area stays hidden and the
     * entity logo is shown instead.
     */
    private void initSynchronizationFields() {
        Records records = null;

        if(user.isAuthenticated()) {
            String sql = "SELECT * FROM parametros_sinc " +
                    "WHERE proj = " + sqlLiteral(user.getProjeto()) + " " +
                    "AND enti = " + sqlLiteral(user.getEntidade()) + " " +
                    "ORDER BY ordem ASC";

            records = database.query(sql);
        }

        if(Database.have(records)) {
            Record first = records.get(0);
            // The heading is replaced only when the first record's title reads as true. The
            // current heading text is the fallback value.
            if(first.getAsBoolean("title")) {
                titulo0.setText(first.get("title", titulo0.getText().toString()));
            }

            int i, itop = tableRow.length;

            sincronizacaoLogotipo.setVisibility(View.GONE);
            viewParametros.setVisibility(View.VISIBLE);

            for (Record record : records) {
                // indexOf gives the row slot. Records past the fifth are ignored.
                i = records.indexOf(record);

                if(i >= itop) break;

                String label = record.get("label");
                String nome = record.get("nome");
                String tipo = record.get("tipo");

                TextView requestLabel;
                AutoCompleteTextView requestText;

                tableRow[i].setVisibility(View.VISIBLE);

                requestLabel = requestLabels[i];
                requestLabel.setText(label);

                requestText = requestTexts[i];
                final AutoCompleteTextView editTextData = requestText;

                // The tag "sinc_" plus nome is the key that prepareRequestPlano later puts into
                // the request map.
                requestText.setTag("sinc_" + nome);
                requestText.setAllCaps(true);

                switch (tipo) {
                    case "date":
                        // Date inputs take no keyboard. Tapping the clear icon empties the field,
                        // and any other tap opens a date picker.
                        requestText.setFocusableInTouchMode(false);
                        requestText.setHint(getString(R.string.input_date));
                        TextViewUtil.setCompoundDrawablesRelativeWithIntrinsicBounds(requestText, R.drawable.icons8_calendar_filled_16, 0, R.drawable.places_ic_clear, 0);
                        requestText.setCompoundDrawablePadding(5);
                        requestText.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_UP) {
                                    if(TextViewUtil.isTouchToClearText(view, event)) {
                                        editTextData.getText().clear();
                                        return true;
                                    }

                                    DateTimeBase dateTimeBase = DateTimeLocal.instance();
                                    // set up the datepicker dialog
                                    DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                                            new DatePickerDialog.OnDateSetListener() {
                                                @Override
                                                public void onDateSet(DatePickerDialog view, int year, int month, int dayOfMonth) {
                                                    DateTimeBase dateTimeBase = DateTimeLocal.instance();

                                                    // The picker counts months from 0 while DateTimeBase
                                                    // counts from 1. Picking March gives month 2, which
                                                    // is stored as 3.
                                                    dateTimeBase.setDate(year, (month + 1), dayOfMonth);

                                                    String value = dateTimeBase.str().date();

                                                    editTextData.setText(value);

                                                    view.dismiss();
                                                }
                                            },
                                            dateTimeBase.year(), dateTimeBase.month() - 1, dateTimeBase.day()
                                            );

                                    // The minimum date is the day the picker opens, so past dates
                                    // cannot be chosen.
                                    datePickerDialog.setMinDate(dateTimeBase.toCalendar());
                                    datePickerDialog.showNow(getSupportFragmentManager(), "DatePickerDialog");
                                    editTextData.clearFocus();
                                    return true;
                                }
                                return false;
                            }
                        });
                        break;
                    case "text":
                    default:
                        // The "exploracao" input autocompletes criador and exploracao pairs. Its
                        // dropdown is shifted left by 45% of the screen width, so on a 1080-pixel
                        // screen the offset is -486.
                        if(nome.equals("exploracao")) {
                            new SincronizacaoInputCriadores().compose(requestText);

                            DisplayMetrics displayMetrics = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                            int width = displayMetrics.widthPixels;
                            double offset = width * 0.45;
                            offset = 0 - offset;
                            int offsetIntValue = Double.valueOf(offset).intValue();
                            requestText.setDropDownHorizontalOffset(offsetIntValue);

                            requestText.setHint(getString(R.string.input_write_to_define2, "exploração"));
                        } else {
                            Keyboard.addSimpleTextCleaner(requestText);
                        }
                        break;
                }

            }
        } else {
            setLogotipoImagem(user.getEntidadeLogotipo());
        }
    }

    /**
     * Only moves the bar forward. For example, when the bar is at 2, calls with 1 or 2 do nothing.
     * Each step animates from the current value to the new one over 1000 ms.
     */
    private void updateProgress(int value) {
        if(null != globalProgressBar && globalProgressBar.getProgress() < value) {
            animation = ObjectAnimator.ofInt(
                    globalProgressBar,
                    "progress",
                    globalProgressBar.getProgress(),
                    value);
            animation.setDuration(1000);
            animation.setInterpolator(new FastOutLinearInInterpolator());
            animation.start();
            globalProgressBar.setProgress(value);
        }
    }

    /**
     * Checks whether the requested exploracao and tipo already have a plan in planos. If that plan
     * has synced data (status_sync = 1), the import is refused. If it has none, the user may
     * delete it and import the new one. In every other case it goes straight to internalStart.
     */
    private void verificarPlanoAnterior() {
        String expl = requestPlano.get("sinc_exploracao");
        String dataAcont = requestPlano.get("sinc_data_acont");
        String tipo = requestPlano.get("sinc_tipo");
        Record stats = null;
        String tipoNumero = null;

        if (null != tipo) {
            try {
                // tipo is put into the SQL unquoted, so it must parse as a number. "0700" becomes
                // "700", and a non-numeric tipo skips the query entirely.
                tipoNumero = String.valueOf(Long.parseLong(tipo));
            } catch (NumberFormatException e) {
                tipoNumero = null;
            }
        }

        if (null != expl && null != tipoNumero) {
            String sql = ""
                    + "SELECT p.expl, MAX(p.data_acont) as data_acont, COUNT(d._id) as total "
                    + "FROM planos as p "
                    + "LEFT JOIN dados as d on "
                    + "p.criador = d.criador and "
                    + "p.expl = d.expl and "
                    + "p.tipo = d.tipo and "
                    + "p.data_acont = d.data_acont and "
                    + "p.animal = d.animal and "
                    + "d.status_sync = 1 "
                    + "WHERE p.expl = " + sqlLiteral(expl) + " AND p.tipo = " + tipoNumero + " GROUP BY p.expl";

            stats = database.simple(sql);
        }

        // When no plan rows match, GROUP BY returns no row, and the sync simply starts.
        if (null != stats && 0 < stats.size()) {
            int total = stats.getAsInt("total");
            String dataAnterior = stats.getAsDateTimeLocal("data_acont").str().date();
            if (null == dataAnterior || dataAnterior.isEmpty()) {
                dataAnterior = getString(R.string.desconhecido);
            }
            // Any synced data rows block the new plan. Continuing clears the plan request, so the
            // rest of the sync still runs.
            if (0 < total) {
                //verificar se existe dados de planeamento anterior, problemas de importação.
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setCancelable(false);
                adb.setTitle(titulo0.getText().toString());
                adb.setMessage(
                        getString(R.string.nao_e_possivel_importar_novo_plano, expl, dataAnterior)
                );
                adb.setPositiveButton(R.string.continuar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPlano.clear();
                        dialog.dismiss();
                        internalStart();
                    }
                });
                adb.show();
            } else {
                // Já existem planos na exploração: permitir eliminá-los e importar o plano do servidor
                if (null != expl && !expl.isEmpty() &&
                        null != dataAcont && !dataAcont.isEmpty()) {
                    String msg = getString(R.string.ja_existe_o_plano_na_exploracao_para_o_dia, expl, dataAnterior);
                    msg += "\n\n";
                    msg += getString(R.string.pretende_eliminar_importar_novo_plano, dataAcont);
                    AlertDialog.Builder adb = new AlertDialog.Builder(this);
                    adb.setTitle(titulo0.getText().toString());
                    adb.setMessage(msg);
                    adb.setPositiveButton(getString(R.string.eliminar_e_importar_plano_para_data, dataAcont),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    planosManager.eliminarPlano(
                                        requestPlano.get("sinc_exploracao"),
                                        requestPlano.get("sinc_tipo")
                                    );
                                    dialog.dismiss();
                                    internalStart();
                                }
                            });
                    adb.setNegativeButton(R.string.nao_importar_novo_plano,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPlano.clear();
                                dialog.dismiss();
                                internalStart();
                            }
                        });
                    adb.show();
                } else {
                    internalStart();
                }
            }
        } else {
            internalStart();
        }
    }

    /**
     * Needs an authenticated user. Without one it posts "ws_unavailable", so the same Handler
     * teardown restores the screen.
     */
    private void internalStart() {
        if(null != user && user.isAuthenticated()) {
            Logger.me(this.getClass(), "internalStart", "Iniciou com user " + user.getUsername());
            Integer totalCriadores = database.getTotal("criadores");
            // With no criadores stored yet, the user is warned that this first sync will be slow.
            if(totalCriadores.compareTo(0) == 0) {
                Toast.makeText(this, R.string.sincronizacao_lenta, Toast.LENGTH_LONG).show();
            }
            iniciou();
            sincronizacaoTask = new SincronizacaoTask(
                    Sincronizacao.this,
                    podeEnviarFotografiasPorDadosMoveis,
                    handler,
                    user);
            sincronizacaoTask.requestPlano(requestPlano);
            sincronizacaoTask.with(sincronizacaoRequest);
            sincronizacaoTask.sincronizar();
        } else {
            Logger.me(this.getClass(), "internalStart", "Falhou, sem user");
            Message msg = handler.obtainMessage();
            msg.getData().putString("group", "ws_unavailable");
            handler.sendMessage(msg);
        }
    }

    /**
     * Wraps a value in single quotes and doubles any quote inside, so O'Neil becomes 'O''Neil'. A
     * null value becomes the text 'null'.
     */
    private static String sqlLiteral(Object value) {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
     * Marks the run as busy. The back button, side menu and start button stay blocked until
     * concluido or a teardown.
     */
    private void iniciou() {
        isRunning = true;
        menuSideBar.setEnable(false);
        buttonIniciar.setText(R.string.iniciar);
        buttonIniciar.setVisibility(View.INVISIBLE);
    }

    private void concluido() {
        isRunning = false;
        menuSideBar.setEnable(true);
        buttonIniciar.setText(R.string.concluido);
        buttonIniciar.setVisibility(View.VISIBLE);
    }

    /**
     * Clears and refills the request's plan map from the visible rows, and returns that same map
     * object.
     */
    private HashMap<String, String> prepareRequestPlano() {

        sincronizacaoRequest.requestPlano.clear();

        if (0 >= tableRow.length) return sincronizacaoRequest.requestPlano;

        for(int i = 0; i < tableRow.length; i++) {

            // Rows hidden because no parameter filled them are skipped.
            if (!tableRow[i].isShown()) continue;

            String tag = requestTexts[i].getTag().toString();
            String text = requestTexts[i].getText().toString();

            // The exploracao text must read "criador, exploracao". For example, "123, ABC" gives
            // sinc_criador=123 and sinc_exploracao=ABC. Text without a comma adds neither key.
            if(tag.equalsIgnoreCase("sinc_exploracao")) {
                String criador = null;
                String exploracao = null;
                String[] expl = text.split(",");

                if (expl.length >= 2) {
                    criador = TextUtil.trim(expl[0]);
                    exploracao = TextUtil.trim(expl[1]);
                }

                if (null != criador && null != exploracao) {
                    sincronizacaoRequest.requestPlano.put("sinc_criador", criador);
                    sincronizacaoRequest.requestPlano.put("sinc_exploracao", exploracao);
                }
            } else if(!tag.isEmpty() && !text.isEmpty()) {
                sincronizacaoRequest.requestPlano.put(tag, text);
            }
        }

        // Only a non-empty request gets a plan tipo: 700 for the "apcrf" project and 710 for
        // "contrastes".
        if (0 < sincronizacaoRequest.requestPlano.size() && user.isProject("apcrf")) {
            sincronizacaoRequest.requestPlano.put("sinc_tipo", String.valueOf(700));
        } else if (0 < sincronizacaoRequest.requestPlano.size() && user.isProject("contrastes")) {
            sincronizacaoRequest.requestPlano.put("sinc_tipo", String.valueOf(710));
        }

        return sincronizacaoRequest.requestPlano;
    }

    /**
     * Loads the logo only when the view exists and the path names a file whose length differs from
     * the last file loaded.
     */
    public void setLogotipoImagem(String url) {
        File file = null;

        if(null != sincronizacaoLogotipo) {
            file = FileUtil.toFile(url);
        }
        if (FileUtil.isFile(file) && file.length() != logotipoImagemLength) {
            GlideMe.with(this, file, R.drawable.logotipo, sincronizacaoLogotipo, true);
            logotipoImagemLength = file.length();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        ControlTime.with(this);
    }

    /**
     * Closing this screen hands control back to automatic synchronization for the same user.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        SincronizacaoAutomatica.instance(this, user);
        SincronizacaoAutomatica.resume();
    }

    /**
     * While a run is active, back only shows a wait message. Otherwise it returns to the index
     * screen.
     */
    @Override
    public void onBackPressed() {
        if (isRunning) {
            Toast.makeText(this, R.string.aguarde_que_a_sincronizacao_termine, Toast.LENGTH_SHORT).show();
        } else {
            MenuSideBar.GoToIndex(this);
        }
    }
}
