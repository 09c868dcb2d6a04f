/*
 * Exercises three Manutenção preferences: the about dialog, the manual update check and the change
 * of account. Each test opens Manutencao through DevicesManagerTest.manutencao after a login and
 * taps a preference with ManutencaoTest.tocarPreferencia. It then checks the dialog shown or the
 * intent started. For the update test, publicar replaces the shared server field with a new server
 * that publishes a given version document and points the app at it. That must happen before the
 * login.
 */
package com.belreza.rcampo2.activities.manutencao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.belreza.rcampo2.App;
import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.Index;
import com.belreza.rcampo2.activities.devicesManager.DevicesManagerTest;
import com.belreza.rcampo2.activities.login.Login;
import com.belreza.rcampo2.activities.registos.Aparelho;
import com.belreza.rcampo2.lib.version.VersionWorkerTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


import stubs.host.Start;
import stubs.server.StubServer;

/**
 * From Manutenção: the "about" dialog, the update check by hand and the change of
 * account.
 */
public class SobreEAtualizacaoTest extends ComApp {

    /**
     * Holds the files VersionWorkerTest.seedPublishing writes for the server. JUnit deletes the
     * folder after each test.
     */
    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    /** "Sobre" shows the version, the database version, the user and the local totals. */
    @Test
    public void theAboutDialogShowsTheVersionTheUserAndTheTotals() throws Exception {
        // The test leaves the update server untouched, so everything shown comes from the default
        // seeded state.
        Manutencao manutencao = DevicesManagerTest.manutencao(App.loggedIn("jsilva", "campo123"));
        ManutencaoTest.tocarPreferencia(manutencao, manutencao.getString(R.string.manutencao_sobre));

        // The about text is the message view of the most recent dialog, taken as one string.
        String sobre = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        User user = User.instance(manutencao);
        // Each expected piece is checked with contains, so their order and surrounding text are
        // free. A failure prints the whole dialog text after the missing piece.
        for (String linha : new String[]{"Versão 6.32 2023/04/06", "Base de dados número: 162", "jsilva", user.getFullname(),
                manutencao.getString(R.string.criadores_total, user.getDatabase().getTotal("criadores")),
                manutencao.getString(R.string.dados_por_enviar, 0), "Verificado"}) {
            // The totals are built with the same string resources and database counts the app
            // would use, so the check does not depend on fixed numbers.
            assertTrue(linha + " in\n" + sobre, sobre.contains(linha));
        }
    }

    /** A newer version found by hand is installed from the store. */
    @Test
    public void aNewerVersionFoundByHandOpensTheStore() throws Exception {
        // The new server must be running before login, because the app is pointed at its base URL
        // inside publicar.
        publicar("{\"numero\": 6.40, \"minima\": 6.0, \"beta\": 0, \"data\": \"2026-11-30\", \"dataHora\": \"2026-11-30 10:00:00\"}");
        // Makes the store app look installed, so accepting the update is expected to go to the
        // store rather than elsewhere.
        VersionWorkerTest.googlePlayInstalled();
        Manutencao manutencao = DevicesManagerTest.manutencao(App.loggedIn("jsilva", "campo123"));
        ManutencaoTest.tocarPreferencia(manutencao, manutencao.getString(R.string.manutencao_update));

        // The published number 6.40 appears as "6.4", so the dialog text shows the version after
        // it is read as a number.
        Aparelho.dialogoCom("Está disponível a versão 6.4 de 2026-11-30\n\nPretende atualizar agora?");
        Aparelho.premir(DialogInterface.BUTTON_POSITIVE);
        Intent loja = shadowOf(manutencao).getNextStartedActivity();
        // The store is addressed by the app's package id in a market: URI, and the intent is bound
        // to the store package on the next line.
        assertEquals(Uri.parse("market://details?id=com.belreza.rcampo2"), loja.getData());
        assertEquals("com.android.vending", loja.getComponent().getPackageName());
    }

    /** The server's version being this one, the check says there is none newer. */
    @Test
    public void theSameVersionIsNoUpdate() throws Exception {
        Manutencao manutencao = DevicesManagerTest.manutencao(App.loggedIn("jsilva", "campo123"));
        ManutencaoTest.tocarPreferencia(manutencao, manutencao.getString(R.string.manutencao_update));

        Aparelho.dialogoCom(manutencao.getString(R.string.nao_foram_encontras_novas_atualizacoes));
        // Proves the "no update" answer came after asking the server's version endpoint, not from
        // a local shortcut.
        assertTrue(server.received().stream().anyMatch(r -> r.path().endsWith("/webservice/version3")));
    }

    /** "Mudar de conta" opens the login for another user, who then gets the home screen. */
    @Test
    public void anotherUserLogsInThroughChangeAccount() throws Exception {
        Manutencao manutencao = DevicesManagerTest.manutencao(App.loggedIn("jsilva", "campo123"));
        ManutencaoTest.tocarPreferencia(manutencao, manutencao.getString(R.string.manutencao_mudar_conta));

        Aparelho.esperar(() -> shadowOf(manutencao).peekNextStartedActivity() != null);
        Intent pedido = shadowOf(manutencao).getNextStartedActivity();
        // A missing extra would read as the default 0, so this fails unless the request type is
        // set to 1.
        assertEquals(1, pedido.getIntExtra("tipo_pedido", 0));
        // Manutencao finishes itself when it hands over to the login.
        assertTrue(manutencao.isFinishing());
        // Runs the started intent as the Login activity, so the extras checked above are the ones
        // Login receives.
        Activity login = Start.run(pedido, Login.class);
        assertEquals(login.getString(R.string.pedido_mudar_utilizador), ((TextView) login.findViewById(R.id.login_titulo)).getText().toString());

        // Logging in as a different user must land on Index, and the active User then belongs to
        // that user.
        Index home = (Index) App.login(login, "amartins", "ovelha45", Index.class);
        assertEquals("amartins", User.instance(home).getUsername());
    }

    /** The stand-in server, started anew before the app is installed, publishes this version. */
    private void publicar(String versao) throws Exception {
        // The old server is stopped first, and port 0 lets the new one take any free port. Its
        // base URL can therefore differ, which is why the app is re-pointed next.
        server.stop();
        server = StubServer.start(0, VersionWorkerTest.seedPublishing(pasta, versao));
        Start.pointAppAt(RuntimeEnvironment.getApplication(), server.baseUrl());
    }
}
