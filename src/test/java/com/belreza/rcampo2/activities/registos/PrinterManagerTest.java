package com.belreza.rcampo2.activities.registos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.App;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.Index;
import com.belreza.rcampo2.activities.devicesManager.devices.Impressora;
import com.belreza.rcampo2.hardware.bluetooth.device.BluetoothDevices;
import com.belreza.rcampo2.hardware.printers.PrinterManager;
import com.belreza.rcampo2.hardware.printers.definitions.PrinterStatus;
import com.belreza.rcampo2.hardware.printers.util.PrinterJob;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.LocalDate;
import java.util.Collections;
import java.util.UUID;

import stubs.host.Start;

/**
 * G6 / I7: printing a talão with no printer set up yet. The app asks for the printer among the
 * paired devices, keeps the choice as its printer (Impressora) and PrinterManager opens the
 * Bluetooth serial (RFCOMM, SPP) connection to it.
 */
public class PrinterManagerTest extends ComApp {

    private static final String ENDERECO = "00:11:22:33:44:55";
    private static final UUID SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    @Test
    public void theChosenPairedPrinterIsKeptAndConnectedOverSerialBluetooth() throws Exception {
        BluetoothDevice impressora = impressoraEmparelhada();
        BluetoothSocket socket = impressora.createRfcommSocketToServiceRecord(SPP);
        Registos registos = imprimirEscolhendoAImpressora();

        // The choice is kept as the app's printer, and PrinterManager connects to it.
        assertEquals(ENDERECO, new Impressora(registos).getBluetoothDevice().getAddress());
        Aparelho.esperar(socket::isConnected);
        assertEquals(PrinterStatus.CONNECTED, PrinterJob.printer.getStatus());
        assertEquals("RPP02N", PrinterJob.printer.toString());
    }

    @Test
    public void aPrinterThatDoesNotAnswerIsReportedAndStaysTheChosenOne() throws Exception {
        BluetoothDevice impressora = impressoraEmparelhada();
        BluetoothSocket socket = impressora.createRfcommSocketToServiceRecord(SPP);
        // The printer is off: the serial connection to it fails.
        socket.close();
        shadowOf(socket).setConnectException(new IOException("sem resposta"));
        Registos registos = imprimirEscolhendoAImpressora();

        Aparelho.esperar(() -> registos.getString(R.string.nao_foi_possivel_ligar_a_impressora).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(socket.isConnected());
        assertEquals(PrinterStatus.NOT_CONNECTED, PrinterJob.printer.getStatus());
        assertEquals(ENDERECO, new Impressora(registos).getBluetoothDevice().getAddress());
    }

    /** Bluetooth on, with a paired thermal printer; the user granted the Bluetooth permissions. */
    private static BluetoothDevice impressoraEmparelhada() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adaptador = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adaptador).setEnabled(true);
        BluetoothDevice impressora = adaptador.getRemoteDevice(ENDERECO);
        shadowOf(impressora).setName("RPP02N");
        shadowOf(impressora).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adaptador).setBondedDevices(Collections.singleton(impressora));
        return impressora;
    }

    /**
     * Logs in, opens Registos on an insemination with a talão and prints it. No printer is set up
     * yet, so the app asks for one among the paired devices; the user picks the printer there.
     */
    private static Registos imprimirEscolhendoAImpressora() throws Exception {
        Index home = App.loggedIn("jsilva", "campo123");
        Aparelho.registo(home, 730, "501234567", "PT11AA", "PT411000001", LocalDate.now().toString(),
                "campo100", "IA-0001", "campo51", "1", "campo71", "12.5;23;Deslocação;15.38");
        home.findViewById(R.id.pesquisaBtn).performClick();
        Registos registos = (Registos) Start.run(Start.waitForNextActivity(home, 10000), Registos.class);
        RecyclerView lista = registos.findViewById(R.id.nova_lista);
        Aparelho.esperar(() -> lista.getChildCount() == 1);
        while (shadowOf(registos).getNextStartedActivityForResult() != null) {
            // drops the record of the screens started on the way here
        }

        lista.getChildAt(0).findViewById(R.id.formularioMenuItemIAImprimirTalao).performClick();
        Aparelho.escolher("Talão IA-0001");
        ShadowActivity.IntentForResult pedido = shadowOf(registos).getNextStartedActivityForResult();
        assertNotNull(pedido);
        assertEquals(BluetoothDevices.class.getName(), pedido.intent.getComponent().getClassName());
        assertEquals(9001, pedido.requestCode);
        assertEquals(1, pedido.intent.getIntExtra("show-device-type", -1));

        BluetoothDevices escolha = Robolectric.buildActivity(BluetoothDevices.class, pedido.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView dispositivos = escolha.findViewById(R.id.list_paired_devices);
        assertEquals(1, dispositivos.getAdapter().getCount());
        dispositivos.performItemClick(dispositivos.getAdapter().getView(0, null, dispositivos), 0, 0);
        assertTrue(escolha.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(escolha).getResultCode());
        shadowOf(registos).receiveResult(pedido.intent, Activity.RESULT_OK, shadowOf(escolha).getResultIntent());
        return registos;
    }
}
