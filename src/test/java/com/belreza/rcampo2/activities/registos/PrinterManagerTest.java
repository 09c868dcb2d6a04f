package com.belreza.rcampo2.activities.registos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.App;
import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Dispositivo;
import com.belreza.rcampo2.activities.Index;
import com.belreza.rcampo2.activities.devicesManager.DevicesManager;
import com.belreza.rcampo2.activities.devicesManager.devices.Impressora;
import com.belreza.rcampo2.hardware.bluetooth.device.BluetoothDevices;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.Charset;
import java.time.LocalDate;
import java.util.Arrays;

import stubs.devices.ImpressoraBluetooth;
import stubs.host.Start;

/**
 * The printer picked and its rules, on a talão printed from Registos with no printer set up yet: the
 * app asks for the printer among the paired devices, keeps the choice as its printer
 * (Impressora) and PrinterManager sends the talão to it over Bluetooth serial (SPP).
 */
public class PrinterManagerTest extends ComApp {

    private static final String ENDERECO = "00:11:22:33:44:55";
    private static final String ENTIDADE = "Associação de Criadores do Alentejo";

    @Test
    public void theChosenPairedPrinterIsKeptAndGetsTheTalao() throws Exception {
        ImpressoraBluetooth impressora = new ImpressoraBluetooth(ENDERECO, "RPP02N").emparelhar();
        Registos registos = registos();
        imprimirTalao(registos);
        escolherImpressora(registos);

        Aparelho.esperar(() -> impressora.texto(TaloesTest.CP1252).contains("IA-0001"));
        assertTrue(impressora.texto(TaloesTest.CP1252).contains(ENTIDADE));
        assertEquals(ENDERECO, new Impressora(registos).getAddress());
    }

    @Test
    public void aPrinterThatDoesNotAnswerIsReportedAndPrintsOnceSwitchedOnAgain() throws Exception {
        ImpressoraBluetooth impressora = new ImpressoraBluetooth(ENDERECO, "RPP02N").emparelhar();
        impressora.desligar();
        Registos registos = registos();
        imprimirTalao(registos);
        escolherImpressora(registos);
        Aparelho.esperar(() -> registos.getString(R.string.nao_foi_possivel_ligar_a_impressora).equals(ShadowToast.getTextOfLatestToast()));

        // It stays the app's printer: the next talão goes to it, and the app offers to try again
        // or to look for printers, which opens the device manager on the printer page.
        String semLigacao = registos.getString(R.string.nao_foi_possivel_ligar_a_equipamento, "RPP02N");
        imprimirTalao(registos);
        Aparelho.dialogoCom(semLigacao);
        Aparelho.premir(DialogInterface.BUTTON_NEUTRAL);
        ShadowActivity.IntentForResult procurar = shadowOf(registos).getNextStartedActivityForResult();
        assertEquals(DevicesManager.class.getName(), procurar.intent.getComponent().getClassName());
        assertEquals(9001, procurar.requestCode);
        DevicesManager dispositivos = (DevicesManager) Start.run(procurar.intent, DevicesManager.class);
        assertEquals(registos.getString(R.string.impressora), dispositivos.getSupportActionBar().getTitle().toString());
        CheckBox marcada = Aparelho.filhoCom(dispositivos.findViewById(R.id.select_device), "RPP02N").findViewById(R.id.select);
        assertTrue(marcada.isChecked());

        imprimirTalao(registos);
        Aparelho.dialogoCom(semLigacao);
        impressora.ligar();
        Aparelho.premir(DialogInterface.BUTTON_POSITIVE);
        Aparelho.esperar(() -> impressora.texto(TaloesTest.CP1252).contains("IA-0001"));
    }

    @Test
    public void aCustomPrinterTakesThePageCharsetAndMarginsAKnownModelItsOwnCodePage() throws Exception {
        ImpressoraBluetooth personalizada = new ImpressoraBluetooth(ENDERECO, "RPP02N").emparelhar();
        ImpressoraBluetooth seiko = new ImpressoraBluetooth("00:11:22:33:44:56", "DPU-S445").emparelhar();
        Registos registos = registos();
        Dispositivo.tocar(registos, R.id.dispositivos_bluetooth);
        DevicesManager dispositivos = (DevicesManager) Start.run(Start.waitForNextActivity(registos, 10000), DevicesManager.class);
        RecyclerView tipos = dispositivos.findViewById(R.id.devices);
        Aparelho.filhoCom(tipos, "Impressora").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // A printer of no known model ("personalizado"): charset IBM00858, margins 2 and 3
        // columns, typed and left as the user does on going back.
        Aparelho.filhoCom(dispositivos.findViewById(R.id.select_device), "RPP02N").performClick();
        ((Spinner) dispositivos.findViewById(R.id.select_charset)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout margens = dispositivos.findViewById(R.id.margins);
        for (int i = 0; i < 2; i++) {
            EditText margem = margens.getChildAt(i).findViewById(R.id.edit);
            margem.requestFocus();
            margem.setText(String.valueOf(2 + i));
        }
        dispositivos.onBackPressed();
        imprimirTalao(registos);
        Aparelho.esperar(() -> personalizada.texto(Charset.forName("IBM00858")).contains(ENTIDADE));
        // ESC @, ESC t 19 and ESC R 1 (code page 858), GS L 24 dots, GS W (48 - 5) * 12 = 516 dots
        byte[] preparacao = {0x1b, 0x40, 0x1b, 0x74, 19, 0x1b, 0x52, 1, 0x1d, 0x4c, 24, 0, 0x1d, 0x57, 4, 2};
        assertArrayEquals(preparacao, Arrays.copyOf(personalizada.bytes(), preparacao.length));

        // The DPU-S445, by its name, is a Seiko DPU-S445: the stored charset and margins no longer
        // apply, it prints in its own code page (windows-1252) with no margin commands.
        Aparelho.filhoCom(tipos, "Impressora").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Aparelho.filhoCom(dispositivos.findViewById(R.id.select_device), "DPU-S445").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Spinner modelo = dispositivos.findViewById(R.id.select_model);
        assertEquals("Seiko DPU-S445", modelo.getSelectedItem());
        assertFalse(modelo.isEnabled());
        imprimirTalao(registos);
        Aparelho.esperar(() -> seiko.texto(TaloesTest.CP1252).contains(ENTIDADE));
        assertFalse(seiko.texto(TaloesTest.CP1252).contains("\u001dL"));
    }

    /**
     * Bluetooth on and its permissions granted; logs in, adds an insemination with talão IA-0001
     * and opens Registos on it.
     */
    private static Registos registos() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        Index home = App.loggedIn("jsilva", "campo123");
        Aparelho.registo(home, 730, "501234567", "PT11AA", "PT411000001", LocalDate.now().toString(),
                "campo100", "IA-0001", "campo51", "1", "campo71", "12.5;23;Deslocação;15.38");
        home.findViewById(R.id.pesquisaBtn).performClick();
        Registos registos = (Registos) Start.run(Start.waitForNextActivity(home, 10000), Registos.class);
        RecyclerView lista = registos.findViewById(R.id.nova_lista);
        Aparelho.esperar(() -> lista.getChildCount() == 1);
        while (shadowOf(registos).getNextStartedActivity() != null || shadowOf(registos).getNextStartedActivityForResult() != null) {
            // drops the record of the screens started on the way here
        }
        return registos;
    }

    /** Taps the record's talão icon and picks talão IA-0001 to print. */
    private static void imprimirTalao(Registos registos) {
        RecyclerView lista = registos.findViewById(R.id.nova_lista);
        lista.getChildAt(0).findViewById(R.id.formularioMenuItemIAImprimirTalao).performClick();
        Aparelho.escolher("Talão IA-0001");
    }

    /** The app asks for the printer among the paired devices; the user taps the one listed. */
    private static void escolherImpressora(Registos registos) throws Exception {
        ShadowActivity.IntentForResult pedido = shadowOf(registos).getNextStartedActivityForResult();
        assertEquals(BluetoothDevices.class.getName(), pedido.intent.getComponent().getClassName());
        assertEquals(9001, pedido.requestCode);
        BluetoothDevices escolha = (BluetoothDevices) Start.run(pedido.intent, BluetoothDevices.class);
        ListView dispositivos = escolha.findViewById(R.id.list_paired_devices);
        assertEquals(1, dispositivos.getAdapter().getCount());
        dispositivos.performItemClick(dispositivos.getAdapter().getView(0, null, dispositivos), 0, 0);
        assertTrue(escolha.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(escolha).getResultCode());
        assertEquals("RPP02N", shadowOf(escolha).getResultIntent().getStringExtra("name"));
        assertEquals(ENDERECO, shadowOf(escolha).getResultIntent().getStringExtra("address"));
        shadowOf(registos).receiveResult(pedido.intent, Activity.RESULT_OK, shadowOf(escolha).getResultIntent());
    }
}
