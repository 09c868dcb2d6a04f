package com.belreza.rcampo2.activities.devicesManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Dispositivo;
import com.belreza.rcampo2.activities.registos.Aparelho;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubs.devices.BalancaBluetooth;
import stubs.devices.LeitorRFIDIntegrado;

/**
 * The scale and the built-in RFID reader, set up on their pages of the device manager
 * and tested from their menus.
 */
public class BalancaELeitorRFIDTest extends ComApp {

    @Test
    public void theScaleTestShowsTheFirstPositiveStableWeight() throws Exception {
        BalancaBluetooth balanca = new BalancaBluetooth("00:11:22:33:44:66", "PLIDp").emparelhar();
        DevicesManager dispositivos = DevicesManagerTest.abrir("jsilva", "campo123");
        Aparelho.filhoCom(dispositivos.findViewById(R.id.devices), "Balança").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Aparelho.filhoCom(dispositivos.findViewById(R.id.select_device), "PLIDp").performClick();
        Spinner modelo = dispositivos.findViewById(R.id.select_model);
        modelo.setSelection(4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Pestronix PLIDp", modelo.getSelectedItem());

        // The empty scale reads 0.0 and the reading goes on; the animal's stable weight ends it.
        balanca.pesar(0);
        Dispositivo.tocar(dispositivos, R.id.testar);
        Dialog teste = ShadowDialog.getLatestDialog();
        TextView peso = teste.findViewById(R.id.weight);
        Aparelho.esperar(() -> "0.0".contentEquals(peso.getText()));
        balanca.pesar(24.5f);
        Aparelho.esperar(() -> teste.findViewById(R.id.loading).getVisibility() == View.INVISIBLE);
        assertEquals("24.5", peso.getText().toString());
        assertEquals("Peso lido 24.5", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theRfidReaderKeepsItsKeyAndTimeoutAndItsTestReadsATagOrTimesOut() throws Exception {
        LeitorRFIDIntegrado leitor = new LeitorRFIDIntegrado().instalar(RuntimeEnvironment.getApplication());
        DevicesManager dispositivos = DevicesManagerTest.abrir("jsilva", "campo123");
        RecyclerView lista = dispositivos.findViewById(R.id.devices);
        Aparelho.filhoCom(lista, "Leitura RFID").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // "Ler tecla", then the key pressed becomes the trigger key; the timeout is typed.
        dispositivos.findViewById(R.id.ler_tecla).performClick();
        dispositivos.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F5));
        ((EditText) dispositivos.findViewById(R.id.timeout)).setText("3");

        // The test powers the reader on; the tag held to it shows as its 15 digits.
        Dispositivo.tocar(dispositivos, R.id.testar);
        assertTrue(leitor.ligado());
        leitor.ler("900000000012345");
        Aparelho.esperar(() -> "900000000012345".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(leitor.ligado());

        // With no tag the read stops once the timeout has passed, and the reader is powered off.
        Dispositivo.tocar(dispositivos, R.id.testar);
        assertTrue(leitor.ligado());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("Excedeu o tempo limite", ShadowToast.getTextOfLatestToast());
        assertFalse(leitor.ligado());

        dispositivos.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Leitura RFID\nTecla 135 | Tempo de espera: 3\n", Aparelho.textos(Aparelho.filhoCom(lista, "Leitura RFID")));
    }
}
