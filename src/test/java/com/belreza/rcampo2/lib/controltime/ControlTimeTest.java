package com.belreza.rcampo2.lib.controltime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.App;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.Index;
import com.belreza.rcampo2.activities.criadores.Criadores;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

/**
 * The block on a device clock that went back. The app reads the time through Joda-Time, so
 * the tests move the device clock by shifting Joda's clock.
 */
public class ControlTimeTest extends ComApp {

    @After
    public void tearDown() throws Exception {
        DateTimeUtils.setCurrentMillisSystem();
    }

    /** With the clock set two hours back after the last sync, opening a screen is blocked. */
    @Test
    public void aClockBehindTheLastSyncBlocksTheScreenAndOpensTheDateSettings() throws Exception {
        Index index = App.loggedIn("jsilva", "campo123");
        clockShiftedBy(-TimeUnit.HOURS.toMillis(2));

        Criadores criadores = open(index);
        AlertDialog block = blockDialog();
        assertTrue(block != null && block.isShowing());
        // it cannot be dismissed with Back
        block.onBackPressed();
        assertTrue(block.isShowing());

        block.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(criadores).getNextStartedActivity().getAction());
        assertTrue(criadores.isFinishing());
    }

    /** Up to a minute behind is tolerated, and the latest time seen is what later checks compare with. */
    @Test
    public void aMinuteIsToleratedAndTheLatestTimeSeenCounts() throws Exception {
        Index index = App.loggedIn("jsilva", "campo123");

        clockShiftedBy(-TimeUnit.SECONDS.toMillis(30));
        open(index);
        assertNull(blockDialog());

        // the clock runs three hours ahead while a screen is opened; set right again, it is behind
        clockShiftedBy(TimeUnit.HOURS.toMillis(3));
        open(index);
        assertNull(blockDialog());
        clockShiftedBy(0);
        open(index);
        assertTrue(blockDialog().isShowing());
    }

    private static void clockShiftedBy(long millis) {
        DateTimeUtils.setCurrentMillisOffset(millis);
    }

    /** Taps Criadores on the home screen and opens the screen it starts. */
    private static Criadores open(Index index) {
        index.findViewById(R.id.criadoresBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(index).getNextStartedActivity();
        Criadores criadores = Robolectric.buildActivity(Criadores.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return criadores;
    }

    /** The clock dialog, when it is the latest one shown and still up. */
    private static AlertDialog blockDialog() {
        Dialog latest = ShadowDialog.getLatestDialog();
        if (!(latest instanceof AlertDialog) || !latest.isShowing()) return null;
        TextView message = latest.findViewById(android.R.id.message);
        boolean clock = message != null && latest.getContext().getString(R.string.controlo_data_mensagem).equals(message.getText().toString());
        return clock ? (AlertDialog) latest : null;
    }
}
