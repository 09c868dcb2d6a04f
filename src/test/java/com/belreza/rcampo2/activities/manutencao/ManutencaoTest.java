/*
 * Drives the maintenance screen's "send database copy" action end to end and checks what a mail
 * app would receive. The test registers a mail activity and the FileProvider with Robolectric,
 * logs in, opens Manutencao from the options button and taps the preference. It then unwraps the
 * chooser intent, checks the attachment URI and flags, and reads the zip back through the content
 * resolver to find the database entry's header. The static tocarPreferencia helper is shared with
 * the other Manutenção tests. It taps a preference by its title in the framework preference list.
 */
package com.belreza.rcampo2.activities.manutencao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.App;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.Index;
import com.belreza.rcampo2.activities.registos.Aparelho;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import stubs.host.Start;

/**
 * Sending a copy of the database by e-mail. The zip is shared through the app's FileProvider
 * (lib.util.FileManager): content:// URIs with read permission granted to the mail app.
 */
public class ManutencaoTest extends ComApp {

    private static final String AUTORIDADE = "com.belreza.rcampo2.fileprovider";

    @Test
    public void theDatabaseCopyGoesToTheMailAppAsAGrantedContentUri() throws Exception {
        // A mail app is installed; the system hosts the app's FileProvider for it.
        ComponentName correio = new ComponentName("com.example.mail", "com.example.mail.Compose");
        // Without an installed activity that declares a matching filter, the package manager has
        // nothing to resolve the send intent to.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(correio);
        IntentFilter filtro = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
        filtro.addCategory(Intent.CATEGORY_DEFAULT);
        filtro.addDataType("text/plain");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(correio, filtro);
        Robolectric.setupContentProvider(FileProvider.class);

        Index home = App.loggedIn("jsilva", "campo123");
        home.findViewById(R.id.optionsBtn).performClick();
        // Waits up to the given timeout for the activity that the options button starts, then runs
        // it through its lifecycle as Manutencao.
        Manutencao manutencao = (Manutencao) Start.run(Start.waitForNextActivity(home, 10000), Manutencao.class);

        // "Enviar cópia da base de dados", then "E-mail" with a message.
        tocarPreferencia(manutencao, manutencao.getString(R.string.manutencao_enviar_base_de_dados));
        Aparelho.premir(DialogInterface.BUTTON_NEGATIVE);
        // Uses peek so the intent stays queued and getNextStartedActivity on the next line still
        // returns it.
        Aparelho.esperar(() -> shadowOf(manutencao).peekNextStartedActivity() != null);

        Intent escolha = shadowOf(manutencao).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, escolha.getAction());
        // The chooser only wraps the real request, and the send intent itself travels in
        // EXTRA_INTENT.
        Intent envio = escolha.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, envio.getAction());
        assertTrue("read permission granted", (envio.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ArrayList<Uri> anexos = envio.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertNotNull(anexos);
        assertEquals(1, anexos.size());
        Uri anexo = anexos.get(0);
        assertEquals("content", anexo.getScheme());
        assertEquals(AUTORIDADE, anexo.getAuthority());
        assertTrue(anexo.getPath(), anexo.getPath().endsWith(".zip"));

        // What the mail app reads through the URI is a zip holding the app's SQLite database.
        File copia = File.createTempFile("anexo", ".zip");
        // Reads through the same resolver path a mail app would use, so this also proves the
        // provider serves the file.
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(anexo)) {
            Files.copy(in, copia.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        String cabecalho = null;
        try (ZipFile zip = new ZipFile(copia)) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                if (e.getName().startsWith("campoBD_")) {
                    try (InputStream bd = zip.getInputStream(e)) {
                        // Every SQLite database file begins with the 16-byte string "SQLite format
                        // 3" plus a NUL. Reading 15 bytes takes the text without the terminator.
                        cabecalho = new String(bd.readNBytes(15), StandardCharsets.US_ASCII);
                    }
                }
            }
        }
        assertEquals("SQLite format 3", cabecalho);
        // The message body must be present and non-empty. A missing extra would end the test with
        // a NullPointerException instead.
        assertFalse(envio.getStringExtra(Intent.EXTRA_TEXT).isEmpty());
    }

    /** Taps the preference with the title in the settings list. */
    public static void tocarPreferencia(Manutencao manutencao, String titulo) {
        // Runs pending main-thread work so the preference fragment has created its view and filled
        // the list before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Manutencao hosts a framework PreferenceFragment (getFragmentManager, not the support
        // one) in the content view, and its list has the framework id.
        ListView lista = manutencao.getFragmentManager().findFragmentById(android.R.id.content).getView().findViewById(android.R.id.list);
        ListAdapter adaptador = lista.getAdapter();
        for (int i = 0; i < adaptador.getCount(); i++) {
            Object item = adaptador.getItem(i);
            // Headers or other non-Preference items are skipped. Only the first preference whose
            // title matches is tapped.
            if (item instanceof android.preference.Preference && titulo.contentEquals(((android.preference.Preference) item).getTitle())) {
                // The click goes through the ListView with a freshly built row view, which is the
                // same path a real tap on that row triggers.
                lista.performItemClick(adaptador.getView(i, null, lista), i, adaptador.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // No title matched: the test fails and names the missing preference.
        throw new AssertionError("no preference " + titulo);
    }
}
