/*
 * Reports whether the device has telephony and its SIM card is ready, and returns false when no
 * TelephonyManager is available.
 */
package com.belreza.rcampo2.hardware.telefone;

import android.content.Context;
import android.telephony.TelephonyManager;

public class Telefone {

    public static boolean isAvailable(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager != null && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

}
