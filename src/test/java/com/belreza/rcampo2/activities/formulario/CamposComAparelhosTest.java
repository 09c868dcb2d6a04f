/*
 * Seeds the fake server with action type 503, whose four fields take their values from devices: a
 * barcode, a scale weight, an RFID chip and a GPS location. Each test adds these definitions, logs
 * in, then may set up the device in Manutenção or the devices manager before it opens the form for
 * an animal and checks what lands in the field. The barcode tests return a result from the camera
 * activity, while the scale and RFID tests drive stub devices and poll with esperar. The GPS tests
 * feed the shadow LocationManager and answer the dialogs. JUnit makes a new instance for each
 * test, so the eventos counter starts again at 900 every time.
 */
package com.belreza.rcampo2.activities.formulario;

import static com.belreza.rcampo2.activities.formulario.ContaTest.mapa;
import static com.belreza.rcampo2.activities.formulario.FormSteps.field;
import static com.belreza.rcampo2.activities.formulario.FormSteps.openForm;
import static com.belreza.rcampo2.activities.registos.Aparelho.esperar;
import static com.belreza.rcampo2.activities.registos.Aparelho.filhoCom;
import static com.belreza.rcampo2.activities.registos.Aparelho.premir;
import static com.belreza.rcampo2.activities.registos.Aparelho.textos;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;

import com.belreza.rcampo2.App;
import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.Index;
import com.belreza.rcampo2.activities.devicesManager.DevicesManager;
import com.belreza.rcampo2.activities.devicesManager.DevicesManagerTest;
import com.belreza.rcampo2.activities.devicesManager.LeitorDeChipsTest;
import com.belreza.rcampo2.activities.manutencao.Manutencao;
import com.belreza.rcampo2.activities.manutencao.ManutencaoTest;
import com.belreza.rcampo2.activities.registos.Aparelho;
import com.belreza.rcampo2.lib.util.barcode.BarcodeCamera;
import com.belreza.rcampo2.lib.util.barcode.BarcodeCameraX;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.devices.BalancaBluetooth;
import stubs.devices.LeitorRFIDIntegrado;

/**
 * The form's fields that take their value from the device: a barcode from the camera
 * scanner, a weight from the Bluetooth scale, a chip from the built-in RFID reader and a GPS
 * location, each in a field of an action type the server defines with these fields.
 */
public class CamposComAparelhosTest extends ComApp {

    @Test
    public void aScannedBarcodeLandsInTheTappedField() throws Exception {
        // The server rows are added before the login inside comCamposDeAparelhos, so the session
        // it returns is made after the definitions exist.
        Index home = comCamposDeAparelhos();
        // The reader is set up before the form is opened, so the setting is already in place when
        // the field is tapped.
        configurarCodigoDeBarras(home, "Google ML Kit");
        Formulario form = openForm(home, "Bovinos", "Pesagem", "PT411000001");

        EditText codigo = field(form, "Código");
        // After the tap, permitir is run on the form; only then is a started activity looked for.
        TaloesFormularioTest.tocar(codigo);
        DevicesManagerTest.permitir(form);
        Intent camara = shadowOf(form).getNextStartedActivity();
        // The class started depends on the reader chosen in configuration: here BarcodeCameraX,
        // while the next test expects BarcodeCamera for the other choice.
        assertEquals(BarcodeCameraX.class.getName(), camara.getComponent().getClassName());

        // The scanner answers request 42 with the code read and the field it was opened for.
        shadowOf(form).receiveResult(camara, Activity.RESULT_OK, new Intent()
                .putExtra("barcode_value", "5601234567890").putExtra("barcode_target", camara.getStringExtra("barcode_target")));
        // The value reaches this EditText because barcode_target is copied unchanged from the
        // request intent into the result.
        assertEquals("5601234567890", codigo.getText().toString());
    }

    @Test
    public void theScannerOpensOnlyWhenSwitchedOnAndACancelledScanLeavesTheFieldEmpty() throws Exception {
        Index home = comCamposDeAparelhos();
        Formulario form = openForm(home, "Bovinos", "Pesagem", "PT411000001");
        TaloesFormularioTest.tocar(field(form, "Código"));
        // Barcode reading was never switched on in this test, so the tap starts no activity and
        // getNextStartedActivity returns null.
        assertNull(shadowOf(form).getNextStartedActivity());
        // The first form is finished before the setting changes, and a new one is opened so the
        // tap happens with the setting in place.
        form.finish();

        // Switched on with the default reader, the ZBar/ZXing camera opens.
        configurarCodigoDeBarras(home, "ZBar/ZXing");
        form = openForm(home, "Bovinos", "Pesagem", "PT411000001");
        EditText codigo = field(form, "Código");
        TaloesFormularioTest.tocar(codigo);
        DevicesManagerTest.permitir(form);
        Intent camara = shadowOf(form).getNextStartedActivity();
        assertEquals(BarcodeCamera.class.getName(), camara.getComponent().getClassName());
        shadowOf(form).receiveResult(camara, Activity.RESULT_CANCELED, new Intent());
        // A cancelled scan writes nothing, so the field keeps its empty text rather than any
        // placeholder.
        assertEquals("", codigo.getText().toString());
    }

    @Test
    public void theWeightTheScaleSendsFillsTheTappedField() throws Exception {
        // The stub scale is paired under the name PLIDp, which is the text the devices list is
        // searched for and the text the connection toast carries.
        BalancaBluetooth balanca = new BalancaBluetooth("00:11:22:33:44:66", "PLIDp").emparelhar();
        Index home = comCamposDeAparelhos();
        DevicesManager dispositivos = DevicesManagerTest.abrir(home);
        // The scale category is chosen first; idle lets the device list fill before the paired
        // device is clicked by its name.
        filhoCom(dispositivos.findViewById(R.id.devices), "Balança").performClick();
        FormSteps.idle();
        filhoCom(dispositivos.findViewById(R.id.select_device), "PLIDp").performClick();
        ((Spinner) dispositivos.findViewById(R.id.select_model)).setSelection(4);
        // Lets the spinner's selection settle before the form opens and tries to connect.
        FormSteps.idle();

        // The form connects to the scale as it opens; a tap on the empty field starts reading.
        Formulario form = openForm(home, "Bovinos", "Pesagem", "PT411000001");
        // Waiting for the connection toast with the device name makes sure the link is up before
        // any weight is sent.
        esperar(() -> form.getString(R.string.ligado_a_balanca, "PLIDp").equals(ShadowToast.getTextOfLatestToast()));
        EditText peso = field(form, "Peso");
        // The scale reports 0 before the tap, so the first reading the field gets is the
        // empty-scale value.
        balanca.pesar(0);
        TaloesFormularioTest.tocar(peso);

        // The empty scale's 0.0 keeps the reading on; the animal's stable weight ends it.
        esperar(() -> "0.0".contentEquals(peso.getText()));
        balanca.pesar(312.5f);
        // The toast is polled first because the field is written by the reading itself; the
        // assertion after it checks the same formatted value, 312.5.
        esperar(() -> "Peso lido 312.5".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("312.5", peso.getText().toString());
    }

    @Test
    public void aTagReadByTheBuiltInReaderFillsTheFocusedField() throws Exception {
        // The stub reader is installed on the application before login, so the app can find it
        // from the start.
        LeitorRFIDIntegrado leitor = new LeitorRFIDIntegrado().instalar(RuntimeEnvironment.getApplication());
        Index home = comCamposDeAparelhos();
        DevicesManager dispositivos = DevicesManagerTest.abrir(home);
        filhoCom(dispositivos.findViewById(R.id.devices), "Leitura RFID").performClick();
        FormSteps.idle();
        // ler_tecla followed by an F5 press on the devices manager sets up the key that the form
        // later receives to power the reader.
        dispositivos.findViewById(R.id.ler_tecla).performClick();
        dispositivos.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F5));

        // On the chip field, the reader's key powers the reader on; the tag fills the field.
        Formulario form = openForm(home, "Bovinos", "Pesagem", "PT411000001");
        EditText chip = field(form, "Chip");
        TaloesFormularioTest.tocar(chip);
        // foco is applied after the tap, so the chip field holds focus when the key arrives.
        LeitorDeChipsTest.foco(form);
        form.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F5));
        // The key press on the form turns the stub reader on; after a tag is read it is off again,
        // as checked below.
        assertTrue(leitor.ligado());
        leitor.ler("940000000001002");
        esperar(() -> "940000000001002".contentEquals(chip.getText()));
        assertFalse(leitor.ligado());

        // Left for another animal, the form's search takes the tag and opens that animal's record.
        form.findViewById(R.id.pesquisa).performClick();
        // Confirms the search dialog opened by the pesquisa button before the search text view is
        // tapped.
        premir(DialogInterface.BUTTON_POSITIVE);
        LeitorDeChipsTest.tocar(form, form.formularioAnimal.textViewPesquisa);
        form.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F5));
        leitor.ler("940000000002003");
        // In the test data the tag 940000000002003 belongs to PT411000003, so the form's animal
        // changes to it once the search resolves.
        esperar(() -> "PT411000003".equals(form.getAnimalId()));
    }

    @Test
    public void aGpsFixIsSavedInTheFieldAndOpensInTheMapsApp() throws Exception {
        Formulario form = openForm(comCamposDeAparelhos(), "Bovinos", "Pesagem", "PT411000001");
        LocationManager gps = (LocationManager) form.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled and the location permissions are granted directly, so no
        // settings or permission dialog comes up.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS);

        // "Obter GPS" explains the reading on the first tap, then waits for a fix, which "Gravar"
        // keeps in the field.
        Button botao = botao(form, "Localização");
        assertEquals(form.getString(R.string.obter_gps), botao.getText().toString());
        botao.performClick();
        // Dismisses the first-tap explanation; idle then lets the location request start before a
        // fix is simulated.
        premir(DialogInterface.BUTTON_POSITIVE);
        FormSteps.idle();
        Location ponto = new Location(LocationManager.GPS_PROVIDER);
        ponto.setLatitude(38.5714);
        ponto.setLongitude(-7.9135);
        // The fix is stamped with the current time, so it counts as a fresh reading.
        ponto.setTime(System.currentTimeMillis());
        shadowOf(gps).simulateLocation(ponto);
        // Polls the latest dialog's text until the simulated latitude appears, which shows that
        // the fix reached the dialog.
        esperar(() -> textos(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("38.5714"));
        premir(DialogInterface.BUTTON_POSITIVE);
        assertEquals(form.getString(R.string.gps_definido), botao.getText().toString());
        assertTrue(field(form, "Localização").getText().toString().contains("38.5714"));

        // On a phone with a maps app for geo: links and nothing that opens the places link, "Ver no
        // mapa" falls back to the geo: link.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName mapas = new ComponentName("com.example.mapas", "com.example.mapas.Mapa");
        shadowOf(form.getPackageManager()).addActivityIfNotPresent(mapas);
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        shadowOf(form.getPackageManager()).addIntentFilterForActivity(mapas, geo);
        botao.performClick();
        FormSteps.idle();
        // A second tap on the button, now that a fix is stored, shows a dialog whose link view
        // opens the map.
        ShadowDialog.getLatestDialog().findViewById(R.id.link).performClick();
        Intent mapa = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mapa.getAction());
        // The data string is passed as the failure message, so a wrong scheme shows up in the test
        // report.
        assertTrue(mapa.getDataString(), mapa.getDataString().startsWith("geo:38.5714"));
    }

    @Test
    public void withTheGpsOffTheSettingsAreOfferedAndWithoutAFixNothingIsSaved() throws Exception {
        Formulario form = openForm(comCamposDeAparelhos(), "Bovinos", "Pesagem", "PT411000001");
        LocationManager gps = (LocationManager) form.getSystemService(Context.LOCATION_SERVICE);
        // With the provider off, the tap leads to the gps_desativado dialog after the explanation
        // is dismissed.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS);
        Button botao = botao(form, "Localização");
        botao.performClick();
        premir(DialogInterface.BUTTON_POSITIVE);
        Aparelho.dialogoCom(form.getString(R.string.gps_desativado));
        // The positive answer sends the user to the system location settings, checked by the
        // intent's action.
        premir(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(form).getNextStartedActivity().getAction());

        // Switched on, the reading has no fix yet: "Gravar" says so and keeps the dialog open.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        botao.performClick();
        // The same positive button on the reading dialog with no fix yet shows the
        // ainda_sem_localizacao toast instead of saving.
        premir(DialogInterface.BUTTON_POSITIVE);
        assertEquals(form.getString(R.string.ainda_sem_localizacao), ShadowToast.getTextOfLatestToast());
        assertTrue(FormSteps.dialog().isShowing());
        // Cancelling leaves the field empty and the button text unchanged at obter_gps.
        premir(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("", field(form, "Localização").getText().toString());
        assertEquals(form.getString(R.string.obter_gps), botao.getText().toString());
    }

    /** The button of the form's field with the label given. */
    static Button botao(Activity form, String label) {
        // Climbs from the field through its parents until the first ancestor that contains
        // button_campo_fotografia, then returns that ancestor's button.
        View linha = field(form, label);
        while (linha.findViewById(R.id.button_campo_fotografia) == null) linha = (View) linha.getParent();
        return linha.findViewById(R.id.button_campo_fotografia);
    }

    /**
     * The server defines the action type "Pesagem" with a barcode, a scale, a chip and a GPS field;
     * jsilva logs in with the herds.
     */
    private Index comCamposDeAparelhos() throws Exception {
        // Action type 503 names its fields through tcampo1 to tcampo4; mapa takes eleven pairs
        // here, and the four labels are the ones field() looks up later.
        server.adicionar("parametros_user", mapa("id", 503, "titulo", "Pesagem", "tipo", "", "tabs", "Pesagem",
                "tab_inicial", 0, "pode_eliminar", 1, "especies", "", "tcampo1", "Código", "tcampo2", "Peso",
                "tcampo3", "Chip", "tcampo4", "Localização"));
        // One event row for each field, tying tcampoN to its device type; only the barcode one
        // carries a value.
        evento(1, "input", "input-barcode");
        evento(2, "balanca", "");
        evento(3, "leitura_chip", "");
        evento(4, "gps", "");
        return App.loggedInWithHerds("jsilva", "campo123");
    }

    /** Manutenção > Configurações: barcode reading switched on with the reader given, saved. */
    private static void configurarCodigoDeBarras(Index home, String leitor) throws Exception {
        // Opens Manutenção from home and taps the Configurações preference, whose dialog is then
        // taken as the latest shown.
        Manutencao manutencao = DevicesManagerTest.manutencao(home);
        ManutencaoTest.tocarPreferencia(manutencao, manutencao.getString(R.string.configuracoes));
        Dialog configuracoes = ShadowDialog.getLatestDialog();
        ((Switch) configuracoes.findViewById(R.id._switch)).setChecked(true);
        Spinner api = configuracoes.findViewById(R.id.select_api);
        // The loop selects every position whose item equals the name given, so the last match
        // wins; with no match the spinner keeps its current selection.
        for (int i = 0; i < api.getCount(); i++) if (leitor.equals(api.getItemAtPosition(i))) api.setSelection(i);
        FormSteps.idle();
        ((AlertDialog) configuracoes).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        FormSteps.idle();
        manutencao.finish();
    }

    /**
     * Incremented before use, so the first event row gets id 901 and the four calls here give 901
     * to 904.
     */
    private int eventos = 900;

    /** An event (parametros_val_user row) of field tcampoN of the action type 503. */
    private void evento(int campo, String tipo, String valor) {
        server.adicionar("parametros_val_user", mapa("id", ++eventos, "id_param", 503, "campo", "tcampo" + campo,
                "tipo_val", tipo, "val", valor, "nivel", 0));
    }
}
