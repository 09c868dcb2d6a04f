/*
 * Drives Manutenção's erase and reload options from a logged-in home screen, against the stub
 * server, which records requests and backups. The erase is checked on the happy path, and with no
 * network or an unsent record, where nothing may be sent or deleted. A reload is shown to clear
 * the last-sync mark, so the next sync requests everything. The apagar helper taps the erase
 * option and confirms its first warning for the first two tests.
 */
package com.belreza.rcampo2.activities.manutencao;

import static com.belreza.rcampo2.activities.formulario.FormSteps.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;

import com.belreza.rcampo2.App;
import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.Index;
import com.belreza.rcampo2.activities.devicesManager.DevicesManagerTest;
import com.belreza.rcampo2.activities.formulario.FormSteps;
import com.belreza.rcampo2.activities.registos.Aparelho;
import com.belreza.rcampo2.activities.sincronizacao.Sincronizacao;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.server.Received;

/**
 * Manutenção's "Apagar base de dados" sends a backup to WS/backups, erases the local
 * data and offers a sync; "Recarregar base de dados" makes the next sync download everything.
 */
public class ApagarBaseDeDadosTest extends ComApp {

    @Test
    public void theDatabaseIsErasedAfterABackupAndASyncIsOffered() throws Exception {
        Index index = App.loggedIn("jsilva", "campo123");
        // The seeded holdings exist before the erase, so their absence afterwards is caused by it.
        assertFalse(rows(index, "SELECT * FROM criadores").isEmpty());
        Manutencao manutencao = DevicesManagerTest.manutencao(index);

        apagar(manutencao);
        // The success message is the two strings joined by a newline.
        Aparelho.dialogoCom(manutencao.getString(R.string.delete_bd_ok2) + "\n" + manutencao.getString(R.string.para_melhor_funcionamento));
        assertEquals(1, server.backups().size());
        // "1" marks a backup sent as part of an erase.
        assertEquals("1", server.backups().get(0).get("apagou_bd"));
        assertTrue(rows(manutencao, "SELECT * FROM criadores").isEmpty());
        // Clearing the last-sync mark makes the following sync start from nothing.
        assertFalse(User.instance(manutencao).hasUltimaSincronizacao());

        // The positive answer to the success dialog accepts the sync offered, which starts
        // Sincronizacao.
        Aparelho.premir(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Sincronizacao.class.getName(), shadowOf(manutencao).getNextStartedActivity().getComponent().getClassName());
    }

    /** Offline, or with records not yet sent and the user choosing to sync or cancel, nothing is erased. */
    @Test
    public void noEraseOfflineOrWithUnsentRecords() throws Exception {
        Index index = App.loggedIn("jsilva", "campo123");
        // An unsent record makes the erase warn about records still to send, with a count of 1.
        Aparelho.registo(index, 700, "501234567", "PT11AA", "PT411000001", "2025-05-05");
        Manutencao manutencao = DevicesManagerTest.manutencao(index);
        // Cleared so the final emptiness check covers only the offline and unsent-record steps.
        server.clearReceived();
        ConnectivityManager cm = (ConnectivityManager) manutencao.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored after simulating no connection with a
        // null active network.
        android.net.NetworkInfo rede = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        ManutencaoTest.tocarPreferencia(manutencao, manutencao.getString(R.string.manutencao_apagar_base_de_dados));
        // Offline, the erase stops at this message before asking for confirmation.
        Aparelho.dialogoCom(manutencao.getString(R.string.garantimos_que_nao_havera_perda_de_dados));
        Aparelho.premir(DialogInterface.BUTTON_POSITIVE);

        shadowOf(cm).setActiveNetworkInfo(rede);
        apagar(manutencao);
        // The unsent-records warning has the count 1 formatted into it.
        Aparelho.dialogoCom(manutencao.getString(R.string.existem_registos_por_enviar, 1));
        // The neutral answer cancels: no activity is started.
        Aparelho.premir(DialogInterface.BUTTON_NEUTRAL);
        assertNull(shadowOf(manutencao).getNextStartedActivity());
        apagar(manutencao);
        // The negative answer goes to sync instead of erasing, which starts Sincronizacao.
        Aparelho.premir(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Sincronizacao.class.getName(), shadowOf(manutencao).getNextStartedActivity().getComponent().getClassName());

        // No requests at all, so no backup was sent on either path.
        assertTrue(server.received().isEmpty());
        // The unsent record and the holdings are still there.
        assertEquals(1, rows(manutencao, "SELECT * FROM dados").size());
        assertFalse(rows(manutencao, "SELECT * FROM criadores").isEmpty());
    }

    @Test
    public void afterAReloadTheNextSyncDownloadsEverything() throws Exception {
        Index index = App.loggedIn("jsilva", "campo123");
        Manutencao manutencao = DevicesManagerTest.manutencao(index);
        ManutencaoTest.tocarPreferencia(manutencao, manutencao.getString(R.string.manutencao_recarregar_base_de_dados));
        // Confirms the reload question, which shows the toast checked next.
        Aparelho.premir(DialogInterface.BUTTON_POSITIVE);
        assertEquals(manutencao.getString(R.string.force_sync_ok), ShadowToast.getTextOfLatestToast());
        assertFalse(User.instance(manutencao).hasUltimaSincronizacao());

        // Cleared so that findFirst picks the request from this sync.
        server.clearReceived();
        FormSteps.sincronizar(index);
        Received criadores = server.received().stream().filter(r -> "criadores_user_count".equals(r.tabela())).findFirst().get();
        // An empty ultima_sincronizacao is what the sync sends after the mark was cleared, asking
        // for the full data.
        assertEquals("", criadores.fields().get("ultima_sincronizacao"));
    }

    /** Taps "Apagar base de dados" and confirms the warning. */
    private static void apagar(Manutencao manutencao) throws InterruptedException {
        // Shared by both erase tests: the option must show the two-part warning, joined by a
        // newline, before the positive answer continues.
        ManutencaoTest.tocarPreferencia(manutencao, manutencao.getString(R.string.manutencao_apagar_base_de_dados));
        Aparelho.dialogoCom(manutencao.getString(R.string.delete_bd2) + "\n" + manutencao.getString(R.string.delete_bd_certifique));
        Aparelho.premir(DialogInterface.BUTTON_POSITIVE);
    }
}
