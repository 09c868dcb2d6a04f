package com.belreza.rcampo2.activities.registos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.App;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.Index;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import stubs.host.Start;

/**
 * G6: the talões of a group of records (hardware.printers.Taloes). The talão listed and the
 * ticket built depend on the action type: an insemination (730) takes its code from campo100 and
 * its lines from the semen and the services in campo51..70 / campo71..90; a CUA service (900)
 * takes its code from campo80 and its lines from campo1..60 / campo81...
 */
public class TaloesTest extends ComApp {

    @Test
    public void theTalaoListedAndPrintedFollowsTheActionType() throws Exception {
        Index home = App.loggedIn("jsilva", "campo123");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        String hoje = LocalDate.now().toString();
        // An insemination with one service (a trip) in the insemination's service fields.
        Aparelho.registo(home, 730, "501234567", "PT11AA", "PT411000001", hoje, "campo100", "IA-0001", "campo80", "X-1",
                "campo51", "1", "campo71", "12.5;23;Deslocação;15.38");
        // An insemination whose only lines are in the CUA service fields: nothing to print on an
        // insemination talão.
        Aparelho.registo(home, 730, "501234567", "PT11AA", "PT411000002", hoje, "campo100", "IA-0002",
                "campo1", "1", "campo81", "5;23;Vacinação;6.15");
        // A CUA service with the same kind of line, which a service talão prints.
        Aparelho.registo(home, 900, "502345678", "PT22BB", "PT422000002", hoje, "campo80", "CUA-0900", "campo100", "X-2",
                "campo1", "1", "campo81", "5;23;Vacinação;6.15", "campo79", "6.15");

        home.findViewById(R.id.pesquisaBtn).performClick();
        Registos registos = (Registos) Start.run(Start.waitForNextActivity(home, 10000), Registos.class);
        RecyclerView lista = registos.findViewById(R.id.nova_lista);
        Aparelho.esperar(() -> lista.getChildCount() == 2);
        while (shadowOf(registos).getNextStartedActivityForResult() != null) {
            // drops the record of the screens started on the way here
        }

        // The insemination group lists its two talões by campo100, with the animal.
        Aparelho.filhoCom(lista, "Inseminação Artificial").findViewById(R.id.formularioMenuItemIAImprimirTalao).performClick();
        List<String> taloes = opcoes();
        assertEquals(List.of("Talão IA-0001 | PT411000001", "Talão IA-0002 | PT411000002"), taloes);

        // IA-0002 has nothing an insemination talão prints: the run stops there.
        Aparelho.escolher("Talão IA-0002");
        assertEquals(registos.getString(R.string.nao_foi_possivel_obter_o_documento), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(registos).getNextStartedActivityForResult());

        // IA-0001 goes to the printer, which first asks for Bluetooth to be turned on.
        Aparelho.filhoCom(lista, "Inseminação Artificial").findViewById(R.id.formularioMenuItemIAImprimirTalao).performClick();
        Aparelho.escolher("Talão IA-0001");
        ShadowActivity.IntentForResult ligar = shadowOf(registos).getNextStartedActivityForResult();
        assertNotNull(ligar);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ligar.intent.getAction());
        assertEquals(9000, ligar.requestCode);

        // The service group lists its talão by campo80, and the same service line that the
        // insemination talão ignored makes a service talão to print.
        Aparelho.filhoCom(lista, "Serviços CUA").findViewById(R.id.formularioMenuItemIAImprimirTalao).performClick();
        assertEquals(List.of("Talão CUA-0900 | PT422000002"), opcoes());
        Aparelho.escolher("Talão CUA-0900");
        ligar = shadowOf(registos).getNextStartedActivityForResult();
        assertNotNull(ligar);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ligar.intent.getAction());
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
