package com.belreza.rcampo2.activities.registos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.App;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.Index;
import com.belreza.rcampo2.hardware.bluetooth.device.BluetoothDevices;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.Charset;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import stubs.devices.ImpressoraBluetooth;
import stubs.host.Start;

/**
 * The talões of a group of records (hardware.printers.Taloes). The talão listed and the
 * ticket built depend on the action type: an insemination (730) takes its code from campo100 and
 * its lines from the semen and the services in campo51..70 / campo71..90; a CUA service (900)
 * takes its code from campo80 and its lines from campo1..60 / campo81...
 */
public class TaloesTest extends ComApp {

    /** The printer's code page when none was chosen for it (PrinterManager's default). */
    public static final Charset CP1252 = Charset.forName("windows-1252");

    @Test
    public void theChosenTalaoPrintsTheAnimalTheBreederAndTheSemenOrServices() throws Exception {
        ImpressoraBluetooth impressora = new ImpressoraBluetooth("00:11:22:33:44:55", "RPP02N").emparelhar();
        Registos registos = registos();
        RecyclerView lista = registos.findViewById(R.id.nova_lista);

        // The first talão asks for the printer, then prints: the insemination of TITAN with a trip.
        Aparelho.filhoCom(lista, "Inseminação Artificial").findViewById(R.id.formularioMenuItemIAImprimirTalao).performClick();
        Aparelho.escolher("Talão IA-0001");
        escolherImpressora(registos);
        String ia = impresso(impressora, "IA-0001");
        for (String parte : new String[]{"PT411000001", "Herdade do Monte Novo", "501234567 PT11AA", "PT 201000101", "TITAN", "Deslocação"}) {
            assertTrue(parte + " in " + ia, ia.contains(parte));
        }

        // The next one goes straight to the chosen printer: the CUA service with its vaccination.
        Aparelho.filhoCom(lista, "Serviços CUA").findViewById(R.id.formularioMenuItemIAImprimirTalao).performClick();
        Aparelho.escolher("Talão CUA-0900");
        String cua = impresso(impressora, "CUA-0900").substring(ia.length());
        for (String parte : new String[]{"Quinta da Ribeira", "502345678 PT22BB", "Vacinação"}) {
            assertTrue(parte + " in " + cua, cua.contains(parte));
        }
        assertFalse(cua.contains("TITAN"));
        assertEquals(2, impressora.ligacoes());
    }

    @Test
    public void theTalaoListedFollowsTheActionTypeAndAsksForBluetoothOn() throws Exception {
        Registos registos = registos();
        RecyclerView lista = registos.findViewById(R.id.nova_lista);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);

        // The insemination group lists its two talões by campo100, with the animal.
        Aparelho.filhoCom(lista, "Inseminação Artificial").findViewById(R.id.formularioMenuItemIAImprimirTalao).performClick();
        assertEquals(List.of("Talão IA-0001 | PT411000001", "Talão IA-0002 | PT411000002"), opcoes());

        // IA-0002 has nothing an insemination talão prints: the run stops there.
        Aparelho.escolher("Talão IA-0002");
        assertEquals(registos.getString(R.string.nao_foi_possivel_obter_o_documento), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(registos).getNextStartedActivityForResult());

        // The service group lists its talão by campo80; the same service line that the
        // insemination talão ignored makes a service talão, which first asks for Bluetooth on.
        Aparelho.filhoCom(lista, "Serviços CUA").findViewById(R.id.formularioMenuItemIAImprimirTalao).performClick();
        assertEquals(List.of("Talão CUA-0900 | PT422000002"), opcoes());
        Aparelho.escolher("Talão CUA-0900");
        ShadowActivity.IntentForResult ligar = shadowOf(registos).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ligar.intent.getAction());
        assertEquals(9000, ligar.requestCode);
    }

    /**
     * Logs in as jsilva, who made three records today, and opens Registos on them: two
     * inseminations (IA-0001 of TITAN from the inseminator's stock with a trip among its services;
     * IA-0002 with a line only in the CUA service fields, which an insemination talão ignores) and
     * a CUA service (CUA-0900, a vaccination).
     */
    private static Registos registos() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        Index home = App.loggedIn("jsilva", "campo123");
        String hoje = LocalDate.now().toString();
        String titan = User.instance(home).getDatabase().single("SELECT _id FROM ia_stock WHERE nick = 'TITAN'");
        Aparelho.registo(home, 730, "501234567", "PT11AA", "PT411000001", hoje, "campo100", "IA-0001", "campo80", "X-1",
                "campo33", "1", "campo34", titan + ";PT 201000101;HF;101;0;TITAN;Pedra Alta Titan;6;1;", "campo36", "1",
                "campo51", "1", "campo71", "12.5;23;Deslocação;15.38");
        Aparelho.registo(home, 730, "501234567", "PT11AA", "PT411000002", hoje, "campo100", "IA-0002",
                "campo1", "1", "campo81", "5;23;Vacinação;6.15");
        Aparelho.registo(home, 900, "502345678", "PT22BB", "PT422000002", hoje, "campo80", "CUA-0900", "campo100", "X-2",
                "campo1", "1", "campo81", "5;23;Vacinação;6.15", "campo79", "6.15");

        home.findViewById(R.id.pesquisaBtn).performClick();
        Registos registos = (Registos) Start.run(Start.waitForNextActivity(home, 10000), Registos.class);
        RecyclerView lista = registos.findViewById(R.id.nova_lista);
        Aparelho.esperar(() -> lista.getChildCount() == 2);
        while (shadowOf(registos).getNextStartedActivityForResult() != null) {
            // drops the record of the screens started on the way here
        }
        return registos;
    }

    /**
     * No printer is set up yet, so the app asks for one among the paired devices (request 9001):
     * the user taps the only one there and the choice goes back to the screen that asked.
     */
    public static void escolherImpressora(Activity activity) {
        ShadowActivity.IntentForResult pedido = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9001, pedido.requestCode);
        BluetoothDevices escolha = Robolectric.buildActivity(BluetoothDevices.class, pedido.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView dispositivos = escolha.findViewById(R.id.list_paired_devices);
        dispositivos.performItemClick(dispositivos.getAdapter().getView(0, null, dispositivos), 0, 0);
        shadowOf(activity).receiveResult(pedido.intent, shadowOf(escolha).getResultCode(), shadowOf(escolha).getResultIntent());
    }

    /**
     * Waits until the printer has received the text and the print job is over (its progress
     * dialog closed); returns all the printer received, in its code page.
     */
    public static String impresso(ImpressoraBluetooth impressora, String texto) throws InterruptedException {
        Aparelho.esperar(() -> impressora.texto(CP1252).contains(texto) && !ShadowDialog.getLatestDialog().isShowing());
        return impressora.texto(CP1252);
    }

    /** The options of the open list dialog: "text | subtext". */
    private static List<String> opcoes() {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView lista = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        List<String> opcoes = new ArrayList<>();
        for (int i = 0; i < lista.getChildCount(); i++) {
            View linha = lista.getChildAt(i);
            opcoes.add(((TextView) linha.findViewById(R.id.text)).getText() + " | " + ((TextView) linha.findViewById(R.id.subtext)).getText());
        }
        return opcoes;
    }
}
