/*
 * Launches the app as a user would, with and without a stored account. It checks where the
 * launcher sends them and the work done on the way: a version report to the server, a daily zipped
 * database copy, and a unique version job in WorkManager. Dispositivo.contaGuardada sets up the
 * stored account before the launch. App.novoProcesso starts a fresh process where a test needs a
 * second launch.
 */
package com.belreza.rcampo2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.App;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Dispositivo;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.login.Login;
import com.belreza.rcampo2.lib.version.VersionManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;
import java.util.List;

import stubs.host.Start;
import stubs.server.Received;

/** The launcher routes a stored user to the home screen, anyone else to the login. */
public class SplashTest extends ComApp {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aStoredUserOpensTheHomeScreenAfterTheVersionReportAndTheDailyBackup() throws Exception {
        User guardado = Dispositivo.contaGuardada("jsilva", "campo123");
        // Requests from setting up the account are cleared, so only the launch's requests are
        // searched.
        server.clearReceived();

        Index index = App.launch(Index.class);

        assertEquals("jsilva", User.instance(index).getUsername());
        Received upgrade = server.received().stream().filter(r -> r.path().endsWith("/webservice/upgradeCallback")).findFirst()
                .orElseThrow(() -> new AssertionError("upgradeCallback não recebido"));
        // The report carries the app version in the rcversion field.
        assertEquals("6.32", upgrade.fields().get("rcversion"));
        File[] copias = new File(guardado.getFileSystemUtil().getBackupDir()).listFiles();
        // Exactly one copy exists after the first launch, and it is a zip.
        assertEquals(1, copias.length);
        assertTrue(copias[0].getName(), copias[0].getName().endsWith(".zip"));
        // The version job is enqueued once, as unique work under VersionManager.NAME.
        List<WorkInfo> versao = WorkManager.getInstance(context).getWorkInfosForUniqueWork(VersionManager.NAME).get();
        assertEquals(1, versao.size());
    }

    @Test
    public void withoutAStoredUserTheLoginScreenOpensForANewLogin() throws Exception {
        // No account has been stored, so the launch ends on Login.
        Activity primeiro = App.launch(Login.class);

        assertEquals(context.getString(R.string.login_titulo), ((android.widget.TextView) primeiro.findViewById(R.id.login_titulo)).getText().toString());
        EditText username = primeiro.findViewById(R.id.username);
        assertTrue(username.isEnabled());
        assertEquals("", username.getText().toString());
        // The login screen sends no login request on its own.
        assertFalse(server.received().stream().anyMatch(r -> r.path().endsWith("/webservice/login")));
    }

    /** The daily copy of the database keeps the five newest copies and is made once a day. */
    @Test
    public void theDailyBackupKeepsTheFiveNewestCopiesAndRunsOnceADay() throws Exception {
        User guardado = Dispositivo.contaGuardada("jsilva", "campo123");
        File pasta = new File(guardado.getFileSystemUtil().getBackupDir());
        // One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
        long dia = 24L * 3600 * 1000;
        for (int i = 1; i <= 5; i++) {
            File antiga = new File(pasta, "2025010" + i + ".zip");
            Files.write(antiga.toPath(), new byte[] {1});
            // Copy i is dated (6 − i) days back, so copy 1 is five days old and copy 5 is one day
            // old.
            antiga.setLastModified(System.currentTimeMillis() - (6 - i) * dia);
        }

        // The launch adds today's copy, making six, and the oldest, copy 1, is removed to keep
        // five.
        App.launch(Index.class).finish();
        Set<String> copias = nomes(pasta);
        String hoje = new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".zip";
        assertEquals(new TreeSet<>(Arrays.asList("20250102.zip", "20250103.zip", "20250104.zip", "20250105.zip", hoje)), copias);
        // Today's file time is kept to prove that the second launch does not rewrite the copy.
        long feita = new File(pasta, hoje).lastModified();

        App.novoProcesso();
        App.launch(Index.class);
        // On a second launch the same day the names and the modification time are unchanged, so no
        // new copy is made.
        assertEquals(copias, nomes(pasta));
        assertEquals(feita, new File(pasta, hoje).lastModified());
    }

    private static Set<String> nomes(File pasta) {
        Set<String> nomes = new TreeSet<>();
        for (File f : pasta.listFiles()) nomes.add(f.getName());
        return nomes;
    }

    /**
     * Only an authenticated user passes: credentials in the extras that match no account fall back
     * to the stored user, and a stored account whose local data is gone goes to the login.
     */
    @Test
    public void onlyAnAuthenticatedUserPassesTheLauncher() throws Exception {
        Dispositivo.contaGuardada("jsilva", "campo123");
        // The extras name another user, with a token that is not theirs.
        Intent alheio = new Intent(context, Splash.class).putExtra("username", "amartins").putExtra("token", "nao-e-o-token");
        Activity ecra = Start.run(alheio, Index.class);
        assertEquals(Index.class, ecra.getClass());
        // Index still opens for the stored user; the extras were not used.
        assertEquals("jsilva", User.instance(ecra).getUsername());

        ecra.finish();
        App.novoProcesso();
        // The stored user's database is deleted while the account remains, so the next launch goes
        // to Login.
        context.deleteDatabase("campoBD_jsilva");
        assertEquals(Login.class, App.launch(Login.class).getClass());
    }
}
