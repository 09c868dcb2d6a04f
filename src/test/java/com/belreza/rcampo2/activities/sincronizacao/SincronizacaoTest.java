/*
 * Checks how the sync screen reacts to the connection Robolectric reports. `rede` replaces the
 * active `NetworkInfo`, the test taps Iniciar, and then it reads the dialog shown and the requests
 * the server stub recorded. One test covers two states in order on the same screen: first no
 * connection, then mobile data with a photo pending.
 */
package com.belreza.rcampo2.activities.sincronizacao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Button;

import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.App;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.Index;
import com.belreza.rcampo2.activities.registos.Aparelho;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.host.Start;
import stubs.server.Received;

/**
 * The manual sync as the device's connection allows it (hardware.network.ConnectionDetector).
 */
public class SincronizacaoTest extends ComApp {

    @Test
    public void offlineTheSyncIsRefusedAndOnMobileDataItAsksAboutPhotosFirst() throws Exception {
        Index home = App.loggedIn("jsilva", "campo123");
        home.findViewById(R.id.syncBtn).performClick();
        // Waits up to 10 s for the sync screen the button starts.
        Sincronizacao sincronizacao = (Sincronizacao) Start.run(Start.waitForNextActivity(home, 10000), Sincronizacao.class);
        Button iniciar = sincronizacao.findViewById(R.id.init);

        // Without a connection the sync stops before asking the server anything.
        rede(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI);
        server.clearReceived();
        iniciar.performClick();
        Aparelho.dialogoCom(sincronizacao.getString(R.string.sem_ligacao_a_internet));
        // Nothing reached the server, and the button stays visible so the user can try again.
        assertTrue(server.received().isEmpty());
        assertEquals(View.VISIBLE, iniciar.getVisibility());
        Aparelho.premir(DialogInterface.BUTTON_POSITIVE);

        // On mobile data with a photo still to send, the user is asked first; "send later" goes on
        // with the sync, which now reaches the server.
        ContentValues foto = new ContentValues();
        // A photo row with `is_online` false is a photo still to send. That pending photo is what
        // makes the sync ask before using mobile data.
        foto.put("criador", "501234567");
        foto.put("expl", "PT11AA");
        foto.put("tipo", 500);
        foto.put("fotografia", "foto.jpg");
        foto.put("is_online", false);
        User.instance(sincronizacao).getDatabase().insert("dados_fotografias", foto);
        rede(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE);
        iniciar.performClick();
        Aparelho.dialogoCom(sincronizacao.getString(R.string.permite_que_as_fotografias_sejam_enviadas_por_dados_moveis));
        // The question comes before any request.
        assertTrue(server.received().isEmpty());
        // The negative answer means "send later": the sync goes on, but without photos.
        Aparelho.premir(DialogInterface.BUTTON_NEGATIVE);
        Aparelho.esperar(() -> iniciar.getText().toString().equals(sincronizacao.getString(R.string.concluido)));
        assertTrue(server.received().stream().anyMatch(r -> r.path().endsWith("/webservice/status2")));
        assertTrue(server.received().stream().anyMatch(r -> "callback".equals(r.tabela())));
        assertFalse("no photo goes over mobile data", server.received().stream().map(Received::path).anyMatch(p -> p.endsWith("/fotos")));
    }

    /** The device's active network. */
    private static void rede(NetworkInfo.DetailedState estado, int tipo) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only `CONNECTED` maps to the coarse `CONNECTED` state; every other detailed state
        // becomes `DISCONNECTED`.
        NetworkInfo.State geral = estado == NetworkInfo.DetailedState.CONNECTED ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        // The arguments are detailed state, network type, subtype 0, available true, and the
        // coarse state.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(estado, tipo, 0, true, geral));
    }
}
