/*
 * Runs the form with a paired Bluetooth chip reader from connection to disconnection. The form
 * opens with the btrefreshOff icon. Connecting shows a toast naming the reader and swaps in
 * btrefresh. A chip read then lands in the touched field, and tapping btrefresh disconnects and
 * brings btrefreshOff back. The visible icon of that pair is the connection state checked after
 * each step.
 */
package com.belreza.rcampo2.activities.formulario;

import static com.belreza.rcampo2.account.Dispositivo.menu;
import static com.belreza.rcampo2.activities.devicesManager.LeitorDeChipsTest.CHIP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.belreza.rcampo2.App;
import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Dispositivo;
import com.belreza.rcampo2.activities.devicesManager.LeitorDeChipsTest;
import com.belreza.rcampo2.activities.registos.Aparelho;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.devices.LeitorDeChipsBluetooth;

/**
 * The Bluetooth chip reader connected from the data-entry form; a chip it reads fills the
 * field the user is on.
 */
public class FormularioLeitorDeChipsTest extends ComApp {

    @Test
    public void aChipReadByTheConnectedReaderFillsTheFocusedField() throws Exception {
        // The name given to the reader here is the one the connection toast must quote further
        // down.
        LeitorDeChipsBluetooth leitor = new LeitorDeChipsBluetooth("00:11:22:33:44:77", "RS420").emparelhar();
        LeitorDeChipsTest.bluetoothPermitido();
        Formulario form = FormSteps.openForm(App.loggedInWithHerds("rcosta", "bezerro27"), "Bovinos", "Observação", "PT411000001");
        assertTrue(menu(form).findItem(R.id.btrefreshOff).isVisible());

        LeitorDeChipsTest.ligar(form);
        assertEquals(form.getString(R.string.ligado_a_equipamento, "RS420"), ShadowToast.getTextOfLatestToast());
        assertTrue(menu(form).findItem(R.id.btrefresh).isVisible());

        EditText observacao = FormSteps.field(form, "Observação");
        // The field touched last is the one the chip text goes to, so the touch must come before
        // the read.
        LeitorDeChipsTest.tocar(form, observacao);
        assertTrue(leitor.ler(CHIP));
        // The read is delivered asynchronously, so the test waits for the text rather than
        // checking it at once.
        Aparelho.esperar(() -> CHIP.contentEquals(observacao.getText()));

        Dispositivo.tocar(form, R.id.btrefresh);
        // The icon is checked only after the bt_terminado toast has shown, which is what marks the
        // disconnection as done.
        Aparelho.esperar(() -> form.getString(R.string.bt_terminado).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(menu(form).findItem(R.id.btrefreshOff).isVisible());
    }
}
