/*
 * Runs a photo upload in the background behind a modal progress dialog. onPreExecute shows an
 * indeterminate dialog. doInBackground checks connectivity, then has SincronizacaoFunctions upload
 * the photos and report progress through handler, which rewrites the dialog message. onPostExecute
 * dismisses the dialog and confirms only when the upload ran. Without a connection it posts an
 * alert to the main thread and returns false.
 */
package com.belreza.rcampo2.lib.sincronizacao;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.hardware.network.ConnectionDetector;
import com.belreza.rcampo2.lib.util.UIUtil;

public class SincronizacaoFotografias extends AsyncTask<String, String, Boolean> {
    private Context context;
    private User user;
    private ProgressDialog mprogress;
    private int total = -1;
    private int enviadas = -1;
    private boolean enviarTodas = true;

    /**
     * Made with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs this task. It shows a 1-based position: with current 2 and total 5 it formats 3
     * and 5, and once current reaches total the message is left as it was.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            total = bundle.getInt("total");
            enviadas = bundle.getInt("current");
            if (mprogress != null && enviadas < total) {
                mprogress.setMessage(context.getString(R.string.a_enviar_a_de_b_fotografias, ++enviadas, total));
            }
        }
    };

    public SincronizacaoFotografias(Context context) {
        this.context = context;
        user = User.instance(context);
        mprogress = new ProgressDialog(context);
    }

    /**
     * Read by doInBackground, so it must be called before execute.
     */
    public SincronizacaoFotografias enviarTodas(boolean enviarTodas) {
        this.enviarTodas = enviarTodas;
        return this;
    }

    @Override
    protected void onPreExecute() {
        // Replaces the dialog made in the constructor, so each run gets a fresh dialog that cannot
        // be cancelled.
        mprogress = new ProgressDialog(context);
        mprogress.setCancelable(false);
        mprogress.setIndeterminate(true);
        mprogress.setTitle(R.string.sincronizacao);
        mprogress.setMessage(context.getString(R.string.a_verificar_acesso_a_internet));
        mprogress.show();
    }

    @Override
    protected Boolean doInBackground(String... string) {
        SincronizacaoFunctions sync = new SincronizacaoFunctions(context, user, handler);
        // Lets this upload use mobile data.
        sync.setEnviarFotografiasPorDadosMoveis(true);
        if (!ConnectionDetector.instance(context).isConnected()) {
            // Dialogs must be shown on the UI thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                    dialog.setTitle(R.string.sincronizacao);
                    dialog.setMessage(R.string.necessario_ligacao_internet);
                    dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            });
            return false;
        }

        // Once the connection check passes, the result is true whatever the upload itself reports.
        sync.enviarFotografias(enviarTodas);

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        UIUtil.dismiss(mprogress);
        // result is a Boolean, so null is treated the same as false.
        if (result != null && result) {
          AlertDialog.Builder dialog = new AlertDialog.Builder(context);
          dialog.setTitle(R.string.sincronizacao);
          dialog.setMessage(R.string.sync_complete);
          dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
              }
          });
          dialog.show();
        }
    }
}
