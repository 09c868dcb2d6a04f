/*
 * Bound service that creates a new BelrezaAuthenticator on each bind and returns that
 * authenticator's binder to AccountManager.
 */
package com.belreza.rcampo2.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class BelrezaAuthenticatorService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        BelrezaAuthenticator userAuthenticator = new BelrezaAuthenticator(this);
        return userAuthenticator.getIBinder();
    }
}
