/*
 * Tests the laboratory-analyses form against the test server. The first test seeds a server
 * request for one cow and a same-day 710 record carrying a sample, then opens the form. It checks
 * the POST that was sent and the motives fetch, answers the dialogs in turn, and checks the saved
 * row and the per-motive lists. The second test starts offline, checks that nothing is sent, and
 * checks that a retry once connected loads the list. rede sets the network, and com and premir
 * find and answer dialogs.
 */
package com.belreza.rcampo2.activities.formulario;

import static com.belreza.rcampo2.activities.formulario.FormSteps.idle;
import static com.belreza.rcampo2.activities.formulario.FormSteps.openForm;
import static com.belreza.rcampo2.activities.formulario.FormSteps.row;
import static com.belreza.rcampo2.activities.formulario.FormSteps.texts;
import static com.belreza.rcampo2.activities.registos.Aparelho.esperar;
import static com.belreza.rcampo2.activities.registos.Aparelho.registo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belreza.rcampo2.App;
import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.Index;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import stubs.server.Received;

/**
 * Pregnancy-test requests (tipo 750): the motives and the cows suggested for the holding come
 * from the server, the cows are grouped by motive, and the cows the breeder asked for today are
 * confirmed with the sample taken at the day's contraste.
 */
public class AnalisesLaboratoriaisTest extends ComApp {

    /**
     * Today's date as ISO yyyy-MM-dd text, the form used for the seeded datacontraste and for the
     * asserted data_acont.
     */
    private static final String HOJE = LocalDate.now().toString();

    @Test
    public void theBreedersRequestIsConfirmedWithTheContrasteSampleAndTheOthersAreGroupedByMotive() throws Exception {
        // The request for PT411000002 at today's contraste, seeded on the server for the user
        // given as the last argument.
        server.adicionar("bovinfor_testeprenhez", Map.of("criador", "501234567", "expl", "PT11AA",
                "snirb", "PT411000002", "idmotivo", -1, "datacontraste", HOJE), "jsilva");
        Index index = App.loggedInWithHerds("jsilva", "campo123");
        // The morning sample of Bonita at today's contraste.
        registo(index, 710, "501234567", "PT11AA", "PT411000002", HOJE, "campo11", "A0456");
        // The form is opened on another cow of the same holding, and the request list is loaded
        // for the whole holding.
        Formulario form = openForm(index, "Bovinos", "Análises laboratoriais", "PT411000003");
        esperar(() -> ShadowToast.showedToast(form.getString(R.string.a_listagem_foi_carregada)));

        // orElseThrow fails the test when no request reached testeprenhez.
        Received pedido = server.received().stream().filter(r -> r.path().endsWith("/bovinfor/testeprenhez")).findFirst().orElseThrow();
        assertEquals("POST", pedido.method());
        // The request carries exactly the holding and today as data_acont.
        assertEquals(Map.of("criador", "501234567", "expl", "PT11AA", "data_acont", HOJE), pedido.fields());
        assertTrue(server.received().stream().anyMatch(r -> r.path().endsWith("/bovinfor/motivostesteprenhez")));

        // Mimosa, suggested for another day: her request is not registered now.
        premir(com(form.getString(R.string.a_data_pedida_para_teste_foi_em_data, "2025-02-10")), DialogInterface.BUTTON_NEGATIVE);
        // Accepting links the samples to the suggested cows, which opens the dialog that counts
        // one chosen cow.
        premir(com(form.getString(R.string.amostras_associadas_as_vacas_sugeridas)), DialogInterface.BUTTON_POSITIVE);
        Dialog escolhidas = com(form.getString(R.string.vacas_escolhidas_com_amostra, 1));
        String lista = texts(escolhidas.getWindow().getDecorView()).toString();
        assertTrue(lista, lista.contains("PT411000002") && lista.contains("A0456"));
        premir(escolhidas, DialogInterface.BUTTON_POSITIVE);

        // The confirmation saves one 750 record for the requested cow, with the sample in campo1
        // and today as its date.
        Map<String, String> dado = row(form, "SELECT * FROM dados WHERE tipo = 750");
        assertEquals("PT411000002", dado.get("animal"));
        assertEquals("A0456", dado.get("campo1"));
        assertEquals("1", dado.get("campo3"));
        assertEquals(HOJE, dado.get("data_acont"));

        // The lists: one per motive the server gives, with its condition and its cows.
        form.findViewById(R.id.mostrar_lista).performClick();
        idle();
        List<String> listagens = texts(com(form.getString(R.string.listagens)).getWindow().getDecorView());
        // Takes the texts from the first motive's name up to, but not including, the dialog's last
        // text.
        String motivos = String.join("|", listagens.subList(listagens.indexOf("Inseminada há mais de 35 dias"), listagens.size() - 1));
        // Each motive gives three texts: its name, its condition and its cow count.
        assertEquals("Inseminada há mais de 35 dias|última ia entre 35 e 90 dias|1|Sem cio após o parto|mais de 60 dias desde o parto sem ia|1", motivos);
    }

    @Test
    public void offlineTheRequestsWaitForTheUserToTryAgain() throws Exception {
        Index index = App.loggedInWithHerds("jsilva", "campo123");
        // The network is cut before the form opens, so the form's first load finds no network.
        rede(NetworkInfo.DetailedState.DISCONNECTED);
        // Clears the login's requests so that the empty check below sees only what the form sent.
        server.clearReceived();
        Formulario form = openForm(index, "Bovinos", "Análises laboratoriais", "PT411000001");

        Dialog erro = com(form.getString(R.string.sem_ligacao_a_internet));
        assertTrue(server.received().isEmpty());
        rede(NetworkInfo.DetailedState.CONNECTED);
        // The network is restored first, so the positive button's retry can reach the server.
        premir(erro, DialogInterface.BUTTON_POSITIVE);
        esperar(() -> ShadowToast.showedToast(form.getString(R.string.a_listagem_foi_carregada)));
        assertTrue(server.received().stream().anyMatch(r -> r.path().endsWith("/bovinfor/testeprenhez")));
    }

    /** The device's active network, on Wi-Fi. */
    private static void rede(NetworkInfo.DetailedState estado) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The overall state is CONNECTED only for the CONNECTED detail. Any other detail maps to
        // DISCONNECTED.
        NetworkInfo.State geral = estado == NetworkInfo.DetailedState.CONNECTED ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(estado, ConnectivityManager.TYPE_WIFI, 0, true, geral));
    }

    /** The dialog on screen whose texts include the text given. */
    private static Dialog com(String texto) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Only dialogs still showing are checked. A dialog matches when one of its texts
            // starts with the first line of the text given, so "A\nB" matches a dialog showing "A
            // ...".
            if (d.isShowing() && texts(d.getWindow().getDecorView()).stream().anyMatch(t -> t.startsWith(texto.split("\n")[0]))) return d;
        }
        throw new AssertionError("no dialog shows " + texto);
    }

    private static void premir(Dialog dialog, int botao) {
        // The button comes from whichever AlertDialog class the dialog belongs to. Any other
        // Dialog fails the cast.
        if (dialog instanceof androidx.appcompat.app.AlertDialog) ((androidx.appcompat.app.AlertDialog) dialog).getButton(botao).performClick();
        else ((android.app.AlertDialog) dialog).getButton(botao).performClick();
        // idle lets the click's effects, such as the next dialog, run before the caller looks.
        idle();
    }
}
