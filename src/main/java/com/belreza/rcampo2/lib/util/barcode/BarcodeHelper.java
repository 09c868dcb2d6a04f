/*
 * Picks which scanner activity to launch and starts it for a result with request code 42, so the
 * caller's onActivityResult receives it.
 */
package com.belreza.rcampo2.lib.util.barcode;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.belreza.rcampo2.account.User;

public class BarcodeHelper {
    public static void start(Activity activity, String target, boolean demo) {
        Intent intent = new Intent();
        intent.putExtra("barcode_target",target);
        intent.putExtra("barcode_demo", demo);
        start(activity, intent);
    }

    public static void start(Activity activity, Intent intent) {
        // escolhe a implementação conforme versão do android e configuração
        User user = User.instance(activity);
        // The CameraX screen is used only on API 21 or higher with the session setting
        // "barcode_api" equal to 1; the default 0 selects BarcodeCamera.
        int api = user.getSessionManager().getInt("barcode_api", 0);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && api == 1)
            intent.setClass(activity, BarcodeCameraX.class);
        else
            intent.setClass(activity, BarcodeCamera.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivityForResult(intent, 42);
    }
}
