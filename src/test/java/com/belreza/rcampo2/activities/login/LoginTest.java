/*
 * Exercises the login screen end to end, through the App helpers and the shared stub server that
 * records each request. The first test checks the request order and the login fields, then the
 * account stored in AccountManager and the holdings downloaded by the first sync. The second
 * checks a refusal by the server and an empty password caught before anything is sent. The third
 * triggers the register link's span and checks the browser intent it starts. Each test launches
 * its own Login activity.
 */
package com.belreza.rcampo2.activities.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.App;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.AccountGeneral;
import com.belreza.rcampo2.account.Dispositivo;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.Index;
import com.belreza.rcampo2.database.Records;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.stream.Collectors;

import stubs.server.Received;

/** Logging in from the login screen, and its contacts link. */
public class LoginTest extends ComApp {

    /**
     * Robolectric's application context, used to resolve strings and to reach AccountManager for
     * the same application the activities run in.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** The server is checked, the login accepted, the account registered and a first full sync run. */
    @Test
    public void aSeedUserLogsInSyncsAndReachesTheHomeScreen() throws Exception {
        Login login = App.launch(Login.class);
        Activity home = App.login(login, "jsilva", "campo123", Index.class);
        Dispositivo.terminarProgressoDoLogin(login);
        // App.login returned the activity it reached, so its class shows that the login ended on
        // the home screen.
        assertEquals(Index.class, home.getClass());

        // Everything up to "/webservice/" is stripped, so a path such as ".../webservice/status2"
        // becomes "status2" and requests can be compared by name; a path without that segment
        // stays whole.
        List<String> caminhos = server.received().stream().map(r -> r.path().replaceAll("^.*/webservice/", "")).collect(Collectors.toList());
        // indexOf gives -1 when a name is absent, so the first check proves status2 was sent; if
        // login is missing, its -1 makes the second check fail. The message lists every path
        // received.
        assertTrue(caminhos.toString(), caminhos.indexOf("status2") >= 0 && caminhos.indexOf("status2") < caminhos.indexOf("login"));
        // findFirst().get() throws when no login request exists, which fails the test before the
        // field checks.
        Received pedido = server.received().stream().filter(r -> r.path().endsWith("/login")).findFirst().get();
        assertEquals("jsilva", pedido.fields().get("user"));
        assertEquals("campo123", pedido.fields().get("password"));
        // A request for the callback table shows the sync after login took place.
        assertTrue(server.received().stream().anyMatch(r -> "callback".equals(r.tabela())));

        AccountManager contas = AccountManager.get(context);
        Account[] rcampo = contas.getAccountsByType("com.belreza.rcampo2");
        // Exactly one account of the app's type, so a repeated registration would fail here.
        assertEquals(1, rcampo.length);
        assertEquals("jsilva", rcampo[0].name);
        assertEquals("campo123", contas.getPassword(rcampo[0]));
        User user = User.instance(home);
        // The token kept by AccountManager under the "Full access" type must be the same one the
        // User holds.
        assertEquals(user.getAuthenticationToken(), contas.peekAuthToken(rcampo[0], "Full access"));

        // ORDER BY makes the row order fixed, so the two holdings can be checked by index.
        Records criadores = user.getDatabase().query("SELECT expl FROM criadores ORDER BY expl");
        assertEquals(2, criadores.size());
        assertEquals("PT11AA", criadores.get(0).get("expl"));
        assertEquals("PT22BB", criadores.get(1).get("expl"));
    }

    /**
     * A wrong password is refused by the server and leaves no account; empty fields are marked
     * and nothing is sent.
     */
    @Test
    public void aWrongPasswordOrAnEmptyFieldIsRefused() throws Exception {
        Login login = App.launch(Login.class);

        ((EditText) login.findViewById(R.id.username)).setText("jsilva");
        ((EditText) login.findViewById(R.id.password)).setText("errada");
        login.findViewById(R.id.login).performClick();
        // The refusal dialog is kept so it can be dismissed, and compared with the latest dialog
        // after the second attempt.
        AlertDialog recusa = Dispositivo.dialogo(context.getString(R.string.o_utilizador_ou_password_estao_invalidos));
        // No activity was started, so the user stays on the login screen.
        assertEquals(null, shadowOf(login).getNextStartedActivity());
        assertTrue(server.received().stream().anyMatch(r -> r.path().endsWith("/login") && "errada".equals(r.fields().get("password"))));
        // No callstart request means no sync was started after the refusal.
        assertFalse(server.received().stream().anyMatch(r -> "callstart".equals(r.tabela())));
        // A refused login registers no account.
        assertEquals(0, AccountManager.get(context).getAccountsByType("com.belreza.rcampo2").length);
        // Dismissing the refusal lets the later check prove that no new dialog appeared.
        recusa.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Clearing the record makes the final emptiness check cover only the attempt with the
        // empty password.
        server.clearReceived();
        EditText password = login.findViewById(R.id.password);
        password.setText("");
        login.findViewById(R.id.login).performClick();
        // Runs the work posted to the main looper, so any dialog or request it would cause has
        // happened before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The latest dialog is still the dismissed refusal, so the empty field raised no new
        // dialog.
        assertEquals(recusa, ShadowDialog.getLatestDialog());
        // getError returns a CharSequence, so String.valueOf turns it into a String for the
        // comparison; a missing error would become "null" and fail.
        assertEquals(context.getString(R.string.invalida), String.valueOf(password.getError()));
        // Only the empty field is marked; the filled username keeps no error.
        assertEquals(null, ((EditText) login.findViewById(R.id.username)).getError());
        // Validation stops the attempt before any request is made.
        assertTrue(server.received().toString(), server.received().isEmpty());
    }

    /** The register link under the form opens the website's contacts page. */
    @Test
    public void theRegisterLinkOpensTheContactsPage() throws Exception {
        Login login = App.launch(Login.class);
        TextView registar = login.findViewById(R.id.registar);

        // The label's text must be Spanned for the cast to hold; spans are searched over its whole
        // length, and exactly one clickable span is expected.
        ClickableSpan[] links = ((Spanned) registar.getText()).getSpans(0, registar.getText().length(), ClickableSpan.class);
        assertEquals(1, links.length);
        // The span's onClick is called directly, with the label as its view, instead of simulating
        // a touch.
        links[0].onClick(registar);

        Intent browser = shadowOf(login).getNextStartedActivity();
        assertNotNull(browser);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The intent's data must equal the parsed contacts constant exactly.
        assertEquals(Uri.parse(AccountGeneral.RCAMPO_WEBSITE_CONTACTOS), browser.getData());
    }
}
