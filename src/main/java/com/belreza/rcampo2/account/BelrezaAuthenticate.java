/*
 * Delegates a username and password login to SincronizacaoFunctions.login, passing null as its
 * fourth argument, and returns the resulting User.
 */
package com.belreza.rcampo2.account;

import android.content.Context;

import com.belreza.rcampo2.lib.sincronizacao.SincronizacaoFunctions;

public class BelrezaAuthenticate {

    public User login(Context context, String username, String password) {

        return SincronizacaoFunctions.login(context, username, password, null);
    }
}
