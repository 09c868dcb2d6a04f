/*
 * Checks that an expired session is renewed through the login screen. The device's account and the
 * session store both hold a token the server refuses; starting the sync brings up the unauthorized
 * dialog, and accepting it starts Login for the same user. Entering the password there stores a
 * new token and returns to Index without a first sync, and a second sync then runs to the end.
 * `server.clearReceived` divides the recorded requests into the login phase and the second sync.
 */
package com.belreza.rcampo2.activities.sincronizacao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.App;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Dispositivo;
import com.belreza.rcampo2.account.SessionManager;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.Index;
import com.belreza.rcampo2.activities.login.Login;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubs.host.Start;
import stubs.server.Received;

/**
 * The server no longer accepts the token the device holds; the sync screen sends the user to
 * the login for the same user, and after the password the sync works again.
 */
public class SessaoExpiradaTest extends ComApp {

    /**
     * Written into both places the app keeps a token; the test later requires the renewed token to
     * differ from it.
     */
    private static final String EXPIRADO = "token-de-uma-sessao-expirada";

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void anExpiredSessionIsRenewedWithThePasswordAndTheSyncRunsAgain() throws Exception {
        // Saves an account for the user; the next lines read it back as the first account of the
        // app's type.
        Dispositivo.contaGuardada("jsilva", "campo123");
        AccountManager contas = AccountManager.get(context);
        Account conta = contas.getAccountsByType("com.belreza.rcampo2")[0];
        // Both the account's "Full access" token and the session store's "token" key get the
        // expired value, so the sync sends it whichever one it reads.
        contas.setAuthToken(conta, "Full access", EXPIRADO);
        new SessionManager(context).put("token", EXPIRADO);

        Sincronizacao sincronizacao = abrirSincronizacao(App.launch(Index.class));
        sincronizacao.findViewById(R.id.init).performClick();
        // Waits for the dialog titled with the unauthorized-access text; its positive button asks
        // for the login.
        AlertDialog sessao = Dispositivo.dialogo(context.getString(R.string.acesso_nao_autorizado));
        sessao.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper, so the Login start is recorded before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent pedido = shadowOf(sincronizacao).getNextStartedActivity();
        assertEquals(Login.class.getName(), pedido.getComponent().getClassName());
        Login login = (Login) Start.run(pedido, Login.class);
        // Login shows the authenticate title, and the username is filled in and locked, so only
        // the password can change.
        assertEquals(context.getString(R.string.autenticar), ((TextView) login.findViewById(R.id.login_titulo)).getText().toString());
        EditText username = login.findViewById(R.id.username);
        assertEquals("jsilva", username.getText().toString());
        assertFalse(username.isEnabled());

        // Only requests made by the login are recorded from here on.
        server.clearReceived();
        ((EditText) login.findViewById(R.id.password)).setText("campo123");
        login.findViewById(R.id.login).performClick();
        // Waits up to 30 s for Login to start its next screen and runs it as Index.
        Index index = (Index) Start.run(Start.waitForNextActivity(login, 30000), Index.class);

        // `peekAuthToken` reads the token the account now holds without asking the authenticator.
        String renovado = contas.peekAuthToken(conta, "Full access");
        assertNotEquals(EXPIRADO, renovado);
        assertFalse(renovado.isEmpty());
        assertTrue(server.received().stream().anyMatch(r -> r.path().endsWith("/login") && "jsilva".equals(r.fields().get("user"))));
        // No `callstart` request may follow the login.
        assertFalse("uma conta já sincronizada não repete a primeira sincronização",
                server.received().stream().anyMatch(r -> "callstart".equals(r.tabela())));

        server.clearReceived();
        Sincronizacao outra = abrirSincronizacao(index);
        android.widget.Button iniciar = outra.findViewById(R.id.init);
        iniciar.performClick();
        esperarTexto(iniciar, context.getString(R.string.concluido));
        List<Received> sinc = server.received();
        assertTrue(sinc.stream().anyMatch(r -> r.path().endsWith("/webservice/users")));
        assertTrue(sinc.stream().anyMatch(r -> "callback".equals(r.tabela())));
        assertFalse(User.instance(outra).sincronizacaoComErro());
    }

    /** Index's sync button, as the user taps it. */
    private static Sincronizacao abrirSincronizacao(Index index) throws Exception {
        index.findViewById(R.id.syncBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (Sincronizacao) Start.run(shadowOf(index).getNextStartedActivity(), Sincronizacao.class);
    }

    /**
     * Polls every 50 ms for up to 30 s. Each round starts pending services and idles the main
     * looper, so sync work handed to a service or posted to the UI can finish. On timeout it fails
     * and reports the text the view shows at that moment.
     */
    private static void esperarTexto(TextView view, String texto) throws InterruptedException {
        long fim = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < fim) {
            Start.startServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (texto.equals(view.getText().toString())) return;
            Thread.sleep(50);
        }
        throw new AssertionError("\"" + texto + "\" não apareceu; está \"" + view.getText() + "\"");
    }
}
