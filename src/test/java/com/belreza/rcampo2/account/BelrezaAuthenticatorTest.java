/*
 * Tests the app's account authenticator the way the system reaches it: the service is found
 * through the authenticator intent filter, its XML must declare the expected account type, and it
 * is built with Robolectric and called through its binder. Each call uses a new Resposta, which
 * keeps the bundle or error the authenticator reports. The tests then read that bundle for the
 * login intent, the token or the error message. ComApp installs the app against a fresh server
 * before each test, and the server's request log, cleared before token requests, shows whether a
 * login call went out.
 */
package com.belreza.rcampo2.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.widget.TextView;

import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.login.Login;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.util.List;

import stubs.host.Start;

/**
 * The system account authenticator, called as Android's account service calls it: the
 * service found by its intent filter is bound and its authenticator binder is called.
 */
public class BelrezaAuthenticatorTest extends ComApp {

    /**
     * Used both to check the authenticator XML's accountType and to build every Account here, so
     * both must agree.
     */
    private static final String TIPO = "com.belreza.rcampo2";

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // held by Android's account service, which makes these calls
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
    }

    /**
     * Settings > Accounts > add RCampo opens the login screen; another app asking for the token of
     * a stored account gets the cached token without a call to the server.
     */
    @Test
    public void addingAnAccountOpensTheLoginAndAStoredAccountGivesItsToken() throws Exception {
        // addAccount answers with an intent to open rather than an account; the checks require
        // that it targets Login, carries tipo_pedido 0 and includes the authenticator response
        // object.
        Bundle adicionar = new Resposta().addAccount(autenticador());
        Intent intent = adicionar.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(Login.class.getName(), intent.getComponent().getClassName());
        assertEquals(0, intent.getIntExtra("tipo_pedido", -1));
        assertNotNull(intent.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));
        // Starting an activity from a non-activity context such as the Application needs
        // FLAG_ACTIVITY_NEW_TASK, as the account service would start it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Login login = (Login) Start.run(intent, Login.class);
        assertEquals(context.getString(R.string.login_titulo), ((TextView) login.findViewById(R.id.login_titulo)).getText().toString());

        User jsilva = Dispositivo.contaGuardada("jsilva", "campo123");
        // Clearing the log here leaves only what getAuthToken sends, so an empty log proves the
        // cached token came back without a login request.
        server.clearReceived();
        Bundle token = new Resposta().getAuthToken(autenticador(), new Account("jsilva", TIPO), "Full access");
        assertEquals("jsilva", token.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(TIPO, token.getString(AccountManager.KEY_ACCOUNT_TYPE));
        assertEquals(jsilva.getAuthenticationToken(), token.getString(AccountManager.KEY_AUTHTOKEN));
        assertTrue(server.received().isEmpty());
    }

    /**
     * Without a cached token the stored password logs in again; without a password either, the
     * answer is the login screen for that account; a token type the app does not issue is an error.
     */
    @Test
    public void withoutACachedTokenThePasswordThenTheLoginScreenIsUsed() throws Exception {
        User jsilva = Dispositivo.contaGuardada("jsilva", "campo123");
        AccountManager contas = AccountManager.get(context);
        Account conta = new Account("jsilva", TIPO);
        // Invalidating removes the cached token, as peekAuthToken confirms, so the next
        // getAuthToken must log in again with the stored password.
        contas.invalidateAuthToken(TIPO, jsilva.getAuthenticationToken());
        assertNull(contas.peekAuthToken(conta, "Full access"));
        server.clearReceived();

        Bundle renovado = new Resposta().getAuthToken(autenticador(), conta, "Full access");
        assertEquals(jsilva.getAuthenticationToken(), renovado.getString(AccountManager.KEY_AUTHTOKEN));
        // The login request must carry the stored user and password as the form fields user and
        // password.
        assertTrue(server.received().stream().anyMatch(r -> r.path().endsWith("/webservice/login")
                && "jsilva".equals(r.fields().get("user")) && "campo123".equals(r.fields().get("password"))));

        // With both the token and the password gone, no bundle has a token; the answer is a Login
        // intent naming the account in ACCOUNT_NAME.
        contas.clearPassword(conta);
        Bundle semCredenciais = new Resposta().getAuthToken(autenticador(), conta, "Full access");
        assertFalse(semCredenciais.containsKey(AccountManager.KEY_AUTHTOKEN));
        Intent intent = semCredenciais.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(Login.class.getName(), intent.getComponent().getClassName());
        assertEquals("jsilva", intent.getStringExtra("ACCOUNT_NAME"));

        // A token type other than "Full access" comes back through onResult with
        // KEY_ERROR_MESSAGE; a call to onError alone would make resultado() fail the test.
        Bundle outroTipo = new Resposta().getAuthToken(autenticador(), conta, "Admin");
        assertEquals("invalid authTokenType", outroTipo.getString(AccountManager.KEY_ERROR_MESSAGE));
    }

    /**
     * What Android's account service does: finds the app's service for the authenticator action,
     * checks the account type it declares, binds it and takes the authenticator interface.
     */
    private IAccountAuthenticator autenticador() {
        Intent acao = new Intent("android.accounts.AccountAuthenticator").setPackage(context.getPackageName());
        List<ResolveInfo> servicos = context.getPackageManager().queryIntentServices(acao, PackageManager.GET_META_DATA);
        // Exactly one service in the app's package may answer the authenticator action.
        assertEquals(1, servicos.size());
        String nome = servicos.get(0).serviceInfo.name;
        assertEquals(BelrezaAuthenticatorService.class.getName(), nome);
        // The meta-data holds the resource id of the authenticator XML. The loop stops at its
        // first start tag, the root element, whose android:accountType must equal TIPO.
        int declaracao = servicos.get(0).serviceInfo.metaData.getInt(AccountManager.AUTHENTICATOR_META_DATA_NAME);
        try (XmlResourceParser xml = context.getResources().getXml(declaracao)) {
            while (xml.next() != XmlPullParser.START_TAG) {
            }
            assertEquals(TIPO, xml.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Service> classe = (Class<? extends Service>) Class.forName(nome);
            Intent ligar = new Intent(acao).setClassName(context, nome);
            // create() runs onCreate before onBind, as a real bind would. The result is read right
            // after each call, so the tests rely on the authenticator answering before the binder
            // call returns.
            Service servico = Robolectric.buildService(classe, ligar).create().get();
            return IAccountAuthenticator.Stub.asInterface(servico.onBind(ligar));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The account service's side of a call: collects the bundle the authenticator answers with. */
    private static final class Resposta extends IAccountAuthenticatorResponse.Stub {
        /**
         * resultado stays null until onResult; erro only feeds the failure message.
         */
        private Bundle resultado;
        private String erro;

        Bundle addAccount(IAccountAuthenticator a) throws Exception {
            a.addAccount(this, TIPO, "Full access", null, new Bundle());
            return resultado();
        }

        Bundle getAuthToken(IAccountAuthenticator a, Account conta, String tipo) throws Exception {
            a.getAuthToken(this, conta, tipo, new Bundle());
            return resultado();
        }

        /**
         * Each Resposta serves one call. A call that never reached onResult fails with the onError
         * text, or "null" when neither callback came.
         */
        private Bundle resultado() {
            if (resultado == null) throw new AssertionError("sem resposta do autenticador: " + erro);
            return resultado;
        }

        @Override
        public void onResult(Bundle value) {
            resultado = value;
        }

        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            erro = errorCode + " " + errorMessage;
        }
    }
}
