/*
 * Stand-in for the Android device that hosts the app: the start command. It starts the stand-in web
 * server, pairs the stand-in Bluetooth devices, points the app at it, launches the launcher activity Splash under Robolectric and hands
 * every activity the app starts on to Robolectric, as Android would, and the services it starts in
 * the other apps the device holds (the SellaVia app, stubs/sellavia). Each screen is printed (class
 * and visible texts) and saved as a PNG under target/screens/. Nobody types here, so it stops at the
 * first screen that waits for input.
 *
 * Run with: mvn -q test -Dtest=Start
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belreza.rcampo2.activities.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import stubs.devices.BalancaBluetooth;
import stubs.devices.ImpressoraBluetooth;
import stubs.devices.LeitorDeChipsBluetooth;
import stubs.sellavia.DocumentosProvider;
import stubs.sellavia.ERPSyncHandler;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    /** How long the main looper must stay idle before a screen counts as waiting for the user. */
    public static long quietMillis = 3000;

    /** The package of the SellaVia app the device holds. */
    public static final String SELLAVIA = "com.sellavia.erp.retail";

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(0, Paths.get("stubs/server/data"));
        try {
            System.out.println("stand-in server: " + server.baseUrl());
            install(RuntimeEnvironment.getApplication());
            // the devices paired with the phone: a ticket printer, a scale and a chip reader
            new ImpressoraBluetooth("00:11:22:33:44:55", "DPU-S445").emparelhar();
            new BalancaBluetooth("00:11:22:33:44:66", "FX15").emparelhar();
            new LeitorDeChipsBluetooth("00:11:22:33:44:77", "RS420").emparelhar();
            pointAppAt(RuntimeEnvironment.getApplication(), server.baseUrl());
            String[] proxy = proxyAt(server.proxyPort());
            try {
                run(new Intent(RuntimeEnvironment.getApplication(), Splash.class));
            } finally {
                restoreProxy(proxy);
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Points the JVM's plain-HTTP proxy (http.proxyHost/http.proxyPort, which HttpURLConnection
     * honours) at the stand-in server's proxy port on this machine (StubServer.proxyPort). The
     * app's document service has a fixed address (Configuracao.getCertAddress); through the proxy
     * its requests reach the stand-in as absolute-URI request lines and no socket is opened to
     * that address. Requests to 127.* stay direct (the JVM's default http.nonProxyHosts). Returns
     * the previous values, for restoreProxy.
     */
    public static String[] proxyAt(int port) {
        String[] before = {System.getProperty("http.proxyHost"), System.getProperty("http.proxyPort")};
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        return before;
    }

    /** Puts back the proxy properties proxyAt replaced. */
    public static void restoreProxy(String[] before) {
        String[] names = {"http.proxyHost", "http.proxyPort"};
        for (int i = 0; i < names.length; i++) {
            if (before[i] == null) System.clearProperty(names[i]);
            else System.setProperty(names[i], before[i]);
        }
    }

    /**
     * Does what Android does when it installs and starts the app: grants the normal permissions
     * the manifest asks for and creates the manifest's start-up provider (which starts WorkManager).
     * The device also holds the SellaVia app: its package with its main activity, its sync service
     * (resolved for SYNC_ALL) and its document provider under its authority.
     */
    public static void install(android.app.Application application) {
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, "com.belreza.rcampo2.androidx-startup");
        shadowOf(application).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS);
        ShadowPackageManager pm = shadowOf(application.getPackageManager());
        PackageInfo sellaVia = new PackageInfo();
        sellaVia.packageName = SELLAVIA;
        sellaVia.applicationInfo = new ApplicationInfo();
        sellaVia.applicationInfo.packageName = SELLAVIA;
        ActivityInfo principal = new ActivityInfo();
        principal.packageName = SELLAVIA;
        principal.name = SELLAVIA + ".MainActivity";
        sellaVia.activities = new ActivityInfo[]{principal};
        pm.installPackage(sellaVia);
        ComponentName sincronizacao = new ComponentName(SELLAVIA, ERPSyncHandler.class.getName());
        pm.addServiceIfNotPresent(sincronizacao);
        pm.addIntentFilterForService(sincronizacao, new IntentFilter(ERPSyncHandler.SYNC_ALL));
        Robolectric.setupContentProvider(DocumentosProvider.class, DocumentosProvider.AUTHORITY);
    }

    /**
     * Creates and starts, as Android would, the services the app has asked to start in the
     * SellaVia app; other started services stay queued for the tests that look at them.
     */
    public static void startServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent pedido;
        while ((pedido = app.peekNextStartedService()) != null && pedido.getComponent() != null
                && SELLAVIA.equals(pedido.getComponent().getPackageName())) {
            app.getNextStartedService();
            try {
                @SuppressWarnings("unchecked")
                Class<? extends android.app.Service> servico = (Class<? extends android.app.Service>) Class.forName(pedido.getComponent().getClassName());
                Robolectric.buildService(servico, pedido).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Writes the server setting the app reads: a custom server address. */
    public static void pointAppAt(Context context, String baseUrl) {
        context.getSharedPreferences("rcampo_sessions", Context.MODE_PRIVATE).edit()
                .putInt("select_server_address", 2)
                .putString("custom_server_address", baseUrl)
                .commit();
    }

    /** Launches the intent's activity and follows the activities it starts, screen by screen. */
    public static Activity run(Intent intent) throws Exception {
        return run(intent, null);
    }

    /**
     * Launches the intent's activity and follows the activities it starts, screen by screen, until
     * one of the class given is on screen (null: until a screen waits for the user).
     */
    public static Activity run(Intent intent, Class<? extends Activity> until) throws Exception {
        Activity activity = null;
        int screen = 0;
        while (intent != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> target = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            activity = Robolectric.buildActivity(target, intent).setup().get();
            if (target == until) {
                shadowOf(Looper.getMainLooper()).idle();
                show(activity, ++screen);
                return activity;
            }
            intent = until == null ? waitForNextActivity(activity, 60000) : waitForStart(activity, 60000);
            show(activity, ++screen);
        }
        return activity;
    }

    /**
     * Lets the main looper, the app's background work and the services it starts run until the
     * activity starts another one; gives up when the main looper has had nothing to do for a few seconds (the screen waits
     * for the user) or at the timeout.
     */
    public static Intent waitForNextActivity(Activity activity, long timeoutMillis) throws InterruptedException {
        long start = System.currentTimeMillis(), busy = start;
        while (System.currentTimeMillis() - start < timeoutMillis && System.currentTimeMillis() - busy < quietMillis) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) busy = System.currentTimeMillis();
            startServices();
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                shadowOf(Looper.getMainLooper()).idle();
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /**
     * Waits until the activity starts another one, however long the app's background work keeps
     * the main looper quiet, or until the timeout.
     */
    public static Intent waitForStart(Activity activity, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        Intent next = null;
        while (next == null && System.currentTimeMillis() < end)
            next = waitForNextActivity(activity, end - System.currentTimeMillis());
        return next;
    }

    /** Prints the screen's class and visible texts and saves its picture. */
    public static void show(Activity activity, int number) throws Exception {
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        System.out.println("screen " + number + ": " + activity.getClass().getName());
        for (String text : texts) System.out.println("    " + text);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + number + "-" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) texts.add(text.toString().trim().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }
}
