/*
 * Application subclass that lazily creates helpers from the context most recently passed to
 * with(). Callers go through with(context) first, because each getter builds its helper from that
 * stored context.
 */
package com.belreza.rcampo2.account;

import android.content.Context;

import androidx.multidex.MultiDexApplication;

import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.lib.controltime.ControlTime;
import com.belreza.rcampo2.lib.formulario.bluetooth.FormularioBluetooth;
import com.belreza.rcampo2.lib.ui.alertsdialog.Alerts;

public class Shared extends MultiDexApplication {
    private Context context;
    private ControlTime controlTime;
    private FormularioBluetooth formularioBluetooth;
    private Alerts alerts;

    public static Shared with(Context context) {
        // The cast only works when this class is the app's Application. The stored context is
        // overwritten on each call, so helpers built later use the newest caller's context.
        Shared shared = (Shared) context.getApplicationContext();
        shared.context = context;

        return shared;
    }

    /**
     * Drops alerts and controlTime so the next getters rebuild them, and cancels the
     * synchronisation in lib.sincronizacao; formularioBluetooth is kept.
     */
    public Shared reset() {
        alerts = null;
        controlTime = null;
        com.belreza.rcampo2.lib.sincronizacao.SincronizacaoAutomatica.cancel();

        return this;
    }

    public ControlTime getControlTime() {
        if (controlTime == null) {
            controlTime = new ControlTime(context);
        }

        return controlTime;
    }

    public FormularioBluetooth getFormularioBluetooth() {
        if (formularioBluetooth == null) {
            formularioBluetooth = new FormularioBluetooth(context);
        }

        return formularioBluetooth;
    }

    public Alerts getAlerts() {
        // Unlike the other helpers, alerts is rebuilt whenever the stored context has changed
        // since it was made.
        if (alerts == null || alerts.context != context) {
            alerts = new Alerts(context);
        }

        return alerts;
    }

    /**
     * Nothing is cached here; each call asks User.instance with the current context.
     */
    public Database getDatabase() {
        return User.instance(context).getDatabase();
    }

    public SessionManager getSessionManager() {
        return User.instance(context).getSessionManager();
    }
}
