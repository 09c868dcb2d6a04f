/*
 * Tests the device manager screen reached from Manutenção after logging in, and the printer test
 * page set up there. The helpers form one chain: abrir(user, password) logs in and passes the home
 * screen to abrir(Index). That method goes through manutencao to open Manutenção, taps the
 * Bluetooth devices preference, runs the DevicesManager that Manutenção starts, and answers its
 * permission requests through permitir. The other device tests reuse this chain to start on the
 * same screen.
 */
package com.belreza.rcampo2.activities.devicesManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.App;
import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Dispositivo;
import com.belreza.rcampo2.activities.Index;
import com.belreza.rcampo2.activities.manutencao.Manutencao;
import com.belreza.rcampo2.activities.manutencao.ManutencaoTest;
import com.belreza.rcampo2.activities.registos.Aparelho;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.Charset;

import stubs.devices.ImpressoraBluetooth;
import stubs.host.Start;

/**
 * The device manager, reached from Manutenção, and the printer set up there.
 */
public class DevicesManagerTest extends ComApp {

    @Test
    public void theDeviceManagerAsksForBluetoothAndListsTheDeviceTypes() throws Exception {
        DevicesManager dispositivos = abrir("jsilva", "campo123");
        RecyclerView lista = dispositivos.findViewById(R.id.devices);
        // Each device type is followed by its status on the next line, and none is configured yet
        // for this user.
        assertEquals("Balança\nNão configurado\nImpressora\nNão configurado\nLeitor de identificação eletrónica\nNão configurado\n",
                Aparelho.textos(lista));
    }

    @Test
    public void theTestPageReachesThePrinterInTheCharsetChosenOrSaysItDidNot() throws Exception {
        ImpressoraBluetooth impressora = new ImpressoraBluetooth("00:11:22:33:44:55", "RPP02N").emparelhar();
        DevicesManager dispositivos = abrir("jsilva", "campo123");
        RecyclerView lista = dispositivos.findViewById(R.id.devices);
        Aparelho.filhoCom(lista, "Impressora").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The paired printer is ticked; its name is no known model, so it is "personalizado",
        // with the charset the user picks.
        Aparelho.filhoCom(dispositivos.findViewById(R.id.select_device), "RPP02N").performClick();
        Spinner charset = dispositivos.findViewById(R.id.select_charset);
        // Position 2 of the charset list must be IBM00858, and the assertion below checks this. If
        // the list is reordered, the test fails here rather than at the printed text.
        charset.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("IBM00858", charset.getSelectedItem());

        Dispositivo.tocar(dispositivos, R.id.testar);
        Aparelho.dialogoCom(dispositivos.getString(R.string.verifique_o_documento_enviado_para_a_impressora));
        // The printer's bytes are decoded in the charset that was chosen, so the accented words
        // below match only if they were encoded in IBM00858.
        String impresso = impressora.texto(Charset.forName("IBM00858"));
        assertTrue(impresso, impresso.contains("Associação de Criadores do Alentejo"));
        assertTrue(impresso, impresso.contains("Utilizador João Silva"));

        // Switched off, the printer doesn't answer: the test page says so.
        impressora.desligar();
        Dispositivo.tocar(dispositivos, R.id.testar);
        Aparelho.dialogoCom(dispositivos.getString(R.string.nao_foi_possivel_ligar_a_impressora_equipamento, "RPP02N"));
        // The printed text is unchanged after the failed attempt, so nothing reached the
        // switched-off printer.
        assertEquals(impresso, impressora.texto(Charset.forName("IBM00858")));
    }

    /** Logs in, opens Manutenção > Dispositivos Bluetooth and allows the Bluetooth permissions. */
    static DevicesManager abrir(String utilizador, String palavraPasse) throws Exception {
        return abrir(App.loggedIn(utilizador, palavraPasse));
    }

    /** From the home screen, opens Manutenção > Dispositivos Bluetooth and allows the Bluetooth permissions. */
    public static DevicesManager abrir(Index home) throws Exception {
        Manutencao manutencao = manutencao(home);
        ManutencaoTest.tocarPreferencia(manutencao, manutencao.getString(R.string.manutencao_dispositivos_bluetooth));
        // Waits up to 10000 ms for the intent Manutenção starts and runs it as a DevicesManager.
        // The cast fails if some other activity was started.
        DevicesManager dispositivos = (DevicesManager) Start.run(Start.waitForNextActivity(manutencao, 10000), DevicesManager.class);
        // Permissions are answered before returning, so callers get a screen that has already
        // passed its permission requests.
        permitir(dispositivos);
        return dispositivos;
    }

    /** Opens Manutenção from the home screen's button. */
    public static Manutencao manutencao(Index home) throws Exception {
        home.findViewById(R.id.optionsBtn).performClick();
        return (Manutencao) Start.run(Start.waitForNextActivity(home, 10000), Manutencao.class);
    }

    /** The user allows each permission the activity asks for, one after the other. */
    public static void permitir(Activity activity) {
        // The variable atendido keeps the request already answered. The loop ends when there is no
        // request, or when the latest request is that same object, meaning the answer led to no
        // new one. Example: the activity asks for A, which is granted, and then asks for B. The
        // second pass grants B, the last request stays B, and the loop stops.
        ShadowActivity.PermissionsRequest pedido, atendido = null;
        while ((pedido = shadowOf(activity).getLastRequestedPermission()) != null && pedido != atendido) {
            atendido = pedido;
            // The permissions are granted on the application first, so later permission checks by
            // the activity also succeed.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(pedido.requestedPermissions);
            // One PERMISSION_GRANTED result is given per requested permission, in the same order
            // as the request.
            int[] resultados = new int[pedido.requestedPermissions.length];
            java.util.Arrays.fill(resultados, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, resultados);
            // Idling runs the activity's reaction to the result, which may be a new request,
            // before the loop looks again.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
