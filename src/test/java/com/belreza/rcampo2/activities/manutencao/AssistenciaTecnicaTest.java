package com.belreza.rcampo2.activities.manutencao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;

import com.belreza.rcampo2.App;
import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.devicesManager.DevicesManagerTest;
import com.belreza.rcampo2.activities.registos.Aparelho;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Technical help. The agents come from the server (WS/status, then WS/tabelas
 * ws_teamviewer) and are kept in ws_teamviewer for when the server cannot be reached; an agent is
 * written to or called. QuickSupport is opened when installed.
 */
public class AssistenciaTecnicaTest extends ComApp {

    /** The server's agents are offered; one gets an e-mail with the helpdesk, or a call. */
    @Test
    public void anAgentOfTheServerIsWrittenToOrCalled() throws Exception {
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setSimState(TelephonyManager.SIM_STATE_READY);
        Manutencao manutencao = DevicesManagerTest.manutencao(App.loggedIn("jsilva", "campo123"));
        ViewGroup agentes = agentes(manutencao);
        assertEquals(View.GONE, Aparelho.filhoCom(agentes, "Bruno Reis").findViewById(R.id.email).getVisibility());

        View ana = Aparelho.filhoCom(agentes, "Ana Lopes");
        ana.findViewById(R.id.email).performClick();
        Intent email = shadowOf(manutencao).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{"suporte@helpdesk.example", "ana.lopes@helpdesk.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        ana.findViewById(R.id.telefonar).performClick();
        Intent chamada = shadowOf(manutencao).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, chamada.getAction());
        assertEquals(Uri.parse("tel:266000101"), chamada.getData());
    }

    /** With the server out of reach, the agents kept from the last time are offered. */
    @Test
    public void withoutTheServerTheAgentsKeptAreOffered() throws Exception {
        Manutencao manutencao = DevicesManagerTest.manutencao(App.loggedIn("jsilva", "campo123"));
        agentes(manutencao);
        ShadowDialog.getLatestDialog().dismiss();
        server.stop();

        Aparelho.filhoCom(agentes(manutencao), "Ana Lopes");
        assertEquals(2, User.instance(manutencao).getDatabase().getTotal("ws_teamviewer").intValue());
    }

    /** QuickSupport opens when installed; otherwise the app is offered for download. */
    @Test
    public void quickSupportOpensWhenInstalledElseItIsDownloaded() throws Exception {
        Manutencao manutencao = DevicesManagerTest.manutencao(App.loggedIn("jsilva", "campo123"));
        String titulo = manutencao.getString(R.string.manutencao_teamviewer_quicksupport);
        ManutencaoTest.tocarPreferencia(manutencao, titulo);
        assertEquals(Uri.parse("https://download.teamviewer.com/download/TeamViewerQS.apk"), shadowOf(manutencao).getNextStartedActivity().getData());

        ComponentName qs = new ComponentName("com.teamviewer.quicksupport.market", "com.teamviewer.quicksupport.ui.QSActivity");
        shadowOf(manutencao.getPackageManager()).addActivityIfNotPresent(qs);
        IntentFilter inicio = new IntentFilter(Intent.ACTION_MAIN);
        inicio.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(manutencao.getPackageManager()).addIntentFilterForActivity(qs, inicio);
        ManutencaoTest.tocarPreferencia(manutencao, titulo);
        assertEquals(qs, shadowOf(manutencao).getNextStartedActivity().getComponent());
        assertNull(shadowOf(manutencao).getNextStartedActivity());
    }

    /** Taps "Contactar a assistência técnica" and returns the list of agents once it shows. */
    private static ViewGroup agentes(Manutencao manutencao) throws Exception {
        ManutencaoTest.tocarPreferencia(manutencao, manutencao.getString(R.string.manutencao_contacto));
        Aparelho.esperar(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.list) != null);
        ViewGroup lista = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        Aparelho.esperar(() -> lista.getChildCount() > 0);
        return lista;
    }
}
