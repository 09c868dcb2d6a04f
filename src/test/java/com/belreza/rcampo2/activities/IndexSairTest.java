package com.belreza.rcampo2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;

import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.App;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Dispositivo;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.lib.sincronizacao.SincronizacaoAutomatica;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Leaving the app from the home screen stops the automatic sync and ends the process. */
public class IndexSairTest extends ComApp {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Dispositivo.contaGuardada("jsilva", "campo123");
    }

    @Test
    public void theExitMenuStopsTheAutomaticSyncAndEndsTheProcess() throws Exception {
        Index index = abrir();
        assertFalse(automatica(index).isPaused());

        Integer estado = Dispositivo.sair(() -> Dispositivo.tocar(index, R.id.menuExit));

        assertEquals(Integer.valueOf(0), estado);
        assertTrue(automatica(index).isPaused());
    }

    /** The first Back only warns; the second one exits. */
    @Test
    public void backExitsOnlyOnTheSecondPress() throws Exception {
        Index index = abrir();

        assertNull(Dispositivo.sair(index::onBackPressed));
        assertEquals(context.getString(R.string.botao_back), ShadowToast.getTextOfLatestToast());
        assertFalse(automatica(index).isPaused());

        assertEquals(Integer.valueOf(0), Dispositivo.sair(index::onBackPressed));
        assertTrue(automatica(index).isPaused());
    }

    /** The home screen of a stored user, after the user closes the "sync first" prompt with Back. */
    private static Index abrir() throws Exception {
        Index index = App.launch(Index.class);
        Dialog aviso = ShadowDialog.getLatestDialog();
        if (aviso != null && aviso.isShowing()) aviso.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        return index;
    }

    /** The process-wide automatic sync the home screen started. */
    private static SincronizacaoAutomatica automatica(Index index) {
        return SincronizacaoAutomatica.instance(index, User.instance(index));
    }
}
