package com.belreza.rcampo2.activities.devicesManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Dispositivo;
import com.belreza.rcampo2.activities.registos.Aparelho;
import com.belreza.rcampo2.hardware.bluetooth.BluetoothConnect;
import com.belreza.rcampo2.hardware.bluetooth.BluetoothDevicesList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.devices.LeitorDeChipsBluetooth;
import stubs.host.Start;

/**
 * The Bluetooth chip reader set up in the device manager and tested there. Its helpers connect
 * the reader from the other screens as the user and Android do.
 */
public class LeitorDeChipsTest extends ComApp {

    /** The chip of Bonita (PT411000002), a cow of Herdade do Monte Novo. */
    public static final String CHIP = "940000000001002";

    @Test
    public void aChipHeldToTheTickedReaderShowsInTheTestDialog() throws Exception {
        LeitorDeChipsBluetooth leitor = new LeitorDeChipsBluetooth("00:11:22:33:44:77", "RS420").emparelhar();
        DevicesManager dispositivos = paginaDoLeitor();
        Aparelho.filhoCom(dispositivos.findViewById(R.id.select_device), "RS420").performClick();

        Dispositivo.tocar(dispositivos, R.id.testar);
        AlertDialog teste = (AlertDialog) ShadowDialog.getLatestDialog();
        devolver(dispositivos, aberta(dispositivos, BluetoothConnect.class));
        assertTrue(leitor.ligado());
        foco(dispositivos);
        assertTrue(leitor.ler(CHIP));
        TextView lido = teste.findViewById(R.id.text);
        Aparelho.esperar(() -> CHIP.contentEquals(lido.getText()));

        // Closing the dialog ends the connection.
        teste.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Aparelho.esperar(() -> dispositivos.getString(R.string.bt_terminado).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(leitor.ligado());
    }

    @Test
    public void theTestNeedsATickedReaderThatAnswers() throws Exception {
        LeitorDeChipsBluetooth leitor = new LeitorDeChipsBluetooth("00:11:22:33:44:77", "RS420").emparelhar();
        DevicesManager dispositivos = paginaDoLeitor();
        Dispositivo.tocar(dispositivos, R.id.testar);
        assertEquals(dispositivos.getString(R.string.escolha_um_dispositivo), ShadowToast.getTextOfLatestToast());

        // The reader is out of reach: the connection fails, the test dialog closes.
        leitor.desligar();
        Aparelho.filhoCom(dispositivos.findViewById(R.id.select_device), "RS420").performClick();
        Dispositivo.tocar(dispositivos, R.id.testar);
        AlertDialog teste = (AlertDialog) ShadowDialog.getLatestDialog();
        BluetoothConnect ligacao = aberta(dispositivos, BluetoothConnect.class);
        devolver(dispositivos, ligacao);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(ligacao).getResultCode());
        assertEquals(dispositivos.getString(R.string.imp_ligacao_bt), ShadowToast.getTextOfLatestToast());
        assertFalse(teste.isShowing());
    }

    /** Logs in as a user of a project that identifies animals and opens the chip reader's page. */
    private static DevicesManager paginaDoLeitor() throws Exception {
        DevicesManager dispositivos = DevicesManagerTest.abrir("rcosta", "bezerro27");
        RecyclerView lista = dispositivos.findViewById(R.id.devices);
        Aparelho.filhoCom(lista, dispositivos.getString(R.string.leitor_de_identificacao_electronica)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dispositivos;
    }

    /** The user allowed the app's Bluetooth permissions earlier, when the device manager asked for them. */
    public static void bluetoothPermitido() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    }

    /**
     * The Bluetooth item of the screen's menu (btrefreshOff) tapped, the reader chosen among the
     * paired devices and the connection made: the screen gets BluetoothConnect's result.
     */
    public static void ligar(Activity ecra) throws Exception {
        Dispositivo.tocar(ecra, R.id.btrefreshOff);
        BluetoothConnect ligacao = aberta(ecra, BluetoothConnect.class);
        BluetoothDevicesList escolha = aberta(ligacao, BluetoothDevicesList.class);
        ListView emparelhados = escolha.findViewById(R.id.paired_devices);
        View linha = Aparelho.filhoCom(emparelhados, "RS420");
        emparelhados.performItemClick(linha, emparelhados.getPositionForView(linha), 0);
        devolver(ligacao, escolha);
        devolver(ecra, ligacao);
    }

    /** The screen the activity started (for a result) next, launched as Android would. */
    public static <T extends Activity> T aberta(Activity ecra, Class<T> classe) throws Exception {
        return classe.cast(Start.run(Start.waitForNextActivity(ecra, 10000), classe));
    }

    /** Waits until the screen started for a result finishes, and hands the result back. */
    public static void devolver(Activity ecra, Activity aberta) throws Exception {
        Aparelho.esperar(aberta::isFinishing);
        shadowOf(ecra).receiveResult(aberta.getIntent(), shadowOf(aberta).getResultCode(), shadowOf(aberta).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on the view, which takes the focus. */
    public static void tocar(Activity ecra, View view) {
        Aparelho.tocar(ecra.getWindow().getDecorView(), view);
        foco(ecra);
    }

    /**
     * Android reports the window's focused view as the activity's current focus; under Robolectric
     * the test has to pass it on.
     */
    public static void foco(Activity ecra) {
        shadowOf(ecra).setCurrentFocus(ecra.getWindow().getDecorView().findFocus());
    }
}
