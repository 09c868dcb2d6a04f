/*
 * Drives the holding screen Criador under Robolectric, always as jsilva, reaching it through the
 * breeders list either by opening an existing holding by NIF (abrir) or by creating one (novo).
 * The assertions read three places: intents the activity started, through shadowOf and, for
 * choosers, escolhida; the phone's criadores and planos tables, through linha and the user's
 * database; and the rows the test server holds. Each helper call clicks criadoresBtn on the given
 * Index again, so one test can open a seed holding and then create another from the same home. A
 * holding's status_sync is read only after gravar and its confirming dialog have run.
 */
package com.belreza.rcampo2.activities.criador;

import com.belreza.rcampo2.activities.formulario.FormSteps;
import static com.belreza.rcampo2.activities.registos.Aparelho.esperar;
import static com.belreza.rcampo2.activities.registos.Aparelho.filhoCom;
import static com.belreza.rcampo2.activities.registos.Aparelho.premir;
import static com.belreza.rcampo2.activities.registos.Aparelho.textos;
import static com.belreza.rcampo2.activities.registos.Aparelho.tocar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.App;
import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Dispositivo;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.Index;
import com.belreza.rcampo2.activities.criadores.Criadores;
import com.belreza.rcampo2.activities.devicesManager.DevicesManagerTest;
import com.belreza.rcampo2.activities.efetivo.Efetivo;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import stubs.host.Start;

/**
 * One holding's screen (Criador), opened from the breeders list: viewing it (dial, mail,
 * map), creating one and sending it on the next sync, editing it with a GPS reading, deleting an
 * unsynced one, starting a record for it and opening its herd.
 */
public class CriadorTest extends ComApp {

    @Test
    public void viewingAHoldingDialsItsPhoneMailsItAndShowsItsGpsPointOnAMap() throws Exception {
        // 501234567 is a seed holding; its phone, mail and GPS point are the values the assertions
        // below expect.
        Criador criador = abrir(App.loggedIn("jsilva", "campo123"), "501234567");
        TelephonyManager telefone = (TelephonyManager) criador.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM is put in the ready state before the tap, so the phone path runs on a device
        // with a usable SIM.
        shadowOf(telefone).setSimState(TelephonyManager.SIM_STATE_READY);

        criador.findViewById(R.id.telm).performClick();
        // permitir grants the permission the tap asked for; the dial intent is looked for only
        // after that grant.
        DevicesManagerTest.permitir(criador);
        Intent marcar = shadowOf(criador).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, marcar.getAction());
        assertEquals("tel:912000001", marcar.getDataString());

        criador.findViewById(R.id.email).performClick();
        // The mail is sent through a chooser, so escolhida unwraps it and the checks read the
        // inner ACTION_SEND intent and its first EXTRA_EMAIL address.
        Intent email = escolhida(criador);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("geral@montenovo.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // The holding has a GPS point: a tap asks whether to see it on the map or take a new one.
        View gps = criador.findViewById(R.id.gps);
        tocar(gps, gps);
        // The positive button is the map choice; the geo URI carries the stored latitude and
        // longitude, in that order, joined by a comma.
        premir(DialogInterface.BUTTON_POSITIVE);
        Intent mapa = escolhida(criador);
        assertEquals(Intent.ACTION_VIEW, mapa.getAction());
        assertEquals("geo:38.5714,-7.9135", mapa.getDataString());
    }

    @Test
    public void aNewHoldingIsSavedUnsyncedAndTheNextSyncSendsItToTheServer() throws Exception {
        Index home = App.loggedIn("jsilva", "campo123");
        // novo already checked the saved toast, so the row read below exists.
        Criador criador = novo(home, "504567890", "PT44DD", "Monte Alto");
        assertEquals(criador.getString(R.string.novo_por_sincronizar), ((TextView) criador.findViewById(R.id.aviso)).getText().toString());
        // "2" is the status expected for a holding made on the phone and not yet sent; after the
        // sync the test expects "0", and the edit test expects "1".
        assertEquals("2", linha(criador, "504567890").getOpt("status_sync"));

        // The sync runs from the home screen; the server rows are then searched by NIF, and
        // orElseThrow fails the test if the holding never arrived.
        FormSteps.sincronizar(home);

        Map<String, Object> noServidor = server.linhas("criadores_user").stream()
                .filter(c -> "504567890".equals(c.get("nif"))).findFirst().orElseThrow();
        assertEquals("PT44DD", noServidor.get("expl"));
        assertEquals("Monte Alto", noServidor.get("nome"));
        // linha queries the table again, so it sees the status the sync wrote.
        assertEquals("0", linha(criador, "504567890").getOpt("status_sync"));
    }

    @Test
    public void editingAHoldingTakesItsGpsLocationAndSavesItForTheNextSync() throws Exception {
        Criador criador = abrir(App.loggedIn("jsilva", "campo123"), "502345678");
        LocationManager gpsDoTelefone = (LocationManager) criador.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled before the edit, so the reading below can receive the
        // simulated fix.
        shadowOf(gpsDoTelefone).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // Edit mode comes first; the new name and the reading are stored together by gravar at the
        // end.
        Dispositivo.tocar(criador, R.id.editar);
        ((EditText) criador.findViewById(R.id.nome)).setText("Quinta da Ribeira Nova");
        // Without a stored point a tap on the field goes straight to the reading.
        View gps = criador.findViewById(R.id.gps);
        tocar(gps, gps);
        DevicesManagerTest.permitir(criador);
        premir(DialogInterface.BUTTON_POSITIVE);
        // Two dialogs are confirmed before the reading starts; the fix is sent only after both.
        premir(DialogInterface.BUTTON_POSITIVE);
        Location ponto = new Location(LocationManager.GPS_PROVIDER);
        ponto.setLatitude(38.6471234);
        ponto.setLongitude(-8.2153456);
        // The fix carries the current time instead of the default of zero.
        ponto.setTime(System.currentTimeMillis());
        shadowOf(gpsDoTelefone).simulateLocation(ponto);
        // The dialog shows the latitude with six decimals: 38.6471234 becomes 38.647123, and the
        // longitude -8.2153456 becomes -8.215346, the values stored below.
        esperar(() -> textos(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("38.647123"));
        premir(DialogInterface.BUTTON_POSITIVE);
        Dispositivo.tocar(criador, R.id.gravar);
        premir(DialogInterface.BUTTON_POSITIVE);

        Record linha = linha(criador, "502345678");
        assertEquals("1", linha.getOpt("status_sync"));
        assertEquals("Quinta da Ribeira Nova", linha.getOpt("nome"));
        // Parsing to double with a tolerance of 1e-9 accepts the stored text whatever trailing
        // zeros it has.
        assertEquals(38.647123, Double.parseDouble(linha.getOpt("lat")), 1e-9);
        assertEquals(-8.215346, Double.parseDouble(linha.getOpt("long")), 1e-9);
        // The notice text changes with the state: a modified synced holding shows
        // modificado_e_por_sincronizar, a new one novo_por_sincronizar.
        assertEquals(criador.getString(R.string.modificado_e_por_sincronizar), ((TextView) criador.findViewById(R.id.aviso)).getText().toString());
    }

    @Test
    public void anUnsyncedHoldingIsDeleted() throws Exception {
        Criador criador = novo(App.loggedIn("jsilva", "campo123"), "504567890", "PT44DD", "Monte Alto");

        Dispositivo.tocar(criador, R.id.eliminar);
        premir(DialogInterface.BUTTON_POSITIVE);

        // After the confirmed delete the screen finishes and no criadores row with that NIF
        // remains.
        assertTrue(criador.isFinishing());
        assertEquals(0, User.instance(criador).getDatabase().singleAsInt("SELECT COUNT(*) FROM criadores WHERE nif = '504567890'"));
    }

    /** Only a holding made on the phone and never sent may be deleted; an edit does not change that. */
    @Test
    public void onlyAHoldingNeverSyncedCanBeDeleted() throws Exception {
        Index home = App.loggedIn("jsilva", "campo123");
        Criador sincronizado = abrir(home, "501234567");
        // A seed holding arrives synced, so its menu hides eliminar from the start.
        assertFalse(Dispositivo.menu(sincronizado).findItem(R.id.eliminar).isVisible());
        Dispositivo.tocar(sincronizado, R.id.editar);
        Dispositivo.tocar(sincronizado, R.id.gravar);
        premir(DialogInterface.BUTTON_POSITIVE);
        // Saving without changes still sets "1", and eliminar stays hidden.
        assertEquals("1", linha(sincronizado, "501234567").getOpt("status_sync"));
        assertFalse(Dispositivo.menu(sincronizado).findItem(R.id.eliminar).isVisible());

        Criador novo = novo(home, "504567890", "PT44DD", "Monte Alto");
        Dispositivo.tocar(novo, R.id.editar);
        Dispositivo.tocar(novo, R.id.gravar);
        premir(DialogInterface.BUTTON_POSITIVE);
        // An edited new holding keeps "2", so eliminar stays visible.
        assertEquals("2", linha(novo, "504567890").getOpt("status_sync"));
        assertTrue(Dispositivo.menu(novo).findItem(R.id.eliminar).isVisible());
    }

    @Test
    public void aNewRecordOpensTheFormForTheChosenActionTypeToday() throws Exception {
        Criador criador = abrir(App.loggedIn("jsilva", "campo123"), "501234567");

        Dispositivo.tocar(criador, R.id.novo_registo);
        RecyclerView tipos = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // The action types load into the dialog's list after it opens, so the test waits for the
        // option before clicking the row view inside its item.
        esperar(() -> textos(tipos).contains("Aforo de montanheira"));
        filhoCom(tipos, "Aforo de montanheira").findViewById(R.id.row).performClick();

        Intent formulario = shadowOf(criador).getNextStartedActivity();
        assertEquals(Formulario.class.getName(), formulario.getComponent().getClassName());
        assertEquals("501234567", formulario.getStringExtra("criador"));
        assertEquals("PT11AA", formulario.getStringExtra("expl"));
        // 630 is the tipo the form is expected to receive for that option.
        assertEquals(630, formulario.getIntExtra("tipo", 0));
        // data_acont is compared with today's date as DateTimeLocal formats it.
        assertEquals(DateTimeLocal.instance().str().date(), formulario.getStringExtra("data_acont"));
        assertTrue(formulario.getBooleanExtra("via_tarefa_manual", false));
        // Once the form is launched, the holding screen finishes.
        assertTrue(criador.isFinishing());
    }

    @Test
    public void verEfetivoOfAHoldingWithNoHerdYetSyncsTheHerdFirst() throws Exception {
        Criador criador = abrir(App.loggedIn("jsilva", "campo123"), "501234567");
        // No herd rows (tipo 1000) exist yet, so ver efetivo has to fetch them first.
        assertEquals(0, User.instance(criador).getDatabase().singleAsInt("SELECT COUNT(*) FROM planos WHERE tipo = 1000"));

        Dispositivo.tocar(criador, R.id.ver_efetivo);
        // The wait allows up to 30 seconds, since the herd sync happens before Efetivo is started.
        Intent efetivo = Start.waitForNextActivity(criador, 30000);

        assertNotNull(efetivo);
        assertEquals(Efetivo.class.getName(), efetivo.getComponent().getClassName());
        assertEquals("501234567", efetivo.getStringExtra("criador"));
        assertEquals("PT11AA", efetivo.getStringExtra("expl"));
        // Four herd rows for PT11AA were stored, and total_animais in the criadores row was
        // updated to match.
        assertEquals(4, User.instance(criador).getDatabase().singleAsInt("SELECT COUNT(*) FROM planos WHERE tipo = 1000 AND expl = 'PT11AA'"));
        assertEquals("4", linha(criador, "501234567").getOpt("total_animais"));
    }

    /**
     * Opens the holding from the breeders list, as a tap on its row does; the list's menu first
     * shows every holding, also those whose herd is not on the phone.
     */
    private static Criador abrir(Index home, String nif) throws Exception {
        Criadores criadores = criadores(home);
        // The menu item lifts the "with animals" filter; without it a holding whose herd is not on
        // the phone would not appear.
        Dispositivo.tocar(criadores, R.id.filtrar_criador_com_animais);
        RecyclerView lista = criadores.findViewById(R.id.resultados);
        esperar(() -> textos(lista).contains(nif));
        // The row is found by the NIF text it shows, and tapping it starts Criador; Start.run then
        // launches the captured intent, waiting up to 10 seconds for it.
        tocar(lista, filhoCom(lista, nif));
        return (Criador) Start.run(Start.waitForNextActivity(criadores, 10000), Criador.class);
    }

    /** Creates a holding through the list's menu "abrir criador", typing its keys and name. */
    private static Criador novo(Index home, String nif, String expl, String nome) throws Exception {
        Criadores criadores = criadores(home);
        Dispositivo.tocar(criadores, R.id.abrir_criador);
        // The menu starts an empty Criador; its fields are filled and saved next.
        Criador criador = (Criador) Start.run(Start.waitForNextActivity(criadores, 10000), Criador.class);
        ((EditText) criador.findViewById(R.id.nif)).setText(nif);
        ((EditText) criador.findViewById(R.id.expl)).setText(expl);
        ((EditText) criador.findViewById(R.id.nome)).setText(nome);
        Dispositivo.tocar(criador, R.id.gravar);
        // The toast confirms the save, so callers receive a holding already in the table.
        assertEquals(criador.getString(R.string.criador_gravado), ShadowToast.getTextOfLatestToast());
        return criador;
    }

    private static Criadores criadores(Index home) throws Exception {
        home.findViewById(R.id.criadoresBtn).performClick();
        return (Criadores) Start.run(Start.waitForNextActivity(home, 10000), Criadores.class);
    }

    /** The holding's row in the phone's criadores table. */
    private static Record linha(Context context, String nif) {
        // The NIF goes into the query as a quoted literal, and simple returns the matching row as
        // a Record.
        return User.instance(context).getDatabase().simple("SELECT * FROM criadores WHERE nif = '" + nif + "'");
    }

    /** The intent the user picks an app for in the chooser the screen just opened. */
    private static Intent escolhida(Criador criador) {
        Intent chooser = shadowOf(criador).getNextStartedActivity();
        // The chooser must be the next started activity; its EXTRA_INTENT holds the intent the
        // user would pick an app for.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
