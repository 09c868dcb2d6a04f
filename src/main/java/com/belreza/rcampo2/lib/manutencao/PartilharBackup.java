/*
 * Prepares, off the UI thread, an Intent that sends the app database by mail, and hands it to a
 * Handler. `enviar` stores the message text, posts an "action" of "preparar", then starts the
 * task. `doInBackground` asks the shared database for the sharing Intent and posts "preparado"
 * with that Intent in `obj`. The Intent is null when preparation threw, since the error is only
 * logged. The task returns true in every case.
 */
package com.belreza.rcampo2.lib.manutencao;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.belreza.rcampo2.account.Shared;
import com.belreza.rcampo2.lib.util.log.Logger;

public class PartilharBackup extends AsyncTask<String, String, Boolean> {

    private Context context;
    private String message;
    private Handler handler;

    public PartilharBackup(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * The handler is used here without a null check, so it must be non-null. An AsyncTask can be
     * executed only once, so each instance serves a single call.
     */
    public void enviar(String message) {
        this.message = message;
        Message msg = handler.obtainMessage();
        msg.getData().putString("action", "preparar");
        handler.sendMessage(msg);
        this.execute();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        Intent sharingIntent = null;
        try {
            sharingIntent = Shared.with(context).getDatabase().prepareDatabaseToSendByMail(message);
        } catch (Exception err) {
            Logger.me(getClass(),"doInBackground", err.toString());
        }
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.getData().putString("action", "preparado");
            msg.obj = sharingIntent;
            handler.sendMessage(msg);
        }
        return true;
    }
}
