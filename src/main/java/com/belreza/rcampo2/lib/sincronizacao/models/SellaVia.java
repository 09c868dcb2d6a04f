/*
 * Turns SellaVia's SYNC_INFO broadcasts into Listener calls during a full sync. sincronizar builds
 * a receiver and calls start, which registers it, arms a watchdog and starts the service. Each
 * broadcast may raise the total, progress or description. finishOnce lets just one of success,
 * error or timeout be reported, and finish stops the timer and unregisters the receiver.
 */
package com.belreza.rcampo2.lib.sincronizacao.models;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.sellavia.erpretailsdk.Utils;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.lib.util.log.Logger;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Starts a full sync in the SellaVia app through its service. Progress is followed via
 * SYNC_INFO broadcasts, and a watchdog timer ends the wait if they stop.
 */
public class SellaVia {

    private Context context;
    private Listener listener;

    /**
     * started, progress and total are only raised by broadcasts, so a lower reported total or
     * progress is ignored.
     */
    private boolean started = false;
    private int progress = 0;
    private int total = 0;

    private BroadcastReceiver broadcastReceiver;
    private Timer timer;
    /**
     * Volatile because the receiver on the main thread and the watchdog task on the Timer thread
     * both reach it through finishOnce.
     */
    private volatile boolean finished = false;

    public SellaVia(Context context, Listener listener) {

        this.context = context;
        this.listener = listener;
    }

    public void sincronizar() {

        listener.onStart();
        // Reset so that finishOnce can report an outcome again on a repeated call.
        finished = false;

        if (com.belreza.rcampo2.lib.faturacao.sellaVia.SellaVia.isAvailable(context)) {
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Bundle bundle = intent.getExtras();

                    boolean changed = false;
                    boolean syncStart;
                    boolean syncEnd;
                    int syncTotal;
                    int syncProgress;
                    boolean syncError;
                    String syncMessage;

                    syncStart = bundle.getBoolean("com.sellavia.erp.retail.services.SYNC_INFO_START", false);
                    syncEnd = bundle.getBoolean("com.sellavia.erp.retail.services.SYNC_INFO_END", false);
                    syncTotal = bundle.getInt("com.sellavia.erp.retail.services.SYNC_INFO_TOTAL", 0);
                    syncProgress = bundle.getInt("com.sellavia.erp.retail.services.SYNC_INFO_PROGRESS", 0);
                    syncError = bundle.getBoolean("com.sellavia.erp.retail.services.SYNC_INFO_ERROR", false);
                    syncMessage = bundle.getString("com.sellavia.erp.retail.services.SYNC_INFO_MSG", "");

                    // Until a START broadcast arrives, totals and progress are ignored, though a
                    // message is still shown.
                    if (syncStart && !started) {
                        started = true;
                        listener.onDescription(context.getString(R.string.a_atualizar_sellavia));
                        changed = true;
                    }

                    if (started && total < syncTotal) {
                        total = syncTotal;
                        listener.onTotal(syncTotal);
                        changed = true;
                    }

                    // Progress is skipped on an error broadcast; with stored progress 10, a
                    // reported 8 is ignored and a reported 12 updates it.
                    if (started && !syncError && progress < syncProgress) {
                        progress = syncProgress;
                        listener.onProgress(syncProgress, syncTotal);
                        changed = true;
                    }

                    // Mensagem atual
                    if (syncMessage != null && !syncMessage.isEmpty()) {
                        // For example, the message " Artigos" becomes "SellaVia artigos".
                        listener.onDescription("SellaVia " + syncMessage.toLowerCase().trim());
                        changed = true;
                    }

                    // END is checked before ERROR, so a broadcast that carries both counts as
                    // success.
                    if (syncEnd) {
                        if (finishOnce()) {
                            listener.onSuccess();
                        }
                    } else if (syncError) {
                        if (finishOnce()) {
                            listener.onError(context.getString(R.string.nao_foi_possivel_concluir_a_sincronizacao_sellavia));
                        }
                    } else if (changed) {
                        // Only broadcasts that changed something push the watchdog two minutes
                        // forward; repeated identical broadcasts let it run out.
                        timerTickle(2, TimeUnit.MINUTES);
                    }
                }
            };
            start();

        } else {
            finish();
            listener.onFail(context.getResources().getString(R.string.a_aplicacao_sellavia_mobile_nao_esta_disponivel));
        }
    }

    /**
     * Converts the delay to milliseconds (2 minutes gives 120000) and replaces any earlier
     * watchdog, so only the latest deadline can fire.
     */
    private void timerTickle(long timeout, TimeUnit timeUnit) {
        long time = TimeUnit.MILLISECONDS.convert(timeout, timeUnit);

        timerStop();

        // Fallback (timer) - para cancelar a sincronizacao se demorar demasiado tempo
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Does nothing if success or error was already reported.
                if (!finishOnce()) {
                    return;
                }
                String msg = context.getString(R.string.a_aplicacao_sellavia_demorou_muito_tempo) + "\n\n";
                msg += context.getString(R.string.o_servidor_pode_nao_estar_a_responder) + "\n";
                msg += context.getString(R.string.verifique_a_ligacao_a_rede_e_o_servidor);
                listener.onTimeout(msg);
            }
        };
        // A fresh Timer is needed each time because a cancelled java.util.Timer cannot schedule
        // new tasks.
        timer = new Timer();
        timer.schedule(timerTask, time);
    }

    private void timerStop() {
        if (timer != null) {
            timer.cancel();
        }
    }

    private void start() {

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sellavia.erp.retail.services.SYNC_INFO");
        // The receiver is registered before the service starts so early broadcasts are not lost,
        // and the 30-second watchdog covers a service that never broadcasts.
        context.registerReceiver(broadcastReceiver, filter);

        Intent intent = new Intent("com.sellavia.erp.retail.services.ERPSyncHandler.SYNC_ALL");
        Intent explicitIntent = Utils.createExplicitFromImplicitIntent(context, intent);

        timerTickle(30, TimeUnit.SECONDS);
        try {
            // startForegroundService is used from Android O, where starting background services is
            // restricted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(explicitIntent);
            } else {
                context.startService(explicitIntent);
            }
        } catch (Exception e) {
            Logger.me(getClass(), "start", e);
            finish();
            listener.onFail(e.toString());
        }
    }

    private void finish() {
        timerStop();
        // The receiver is still null when the app was unavailable on a first call, hence the
        // check.
        if (context != null && broadcastReceiver != null) {
            context.unregisterReceiver(broadcastReceiver);
        }
    }

    /**
     * Returns true to the first caller only; synchronized because the watchdog thread and the
     * receiver can finish at the same time.
     */
    private synchronized boolean finishOnce() {
        if (finished) {
            return false;
        }
        finished = true;
        finish();
        return true;
    }

    /**
     * onFail covers an unavailable app or a service that would not start, onError an error
     * reported by SellaVia, and onTimeout the watchdog, which calls it on the Timer thread.
     */
    public interface Listener {
        void onStart();

        void onTotal(int total);

        void onProgress(int progress, int total);

        void onDescription(String text);

        void onSuccess();

        void onError(String message);

        void onFail(String message);

        void onTimeout(String message);
    }
}
