package com.belreza.rcampo2.account;

import android.Manifest;
import android.os.Build;

/**
 * Permission groups, chosen once at class load from the running SDK level.
 */
public class Const$REQUEST_PERMISSIONS {

    public static String[] MINIMAL , GPS, BLUETOOTH;

    static {

        GPS = new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS
        };

        // From Android 12 (S), Bluetooth scan and connect are requested in addition to the legacy
        // pair.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            BLUETOOTH = new String[]{
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
            };
        }else {
            BLUETOOTH = new String[]{
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
            };
        }

        // From M on, the minimal set has only the network permissions. Older devices also list the
        // account permissions, which are granted at install there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            MINIMAL = new String[]{
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.INTERNET,
            };
        }
        else {
            MINIMAL = new String[]{
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.INTERNET,
                    "android.permission.AUTHENTICATE_ACCOUNTS",
                    Manifest.permission.GET_ACCOUNTS,
                    "android.permission.MANAGE_ACCOUNTS",
                    "android.permission.USE_CREDENTIALS"
            };
        }
    }
}
