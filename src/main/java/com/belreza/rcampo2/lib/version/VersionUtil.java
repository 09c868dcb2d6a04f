/*
 * Keeps an update banner and a mandatory-update alert in step with the version cached in the
 * session. One shared instance owns a timer that posts a message to its handler every
 * VersionManager.delay, and the handler then calls check. Callers can also call check directly
 * after Instance has set the context and banner. check only reads the cache, so fresh data depends
 * on fromOnline running elsewhere.
 */
package com.belreza.rcampo2.lib.version;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.hardware.network.ConnectionDetector;
import com.belreza.rcampo2.lib.util.UIUtil;

import java.util.Timer;
import java.util.TimerTask;

public class VersionUtil {

    private static VersionUtil versionUtil;
    private Context context;
    private AlertDialog alertDialog;
    private TextView textView;
    private Timer timer;
    private Object object = new Object();

    /**
     * The instance and its timer are created once. Each call only swaps in the latest context and
     * text view, so the timer keeps acting on the most recent caller's views.
     */
    public static VersionUtil Instance(Context context, TextView textView){

        if(versionUtil == null){
            versionUtil = new VersionUtil();
        }

        versionUtil.context = context;
        versionUtil.textView = textView;

        return versionUtil;
    }

    private VersionUtil(){

        // The handler field is initialised before this constructor body runs, so the task can
        // already use it.
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // The timer thread does not touch views. The message moves the check onto the
                // thread whose Looper the handler was bound to.
                Message message = handler.obtainMessage();
                message.getData().putBoolean("check", true);
                handler.sendMessage(message);
            }
        };

        timer.schedule(timerTask, VersionManager.delay, VersionManager.delay);
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the first instance.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {

            if(msg.getData().getBoolean("check", false)){
                check();
            }
        }
    };

    /**
     * Returns true only while a mandatory update is pending and the device is online, which keeps
     * the banner and the alert. Otherwise the alert is dismissed, and the banner is hidden unless
     * a newer version is cached. For example, a cached 6.5 with minima 0 against an older current
     * keeps only the banner. An exception hides both.
     */
    public boolean check() {

        boolean hideMenuItem = true;
        boolean dismissAlert = true;

        try {

            VersionInstall.clean(context);
            Version latest = VersionManager.fromSession(context);
            boolean isOutdated = VersionManager.current.isOutdated(latest);
            boolean mandatoryUpdate = VersionManager.current.mandatoryUpdate(latest);

            if (isOutdated) {

                hideMenuItem = false;

                if (textView != null) {

                    String text = context.getString(R.string.toque_aqui_para_atualizar_a_nova_versao_numero, latest.strNumero(), latest.getData());
                    textView.setText(text);
                    textView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // The click re-reads the cache, so it installs whatever version is
                            // stored at tap time rather than the one shown when the listener was
                            // set.
                            Version latest = VersionManager.fromSession(context);
                            new VersionInstall(context).install(latest);
                        }
                    });

                    textView.setVisibility(View.VISIBLE);
                }

                ConnectionDetector networkDetector = new ConnectionDetector(context);
                boolean onLine = networkDetector.isConnected();

                if (mandatoryUpdate && onLine) {

                    dismissAlert = false;

                    // A dialog that is already showing is left as is, so repeated timer checks do
                    // not stack alerts.
                    if (alertDialog == null || !alertDialog.isShowing()) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setCancelable(false);
                        builder.setTitle(R.string.nova_atualizacao);
                        builder.setMessage(context.getString(R.string.esta_disponivel_versao, latest.strNumero(), latest.getData()));
                        builder.setPositiveButton(R.string.atualizar, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                new VersionInstall(context).install(latest);

                                dialog.dismiss();
                            }
                        });

                        alertDialog = builder.create();
                        alertDialog.show();
                    }

                    return true;
                }
            }

        } catch (Exception e){

        }

        if(hideMenuItem){
            if(textView != null){
                textView.setVisibility(View.GONE);
            }
        }

        if(dismissAlert){
            UIUtil.dismiss(alertDialog);
            alertDialog = null;
        }

        return false;
    }
}
