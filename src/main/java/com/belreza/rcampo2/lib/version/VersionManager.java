/*
 * Fetches, caches and presents the newest app version known to the web service, compared against
 * the built-in version held in current. fromOnline first calls checkUpgrade to report the
 * installed version. It then posts to /version3, turns the JSON reply into a Version with Gson,
 * and stores the raw JSON plus outdated and mandatory flags in the session, where fromSession
 * reads them later without network. manualCheck drives the interactive path through a progress
 * dialog and a background task, while check drives the notification path used by the worker.
 */
package com.belreza.rcampo2.lib.version;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.AccountGeneral;
import com.belreza.rcampo2.account.Configuracao;
import com.belreza.rcampo2.account.SessionManager;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.Splash;
import com.belreza.rcampo2.lib.sincronizacao.core.Request;
import com.belreza.rcampo2.lib.util.NotificationUtil;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.UIUtil;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class VersionManager {

    /**
     * Built once in the static block below and shared by every caller. All outdated and mandatory
     * decisions compare against it.
     */
    public static Version current;
    private static String LATEST_VERSION;
    private static String NEW_VERSION_AVAILABLE;
    private static String MANDATORY_UPDATE;
    public static String NAME = "versionService";
    /**
     * Fifteen minutes in milliseconds. VersionUtil uses it as both the first delay and the repeat
     * period of its timer.
     */
    public static long delay = TimeUnit.MILLISECONDS.convert(15, TimeUnit.MINUTES);
    /**
     * Lock taken in onPostExecute. It is per instance, so it only orders results within one
     * VersionManager.
     */
    private Object objectLoading = new Object();
    private AsyncTask<Context, String, Version> asyncTask;
    private ProgressDialog progressDialog;
    private Context context;
    private Version latest;

    static {

        current = new Version();
        // A parse failure would give 0, and a zero current number makes every fetched positive
        // version look newer.
        current.setNumero(TextUtil.toFloat("6.32", 0f));
        // Slashes become dashes, so the shown date uses dash separators.
        current.setData("2023/04/06".replace("/", "-"));
        LATEST_VERSION = "latest_version";
        NEW_VERSION_AVAILABLE = "new_version_available";
        MANDATORY_UPDATE = "mandatory_update";
    }

    public void manualCheck(Context context) {

        this.context = context;

        // Each call builds a new dialog and keeps the given context, which later callbacks reuse
        // for the alert and for VersionInstall.
        progressDialog = new ProgressDialog(this.context);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setMessage(this.context.getString(R.string.a_procurar_por_atualizacoes));

        progressDialog
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling the dialog cancels the task with interruption, so onPostExecute
                    // does not run and no result dialog appears.
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        if (asyncTask != null) {
                            asyncTask.cancel(true);
                        }

                        dialog.dismiss();
                    }
                });

        progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                // The task is created only once the dialog is visible, so asyncTask is still null
                // if the user cancels before it shows. The fetch runs in doInBackground because
                // fromOnline performs network requests.
                asyncTask = new AsyncTask<Context, String, Version>() {
                    @Override
                    protected Version doInBackground(Context... contextArray) {
                        return VersionManager.fromOnline(VersionManager.this.context);
                    }

                    @Override
                    protected void onPostExecute(Version version) {

                        synchronized (objectLoading) {

                            latest = version;
                            // After a failed fetch, latest is an empty Version with number 0.
                            // compareTo then returns 1, so isOutdated is false and the no-updates
                            // dialog is shown.
                            boolean isOutdated = current.isOutdated(latest);
                            boolean mandatoryUpdate = current.mandatoryUpdate(latest);

                            if (isOutdated) {

                                AlertDialog.Builder builder = new AlertDialog.Builder(VersionManager.this.context);
                                // The dialog is not cancelable, so the user must press a button.
                                // For a mandatory update, only the update button exists.
                                builder.setCancelable(false);
                                builder.setTitle(R.string.nova_atualizacao);
                                builder.setPositiveButton(R.string.atualizar, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        new VersionInstall(VersionManager.this.context).install(latest);

                                        dialog.dismiss();
                                    }
                                });

                                String msg = "";

                                // For example, latest 6.5 with minima 6.4 against current 6.3 is
                                // mandatory. The message then lacks the question and no later
                                // button is added.
                                if (mandatoryUpdate) {
                                    msg = latest.isBeta() ? VersionManager.this.context.getString(R.string.esta_disponivel_versao_para_testes, latest.strNumero(), latest.getData())
                                            : VersionManager.this.context.getString(R.string.esta_disponivel_versao, latest.strNumero(), latest.getData());
                                } else {

                                    if (latest.isBeta()) {

                                        msg = VersionManager.this.context.getString(R.string.esta_disponivel_versao_para_testes, latest.strNumero(), latest.getData()) + "\n\n";
                                        msg += VersionManager.this.context.getString(R.string.pretende_atualizar_agora);

                                    } else {

                                        msg = VersionManager.this.context.getString(R.string.esta_disponivel_versao, latest.strNumero(), latest.getData()) + "\n\n";
                                        msg += VersionManager.this.context.getString(R.string.pretende_atualizar_agora);
                                    }

                                    builder.setNegativeButton(R.string.mais_tarde, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                }

                                builder.setMessage(msg);
                                builder.show();

                            } else {

                                AlertDialog.Builder builder = new AlertDialog.Builder(VersionManager.this.context);
                                builder.setTitle(R.string.app_name);
                                builder.setMessage(R.string.nao_foram_encontras_novas_atualizacoes);
                                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        dialog.dismiss();
                                    }
                                });

                                builder.show();
                            }

                            // The progress dialog is dismissed only after the result dialog is
                            // shown, still inside the lock.
                            UIUtil.dismiss(progressDialog);
                        }
                    }
                };

                asyncTask.execute(VersionManager.this.context);
            }
        });

        progressDialog.show();
    }

    /**
     * Reports the installed version to /upgradeCallback once per session token. The last reported
     * number is stored under the token plus -version, so a new token or a newer build reports
     * again. That number is stored only when the reply's result is positive, so a failed or
     * rejected call is retried on the next fetch. Returns true only when the store happened.
     */
    public static boolean checkUpgrade(Context context){

        boolean result = false;
        SessionManager sessionManager = new SessionManager(context);
        String token = sessionManager.getString("token");
        if(token != null && !token.isEmpty()){
            String session = token + "-version";
            float sessionVersion = sessionManager.getFloat(session);
            // Parsed from the same literal as current, so the reported number matches the compared
            // one only while both literals agree.
            float currentVersion = TextUtil.toFloat("6.32", 0f);
            if(currentVersion > 0 && sessionVersion < currentVersion){
                String unique_id = AccountGeneral.getUniqueId(context);
                String contextPath = Configuracao.getWebServiceAddress(context);
                Request request = new Request(context, 1, contextPath + "/upgradeCallback");
                request.addHeader("Authorization", token);
                request.addParam("unique_id", unique_id);
                request.addParam("rcversion", currentVersion);
                request.addParam("manufacturer", Build.MANUFACTURER);
                request.addParam("model", Build.MODEL);
                request.addParam("osversion", Build.VERSION.RELEASE);
                request.addParam("screen", UIUtil.getScreenResolution(context));
                request.addParam("google_account", User.getGoogleAccount(context));
                request.setTimeout(1, TimeUnit.MINUTES);
                request.submit();
                // A null reply, or a reply without a positive result field, leaves result false.
                JSONObject response = request.toJSONObject(null);
                if(response != null){
                    try {
                        if(response.optInt("result") > 0){
                            sessionManager.put(session, Float.valueOf(currentVersion));
                            result = true;
                        }
                    } catch (Exception e){
                    }
                }
            }
        }

        return result;
    }

    /**
     * Makes network calls on the calling thread; VersionWorker calls it from background work. A
     * newer non-beta version posts a notification that opens Splash with requestUpdate set.
     * Anything else, including a failed fetch, hides that notification, and exceptions are
     * swallowed.
     */
    public static void check(Context context) {
        try {
            Version version = VersionManager.fromOnline(context);
            if (VersionManager.current.isOutdated(version) && !version.isBeta()) {
                Intent intent = new Intent(context, Splash.class);
                intent.putExtra("requestUpdate", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // FLAG_CANCEL_CURRENT cancels any earlier pending intent with request code 0
                // before the new one is created.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                String title = version.isBeta() ? context.getString(R.string.nova_versao_numero_para_testes, version.strNumero()) : context.getString(R.string.nova_versao_numero, version.strNumero());
                String text = context.getString(R.string.toque_aqui_para_atualizar);
                NotificationUtil.create(context, VersionManager.NAME, 0, title, text, pendingIntent);
            } else {
                NotificationUtil.hide(context, VersionManager.NAME, 0);
            }
        } catch (Exception e){
        }
    }

    /**
     * Never returns null. With no token, no reply, an empty JSON object or a parse error, it
     * returns a new Version with number 0, which compares as older than current. The session cache
     * is rewritten only after a non-empty reply parses.
     */
    public static Version fromOnline(Context context) {

        Version version = null;
        VersionManager.checkUpgrade(context);

        SessionManager sessionManager = new SessionManager(context);
        String token = sessionManager.getString("token", "");

        if (token != null && !token.isEmpty()) {

            String unique_id = AccountGeneral.getUniqueId(context);
            String contextPath = Configuracao.getWebServiceAddress(context);
            Request request = new Request(context, 1, contextPath + "/version3");
            request.addHeader("Authorization", token);
            request.addParam("version", VersionManager.current.getNumero());
            request.addParam("unique_id", unique_id);
            request.setTimeout(1);
            request.submit();
            JSONObject response = request.toJSONObject(null);

            if (response != null) {

                try {
                    if (response.length() > 0) {

                        String string = response.toString();
                        version = new Gson().fromJson(string, Version.class);

                        try {

                            sessionManager.put(VersionManager.LATEST_VERSION, string);
                            // The flags are computed against current at fetch time and stored next
                            // to the raw JSON for readers of the session.
                            sessionManager.put(VersionManager.NEW_VERSION_AVAILABLE,  VersionManager.current.isOutdated(version));
                            sessionManager.put(VersionManager.MANDATORY_UPDATE, VersionManager.current.mandatoryUpdate(version));

                        } catch (Exception e) {
                        }
                    }
                } catch (Exception e) {
                }
            }
        }

        if (version == null) {
            version = new Version();
        }

        return version;
    }

    /**
     * Reads the JSON cached by fromOnline without network. A missing or unparsable entry gives a
     * new Version with number 0, so callers see no update.
     */
    public static Version fromSession(Context context){

        Version version = null;
        SessionManager sessionManager = new SessionManager(context);
        String string = sessionManager.getString(VersionManager.LATEST_VERSION);

        try {

            if(string != null && !string.isEmpty()){
                version = new Gson().fromJson(string, Version.class);
            }
        } catch (Exception e){
        }

        if(version == null){
            version = new Version();
        }

        return version;
    }
}
