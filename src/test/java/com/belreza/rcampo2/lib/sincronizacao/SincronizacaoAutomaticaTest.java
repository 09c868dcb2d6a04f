package com.belreza.rcampo2.lib.sincronizacao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.App;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.Index;
import com.belreza.rcampo2.activities.IndexSteps;
import com.belreza.rcampo2.activities.Splash;
import com.belreza.rcampo2.activities.planos.PlanosActivity;
import com.belreza.rcampo2.activities.sincronizacao.Sincronizacao;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.TimerTask;

import stubs.host.Start;
import stubs.server.Received;

/**
 * The hourly background sync. The app schedules it on a java.util.Timer when the home screen
 * starts; the tests run the scheduled task on a thread of its own, as the timer would an hour later.
 */
public class SincronizacaoAutomaticaTest extends ComApp {

    /** With automatic sync on, the home screen schedules a full sync that runs unattended. */
    @Test
    public void theScheduledRunDoesAFullSyncFromTheLastOne() throws Exception {
        App.loggedIn("jsilva", "campo123");
        String ultima = User.instance(RuntimeEnvironment.getApplication()).getUltimaSincronizacao().str().dateTime();
        Index index = enableAndReopen();

        Dialog before = ShadowDialog.getLatestDialog();
        server.clearReceived();
        runScheduledTask();

        List<String> tabelas = server.received().stream().map(Received::tabela).toList();
        assertEquals("callstart", tabelas.get(0));
        assertEquals("callback", tabelas.get(tabelas.size() - 1));
        assertTrue(tabelas.toString(), tabelas.containsAll(List.of("user", "criadores_user_count", "planos_user_count",
                "parametros_user_count", "ia_stock_count", "ocorrencias_count")));
        // it tells the server of the last sync and asks each table only for what changed since
        assertEquals(ultima, server.received().get(0).fields().get("user_ultima_sincronizacao"));
        Received criadores = server.received().stream().filter(r -> "criadores_user_count".equals(r.tabela())).findFirst().get();
        assertFalse(criadores.fields().get("ultima_sincronizacao").isEmpty());
        // nothing was shown: no dialog, no other screen
        assertEquals(before, ShadowDialog.getLatestDialog());
        assertNull(shadowOf(index).getNextStartedActivity());
        assertTrue(User.instance(index).hasUltimaSincronizacao());
        assertFalse(User.instance(index).sincronizacaoComErro());
    }

    /** Nothing is scheduled while the setting is off; a run does nothing while paused or offline. */
    @Test
    public void noRunWhenOffPausedOrOffline() throws Exception {
        App.loggedIn("jsilva", "campo123");
        // the setting is off after the first login: the home screen schedules nothing
        assertNull(field("timerTask"));

        Index index = enableAndReopen();
        // opening a screen from the menu pauses it
        index.findViewById(R.id.planosBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlanosActivity.class.getName(), shadowOf(index).getNextStartedActivity().getComponent().getClassName());
        server.clearReceived();
        runScheduledTask();
        assertEquals(List.of(), server.received());

        // back on the home screen it resumes, but without a network it does not try
        index = (Index) Start.run(new Intent(RuntimeEnvironment.getApplication(), Splash.class), Index.class);
        ConnectivityManager cm = (ConnectivityManager) index.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        server.clearReceived();
        runScheduledTask();
        assertEquals(List.of(), server.received());
    }

    /** A screen asked for while a run is going waits behind a dialog and opens when the run ends. */
    @Test
    public void aScreenAskedForDuringARunOpensWhenItEnds() throws Exception {
        App.loggedIn("jsilva", "campo123");
        Index index = enableAndReopen();
        SincronizacaoAutomatica automatica = (SincronizacaoAutomatica) staticInstance();
        TimerTask task = (TimerTask) field("timerTask");
        Thread timer = new Thread(task::run, "Timer-0");
        timer.start();
        assertTrue(IndexSteps.poll(automatica::isRunning, 5000));

        index.findViewById(R.id.syncBtn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());
        assertNull(shadowOf(index).getNextStartedActivity());

        // the sync's web calls deliver on the main looper, which keeps running meanwhile
        while (timer.isAlive()) {
            timer.join(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        Intent next = shadowOf(index).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(Sincronizacao.class.getName(), next.getComponent().getClassName());
    }

    /** Turns automatic sync on as the settings dialog saves it, then the user reopens the app. */
    private static Index enableAndReopen() throws Exception {
        com.belreza.rcampo2.account.SincronizacaoAutomatica definicao =
                new com.belreza.rcampo2.account.SincronizacaoAutomatica(User.instance(RuntimeEnvironment.getApplication()));
        definicao.setEnable(true);
        definicao.gravar();
        // reopened in a new process, the setting is read back from the user's database
        App.novoProcesso();
        Index index = (Index) Start.run(new Intent(RuntimeEnvironment.getApplication(), Splash.class), Index.class);
        assertNotNull("no run scheduled", field("timerTask"));
        return index;
    }

    /** Runs the task the app scheduled on its timer, on a thread of its own, to the end. */
    public static void runScheduledTask() throws Exception {
        TimerTask task = (TimerTask) field("timerTask");
        Thread timer = new Thread(task::run, "Timer-0");
        timer.start();
        while (timer.isAlive()) {
            timer.join(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object staticInstance() throws Exception {
        Field f = SincronizacaoAutomatica.class.getDeclaredField("sincronizacaoAutomatica");
        f.setAccessible(true);
        return f.get(null);
    }

    public static Object field(String name) throws Exception {
        Object instance = staticInstance();
        if (instance == null) return null;
        Field f = SincronizacaoAutomatica.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(instance);
    }
}
