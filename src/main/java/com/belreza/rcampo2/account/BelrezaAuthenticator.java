/*
 * Implements the Android account authenticator that AccountManager drives for this account type.
 * Adding an account, and any token request that cannot be satisfied, returns an Intent for the
 * Login activity that carries the authenticator response, the account type and the token type
 * under extra keys. getAuthToken accepts only the "Read only" and "Full access" token types. It
 * reuses a cached token when there is one; otherwise it retries the login with the account's
 * stored password. Credential confirmation, property editing and credential updates return null,
 * and hasFeatures always reports false.
 */
package com.belreza.rcampo2.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.belreza.rcampo2.activities.login.Login;
import com.belreza.rcampo2.lib.util.log.Logger;

/**
 * Account authenticator exposed through BelrezaAuthenticatorService. AccountManager calls these
 * methods.
 */
public class BelrezaAuthenticator extends AbstractAccountAuthenticator {

    /**
     * Context given by the service; it is used to build the Login Intent and to get the
     * AccountManager.
     */
    private Context context;

    public BelrezaAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) throws NetworkErrorException {
        Intent intent = new Intent(context, Login.class);
        // getAuthToken sends the same tipo_pedido value 0, so both paths open Login with the same
        // request value.
        intent.putExtra("tipo_pedido", 0);
        intent.putExtra("ACCOUNT_TYPE", accountType);
        intent.putExtra("AUTH_TYPE", authTokenType);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle bundle = new Bundle();
        // Returning KEY_INTENT instead of an account makes AccountManager launch Login; the
        // response travels inside the Intent so the activity can report back.
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) throws NetworkErrorException {
        // Returning null here, and in editProperties and updateCredentials, means these operations
        // produce no result bundle.
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {

        //Os tokens de autentificação foram designados de Full access e Read only.

        // Validar authTokenType.

        if (!(authTokenType.equals("Read only") || authTokenType.equals("Full access"))) {
            // The comparison is exact, so a type such as "read only" in lower case gets this error
            // bundle instead of a token.
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
            return result;
        }

        // Obter o token guardado para a conta

        final AccountManager accountManager = AccountManager.get(context);
        // peekAuthToken only reads the cache and does not contact the server; it gives null when
        // no token is stored or the token was invalidated.
        String authToken = accountManager.peekAuthToken(account, authTokenType);

        // Sem token guardado, tentar autenticar com a password guardada da conta

        if (TextUtils.isEmpty(authToken)) {
            final String password = accountManager.getPassword(account);
            if (!TextUtils.isEmpty(password)) {
                try {
                    // account.name serves as the username; any exception is logged and leaves
                    // authToken empty, so control falls through to the Login Intent.
                    User user = new BelrezaAuthenticate().login(context, account.name, password);
                    // A User that is returned but not authenticated also leaves authToken empty.
                    if (user != null && user.isAuthenticated()) {
                        authToken = user.getAuthenticationToken();
                    }
                } catch (Exception e) {
                    Logger.me(this.getClass(), "getAuthToken", e);
                }
            }
        }
        // Reached with either the cached token or the one just obtained from login.
        if (!TextUtils.isEmpty(authToken)) {
            final Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            // Name, type and token are the three keys AccountManager expects in a bundle that
            // grants a token.
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
            return result;
        }

        //Se não temos um authToken, é devolvida uma intenção para a activity
        //de login, para o utilizador se autenticar

        final Intent intent = new Intent(context, Login.class);
        intent.putExtra("tipo_pedido", 0);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        intent.putExtra("ACCOUNT_TYPE", account.type);
        intent.putExtra("AUTH_TYPE", authTokenType);
        // Unlike addAccount, this Intent also carries ACCOUNT_NAME, so Login receives the name of
        // the existing account.
        intent.putExtra("ACCOUNT_NAME", account.name);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    //Nesta implementação, apenas existem dois tipos de autenticação

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        if ("Full access".equals(authTokenType)) {
            return "Full access to an Agrofield account";
        } else if ("Read only".equals(authTokenType)) {
            return "Read only access to an Agrofield account";
        } else {
            // Any other type gets its own name with " (Label)" appended; for example "Foo" becomes
            // "Foo (Label)".
            return authTokenType + " (Label)";
        }
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) throws NetworkErrorException {
        final Bundle result = new Bundle();
        // Reports no support for any requested list of features, including an empty one.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
        return null;
    }
}
