/*
 * Loads the list of remote-support agents and lets the user pick one. start shows a cancellable
 * progress dialog, and once it is visible a background task checks the server state. Depending on
 * that state it either reads the cached agents table or downloads a fresh list and replaces the
 * cache with it. The result goes back to the UI thread, which opens an AssistenciaEscolherAgente
 * chooser, or shows a toast when nothing was found. The progress dialog, the task and the chooser
 * are kept in fields so the cancel listener and later results can close them, and a static helper
 * separately launches or obtains the remote-support app.
 */
package com.belreza.rcampo2.lib.assistencia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.AccountGeneral;
import com.belreza.rcampo2.account.Configuracao;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.sincronizacao.WebServerRequest;
import com.belreza.rcampo2.lib.util.UIUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;
import com.belreza.rcampo2.lib.version.VersionInstall;

public class Assistencia {

    private Activity activity;
    private ProgressDialog progressDialog;
    /**
     * Lock taken in onPostExecute around closing and replacing dialogs; that is the only place it
     * is taken, and it runs on the UI thread.
     */
    private Object objectLoading = new Object();
    /**
     * Kept so the progress dialog's cancel listener can stop a load that is still running.
     */
    private AsyncTask<Void, Void, Records> asyncTask;
    private WebServerRequest webServerRequest;
    private Database database;
    private User user;
    /**
     * Last chooser shown, kept so a new result or a cancel can close it first; null until the
     * first non-empty load.
     */
    private AssistenciaEscolherAgente assistenciaEscolherAgente;

    public Assistencia(Activity activity) {

        this.activity = activity;

        user = User.instance(activity);
        database = user.getDatabase();
        // The token is read once, at construction, and passed to the request helper used by every
        // load from this instance.
        String token = user.getAuthenticationToken();
        webServerRequest = new WebServerRequest(activity, token);
    }

    /**
     * Opens the remote-support app if it is installed. Otherwise it sends the user to get it
     * through the store app, the store web page, or a direct APK download when Google APIs are
     * unavailable.
     */
    public static void startQuickSupport(Context context) {

        String packageName = "com.teamviewer.quicksupport.market";

        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = packageManager.getLaunchIntentForPackage(packageName);

        if (intent != null) {
            context.startActivity(intent);
        }
        else if (VersionInstall.googleApiAvailable(context)) {

            // A market: URI needs a store app to handle it; if none does, startActivity throws and
            // the catch falls back to the https store page.
            final Intent googlePlayIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName));

            try {
                context.startActivity(googlePlayIntent);
            }
            catch (final Exception exception) {

                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id="
                                + packageName)));
            }
        }
        else {

            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://download.teamviewer.com/download/TeamViewerQS.apk")));
        }
    }

    /**
     * Nothing is loaded until the dialog is actually on screen, because the task is created and
     * run from the show listener; each call builds a fresh dialog and task.
     */
    public void start() {

        progressDialog = new ProgressDialog(activity);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setTitle(R.string.pedido_de_assistencia);
        progressDialog.setMessage(activity.getString(R.string.a_verificar_acesso_a_internet));

        progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                asyncTask = new AsyncTask<Void, Void, Records>() {

                    private Records assistentes;

                    @Override
                    protected Records doInBackground(Void... params) {

                        Record estado = webServerRequest.getEstado();

                        // No state, an empty state record or the maintenance flag all fall back to
                        // the cached rows, sorted by text then nome; no network list is requested
                        // in those cases.
                        if (estado == null || estado.size() == 0 || estado.getAsBoolean("em_manutencao")) {
                            assistentes = database.query("SELECT * FROM ws_teamviewer ORDER BY text, nome");
                        }
                        else {

                            Record record = new Record();
                            record.add("tabela", "ws_teamviewer");
                            record.add("sync", "0000-00-00 00:00:00");
                            record.add("version", "6.32");
                            record.add("unique_id", AccountGeneral.getUniqueId(activity));

                            String webService = Configuracao.getWebServiceAddress(activity);
                            // A null result leaves assistentes null and the cache untouched, so
                            // the user gets the not-found toast rather than cached data.
                            assistentes = webServerRequest.get(webService + "/tabelas", record);

                            if (assistentes != null) {

                                // The cache is cleared only after a non-null download and then
                                // refilled row by row, so an empty download also empties it. Each
                                // row is stamped with the current local date-time and its
                                // time-zone text.
                                database.query("DELETE FROM ws_teamviewer");
                                DateTimeLocal dateTimeLocal = DateTimeLocal.instance();

                                for (Record assistente : assistentes) {

                                    ContentValues contentValues = new ContentValues();
                                    contentValues.put("text", assistente.getOpt("text"));
                                    contentValues.put("nome", assistente.getOpt("nome"));
                                    contentValues.put("telefone", assistente.getOpt("telefone"));
                                    contentValues.put("email", assistente.getOpt("email"));
                                    contentValues.put("sdk_token", assistente.getOpt("sdk_token"));
                                    contentValues.put("config_token", assistente.getOpt("config_token"));
                                    contentValues.put("data", dateTimeLocal.str().dateTime());
                                    contentValues.put("timezone", dateTimeLocal.toString());

                                    database.insert("ws_teamviewer", contentValues);
                                }
                            }
                        }

                        return assistentes;
                    }

                    @Override
                    protected void onPostExecute(Records assistentes) {

                        // Runs on the UI thread after the load. The progress dialog and any
                        // earlier chooser are closed first, so this instance never leaves two
                        // choosers open.
                        synchronized (objectLoading) {

                            UIUtil.dismiss(progressDialog);

                            if (assistenciaEscolherAgente != null) {
                                assistenciaEscolherAgente.dismiss();
                            }

                            // A null result and an empty list both end here with a toast.
                            if (assistentes == null || assistentes.size() == 0) {
                                Toast.makeText(activity, R.string.nao_foram_encontrados_assistentes, Toast.LENGTH_LONG).show();
                            }
                            else {
                                chooseAgent(assistentes);
                            }
                        }
                    }
                };

                asyncTask.execute();
            }
        });

        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                // cancel(true) interrupts the background work and, as AsyncTask does for cancelled
                // tasks, skips onPostExecute, so no chooser or toast appears after a cancel.
                if (asyncTask != null) {
                    asyncTask.cancel(true);
                }

                UIUtil.dismiss(progressDialog);

                if (assistenciaEscolherAgente != null) {
                    assistenciaEscolherAgente.dismiss();
                }
            }
        });

        progressDialog.show();
    }

    /**
     * The chooser shows itself from its constructor; the reference is kept only so it can be
     * dismissed later.
     */
    private void chooseAgent(Records assistentes) {

        assistenciaEscolherAgente = new AssistenciaEscolherAgente(activity, activity.getString(R.string.assistentes), assistentes);
    }
}
