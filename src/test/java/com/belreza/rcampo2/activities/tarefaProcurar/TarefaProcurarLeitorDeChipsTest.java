/*
 * Robolectric tests of the Bluetooth chip reader on the animal search, driving a stub reader and
 * helpers shared with LeitorDeChipsTest. Each test builds its screen through procurar(), which
 * pairs a fresh stub named RS420, grants Bluetooth and opens the search. The stub is kept in the
 * leitor field so the tests and desligar can read a chip, drop or restore the link and check
 * whether it is connected. The menu shows btrefreshOff while no reader is connected and btrefresh
 * while one is, and every test ends with desligar, which taps btrefresh and checks the reader is
 * released and btrefreshOff is back.
 */
package com.belreza.rcampo2.activities.tarefaProcurar;

import static com.belreza.rcampo2.account.Dispositivo.menu;
import static com.belreza.rcampo2.activities.devicesManager.LeitorDeChipsTest.CHIP;
import static com.belreza.rcampo2.activities.devicesManager.LeitorDeChipsTest.aberta;
import static com.belreza.rcampo2.activities.devicesManager.LeitorDeChipsTest.devolver;
import static com.belreza.rcampo2.activities.devicesManager.LeitorDeChipsTest.ligar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.App;
import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Dispositivo;
import com.belreza.rcampo2.activities.devicesManager.DevicesManager;
import com.belreza.rcampo2.activities.devicesManager.LeitorDeChipsTest;
import com.belreza.rcampo2.activities.formulario.FormSteps;
import com.belreza.rcampo2.activities.registos.Aparelho;
import com.belreza.rcampo2.hardware.bluetooth.BluetoothConnect;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.devices.LeitorDeChipsBluetooth;

/**
 * The Bluetooth chip reader connected from the animal search, the chips it reads searched,
 * and the rules of the connection (Bluetooth off, the reader chosen, a dropped link).
 */
public class TarefaProcurarLeitorDeChipsTest extends ComApp {

    /**
     * Set anew by procurar() in each test; desligar and the assertions read it, so procurar() must
     * run before either.
     */
    private LeitorDeChipsBluetooth leitor;

    @Test
    public void aChipReadByTheConnectedReaderSearchesTheAnimal() throws Exception {
        TarefaProcurar procurar = procurar();
        Menu menu = menu(procurar);
        // Before ligar only the disconnected item is shown.
        assertTrue(menu.findItem(R.id.btrefreshOff).isVisible());

        // ligar connects the paired stub; the toast names RS420, the name given to the stub in
        // procurar().
        ligar(procurar);
        assertEquals(procurar.getString(R.string.ligado_a_equipamento, "RS420"), ShadowToast.getTextOfLatestToast());
        assertTrue(menu.findItem(R.id.btrefresh).isVisible());
        assertFalse(menu.findItem(R.id.btrefreshOff).isVisible());

        // The search field is tapped before the read, and the chip is then expected to land in it
        // as its text, checked below.
        LeitorDeChipsTest.tocar(procurar, procurar.findViewById(R.id.pesquisa));
        assertTrue(leitor.ler(CHIP));
        RecyclerView resultados = procurar.findViewById(R.id.resultados);
        // The chip is searched as typed text; the wait ends when the only result shows the animal
        // PT411000002.
        Aparelho.esperar(() -> resultados.getChildCount() == 1 && Aparelho.textos(resultados).contains("PT411000002"));
        assertEquals(CHIP, ((TextView) procurar.findViewById(R.id.pesquisa)).getText().toString());

        desligar(procurar);
    }

    @Test
    public void aDroppedReaderIsReportedAndConnectedAgain() throws Exception {
        TarefaProcurar procurar = procurar();
        ligar(procurar);

        // Dropping the stub's link is expected to raise the lost-connection toast; restoring it is
        // expected to reconnect with no menu tap and raise the recovered toast naming RS420.
        leitor.desligar();
        Aparelho.esperar(() -> procurar.getString(R.string.bt_ligacao_perdida).equals(ShadowToast.getTextOfLatestToast()));
        leitor.ligar();
        // The expected text is built once before the wait, so each poll compares against a fixed
        // string.
        String recuperada = procurar.getString(R.string.ligacao_bluetooth_recuperada_ao_equipamento, "RS420");
        Aparelho.esperar(() -> recuperada.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(leitor.ligado());
        assertTrue(menu(procurar).findItem(R.id.btrefresh).isVisible());

        desligar(procurar);
    }

    @Test
    public void withBluetoothOffTheUserTurnsItOnAndChecksTheStoredReader() throws Exception {
        TarefaProcurar procurar = procurar();
        // Connecting and then disconnecting first leaves RS420 as the reader the device manager
        // shows checked later.
        ligar(procurar);
        desligar(procurar);
        // With the shadow adapter off, the btrefreshOff item starts the request to turn Bluetooth
        // on instead of connecting.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);

        // Refused: nothing connects.
        BluetoothConnect ligacao = pedirLigacao(procurar, Activity.RESULT_CANCELED);
        // Returning from BluetoothConnect after a refusal gives the bt_cancelado toast and leaves
        // the search disconnected.
        devolver(procurar, ligacao);
        assertEquals(procurar.getString(R.string.bt_cancelado), ShadowToast.getTextOfLatestToast());
        assertTrue(menu(procurar).findItem(R.id.btrefreshOff).isVisible());

        // Allowed: the stored reader's page of the device manager opens, and the user goes back.
        ligacao = pedirLigacao(procurar, Activity.RESULT_OK);
        // With Bluetooth turned on, BluetoothConnect opens DevicesManager with show-device-type 2
        // and RS420 already checked.
        DevicesManager dispositivos = aberta(ligacao, DevicesManager.class);
        assertEquals(2, dispositivos.getIntent().getIntExtra("show-device-type", -1));
        assertTrue(((CheckBox) Aparelho.filhoCom(dispositivos.findViewById(R.id.select_device), "RS420").findViewById(R.id.select)).isChecked());
        dispositivos.onBackPressed();
        dispositivos.onBackPressed();
        // Results are passed back down the stack in order, DevicesManager to BluetoothConnect and
        // then BluetoothConnect to the search, after which the reader is connected.
        devolver(ligacao, dispositivos);
        devolver(procurar, ligacao);
        assertEquals(procurar.getString(R.string.ligado_a_equipamento, "RS420"), ShadowToast.getTextOfLatestToast());
        assertTrue(leitor.ligado());

        desligar(procurar);
    }

    /** A user of a project that identifies animals, on the animal search, with the reader paired. */
    private TarefaProcurar procurar() throws Exception {
        // A fresh stub per test with its address and the name RS420; emparelhar pairs it and
        // returns the stub kept in leitor.
        leitor = new LeitorDeChipsBluetooth("00:11:22:33:44:77", "RS420").emparelhar();
        // Bluetooth permission is granted before the screen opens.
        LeitorDeChipsTest.bluetoothPermitido();
        return FormSteps.procurar(App.loggedInWithHerds("rcosta", "bezerro27"), "Bovinos", "Observação");
    }

    /**
     * With Bluetooth off, the menu's Bluetooth item asks Android to turn it on; the user answers
     * (RESULT_OK: Bluetooth is turned on).
     */
    private static BluetoothConnect pedirLigacao(TarefaProcurar procurar, int resposta) throws Exception {
        // Tapping the disconnected item opens BluetoothConnect, which is expected to ask for
        // Bluetooth to be turned on.
        Dispositivo.tocar(procurar, R.id.btrefreshOff);
        BluetoothConnect ligacao = aberta(procurar, BluetoothConnect.class);
        Intent pedido = shadowOf(ligacao).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, pedido.getAction());
        // The shadow adapter is set to match the answer before the result arrives, since the
        // result alone does not change it: RESULT_OK turns it on, any other answer leaves it off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(resposta == Activity.RESULT_OK);
        // Delivers the answer with no data Intent.
        shadowOf(ligacao).receiveResult(pedido, resposta, null);
        return ligacao;
    }

    /** The menu's item to disconnect: the reader is let go and the other item comes back. */
    private void desligar(TarefaProcurar procurar) throws InterruptedException {
        Dispositivo.tocar(procurar, R.id.btrefresh);
        // Disconnecting finishes asynchronously, so the test waits for the bt_terminado toast
        // before checking the stub.
        Aparelho.esperar(() -> procurar.getString(R.string.bt_terminado).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(leitor.ligado());
        assertTrue(menu(procurar).findItem(R.id.btrefreshOff).isVisible());
    }
}
