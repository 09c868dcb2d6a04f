package com.belreza.rcampo2.hardware.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reads the device's active network from ConnectivityManager. Each call reads the state afresh, so
 * one instance can be kept and asked again later.
 */
public class ConnectionDetector {

    private static ConnectionDetector connectionDetector;

    private final Context context;

    public ConnectionDetector(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Shared instance, created on first use with the application context.
     */
    public static ConnectionDetector instance(Context context) {
        if (connectionDetector == null) {
            connectionDetector = new ConnectionDetector(context);
        }
        return connectionDetector;
    }

    /**
     * True when there is an active network and it is connected.
     */
    public boolean isConnected() {
        return getCurrentConnection().isConnected();
    }

    /**
     * Snapshot of the active network taken now.
     */
    public CurrentConnection getCurrentConnection() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return new CurrentConnection(networkInfo);
    }

    /**
     * State of the active network at the moment it was read. With no active network every answer
     * is false.
     */
    public static class CurrentConnection {
        private final boolean connected;
        private final int tipo;

        CurrentConnection(NetworkInfo networkInfo) {
            this.connected = networkInfo != null && networkInfo.isConnected();
            this.tipo = networkInfo != null ? networkInfo.getType() : -1;
        }

        public boolean isConnected() {
            return connected;
        }

        public boolean isOnWifiConnection() {
            return connected && tipo == ConnectivityManager.TYPE_WIFI;
        }

        public boolean isOnMobileConnection() {
            return connected && tipo == ConnectivityManager.TYPE_MOBILE;
        }
    }
}
