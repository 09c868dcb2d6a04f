package com.belreza.rcampo2.lib.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.belreza.rcampo2.App;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.Index;
import com.belreza.rcampo2.activities.IndexSteps;
import com.belreza.rcampo2.activities.Splash;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import stubs.host.Start;
import stubs.server.Received;
import stubs.server.StubServer;

/**
 * The background version check. Splash queues VersionWorker as periodic work; the tests let
 * its period pass and start it through WorkManager as the system job scheduler would, against a
 * stand-in server that publishes a newer version.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionWorkerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StubServer server;

    @Before
    public void setUp() throws Exception {
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) App.uninstall(server);
    }

    /** A newer version is announced in a notification; tapping it opens the app and then the store. */
    @Test
    public void aNewerVersionIsNotifiedAndTheNotificationLeadsToTheStore() throws Exception {
        serverPublishing("{\"numero\": 6.40, \"minima\": 6.0, \"beta\": 0, \"data\": \"2026-11-30\", \"dataHora\": \"2026-11-30 10:00:00\"}");
        googlePlayInstalled();
        App.loggedIn("jsilva", "campo123");
        assertEquals(0, notifications().size());

        runVersionWorker();

        Received version3 = server.received().stream().filter(r -> r.path().endsWith("/webservice/version3")).findFirst().get();
        assertEquals("6.32", version3.fields().get("version"));
        List<Notification> posted = notifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Nova versão 6.4", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Toque aqui para atualizar", notification.extras.getString(Notification.EXTRA_TEXT));

        // the user taps it: Splash opens with requestUpdate, then the home screen, which shows the
        // new version and sends the user to the store
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Splash.class.getName(), tapped.getComponent().getClassName());
        assertTrue(tapped.getBooleanExtra("requestUpdate", false));
        Index index = (Index) Start.run(tapped, Index.class);
        TextView banner = index.findViewById(R.id.newAppVersionAvailable);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Toque aqui para atualizar para a nova versão 6.4 de 2026-11-30", banner.getText().toString());
        Intent store = shadowOf(index).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.belreza.rcampo2"), store.getData());
        assertEquals("com.android.vending", store.getComponent().getPackageName());
    }

    /** A newer version that is a beta is not announced. */
    @Test
    public void aBetaVersionIsNotNotified() throws Exception {
        serverPublishing("{\"numero\": 6.50, \"minima\": 0, \"beta\": 1, \"data\": \"2026-12-01\", \"dataHora\": \"2026-12-01 10:00:00\"}");
        App.loggedIn("jsilva", "campo123");

        runVersionWorker();

        assertTrue(server.received().stream().anyMatch(r -> r.path().endsWith("/webservice/version3")));
        assertEquals(0, notifications().size());
    }

    /** Once the worker has seen a version below which the app may not run, the app blocks until updated. */
    @Test
    public void aMandatoryVersionBlocksTheHomeScreenUntilUpdated() throws Exception {
        serverPublishing("{\"numero\": 6.40, \"minima\": 6.35, \"beta\": 0, \"data\": \"2026-11-30\", \"dataHora\": \"2026-11-30 10:00:00\"}");
        googlePlayInstalled();
        App.loggedIn("jsilva", "campo123");
        runVersionWorker();

        Index index = (Index) Start.run(new Intent(RuntimeEnvironment.getApplication(), Splash.class), Index.class);
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(update.isShowing());
        assertEquals("Está disponível a versão 6.4 de 2026-11-30",
                ((TextView) update.findViewById(android.R.id.message)).getText().toString());
        update.onBackPressed();
        assertTrue(update.isShowing());
        assertFalse(update.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Uri.parse("market://details?id=com.belreza.rcampo2"), shadowOf(index).getNextStartedActivity().getData());
    }

    /** Starts the stand-in server with the seed data, publishing the version given as the latest. */
    private void serverPublishing(String version) throws Exception {
        server = StubServer.start(0, seedPublishing(folder, version));
        Application app = RuntimeEnvironment.getApplication();
        Start.install(app);
        Start.pointAppAt(app, server.baseUrl());
    }

    /** A copy of the seed data (its sub-folders too) publishing the version given as the latest. */
    public static Path seedPublishing(TemporaryFolder folder, String version) throws IOException {
        Path seed = Paths.get("stubs/server/data"), data = folder.newFolder("data").toPath();
        try (Stream<Path> files = Files.walk(seed)) {
            for (Path p : (Iterable<Path>) files::iterator) if (!p.equals(seed)) Files.copy(p, data.resolve(seed.relativize(p).toString()));
        }
        Files.writeString(data.resolve("versions.json"), "[" + version + "]");
        return data;
    }

    /** The device has Google Play, which opens market:// links. */
    public static void googlePlayInstalled() {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo play = new ResolveInfo();
        play.activityInfo = new ActivityInfo();
        play.activityInfo.name = "com.google.android.finsky.activities.MainActivity";
        play.activityInfo.packageName = "com.android.vending";
        play.activityInfo.applicationInfo = new ApplicationInfo();
        play.activityInfo.applicationInfo.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName())), play);
    }

    /**
     * Lets the worker's period pass and starts it through WorkManager, as the system's job
     * scheduler does when the period is up; waits until WorkManager has run it.
     */
    private void runVersionWorker() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(app);
        List<WorkInfo> works = WorkManager.getInstance(app).getWorkInfosForUniqueWork(VersionManager.NAME).get();
        assertEquals(1, works.size());
        String id = works.get(0).getId().toString();
        // WorkManager's database may not be touched from the main thread
        FutureTask<Void> periodPassed = new FutureTask<>(() -> {
            workManager.getWorkDatabase().workSpecDao().setPeriodStartTime(id,
                    System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(16));
            return null;
        });
        new Thread(periodPassed).start();
        periodPassed.get(10, TimeUnit.SECONDS);
        server.clearReceived();
        workManager.startWork(id);
        // the worker's web calls deliver on the main looper, which runs meanwhile; the worker is
        // done when its work is queued for the next period again
        boolean[] asked = new boolean[1];
        assertTrue("the worker did not run", IndexSteps.poll(() -> {
            asked[0] |= server.received().stream().anyMatch(r -> r.path().endsWith("/webservice/version3"));
            return asked[0] && state(id) == WorkInfo.State.ENQUEUED;
        }, 30000));
    }

    private static WorkInfo.State state(String id) {
        try {
            return WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfoById(java.util.UUID.fromString(id)).get().getState();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }
}
