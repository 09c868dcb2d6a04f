/*
 * Holds fixed groups of action type codes and the Android permission lists that the app requests,
 * with the lists chosen by the device's SDK level. The type groups are plain int arrays. The
 * permission arrays are filled once, by the static initializer, when REQUEST_PERMISSIONS is first
 * loaded.
 */
package com.belreza.rcampo2.account;

import android.Manifest;
import android.os.Build;

/**
 * Action type groups and permission groups.
 */
public class Const {

    /**
     * Several groups are unions of smaller ones, so a code added to one group must also be added
     * to the groups that contain it.
     */
    public static class TIPOS_ACCAO {

        public static final int[] INSEMINACOES_ARTIFICIAIS = {730, 731, 732};
        public static final int[] CONTRASTES_LEITEIROS = {24, 710};
        public static final int[] IDENTIFICACOES_FRISIA = {712, 714};
        public static final int[] IDENTIFICACOES_BOVINOS = {712, 714, 401, 508};
        public static final int[] IDENTIFICACOES_PEQUENOS_RUMINANTES = {416, 417};

        /**
         * Holds the union of IDENTIFICACOES_BOVINOS and IDENTIFICACOES_PEQUENOS_RUMINANTES, in a
         * different order.
         */
        public static final int [] IDENTIFICACOES = {
                712,
                714,
                401,
                417,
                416,
                508
        };

        /**
         * Holds CONTRASTES_LEITEIROS, IDENTIFICACOES and INSEMINACOES_ARTIFICIAIS together.
         */
        public static final int [] FEMEAS = {
            24,
            710,
            712,
            714,
            401,
            417,
            416,
            508,
            730,
            731,
            732
        };

        public static final int [] MACHOS = {};

        /**
         * Holds INSEMINACOES_ARTIFICIAIS plus 900.
         */
        public static final int [] TALOES = {
                730,
                731,
                732,
                900
        };

        public static final int [] AGRUPAR_REGISTOS = {
                443
        };

        /**
         * Holds IDENTIFICACOES followed by INSEMINACOES_ARTIFICIAIS.
         */
        public static final int [] AGRUPAR = {
            712,
            714,
            401,
            417,
            416,
            508,
            730,
            731,
            732
        };
    }

    public static class REQUEST_PERMISSIONS {

        /**
         * These fields are not final, and the static block below assigns them from the running
         * SDK.
         */
        public static String[] MINIMAL , GPS, BLUETOOTH;

        static {

            GPS = new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS
            };

            // From Android 12 (S) on, the scan and connect permissions are added to the two older
            // Bluetooth ones.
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

            // From M on, only network state and internet are requested; older devices also get
            // four account permissions.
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
}
