/*
 * Drives the accounts screen on Robolectric. Saved accounts are created through Dispositivo.
 * UsersActivity is opened from Index's menu or directly, and each test waits on its RecyclerView
 * with linha before tapping a row. A switch is checked by following the started Splash intent with
 * Start.run into Index and reading User.instance. A removal goes through eliminar, which taps a
 * row's delete button, confirms the dialog and spins the main looper until AccountManager holds
 * one account fewer. The assertions read back the account list, the backups on the inherited stub
 * server and the app's database list.
 */
package com.belreza.rcampo2.activities.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.App;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Dispositivo;
import com.belreza.rcampo2.account.SessionManager;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.Index;
import com.belreza.rcampo2.activities.Splash;
import com.belreza.rcampo2.activities.login.Login;
import com.belreza.rcampo2.activities.manutencao.Manutencao;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubs.host.Start;

/** The accounts stored on the device, switching between them and removing one. */
public class UsersActivityTest extends ComApp {

    /**
     * The account type the app registers its users under; getAccountsByType with it counts only
     * this app's accounts.
     */
    private static final String TIPO = "com.belreza.rcampo2";

    /**
     * These are the application and AccountManager the app under test uses. Accounts the app adds
     * are therefore visible here, and accounts added here reach the app.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final AccountManager contas = AccountManager.get(context);

    /**
     * With one account, Definições > Mudar de conta adds another through the login and its
     * first sync; the home screen menu then lists both and a tap reopens the first user.
     */
    @Test
    public void anotherAccountIsAddedAndThenTheUserSwitchesBack() throws Exception {
        // Only one account is stored, so the home screen has no other user to switch to and hides
        // the change-user item.
        Dispositivo.contaGuardada("jsilva", "campo123");
        Index index = App.launch(Index.class);
        assertFalse(Dispositivo.menu(index).findItem(R.id.menuMudarUtilizador).isVisible());

        // The options button starts Manutencao, and Start.run builds that activity from the intent
        // Index started.
        index.findViewById(R.id.optionsBtn).performClick();
        Manutencao manutencao = (Manutencao) Start.run(shadowOf(index).getNextStartedActivity(), Manutencao.class);
        // The settings are a framework fragment placed in android.R.id.content, so the platform
        // fragment manager returns them.
        Manutencao.ManutencaoPreferences definicoes = (Manutencao.ManutencaoPreferences) manutencao.getFragmentManager().findFragmentById(android.R.id.content);
        // The preference is clicked as its screen would click it, which starts Login.
        definicoes.findPreference("mudar_conta").performClick(definicoes.getPreferenceScreen());
        Login login = (Login) Start.run(shadowOf(manutencao).getNextStartedActivity(), Login.class);
        // The change-user title tells this login apart from a first login.
        assertEquals(context.getString(R.string.pedido_mudar_utilizador), ((TextView) login.findViewById(R.id.login_titulo)).getText().toString());

        // App.login types the credentials and follows the login through to Index, which is now the
        // second user's.
        Index outra = (Index) App.login(login, "amartins", "ovelha45", Index.class);
        Dispositivo.terminarProgressoDoLogin(login);
        assertEquals("amartins", User.instance(outra).getUsername());
        // There are two accounts of TIPO, so the new login added an account instead of replacing
        // the stored one.
        assertEquals(2, contas.getAccountsByType(TIPO).length);

        // With two accounts, the change-user menu item opens the accounts list.
        Dispositivo.tocar(outra, R.id.menuMudarUtilizador);
        UsersActivity utilizadores = (UsersActivity) Start.run(shadowOf(outra).getNextStartedActivity(), UsersActivity.class);
        // Waits until both rows are shown, then taps the body of the first account's row
        // (R.id.user), not its delete button.
        linha(utilizadores, "João Silva", 2).findViewById(R.id.user).performClick();

        // Switching goes through Splash with the chosen username as an extra; it does not go
        // straight to Index.
        Intent splash = shadowOf(utilizadores).getNextStartedActivity();
        assertEquals(Splash.class.getName(), splash.getComponent().getClassName());
        assertEquals("jsilva", splash.getStringExtra("username"));
        Index jsilva = (Index) Start.run(splash, Index.class);
        User atual = User.instance(jsilva);
        assertEquals("jsilva", atual.getUsername());
        // The session's stored token belongs to the switched-to user.
        assertEquals(atual.getAuthenticationToken(), new SessionManager(context).getString("token"));
    }

    /**
     * Removing an account first uploads a backup of its data to the server, then removes the
     * Android account and the user's local database.
     */
    @Test
    public void removingAnAccountUploadsItsBackupFirst() throws Exception {
        Dispositivo.contaGuardada("jsilva", "campo123");
        Dispositivo.contaGuardada("amartins", "ovelha45");
        // Opens the list directly, with two stored accounts.
        UsersActivity utilizadores = abrir();

        eliminar(utilizadores, linha(utilizadores, "João Silva", 2));

        // nomes sorts the names, so this comparison does not depend on the order of the accounts.
        assertEquals(Arrays.asList("amartins"), nomes());
        assertEquals(context.getString(R.string.utilizador_eliminado), ShadowToast.getTextOfLatestToast());
        // Exactly one backup reached the server. Its fields carry the user's server record, the
        // pre-delete message, apagou_bd set to 1 and at least one zip part.
        List<Map<String, Object>> copias = server.backups();
        assertEquals(1, copias.size());
        Map<String, Object> copia = copias.get(0);
        assertEquals("42", String.valueOf(copia.get("registo_user")));
        assertEquals(context.getString(R.string.envio_de_copia_antes_de_apagar), copia.get("mensagem"));
        assertEquals("1", String.valueOf(copia.get("apagou_bd")));
        assertTrue(String.valueOf(copia.get("partes")), String.valueOf(copia.get("partes")).contains(".zip"));
        // The removed user's local database is gone from the context's database list.
        assertFalse(Arrays.asList(context.databaseList()).contains("campoBD_jsilva"));
        // The adapter drops the removed row as well.
        assertEquals(1, ((RecyclerView) utilizadores.findViewById(R.id.lista)).getAdapter().getItemCount());
    }

    /**
     * Cancelling the confirmation keeps the account and sends nothing; removing the user in use
     * and going back opens the remaining account.
     */
    @Test
    public void cancelKeepsTheAccountAndRemovingTheCurrentUserOpensTheOther() throws Exception {
        Dispositivo.contaGuardada("jsilva", "campo123");
        Dispositivo.contaGuardada("amartins", "ovelha45");
        UsersActivity utilizadores = abrir();

        // Opens the confirmation for one account, then declines it.
        linha(utilizadores, "Ana Martins", 2).findViewById(R.id.eliminar).performClick();
        AlertDialog confirmar = (AlertDialog) ShadowDialog.getLatestDialog();
        confirmar.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling the main looper lets the dismissal run before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(confirmar.isShowing());
        assertEquals(2, nomes().size());
        // A cancelled removal sends no backup.
        assertTrue(server.backups().isEmpty());

        // The row stays after the cancel; confirmed this time, the removal leaves only the other
        // account.
        eliminar(utilizadores, linha(utilizadores, "Ana Martins", 2));
        assertEquals(Arrays.asList("jsilva"), nomes());
        assertEquals(1, server.backups().size());

        // Back, with the current user gone, starts Splash for the remaining account.
        utilizadores.onBackPressed();
        Intent splash = shadowOf(utilizadores).getNextStartedActivity();
        assertEquals(Splash.class.getName(), splash.getComponent().getClassName());
        assertEquals("jsilva", splash.getStringExtra("username"));
        // The stored session token is the empty string before Splash runs.
        assertEquals("", new SessionManager(context).getString("token"));
        Activity home = Start.run(splash, Index.class);
        assertEquals(Index.class, home.getClass());
        assertEquals("jsilva", User.instance(home).getUsername());
    }

    /** An account whose local data is missing cannot be opened: the user is offered the login for it. */
    @Test
    public void anAccountWithoutItsDataIsSentToTheLogin() throws Exception {
        Dispositivo.contaGuardada("jsilva", "campo123");
        // This second account exists only in AccountManager, added directly with no local data
        // behind it.
        contas.addAccountExplicitly(new Account("amartins", TIPO), "ovelha45", null);
        UsersActivity utilizadores = abrir();

        View semDados = null;
        RecyclerView lista = utilizadores.findViewById(R.id.lista);
        // Waits until both rows are drawn. The row without data is then found by the username in
        // parentheses in its projetoUsername text.
        linha(utilizadores, "João Silva", 2);
        for (int i = 0; i < lista.getChildCount(); i++) {
            TextView projeto = lista.getChildAt(i).findViewById(R.id.projetoUsername);
            if (projeto.getText().toString().contains("(amartins)")) semDados = lista.getChildAt(i);
        }
        // The tap shows an error dialog instead of starting Splash.
        semDados.findViewById(R.id.user).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog invalido = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(invalido.isShowing());
        assertEquals(context.getString(R.string.ocorreu_um_problema_neste_utilizador),
                ((TextView) invalido.findViewById(android.R.id.message)).getText().toString());
        // Nothing was started while the dialog is showing.
        assertEquals(null, shadowOf(utilizadores).peekNextStartedActivity());
        invalido.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent pedido = shadowOf(utilizadores).getNextStartedActivity();
        assertEquals(Login.class.getName(), pedido.getComponent().getClassName());
        assertEquals(1, pedido.getIntExtra("tipo_pedido", -1));
        Login login = (Login) Start.run(pedido, Login.class);
        // Login opens with the account's username filled in, and the field stays editable.
        assertEquals("amartins", ((TextView) login.findViewById(R.id.username)).getText().toString());
        assertTrue(login.findViewById(R.id.username).isEnabled());
    }

    /** UsersActivity as Index's menu opens it. */
    private UsersActivity abrir() throws Exception {
        // Uses the flag Index's menu adds; Start.run creates the activity from this intent.
        Intent intent = new Intent(context, UsersActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return (UsersActivity) Start.run(intent, UsersActivity.class);
    }

    /** Waits until the list shows the rows given and returns the one with the name. */
    private static View linha(UsersActivity utilizadores, String nome, int linhas) throws InterruptedException {
        RecyclerView lista = utilizadores.findViewById(R.id.lista);
        // There is a ten-second deadline. The list fills asynchronously, so each pass advances the
        // main looper by 20 ms and also sleeps 20 ms of real time for background work.
        long fim = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < fim) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Only a list showing exactly linhas rows is searched. A partial list, such as 1 row
            // of an expected 2, is skipped and the wait goes on.
            if (lista.getChildCount() == linhas) {
                for (int i = 0; i < linhas; i++) {
                    View linha = lista.getChildAt(i);
                    // Compares the whole R.id.nome text exactly.
                    if (nome.equals(((TextView) linha.findViewById(R.id.nome)).getText().toString())) return linha;
                }
            }
            Thread.sleep(20);
        }
        // After the deadline the failure names the missing row and the expected row count.
        throw new AssertionError("sem a linha " + nome + " entre " + linhas);
    }

    /** Swipes the row open, taps Eliminar, confirms, and waits for the account to go. */
    private void eliminar(UsersActivity utilizadores, View linha) throws InterruptedException {
        // This count is the loop's exit condition: one account fewer means the removal finished.
        int antes = contas.getAccountsByType(TIPO).length;
        linha.findViewById(R.id.eliminar).performClick();
        AlertDialog confirmar = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirming button reads eliminar, which checks that the delete dialog is the one
        // showing.
        assertEquals(context.getString(R.string.eliminar), confirmar.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        confirmar.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The backup upload runs before the removal, so the wait allows up to 30 seconds. Each
        // pass idles the main looper so callbacks delivered there can run. On timeout the loop
        // just ends, and the caller's assertions report the result.
        long fim = System.currentTimeMillis() + 30000;
        while (contas.getAccountsByType(TIPO).length == antes && System.currentTimeMillis() < fim) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A last idle runs the list and toast updates posted after the removal, before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the names of the app's accounts in alphabetical order, so comparisons do not depend
     * on the order AccountManager returns them in.
     */
    private List<String> nomes() {
        return Arrays.stream(contas.getAccountsByType(TIPO)).map(a -> a.name).sorted().collect(java.util.stream.Collectors.toList());
    }
}
