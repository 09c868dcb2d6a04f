/*
 * Runs the sign-in screen and the first data synchronisation for a user. A tap on the login button
 * first checks permissions and validates the fields. It then shows a progress dialog and starts a
 * SincronizacaoTask to probe the web service. Each later step is driven by the Bundle messages
 * that tasks post back to the shared handler: service available or not, login result, then
 * per-group sync progress. Those messages end by opening Splash with the username and token. The
 * animacao, user and sincronizacaoProgress fields are shared between the click path and the
 * handler, so each step replaces the task started by the one before it.
 */
package com.belreza.rcampo2.activities.login;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.AccountGeneral;
import com.belreza.rcampo2.account.Const;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.Splash;
import com.belreza.rcampo2.lib.permissions.Permissions;
import com.belreza.rcampo2.lib.sincronizacao.SincronizacaoProgress;
import com.belreza.rcampo2.lib.sincronizacao.SincronizacaoTask;
import com.belreza.rcampo2.lib.sincronizacao.SincronizacaoView;
import com.belreza.rcampo2.lib.sincronizacao.SincronizacaoViews;
import com.belreza.rcampo2.lib.ui.keyboard.Keyboard;
import com.belreza.rcampo2.lib.util.GlideMe;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.UIUtil;
import com.belreza.rcampo2.lib.util.log.Logger;

/**
 * Has two layouts in one screen: formLogin for the credentials and sincronizacao for the per-group
 * progress list; only one is visible at a time once a login succeeds.
 */
public class Login extends AppCompatActivity {

    /**
     * Authenticated user taken from the login result message; the "callback" and
     * "grupo_parametros" steps reuse it, so it must be set before they arrive.
     */
    private User user;
    /**
     * Values seeded from saved state or launch extras and written into the fields in onCreate;
     * later reads use the EditTexts, not these.
     */
    private String username, password;
    /**
     * Kind of request: 0 normal login, 1 switching to another user, 2 re-authenticating the
     * current user with the username locked; other values get none of the onCreate setup.
     */
    private int        tipoPedido;
    private EditText   loginUsername, loginPassword;
    private TextView   loginTitulo;
    private TextView   sincronizacaoTitulo;
    private TextView   registar;
    private ImageView  logotipo;
    private View       formLogin;
    private View       sincronizacao;
    private CheckBox   atualizarEfetivos;
    private Button     loginButton;
    /**
     * Created anew for each web-service check and dismissed by the handler once a result arrives,
     * or in onDestroy.
     */
    private ProgressDialog progressDialog;

    /**
     * Most recently started task; every step replaces it, and isTaskRunning and onDestroy look
     * only at this one.
     */
    private SincronizacaoTask animacao;

    /**
     * Obtained at field initialisation, bound to this activity before onCreate runs.
     */
    private Permissions permissions = Permissions.Instance(this);

    /**
     * Progress tracker for the sync list; created by the first "grupo_enviar_dados" message and
     * dropped when the web service is unavailable.
     */
    private SincronizacaoProgress  sincronizacaoProgress;
    private SincronizacaoViews     sincronizacaoViews;
    /**
     * Row currently being updated; reassigned by each group message from the list in
     * sincronizacaoViews.
     */
    private SincronizacaoView      sincronizacaoView;

    /**
     * Stores the typed credentials and request type under the same keys restoreInstanceState
     * reads, so a recreated screen keeps its input.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("username", loginUsername.getText().toString());
        savedInstanceState.putString("password", loginPassword.getText().toString());
        savedInstanceState.putInt("tipo_pedido", tipoPedido);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Reads username, password and tipo_pedido, defaulting to "", "" and 0 when a key is missing;
     * with no bundle and no extras the fields keep their prior values.
     */
    public void restoreInstanceState(Bundle savedInstanceState) {
        // On a first launch there is no saved state, so the launching intent's extras are used
        // instead.
        if (savedInstanceState == null)
            if (getIntent() != null)
                savedInstanceState = getIntent().getExtras();
        if (savedInstanceState != null) {
            username = savedInstanceState.getString("username", "");
            password = savedInstanceState.getString("password", "");
            tipoPedido = savedInstanceState.getInt("tipo_pedido", 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be applied before super.onCreate and setContentView so the inflated views
        // pick it up.
        setTheme(R.style.RCampo_SplashWithActionBar);
        super.onCreate(savedInstanceState);

        // Runs before the fields are filled below, so username and password already hold the
        // restored values.
        restoreInstanceState(savedInstanceState);

        setContentView(R.layout.login);

        sincronizacao = findViewById(R.id.sinc_inicial);
        sincronizacaoTitulo = (TextView) findViewById(R.id.sinc_inicial_titulo);
        formLogin = findViewById(R.id.login_form);
        loginTitulo = (TextView) findViewById(R.id.login_titulo);
        loginUsername = (EditText) findViewById(R.id.username);
        loginPassword = (EditText) findViewById(R.id.password);
        loginButton = (Button) findViewById(R.id.login);
        registar = (TextView) findViewById(R.id.registar);
        logotipo = (ImageView) findViewById(R.id.logoTipo);
        atualizarEfetivos = (CheckBox) findViewById(R.id.atualizarEfetivos);

        // Lets a tap on the label toggle the checkbox by forwarding the click to it.
        findViewById(R.id.atualizarEfetivosTitle).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                atualizarEfetivos.performClick();
            }
        });

        // layout sincronizacao
        // ==========================================================

        // views dos grupos a sincronizar
        sincronizacaoViews = SincronizacaoViews.instance(this);
        // Row 0 is the "grupo_enviar_dados" row; the handler maps rows 1, 2 and 3 to criadores,
        // planos and parametros.
        sincronizacaoViews.get(0).title.setText(R.string.receber_utilizador);

        // ==========================================================

        loginUsername.setText(username);
        loginPassword.setText(password);

        // listener to username/password clear icon
        View.OnTouchListener onTouchListenerClear = new View.OnTouchListener() {
            // Clearing the username also empties the password, since a new user needs a new
            // password; the password icon clears only its own field.
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Only ACTION_DOWN is handled. The touch counts as hitting the clear icon when its
                // X within the field lies within the icon's width from its right edge. For example,
                // with getWidth() at 1000 and a 48 px icon, x ≥ 952 clears the field.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (view != null && view instanceof EditText) {
                        EditText editText = (EditText) view;
                        Drawable clearIcon = editText.getCompoundDrawables()[2];
                        if (clearIcon != null && (event.getX() >= (editText.getWidth() - clearIcon.getBounds().width()))) {
                            switch (editText.getId()) {
                                case R.id.username:
                                    loginUsername.getText().clear();
                                    loginPassword.getText().clear();
                                    break;
                                case R.id.password:
                                    loginPassword.getText().clear();
                                    break;
                            }
                            // Focus returns to the touched field so the user can type again right
                            // away.
                            editText.requestFocus();
                        }
                    }
                }
                // Returning false lets the EditText still handle the touch as usual, for example
                // to place the cursor.
                return false;
            }
        };

        // Hides the keyboard from both fields because either one may hold focus.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Keyboard.hide(loginUsername);
                Keyboard.hide(loginPassword);

                // Ignores taps while a task is running, so a second tap cannot start a parallel
                // check or login.
                if (!isTaskRunning())
                    login();

            }
        });

        registar.setMovementMethod(LinkMovementMethod.getInstance());
        // Wraps the label's own text in a link to the contacts page; the LinkMovementMethod set
        // above is what makes the link open on tap.
        registar.setText(Html.fromHtml("<a href='" + AccountGeneral.RCAMPO_WEBSITE_CONTACTOS + "'>" + registar.getText() + "</a>"));

        // For each mode this sets the title, the clear icons and the first focus. The focus goes
        // to the first field still empty, or to the button when both are filled.
        switch (tipoPedido) {
            // pedido de autenticacao por causa de um novo utilizador
            case 1:
                loginTitulo.setText(R.string.pedido_mudar_utilizador);

                // Clear icon sits at the end position; the touch listener reads it as compound
                // drawable index 2.
                loginUsername.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.places_ic_clear, 0);
                loginUsername.setOnTouchListener(onTouchListenerClear);

                loginPassword.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.places_ic_clear, 0);
                loginPassword.setOnTouchListener(onTouchListenerClear);

                if (username != null && !username.isEmpty()) {
                    if (password == null || password.isEmpty())
                        loginPassword.requestFocus();
                    else
                        loginButton.requestFocus();
                } else
                    loginUsername.requestFocus();
                break;
            // pedido de autenticacao do utilizador atual
            case 2:
                loginTitulo.setText(R.string.autenticar);

                // The username is fixed for re-authentication, so it gets no clear icon and cannot
                // take focus.
                loginUsername.setEnabled(false);
                loginUsername.setFocusable(false);

                if (password == null || password.isEmpty())
                    loginPassword.requestFocus();
                else
                    loginButton.requestFocus();

                loginPassword.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.places_ic_clear, 0);
                loginPassword.setOnTouchListener(onTouchListenerClear);
                break;

            // pedido normal de autenticacao

            case 0:
                loginTitulo.setText(R.string.login_titulo);

                loginUsername.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.places_ic_clear, 0);
                loginUsername.setOnTouchListener(onTouchListenerClear);

                loginPassword.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.places_ic_clear, 0);
                loginPassword.setOnTouchListener(onTouchListenerClear);

                // Example: username "ana" restored with an empty password puts focus on the
                // password field.
                if (username != null && !username.isEmpty()) {
                    if (password == null || password.isEmpty())
                        loginPassword.requestFocus();
                    else
                        loginButton.requestFocus();
                } else
                    loginUsername.requestFocus();
                break;
        }

    }

    /**
     * Actual login happens only when the minimal permissions are granted; on denial or cancel the
     * screen just stays as it is.
     */
    private void login() {
        Keyboard.hide(this);
        permissions.check(Const.REQUEST_PERMISSIONS.MINIMAL, new Permissions.Listener() {
            @Override
            public void onGranted() {
                internalLogin();
            }

            @Override
            public void onDenied() {
                // nada a fazer
            }

            @Override
            public void onCancel() {

            }

            @Override
            public boolean shouldRecheck(String permission) {
                // Always asks for a re-check of each permission.
                return true;
            }

        });
    }

    /**
     * Validates both fields and marks every empty one with an error; the web-service check starts
     * only when both are filled.
     */
    private void internalLogin() {
        loginUsername.setError(null);
        loginPassword.setError(null);
        String _username = loginUsername.getText().toString();
        String _password = loginPassword.getText().toString();
        // When the username is locked (type 2) it cannot take focus, so focus is left for the
        // password check below.
        if (_username == null || _username.isEmpty()) {
            loginUsername.setError(getString(R.string.invalido));
            if (tipoPedido != 2)
                loginUsername.requestFocus();
        }
        if (_password == null || _password.isEmpty()) {
            loginPassword.setError(getString(R.string.invalida));
            // With both fields empty in a normal login, the username keeps focus because its check
            // ran first; the password takes focus only when the username is filled or locked.
            if (    _username != null && !_username.isEmpty()
                    ||
                    tipoPedido == 2
                    )
                loginPassword.requestFocus();
        }
        if (    _username != null && !_username.isEmpty()
                &&
                _password != null && !_password.isEmpty()
                ) {
            checkIfWebServiceIsAvailable();
        }

    }

    /**
     * Receives every message from the SincronizacaoTask instances on the main thread, so it may
     * touch views. Each message carries its step in "group", and optionally a user notice in
     * "message_type"/"message".
     */
    private Handler handler = new Handler() {

        @Override
        @TargetApi(14)
        public void handleMessage(Message msg) {
            Bundle bdl = msg.getData();
            String group = bdl.getString("group", "");
            String key = bdl.getString("key", "");
            String action = bdl.getString("action", "");
            // Missing "total" and "current" both read as 0, so messages without counts pass the
            // end check below.
            int progress_max = bdl.getInt("total");
            int progress = bdl.getInt("current");
            // Defaults to -1, meaning no notice; 0 shows a toast, 1 a dialog, 2 a description on
            // the progress row.
            int progress_close = bdl.getInt("message_type", -1);
            String progress_close_title = bdl.getString("title");
            String progress_close_msg = bdl.getString("message");
            boolean erroSincronizacao = bdl.getBoolean("erro", false);

            AlertDialog.Builder dialog;

            // verificar se houve falha no envio de algum grupo
            if (action.equalsIgnoreCase("end")) {
                // Logs a group that ended short of its total, for example current 8 of total 10.
                if (progress != progress_max) {
                    Logger.me(getClass(), "SincronizacaoContador", "Error at " + group + "/" + key);
                }
            }

            switch (group) {
                // Service reachable: the same progress dialog is reused and a new task logs in
                // with the current field values; its result comes back as "login_success" or
                // "login_error".
                case "ws_available":
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.setMessage(getString(R.string.a_validar_autenticacao));
                    }
                    String _username = loginUsername.getText().toString();
                    String _password = loginPassword.getText().toString();
                    User _user = new User(Login.this, _username, null);
                    // Replaces the probing task in animacao with the login task.
                    animacao = new SincronizacaoTask(Login.this, false, handler, _user);
                    animacao.login(_username, _password);
                    break;
                // Service unreachable: stops any task and marks the progress list as failed. A
                // dialog then shows the task's message, or a generic one when it is empty.
                case "ws_unavailable":

                    // fechar tarefa de sincronizacao porque a ligacao ao ws nao esta operacional
                    if (animacao != null) {
                        animacao.cancel(true);
                        animacao = null;
                    }

                    // colocar a barra de progresso na lista de sincronizacao no estado negativo
                    if (sincronizacaoProgress != null) {
                        sincronizacaoProgress.withError(true);
                        sincronizacaoProgress.conclude();
                        sincronizacaoProgress.end();
                        sincronizacaoProgress = null;
                    }

                    dialog = new AlertDialog.Builder(Login.this);
                    dialog.setTitle(R.string.webservice);
                    if (progress_close_msg != null && !progress_close_msg.isEmpty()) {
                        dialog.setMessage(progress_close_msg);
                    } else {
                        dialog.setMessage(R.string.ocorreu_um_erro_na_comunicacao);
                    }
                    // Pressing OK brings back the credentials form and hides the sync list so the
                    // user can try again.
                    dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {

                            // activar o controlo da sincronizacao de efetivos
                            atualizarEfetivos.setEnabled(true);
                            formLogin.setVisibility(View.VISIBLE);
                            sincronizacao.setVisibility(View.GONE);

                            arg0.dismiss();
                        }
                    });

                    dialog.show();
                    // The progress dialog is dismissed only after the error dialog is built and
                    // shown.
                    UIUtil.dismiss(progressDialog);
                    break;
                case "login_success":
                case "login_error":
                    // Both groups are handled alike; the outcome depends on the User in msg.obj
                    // and its isAuthenticated flag, not on the group name. When msg.obj is not a
                    // User, the previous user is kept.
                    UIUtil.dismiss(progressDialog);

                    // verificar se e uma autenticacao valida
                    if (msg.obj != null && msg.obj instanceof User)
                        user  = (User) msg.obj;
                    // A missing or unauthenticated user gets an invalid-credentials dialog and
                    // stays on the form.
                    if (user == null || !user.isAuthenticated()) {
                        dialog = new AlertDialog.Builder(Login.this);
                        dialog.setTitle(R.string.login);
                        dialog.setMessage(R.string.o_utilizador_ou_password_estao_invalidos);
                        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                arg0.dismiss();
                            }
                        });
                        dialog.show();
                    } else {

                        // An account already on the device, found as three entries with a
                        // non-empty first, skips the sync and goes straight to Splash.
                        String[] jaSincronizado = User.getAccountByUsername(Login.this, user.getUsername());
                        if (jaSincronizado != null && jaSincronizado.length == 3 && TextUtil.have(jaSincronizado[0])) {
                            user.register();

                            Bundle b = new Bundle();
                            b.putString("username", user.getUsername());
                            b.putString("token", user.getAuthenticationToken());

                            Intent intent = new Intent(Login.this, Splash.class);
                            // These flags clear the task's back stack, so Back from Splash does
                            // not return to this screen.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.putExtras(b);
                            startActivity(intent);
                            finish();
                        } else {

                            // indicar o utilizador autenticado no layout de sincronizacao
                            String autenticado = getResources().getString(R.string.ola) + " " + user.getFirstAndLastName();
                            sincronizacaoTitulo.setText(autenticado);

                            // From here the sync list is visible, which isSincronizacaoRunning
                            // uses to block the Back key.
                            formLogin.setVisibility(View.GONE);
                            sincronizacao.setVisibility(View.VISIBLE);

                            // indicar se devem ser sincronizados todos os efetivos
                            boolean sincronizarTodosOsEfetivos = atualizarEfetivos.isChecked();
                            // Passes the checkbox choice to the user before the sync task reads
                            // it.
                            user.sincronizarTodosOsEfetivos(sincronizarTodosOsEfetivos);

                            // executar a sincronizacao
                            animacao = new SincronizacaoTask(Login.this, false, handler, user);
                            // Starts the full sync; progress returns as the "grupo_*" messages
                            // below.
                            animacao.sincronizar(true);

                            Toast.makeText(Login.this, R.string.sincronizacao_lenta, Toast.LENGTH_SHORT).show();
                        }

                        Logger.me(getClass(), "handler", "login with " + user.getUsername() + " " + user.getEntidade());

                    }
                    break;
                // Runs the task's callback step with the authenticated user, so user must already
                // be set.
                case "callback":
                    animacao = new SincronizacaoTask(Login.this, false, handler, user);
                    animacao.callback();
                    break;
                // This message reuses the "message" field as the logo image URL.
                case "set_logotipo":
                    if (progress_close_msg != null && !progress_close_msg.isEmpty())
                        setLogotipoImagem(progress_close_msg);
                    break;
                // Must be the first group message, since the other group cases use
                // sincronizacaoProgress without creating it.
                case "grupo_enviar_dados":
                    sincronizacaoView = sincronizacaoViews.get(0);
                    if (sincronizacaoProgress == null)
                        sincronizacaoProgress = new SincronizacaoProgress("grupo_enviar_dados", sincronizacaoView);
                    sincronizacaoProgress.set("grupo_enviar_dados", sincronizacaoView);
                    sincronizacaoProgress.progress(action, progress_max, progress, erroSincronizacao);
                    UIUtil.dismiss(progressDialog);
                    break;
                // Last group; its "callback" key with action "end" marks the end of the whole
                // sync.
                case "grupo_parametros":
                    sincronizacaoView = sincronizacaoViews.get(3);
                    sincronizacaoProgress.set(group, sincronizacaoView);
                    sincronizacaoProgress.progress(action, progress_max, progress, erroSincronizacao);

                    if (    !TextUtils.isEmpty(key) && !TextUtils.isEmpty(action)
                            &&
                            key.equals("callback") && action.equals("end")
                            )
                    {
                        // verificar se a sincronizacao terminou bem e redirecionar
                        if (    sincronizacaoProgress.conclude()
                                &&
                                user != null
                                ) {

                            // conclude() returned true and a user is present, so the account is
                            // registered before Splash opens with its username and token.
                            Logger.me(getClass(), "handler", "sincronizacao callback");

                            user.register();

                            Bundle b = new Bundle();
                            b.putString("username", user.getUsername());
                            b.putString("token", user.getAuthenticationToken());

                            Intent intent = new Intent(Login.this, Splash.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.putExtras(b);
                            startActivity(intent);
                            finish();
                        } else {

                            Logger.me(getClass(), "handler", "sincronizacao callback fail");

                            // On failure the user is told, and OK still goes to Splash but without
                            // credentials in the extras.
                            dialog = new AlertDialog.Builder(Login.this);
                            dialog.setTitle(R.string.login);
                            dialog.setMessage(R.string.ocorreu_um_problema_na_sincronizacao);
                            dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    // redirecionar para o Splash
                                    Intent intent = new Intent(Login.this, Splash.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    finish();
                                }
                            });
                            dialog.show();
                        }
                    }
                    break;
                // Row 1 of the list; updated with the same progress calls as the other groups.
                case "grupo_criadores":
                    sincronizacaoView = sincronizacaoViews.get(1);
                    sincronizacaoProgress.set("grupo_criadores", sincronizacaoView);
                    sincronizacaoProgress.progress(action, progress_max, progress, erroSincronizacao);
                    break;
                case "grupo_planos":
                    sincronizacaoView = sincronizacaoViews.get(2);
                    sincronizacaoProgress.set(group, sincronizacaoView);
                    sincronizacaoProgress.progress(action, progress_max, progress, erroSincronizacao);
                    break;
            }

            // Runs after the group switch for any group, so a single message can both advance
            // progress and show a notice.
            if (progress_close_msg != null && !progress_close_msg.isEmpty() && progress_close >= 0) {
                switch (progress_close) {
                    case 0:
                        Toast.makeText(Login.this, progress_close_msg, Toast.LENGTH_SHORT).show();
                        break;
                    case 1:
                        dialog = new AlertDialog.Builder(Login.this);
                        if (progress_close_title == null || progress_close_title.isEmpty())
                            dialog.setTitle(R.string.sincronizacao);
                        else
                            dialog.setTitle(progress_close_title);
                        dialog.setMessage(progress_close_msg);
                        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                arg0.dismiss();
                            }
                        });
                        dialog.show();
                        break;
                    // Only shown while a progress tracker exists; otherwise the text is dropped.
                    case 2:
                        if (sincronizacaoProgress != null)
                            sincronizacaoProgress.setDescricao(progress_close_msg);
                        break;
                }
            }
        }

    };

    /**
     * Loads the image only when the logo is visible and the URL is non-empty, using
     * R.drawable.logotipo as the fallback.
     */
    public void setLogotipoImagem(String url) {
        if (logotipo != null && logotipo.getVisibility() == View.VISIBLE) {
            if (! TextUtils.isEmpty(url))
                GlideMe.with(this, url, R.drawable.logotipo, logotipo, true);
        }
    }

    /**
     * The dialog cannot be cancelled, so the user waits until the handler dismisses it on a
     * result.
     */
    private void checkIfWebServiceIsAvailable() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setTitle(R.string.login);
        progressDialog.setMessage(getString(R.string.a_verificar_acesso_a_internet));
        // The probe starts only once the dialog is on screen, so its result cannot arrive before
        // the dialog exists.
        progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // verificar se o webservice esta disponivel
                User _user = new User(Login.this, loginUsername.getText().toString(), null);
                animacao = new SincronizacaoTask(Login.this, false, handler, _user);
                animacao.checkIfWebServiceIsAvailable();
            }
        });
        // From here the flow continues in the handler with "ws_available" or "ws_unavailable".
        progressDialog.show();
    }

    /**
     * Stops the current task and drops queued messages so the handler never updates views of a
     * destroyed activity; the dialog is dismissed to avoid leaking its window.
     */
    @Override
    public void onDestroy() {
        if (animacao != null) {
            animacao.cancel(true);
            animacao = null;
        }
        handler.removeCallbacksAndMessages(null);
        UIUtil.dismiss(progressDialog);
        super.onDestroy();
    }

    /**
     * A task counts as busy only in the RUNNING state; PENDING or FINISHED tasks let a new login
     * start.
     */
    private boolean isTaskRunning() {
        return animacao != null && animacao.getStatus() == AsyncTask.Status.RUNNING;
    }

    /**
     * The sync is taken as running while its layout is visible, which lasts from login success
     * until leaving the screen or confirming a web-service error.
     */
    private boolean isSincronizacaoRunning() {
        return sincronizacao.getVisibility() == View.VISIBLE;
    }

    /**
     * Back is refused with a toast while a task or the sync is in progress, so the flow cannot be
     * left half done.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        if (isTaskRunning())
            Toast.makeText(this, R.string.o_processo_de_autenticacao_esta_a_decorrer, Toast.LENGTH_SHORT).show();
        else if (isSincronizacaoRunning())
            Toast.makeText(this, R.string.aguarde_que_a_sincronizacao_termine, Toast.LENGTH_SHORT).show();
        else
            super.onBackPressed();
    }

}
