package com.belreza.rcampo2.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;

import com.belreza.rcampo2.App;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.animal.AnimalFragment;
import com.belreza.rcampo2.activities.login.Login;
import com.belreza.rcampo2.lib.sincronizacao.SincronizacaoAutomatica;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Steps the home-screen tests share: a fresh app process, a login that also downloads the herds,
 * and the toolbar search that opens an animal's card.
 */
public final class IndexSteps {

    private IndexSteps() {
    }

    /**
     * Robolectric keeps one class loader for all tests, so the app's process-wide singletons would
     * carry the previous test's user, session file and timers into this one, and WorkManager (with
     * the start-up library that creates it) the previous test's application; ACRA, set up by Splash,
     * would stay the JVM's handler of uncaught exceptions (and end it with System.exit). A new
     * process starts without them.
     */
    public static void freshProcess() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(null);
        set(androidx.startup.AppInitializer.class, "sInstance", null);
        set(androidx.work.impl.WorkManagerImpl.class, "sDefaultInstance", null);
        set(androidx.work.impl.WorkManagerImpl.class, "sDelegatedInstance", null);
        SincronizacaoAutomatica.cancel();
        set(SincronizacaoAutomatica.class, "sincronizacaoAutomatica", null);
        User.currentUser = null;
        set(User.class, "sessionManager", null);
        set(com.belreza.rcampo2.lib.util.log.Logger.class, "logger", null);
        set(com.belreza.rcampo2.lib.controltime.ControlTime.class, "controlTime", null);
        Field f = com.belreza.rcampo2.lib.version.VersionUtil.class.getDeclaredField("versionUtil");
        f.setAccessible(true);
        Object versionUtil = f.get(null);
        if (versionUtil != null) {
            Field timer = versionUtil.getClass().getDeclaredField("timer");
            timer.setAccessible(true);
            ((java.util.Timer) timer.get(versionUtil)).cancel();
            f.set(null, null);
        }
    }

    private static void set(Class<?> c, String field, Object value) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Logs in with "Sincronizar efetivos" ticked, so the first sync also brings the herds. */
    public static Index loggedInWithHerds(String username, String password) throws Exception {
        Activity login = App.launch(Login.class);
        ((CheckBox) login.findViewById(R.id.atualizarEfetivos)).setChecked(true);
        return (Index) App.login(login, username, password, Index.class);
    }

    /**
     * Taps the toolbar search, types the text and picks the suggestion at the position given;
     * returns the animal card that opens.
     */
    public static AnimalFragment openAnimalCard(Index index, String text, int position) throws Exception {
        AutoCompleteTextView field = search(index, text, 5000);
        assertTrue("no suggestion for " + text, field.getAdapter().getCount() > position);
        // the suggestions drop down in a popup window; the user taps the row
        android.view.View content = shadowOf(index.getApplication()).getLatestPopupWindow().getContentView();
        android.widget.ListView list = content instanceof android.widget.ListView ? (android.widget.ListView) content
                : findList(content);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
        AnimalFragment card = (AnimalFragment) index.getSupportFragmentManager().findFragmentById(R.id.animalInfo);
        assertNotNull(card);
        return card;
    }

    /**
     * Taps the toolbar search and types the text; waits up to the timeout for the suggestions and,
     * as the window would, drops their list down. Returns the search field.
     */
    public static AutoCompleteTextView search(Index index, String text, long timeoutMillis) throws Exception {
        if (index.findViewById(R.id.search_src_text) == null || !index.findViewById(R.id.search_src_text).isShown()) {
            index.findViewById(R.id.search).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        AutoCompleteTextView field = index.findViewById(R.id.search_src_text);
        field.requestFocus();
        field.setText(text);
        // the filter runs on its own thread and publishes on the main looper
        if (poll(() -> field.getAdapter().getCount() > 0, timeoutMillis)) field.showDropDown();
        shadowOf(Looper.getMainLooper()).idle();
        return field;
    }

    private static android.widget.ListView findList(android.view.View view) {
        if (view instanceof android.widget.ListView) return (android.widget.ListView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.widget.ListView found = findList(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds or the timeout passes. */
    public static boolean poll(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
    }
}
