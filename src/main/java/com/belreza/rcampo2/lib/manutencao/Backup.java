/*
 * Sends a copy of the database either to support, via SincronizacaoTask, or by sharing it through
 * a chooser, via PartilharBackup. prompt() shows a dialog with user and device details and an
 * optional message. Its buttons call the private enviar, which opens a progress dialog and starts
 * the work from onShow. The workers report back through the handler with an "action" string in the
 * message Bundle. The handler updates or dismisses the dialogs and then either calls the Listener
 * or shows a toast. The public enviar starts a support upload directly, and a dialog handed to
 * with() receives its progress.
 */
package com.belreza.rcampo2.lib.manutencao;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.lib.sincronizacao.SincronizacaoTask;
import com.belreza.rcampo2.lib.util.UIUtil;

public class Backup {
    private ProgressDialog progressDialog;
    private AlertDialog alertDialog;
    private EditText editTextMensagem;
    private Context context;
    private User user;
    /**
     * Filled by the private enviar just before the progress dialog is shown, and read inside
     * onShow through Backup.this.
     */
    private String message;
    private Listener listener;
    /**
     * A Handler built without arguments binds to the looper of the thread creating it, so Backup
     * has to be constructed on a thread with a looper, normally the main thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message message) {
            int toast = 0;
            final int preparar = 0, enviar = 1, enviado = 2, preparado = 3, erro = 4;
            int return_status = -1;
            // A missing or unknown action leaves return_status at -1, which falls into default and
            // is handled like "erro".
            String action = message.getData().getString("action", "");
            if ("preparar".equals(action)) {
                return_status = preparar;
            } else if ("enviar".equals(action)) {
                return_status = enviar;
            } else if ("enviado".equals(action)) {
                return_status = enviado;
            } else if ("preparado".equals(action)) {
                return_status = preparado;
            } else if ("erro".equals(action)) {
                return_status = erro;
            }
            switch (return_status) {
                // Progress actions only retitle the dialog; they do nothing when no progress
                // dialog is set.
                case preparar:
                    if (progressDialog != null) {
                        progressDialog.setTitle(R.string.a_preparar);
                        progressDialog.setMessage(context.getString(R.string.a_preparar_copia_da_base_de_dados_aguarde));
                    }
                    break;
                case enviar:
                    if (progressDialog != null) {
                        progressDialog.setTitle(R.string.a_enviar);
                        progressDialog.setMessage(context.getString(R.string.a_enviar_copia_da_base_de_dados_aguarde));
                    }
                    break;
                // A listener replaces the success toast; without one the user sees the toast
                // instead.
                case enviado:
                    UIUtil.dismiss(alertDialog);
                    UIUtil.dismiss(progressDialog);
                    if (listener == null) {
                        toast = R.string.a_copia_da_base_de_dados_foi_enviada;
                        Toast.makeText(context, toast, Toast.LENGTH_LONG).show();
                    } else {
                        listener.after();
                    }

                    break;
                // message.obj must be an Intent with at least one extra to open the share chooser;
                // otherwise an error toast appears. The dialogs close and the listener runs in
                // both cases.
                case preparado:
                    Intent intent = null;
                    Object result = message.obj;
                    if (result instanceof Intent) {
                        intent = (Intent) result;
                    }
                    if (intent == null || intent.getExtras() == null || intent.getExtras().size() <= 0) {
                        toast = R.string.ocorreu_um_erro_tente_mais_tarde;
                        Toast.makeText(context, toast, Toast.LENGTH_LONG).show();
                    } else {
                        context.startActivity(Intent.createChooser(intent, context.getString(R.string.enviar_copia_da_base_de_dados)));
                    }
                    UIUtil.dismiss(alertDialog);
                    UIUtil.dismiss(progressDialog);
                    if (listener != null) {
                        listener.after();
                    }
                    break;
                // Errors close both dialogs and, like success, call the listener instead of
                // showing a toast when one is set.
                case erro:
                default:
                    UIUtil.dismiss(alertDialog);
                    UIUtil.dismiss(progressDialog);
                    if (listener == null) {
                        toast = R.string.ocorreu_um_erro_tente_mais_tarde;
                        Toast.makeText(context, toast, Toast.LENGTH_LONG).show();
                    } else {
                        listener.after();
                    }
                    break;
            }
        }
    };

    public Backup(Context context) {
        this.context = context;
        this.user = User.instance(context);
    }

    /**
     * The user passed here may be null, in which case prompt() only shows an error toast.
     */
    public Backup(Context context, User user, Listener listener) {
        this.context = context;
        this.user = user;
        this.listener = listener;
    }

    public Backup(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
        this.user = User.instance(context);
    }

    /**
     * Dismisses any dialog already open first, so repeated calls leave a single dialog.
     */
    public void prompt() {
        String rcversion = "6.32";
        UIUtil.dismiss(alertDialog);
        if (user == null) {
            Toast.makeText(context, R.string.ocorreu_um_erro_tente_mais_tarde, Toast.LENGTH_LONG).show();
            return;
        }
        // Clears the message left from a previous send before a new one is typed.
        message = null;
        View view = LayoutInflater.from(context).inflate(R.layout.manutencao_enviar_backup, null);
        TextView textViewInformacao = view.findViewById(R.id.informacao);
        editTextMensagem = view.findViewById(R.id.mensagem);
        String informacao = user.getEntidade() + " " + user.getEntidadeNome();
        informacao += "\nUtilizador " + user.getId() + " " + user.getUsername();
        if (user.hasFullname()) {
            informacao += "\n" + user.getFullname();
        }
        // The version shown is the fixed string in rcversion, not a value read from the installed
        // package.
        informacao += "\nVersão RCampo " + rcversion;
        informacao += "\n" + Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
        textViewInformacao.setText(informacao);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setTitle(R.string.enviar_copia_da_base_de_dados);
        builder.setView(view);
        builder.setNeutralButton(R.string.cancelar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        // The email button sends with tipo 1 (share through PartilharBackup) and the support
        // button with tipo 0 (SincronizacaoTask); both take the text typed in the message field.
        builder.setNegativeButton(R.string.email, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                StringBuilder message = new StringBuilder();
                if (editTextMensagem != null) {
                    message.append(editTextMensagem.getText().toString());
                }
                enviar(1, message.toString());
            }
        });
        builder.setPositiveButton(R.string.suporte_rcampo, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                StringBuilder message = new StringBuilder();
                if (editTextMensagem != null) {
                    message.append(editTextMensagem.getText().toString());
                }
                enviar(0, message.toString());
            }
        });
        this.alertDialog = builder.create();
        this.alertDialog.show();
        Window window = this.alertDialog.getWindow();
        // -1 is MATCH_PARENT and -2 WRAP_CONTENT, so the dialog spans the screen width and its
        // height follows its content.
        int width = -1, height = -2;
        window.setLayout(width, height);
    }

    /**
     * Starts the support upload without creating any dialog; progress titles appear only in a
     * dialog given earlier through with().
     */
    public void enviar(String tipo, boolean remover) {
        SincronizacaoTask sincronizacaoTask = new SincronizacaoTask(context, false, handler, user);
        sincronizacaoTask.enviarBackup(tipo, remover);
    }

    /**
     * The dialog given here gets retitled by "preparar"/"enviar" and dismissed on completion, or
     * replaced when the private enviar opens its own.
     */
    public void with(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    private void enviar(int tipo, String message) {
        // A null message becomes "", so the workers always receive a non-null text.
        this.message = (message == null ? "" : message);
        // Closes the prompt and any earlier progress dialog before a new one is created.
        UIUtil.dismiss(this.alertDialog);
        UIUtil.dismiss(this.progressDialog);
        if (this.user == null) {
            Toast.makeText(context, R.string.ocorreu_um_erro_tente_mais_tarde, Toast.LENGTH_LONG).show();
        }
        final int email = 1;
        final int suporte = 0;
        switch (tipo) {
            // The dialog cannot be cancelled, so only the handler's dismiss closes it. The upload
            // starts in onShow, so the dialog is on screen before the first progress message
            // arrives.
            case suporte:
                progressDialog = new ProgressDialog(context);
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(true);
                progressDialog.setTitle(R.string.a_enviar);
                progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        SincronizacaoTask sincronizacaoTask = new SincronizacaoTask(context, false, handler, user);
                        sincronizacaoTask.enviarBackup(Backup.this.message, false);
                    }
                });
                progressDialog.show();
                break;
            // Same progress-dialog setup, but the work goes to PartilharBackup, whose result comes
            // back as "preparado" with the Intent for the chooser.
            case email:
                progressDialog = new ProgressDialog(context);
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(true);
                progressDialog.setTitle(R.string.a_enviar);
                progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        PartilharBackup backupTask = new PartilharBackup(context, handler);
                        backupTask.enviar(Backup.this.message);
                    }
                });
                progressDialog.show();
                break;

            // Any tipo other than 0 or 1 only shows an error toast.
            default:
                Toast.makeText(context, R.string.ocorreu_um_erro_tente_mais_tarde, Toast.LENGTH_LONG).show();
                break;
        }
    }

    public interface Listener {
        void after();
    }
}
