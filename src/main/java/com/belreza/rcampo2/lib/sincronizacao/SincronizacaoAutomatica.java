/*
 * Runs automatic synchronisation on a timer through one shared instance, using
 * SincronizacaoFunctions in automatic mode. start schedules a Timer whose task calls sincronizar,
 * which only proceeds when enabled, not paused, not already running, connected and the user is
 * authenticated. Progress arrives at the handler as Bundle messages; a "callback" message with
 * action "end" closes the dialog, pauses sync and runs the pending onPause callback once. onPause
 * lets a caller wait for a running sync to finish before continuing, while pause, stop and resume
 * only toggle the paused flag and cancel stops the timer.
 */
package com.belreza.rcampo2.lib.sincronizacao;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.Index;
import com.belreza.rcampo2.hardware.network.ConnectionDetector;
import com.belreza.rcampo2.lib.index.Logotipos;
import com.belreza.rcampo2.lib.util.UIUtil;
import com.belreza.rcampo2.lib.util.log.Logger;

import java.util.Timer;
import java.util.TimerTask;

public class SincronizacaoAutomatica {

    /**
     * Shared instance; the constructor also assigns it, so each new object replaces the previous
     * one.
     */
    private static SincronizacaoAutomatica sincronizacaoAutomatica;
    private Context context;
    private User user;
    private ProgressDialog progressDialog;
    private Callback onPause;
    private TimerTask timerTask;
    private Timer timer;
    /**
     * Volatile because the Timer thread writes these while other threads read them.
     */
    private volatile boolean isPaused;
    private volatile boolean isRunning;
    private boolean isEnable = true;

    /**
     * Created without a Looper argument, so it handles messages on the looper of the thread that
     * builds this object.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            // Messages without data are ignored.
            if (bundle == null || bundle.isEmpty()) return;
            String group = bundle.getString("group", "");
            String key = bundle.getString("key", "");
            String action = bundle.getString("action", "");
            int total = bundle.getInt("total");
            int current = bundle.getInt("current");
            Logger.me(getClass(), "sincronizar", action + " " + key + " " + current + " " + total);
            try {
                // After the user data is received in the send group, the logos are rebuilt, but
                // only when the context is an Index activity.
                if (group.equals("grupo_enviar_dados") && key.equals("receber_user") && action.equals("end") && context != null && context instanceof Index) {
                    new Logotipos((Index)context, User.instance(context));
                }
            } catch (Exception e) {
                Logger.me(getClass(), "sincronizar", e);
            }
            // verificar o dialogo de sincronização
            if (progressDialog != null) {
                String str = context.getString(R.string.esta_a_decorrer_uma_sincronizacao_automatica) + "\n";
                str += context.getString(R.string.a_de_b, current, total);
                progressDialog.setMessage(str);
            }
            // End of the callback step: the wait is over, so sync pauses and the stored callback
            // runs once and is cleared.
            if (key.equals("callback") && action.equals("end")) {
                UIUtil.dismiss(progressDialog);
                pause();
                if (onPause != null) onPause.run();
                onPause = null;
            }
        }
    };

    public SincronizacaoAutomatica(Context context, User user) {
        this.context = context;
        this.user = user;
        SincronizacaoAutomatica.sincronizacaoAutomatica = this;
    }

    /**
     * An existing instance is reused with the new context and user; its timer and flags are kept.
     */
    public static SincronizacaoAutomatica instance(Context context, User user) {
        if (SincronizacaoAutomatica.sincronizacaoAutomatica != null) {
            SincronizacaoAutomatica.sincronizacaoAutomatica.context = context;
            SincronizacaoAutomatica.sincronizacaoAutomatica.user = user;
        } else {
            SincronizacaoAutomatica.sincronizacaoAutomatica = new SincronizacaoAutomatica(context, user);
        }
        return SincronizacaoAutomatica.sincronizacaoAutomatica;
    }

    public static void resume() {
        if (SincronizacaoAutomatica.sincronizacaoAutomatica != null)
            SincronizacaoAutomatica.sincronizacaoAutomatica.start();
    }

    /**
     * Only sets the paused flag; the timer keeps firing and sincronizar skips each run while
     * paused.
     */
    public static SincronizacaoAutomatica pause() {
        if (SincronizacaoAutomatica.sincronizacaoAutomatica != null)
            SincronizacaoAutomatica.stop();
        return SincronizacaoAutomatica.sincronizacaoAutomatica;
    }

    /**
     * Default interval of 3600 seconds.
     */
    public SincronizacaoAutomatica start() {
        return this.start(3600);
    }

    public SincronizacaoAutomatica start(int interval) {
        this.setPaused(false);
        boolean enable = this.user.isSincronizacaoAutomaticaEnable();
        // A new timer is made only if the user allows automatic sync and either it was disabled or
        // no timer exists, so repeated start calls do not add timers while one runs.
        if (enable && (!this.isEnable() || (this.timerTask == null && this.timer == null))) {
            this.setEnable(true);
            this.timerTask = new TimerTask() {
                @Override
                public void run() {
                    SincronizacaoAutomatica.this.sincronizar();
                }
            };
            this.timer = new Timer();
            // The first run always comes one hour after scheduling (1000 × 3600 ms), then every
            // interval seconds; start(60) first runs after an hour, then each minute.
            this.timer.schedule(this.timerTask, 1000L * 3600, interval * 1000);
        }
        // If the user has automatic sync turned off, any existing timer is cancelled.
        if (!enable) SincronizacaoAutomatica.cancel();
        return this;
    }

    public static void stop() {
        if (SincronizacaoAutomatica.sincronizacaoAutomatica != null)
            SincronizacaoAutomatica.sincronizacaoAutomatica.setPaused(true);
    }

    /**
     * The cancelled timer and task stay assigned, but the disabled flag makes the next start with
     * sync allowed schedule new ones.
     */
    public static void cancel() {
        if (SincronizacaoAutomatica.sincronizacaoAutomatica != null) {
            SincronizacaoAutomatica.sincronizacaoAutomatica.setEnable(false);
            if (SincronizacaoAutomatica.sincronizacaoAutomatica.timerTask != null)
                SincronizacaoAutomatica.sincronizacaoAutomatica.timerTask.cancel();
            if (SincronizacaoAutomatica.sincronizacaoAutomatica.timer != null)
                SincronizacaoAutomatica.sincronizacaoAutomatica.timer.cancel();
        }
    }

    /**
     * Runs on the Timer thread; the running flag keeps overlapping ticks from starting a second
     * sync.
     */
    private void sincronizar() {
        Logger.me(getClass(), "sincronizar", "status: " + (this.isEnable() ? "enable" : "disabled") + "/" + (this.isPaused() ? "paused" : "working") + " " + (this.isRunning() ? "is running" : "not running"));
        try {
            ConnectionDetector connectionDetector = new ConnectionDetector(this.context);
            if (this.isEnable() && !this.isPaused() && !this.isRunning() && connectionDetector.isConnected() && user != null && user.isAuthenticated()) {
                this.setRunning(true);
                Logger.me(getClass(), "sincronizar", "sincronização automatica iniciou");
                SincronizacaoFunctions sincronizacaoFunctions = new SincronizacaoFunctions(this.context, this.user, this.handler);
                sincronizacaoFunctions.setAutomaticMode(true);
                sincronizacaoFunctions.start();
                Logger.me(getClass(), "sincronizar", "sincronização automatica terminou");
            }
        } catch (Exception e) {
            Logger.me(getClass(), "sincronizar", e);
            Logger.me(getClass(), "sincronizar", "sincronização automatica terminou com erro");
        } finally {
            // Cleared in every case, including when the guard skipped the sync or it threw.
            this.setRunning(false);
        }
    }

    public boolean isRunning() {
        return this.isRunning;
    }

    public SincronizacaoAutomatica setRunning(boolean running) {
        this.isRunning = running;
        return this;
    }

    public boolean isEnable() {
        return this.isEnable;
    }

    public boolean isPaused() {
        return this.isPaused;
    }

    public SincronizacaoAutomatica setPaused(boolean paused) {
        this.isPaused = paused;
        return this;
    }

    public SincronizacaoAutomatica setEnable(boolean enable) {
        this.isEnable = enable;
        return this;
    }

    /**
     * Same as onPause with a progress dialog shown.
     */
    public SincronizacaoAutomatica onPause(Callback onPause) {
        return this.onPause(onPause, true);
    }

    /**
     * The old dialog is dismissed and dropped first so the handler never updates a stale one.
     * While a sync runs, the callback waits for the handler to see the end, optionally behind a
     * non-cancelable dialog; otherwise sync is paused and the callback runs now. Either way
     * automatic sync ends paused.
     */
    public SincronizacaoAutomatica onPause(Callback onPause, boolean showDialog) {
        UIUtil.dismiss(this.progressDialog);
        this.progressDialog = null;
        if (this.isRunning()) {
            this.onPause = onPause;
            if (showDialog) {
                this.progressDialog = new ProgressDialog(this.context);
                this.progressDialog.setTitle(R.string.sincronizacao_automatica);
                this.progressDialog.setMessage(this.context.getString(R.string.esta_a_decorrer_uma_sincronizacao_automatica));
                this.progressDialog.setCancelable(false);
                this.progressDialog.setIndeterminate(true);
                this.progressDialog.show();
            }
        } else {
            SincronizacaoAutomatica.pause();
            if (onPause != null) onPause.run();
            this.onPause = null;
        }
        return this;
    }
}
