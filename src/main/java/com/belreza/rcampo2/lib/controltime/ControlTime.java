/*
 * Detects a device clock that has been set back in time. A reference timestamp is kept in the
 * shared session under latest_date_time_control. Each check compares the device's current
 * DateTimeLisbon time with that reference, or with the user's last sync time when none is stored.
 * If the device is more than a minute behind, a blocking dialog sends the user to the date
 * settings; otherwise the current time becomes the new reference. Checks run on the instance
 * obtained from Shared.
 */
package com.belreza.rcampo2.lib.controltime;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.SessionManager;
import com.belreza.rcampo2.account.Shared;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeBase;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLisbon;
import com.belreza.rcampo2.lib.util.log.Logger;

import org.joda.time.DateTime;

public class ControlTime {

    public Activity activity;
    private Context context;

    private SessionManager sessionManager;

    // VARIÁVEIS PRIVADAS ------------------------------------------------------------------------------------------------------------------------------------------------

    private static ControlTime controlTime;

    // CONSTRUTORES ------------------------------------------------------------------------------------------------------------------------------------------------------

    public ControlTime(Context context) {

        this.context = context;
        sessionManager = Shared.with(context).getSessionManager();
        // Construction clears the stored reference, so the next check falls back to the user's
        // last sync time.
        sessionManager.remove("latest_date_time_control");

        controlTime = this;
    }

    // MÉTODOS PÚBLICOS --------------------------------------------------------------------------------------------------------------------------------------------------

    public static void with(Activity activity) {

        // A null activity skips the check entirely.
        if (activity != null) {

            controlTime = Shared.with(activity).getControlTime();
            controlTime.internalCheck(activity);
        }
    }

    /**
     * Stores the given time as the reference, or removes the reference when DateTimeLisbon yields
     * no date-time from the value; a null context does nothing.
     */
    public static void set(Context context, Object datetime) {

        if (context != null) {

            controlTime = Shared.with(context).getControlTime();

            DateTimeBase dateTimeBase = DateTimeLisbon.instance(datetime);
            SessionManager sessionManager = Shared.with(context).getSessionManager();

            if (dateTimeBase.hasDateTime()) {
                sessionManager.put("latest_date_time_control", dateTimeBase.str().dateTime());
            }
            else {
                sessionManager.remove("latest_date_time_control");
            }
        }
    }

    public void internalCheck(Activity activity) {

        this.activity = activity;
        sessionManager = Shared.with(activity).getSessionManager();

        User user = User.instance(activity);
        DateTimeBase latest = DateTimeLisbon.instance(sessionManager.getString("latest_date_time_control"));
        DateTimeBase current = DateTimeLisbon.instance();

        // With no usable stored reference, an authenticated user's last sync time stands in for
        // it.
        if ((latest == null || !latest.hasDateTime()) && user != null && user.isAuthenticated()) {
            latest = user.getUltimaSincronizacao();
        }

        DateTime dateTimeLatest = null;

        if (latest != null) {
            dateTimeLatest = latest.getDateTime();
        }

        // Example: a reference of 10:00:00 gives a cutoff of 09:59:00. A device time of 09:58:30
        // is before the cutoff and opens the dialog, while 09:59:30 passes and is stored as the
        // new reference, even though it is earlier than the old one.
        DateTime dateTimeCurrent = current.getDateTime();

        // The device clock is more than a minute behind the latest known time
        if (user != null && activity != null && dateTimeLatest != null && dateTimeCurrent != null && dateTimeCurrent.isBefore(dateTimeLatest.minusMinutes(1))) {

            Logger.me(getClass(), "internalCheck", "current " + current + " latest " + latest);

            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            // Not cancellable, so the only way out is the settings button, which also finishes the
            // current activity.
            builder.setCancelable(false);
            builder.setTitle(R.string.controlo_data_titulo);
            builder.setMessage(R.string.controlo_data_mensagem);
            builder.setPositiveButton(R.string.abrir_definicoes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
                    ControlTime.this.activity.startActivity(intent);
                    ControlTime.this.activity.finish();
                }
            });

            builder.show();
        }
        else {
            set(activity, dateTimeCurrent);
        }
    }
}
