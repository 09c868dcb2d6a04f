/*
 * Drives the Manutenção settings dialog through its widgets as a user would, then checks what the
 * app keeps. One test saves the server address, barcode reading, API choice and sync switches,
 * then reopens the dialog in a new process to read them back. The other test saves automatic sync,
 * runs the scheduled task and checks which records reach the server. Both tests reach the dialog
 * through abrir, find its views under conteudo with the row helpers, and close it with gravar,
 * which idles the main looper so the save finishes before the next step.
 */
package com.belreza.rcampo2.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belreza.rcampo2.App;
import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.Index;
import com.belreza.rcampo2.activities.Splash;
import com.belreza.rcampo2.activities.devicesManager.DevicesManagerTest;
import com.belreza.rcampo2.activities.manutencao.Manutencao;
import com.belreza.rcampo2.activities.manutencao.ManutencaoTest;
import com.belreza.rcampo2.activities.registos.Aparelho;
import com.belreza.rcampo2.lib.sincronizacao.SincronizacaoAutomaticaTest;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import stubs.host.Start;

/**
 * Manutenção's settings (server address, barcode reading, automatic sync per action type),
 * and the automatic sync they turn on sends only the records of the types switched on. The
 * seed server lets Observação and Parto be synced automatically; the other types not.
 */
public class ConfiguracaoDialogTest extends ComApp {

    @Test
    public void theSettingsSavedAreReadBackAfterARestart() throws Exception {
        // The home screen returned here is what abrir needs to reach Manutenção.
        Index index = App.loggedIn("jsilva", "campo123");
        // five taps on the logo turn on the technician mode, which shows the server address
        for (int i = 0; i < 5; i++) index.findViewById(R.id.logoTipo).performClick();
        // The toast confirms that the fifth tap took effect. Without technician mode the server
        // block would not be visible, as the check after the restart shows.
        assertEquals(index.getString(R.string.ativou_o_modo_tecnico_belreza), ShadowToast.getTextOfLatestToast());
        AlertDialog dialogo = abrir(index);
        // Child 0 of the content group is the server address block; the test finds it by position,
        // not by id.
        View servidor = conteudo(dialogo).getChildAt(0);
        assertEquals(View.VISIBLE, servidor.getVisibility());
        TextView endereco = conteudo(dialogo).findViewById(R.id.custom);
        // Before any change the custom option is selected and holds the test server's address, the
        // one the login used.
        assertTrue(botao(dialogo, R.id.customButton).isChecked());
        assertEquals(server.baseUrl(), endereco.getText().toString());

        // the three addresses exclude each other; an empty custom address is refused
        conteudo(dialogo).findViewById(R.id.offline).performClick();
        assertTrue(botao(dialogo, R.id.offlineButton).isChecked());
        assertFalse(botao(dialogo, R.id.customButton).isChecked());
        assertFalse(endereco.isEnabled());
        conteudo(dialogo).findViewById(R.id.online).performClick();
        assertTrue(botao(dialogo, R.id.onlineButton).isChecked());
        assertFalse(botao(dialogo, R.id.offlineButton).isChecked());
        // Tapping the text field itself, not its radio button, selects the custom option.
        endereco.performClick();
        assertTrue(botao(dialogo, R.id.customButton).isChecked());
        assertFalse(botao(dialogo, R.id.onlineButton).isChecked());
        // A single space counts as empty, so the address is checked after trimming.
        endereco.setText(" ");
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The save is refused in two ways, an error on the field and a toast. The dialog stays
        // open so the address can be corrected.
        assertEquals(index.getString(R.string.obrigatorio), endereco.getError().toString());
        assertEquals(index.getString(R.string.indique_o_endereco_do_servidor), ShadowToast.getTextOfLatestToast());
        assertTrue(dialogo.isShowing());

        // barcode reading with ML Kit; automatic sync on, Parto off; a type not allowed stays off
        endereco.setText(server.baseUrl() + " ");
        // Child 1 is the barcode-reading row, and clicking the row toggles its switch.
        conteudo(dialogo).getChildAt(1).performClick();
        ((Spinner) conteudo(dialogo).findViewById(R.id.select_api)).setSelection(1);
        // Spinner selections reach their listener through the main looper, so idling here delivers
        // the choice before the switches are read.
        shadowOf(Looper.getMainLooper()).idle();
        CompoundButton observacao = tipo(dialogo, "Observação"), parto = tipo(dialogo, "Parto"), contraste = tipo(dialogo, "Contraste leiteiro");
        // Observação's row starts disabled while the master switch is off.
        assertFalse(observacao.isEnabled());
        sincronizacaoAutomatica(dialogo).performClick();
        // Turning the master switch on enables the allowed types and switches them on at once.
        assertTrue(observacao.isEnabled() && observacao.isChecked() && parto.isChecked());
        // Contraste leiteiro is not allowed by the seed server, so it stays disabled and unchecked
        // even with the master switch on.
        assertFalse(contraste.isEnabled() || contraste.isChecked());
        ((View) parto.getParent()).performClick();
        gravar(dialogo);

        // the app starts again: each setting is read back
        App.novoProcesso();
        // A new process goes through Splash to Index, so this dialog is built from what was
        // persisted, not from objects of the first run.
        dialogo = abrir((Index) Start.run(new Intent(RuntimeEnvironment.getApplication(), Splash.class), Index.class));
        assertTrue(botao(dialogo, R.id.customButton).isChecked());
        assertEquals(server.baseUrl(), ((TextView) conteudo(dialogo).findViewById(R.id.custom)).getText().toString());
        // Technician mode does not last past the restart: the server block is GONE again, although
        // the address was kept.
        assertEquals(View.GONE, conteudo(dialogo).getChildAt(0).getVisibility());
        // Barcode reading stays on and API position 1 stays selected after the restart.
        assertTrue(((CompoundButton) conteudo(dialogo).getChildAt(1).findViewById(R.id._switch)).isChecked());
        assertEquals(1, ((Spinner) conteudo(dialogo).findViewById(R.id.select_api)).getSelectedItemPosition());
        assertTrue(sincronizacaoAutomatica(dialogo).isChecked());
        // Observação stays on and Parto stays off, as they were saved.
        assertTrue(tipo(dialogo, "Observação").isChecked());
        assertFalse(tipo(dialogo, "Parto").isChecked());
    }

    /** Turned on in the settings, the timer's run sends the records of the types left on only. */
    @Test
    public void theAutomaticRunSendsOnlyTheTypesSwitchedOn() throws Exception {
        Index index = App.loggedIn("jsilva", "campo123");
        AlertDialog dialogo = abrir(index);
        // Switching automatic sync on checks the allowed types; Parto is then turned off, which
        // leaves Observação on.
        sincronizacaoAutomatica(dialogo).performClick();
        ((View) tipo(dialogo, "Parto").getParent()).performClick();
        gravar(dialogo);
        // A non-null timerTask is the evidence that saving scheduled a run.
        assertNotNull("a run is scheduled", SincronizacaoAutomaticaTest.field("timerTask"));

        // Both records carry today's date, so the date plays no part in which one is sent.
        String hoje = DateTimeLocal.instance().str().date();
        // Two records are made, of types 500 and 417; the run below sends exactly one of them.
        Aparelho.registo(index, 500, "501234567", "PT11AA", "PT411000001", hoje, "campo1", "Sem alterações");
        Aparelho.registo(index, 417, "501234567", "PT11AA", "PT411000002", hoje, "campo1", hoje);
        // Runs the scheduled task now instead of waiting for the timer.
        SincronizacaoAutomaticaTest.runScheduledTask();

        List<Map<String, Object>> enviados = server.dados();
        // Only one record reaches the server: the one of type 500, with envio_automatico set to 1.
        // The type-417 record is not sent.
        assertEquals(1, enviados.size());
        assertEquals("500", String.valueOf(enviados.get(0).get("tipo")));
        assertEquals("1", String.valueOf(enviados.get(0).get("envio_automatico")));
    }

    /** Opens Manutenção > Configurações from the home screen; returns the settings dialog. */
    private static AlertDialog abrir(Index index) throws Exception {
        // Goes from the home screen to Manutenção and taps the Configurações preference.
        Manutencao manutencao = DevicesManagerTest.manutencao(index);
        ManutencaoTest.tocarPreferencia(manutencao, manutencao.getString(R.string.configuracoes));
        // The latest dialog is taken as the one the tap opened, so no other dialog may appear in
        // between.
        Dialog dialogo = ShadowDialog.getLatestDialog();
        assertTrue(dialogo.isShowing());
        return (AlertDialog) dialogo;
    }

    private static void gravar(AlertDialog dialogo) {
        // A refused save leaves the dialog open, which makes the assertion below fail at this
        // step.
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialogo.isShowing());
    }

    private static ViewGroup conteudo(AlertDialog dialogo) {
        // All settings views live under R.id.conteudo, and every lookup in this class searches
        // from there.
        return dialogo.findViewById(R.id.conteudo);
    }

    private static CompoundButton botao(AlertDialog dialogo, int id) {
        return conteudo(dialogo).findViewById(id);
    }

    /** The master switch of automatic sync. */
    private static CompoundButton sincronizacaoAutomatica(AlertDialog dialogo) {
        // Finds the row whose text matches the sync label and takes its switch.
        return Aparelho.filhoCom(conteudo(dialogo), dialogo.getContext().getString(R.string.sincronizacao_automatica)).findViewById(R.id._switch);
    }

    /** The switch of the action type's row, titled "Sincronizar" and the type's name in lower case. */
    private static CompoundButton tipo(AlertDialog dialogo, String titulo) {
        // The row text ends in a newline, so the label must match exactly: for "Parto" it is the
        // Sincronizar string, a space, "parto" and "\n".
        String linha = dialogo.getContext().getString(R.string.sincronizar) + " " + titulo.toLowerCase() + "\n";
        return Aparelho.filhoCom(conteudo(dialogo), linha).findViewById(R.id.ativar);
    }
}
