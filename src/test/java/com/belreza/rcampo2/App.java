package com.belreza.rcampo2;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.belreza.rcampo2.account.User;

import com.belreza.rcampo2.activities.Index;
import com.belreza.rcampo2.activities.Splash;
import com.belreza.rcampo2.activities.login.Login;
import com.belreza.rcampo2.hardware.bluetooth.BluetoothConnect;
import com.belreza.rcampo2.hardware.lfrfid.RFID;
import com.belreza.rcampo2.hardware.printers.PrinterManager;
import com.belreza.rcampo2.hardware.printers.util.PrinterJob;
import com.belreza.rcampo2.hardware.weightScales.ScaleManager;
import com.belreza.rcampo2.hardware.network.ConnectionDetector;
import com.belreza.rcampo2.lib.controltime.ControlTime;
import com.belreza.rcampo2.lib.sincronizacao.SincronizacaoAutomatica;
import com.belreza.rcampo2.lib.util.log.Logger;
import com.belreza.rcampo2.lib.version.VersionUtil;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Timer;

import stubs.devices.DispositivoBluetooth;
import stubs.host.Start;
import stubs.sellavia.ERPSyncHandler;
import stubs.server.StubServer;

/**
 * Test helper: the app installed on a device that reaches the stand-in server, and the steps a
 * user takes to get past the login.
 */
public final class App {

    private App() {
    }

    /** Starts the stand-in server, installs the app and points it at the server. */
    public static StubServer install() throws java.io.IOException {
        esquecer();
        StubServer server = StubServer.start(0, Paths.get("stubs/server/data"));
        Start.install(RuntimeEnvironment.getApplication());
        Start.pointAppAt(RuntimeEnvironment.getApplication(), server.baseUrl());
        return server;
    }

    /** Stops the server and leaves no user, timer or WorkManager of this test to the next one. */
    public static void uninstall(StubServer server) {
        try {
            server.stop();
        } finally {
            esquecer();
        }
    }

    /** The app starts again in a new process, as after Android ended the last one. */
    public static void novoProcesso() {
        esquecer();
        Start.install(RuntimeEnvironment.getApplication());
    }

    /**
     * All tests of a run share one JVM and the app's static fields, while each test gets a new
     * Application. Clears the ones that hold an earlier test's user, context, files folder, timers,
     * devices or crash handler, as a new process would start without them.
     */
    private static void esquecer() {
        try {
            Thread.setDefaultUncaughtExceptionHandler(null);
            limpar(androidx.startup.AppInitializer.class, "sInstance");
            limpar(androidx.work.impl.WorkManagerImpl.class, "sDefaultInstance");
            limpar(androidx.work.impl.WorkManagerImpl.class, "sDelegatedInstance");
            SincronizacaoAutomatica.cancel();
            limpar(SincronizacaoAutomatica.class, "sincronizacaoAutomatica");
            User.currentUser = null;
            limpar(User.class, "sessionManager");
            limpar(Logger.class, "logger");
            limpar(ControlTime.class, "controlTime");
            limpar(ConnectionDetector.class, "connectionDetector");
            Field caminhos = FileProvider.class.getDeclaredField("sCache");
            caminhos.setAccessible(true);
            ((Map<?, ?>) caminhos.get(null)).clear();
            // The devices: the stand-ins paired with the last phone (and SellaVia's sync error), the RFID reader, the printer
            // and the scale in use, and the chip reader's connection.
            DispositivoBluetooth.esquecerTodos();
            ERPSyncHandler.erro = null;
            RFID rfid = (RFID) limpar(RFID.class, "rfid");
            if (rfid != null && rfid.isRunning()) rfid.stop();
            PrinterJob.printer.close();
            PrinterJob.printer = new PrinterManager();
            ScaleManager.current.disconnect();
            ScaleManager.current = new ScaleManager();
            for (String campo : new String[]{"bluetoothHandler", "listener", "mBluetoothDevice", "currentThread", "mySocket"}) {
                limpar(BluetoothConnect.class, campo);
            }
            for (String campo : new String[]{"deviceConnectionLost", "deviceIsConnected"}) {
                Field f = BluetoothConnect.class.getDeclaredField(campo);
                f.setAccessible(true);
                f.setBoolean(null, false);
            }
            Object versionUtil = limpar(VersionUtil.class, "versionUtil");
            if (versionUtil != null) {
                Field timer = VersionUtil.class.getDeclaredField("timer");
                timer.setAccessible(true);
                ((Timer) timer.get(versionUtil)).cancel();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object limpar(Class<?> classe, String campo) throws ReflectiveOperationException {
        Field f = classe.getDeclaredField(campo);
        f.setAccessible(true);
        Object antes = f.get(null);
        f.set(null, null);
        return antes;
    }

    /** Launches the app from its launcher and returns the first screen that waits for the user. */
    public static Activity launch() throws Exception {
        return Start.run(new Intent(RuntimeEnvironment.getApplication(), Splash.class));
    }

    /** Launches the app and follows it until a screen of the class given is on screen. */
    public static <T extends Activity> T launch(Class<T> until) throws Exception {
        return until.cast(Start.run(new Intent(RuntimeEnvironment.getApplication(), Splash.class), until));
    }

    /**
     * Types the credentials on the login screen and taps the button; follows the app until a screen
     * of the class given is on screen (null: until a screen waits for the user).
     */
    public static Activity login(Activity login, String username, String password, Class<? extends Activity> until) throws Exception {
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        Intent next = Start.waitForStart(login, 60000);
        return next == null ? login : Start.run(next, until);
    }

    /** Launches the app and logs in a user of the seed data; returns the home screen. */
    public static Index loggedIn(String username, String password) throws Exception {
        return (Index) login(launch(Login.class), username, password, Index.class);
    }

    /** Logs in with "Sincronizar efetivos" ticked, so the first sync also brings every herd. */
    public static Index loggedInWithHerds(String username, String password) throws Exception {
        Activity login = launch(Login.class);
        ((CheckBox) login.findViewById(R.id.atualizarEfetivos)).setChecked(true);
        return (Index) login(login, username, password, Index.class);
    }
}
