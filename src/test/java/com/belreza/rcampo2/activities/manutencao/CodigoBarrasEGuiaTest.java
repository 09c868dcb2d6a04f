/*
 * Exercises two Manutenção options that run outside any form. The barcode option is checked
 * through the intent it starts for a result, and by feeding a value back. The transport guide is
 * saved through its dialog, then followed to the home screen's text and to an insemination talão
 * printed on a stub Bluetooth printer. A user of another project must not see the option at all.
 */
package com.belreza.rcampo2.activities.manutencao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.view.ViewGroup;

import com.belreza.rcampo2.App;
import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.Index;
import com.belreza.rcampo2.activities.devicesManager.DevicesManagerTest;
import com.belreza.rcampo2.activities.formulario.FormSteps;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.activities.formulario.TaloesFormularioTest;
import com.belreza.rcampo2.activities.registos.Aparelho;
import com.belreza.rcampo2.activities.registos.TaloesTest;
import com.belreza.rcampo2.lib.util.barcode.BarcodeCamera;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubs.devices.ImpressoraBluetooth;
import stubs.host.Start;

/**
 * From Manutenção: trying the barcode reader, and the transport guide (project ia),
 * whose number the home screen shows and the insemination talão prints.
 */
public class CodigoBarrasEGuiaTest extends ComApp {

    /** The barcode reader opens in its demo mode, for no field; what it reads is not kept. */
    @Test
    public void theBarcodeReaderOpensInDemoMode() throws Exception {
        Manutencao manutencao = DevicesManagerTest.manutencao(App.loggedIn("jsilva", "campo123"));
        ManutencaoTest.tocarPreferencia(manutencao, manutencao.getString(R.string.manutencao_codigo_barras));

        ShadowActivity.IntentForResult camara = shadowOf(manutencao).getNextStartedActivityForResult();
        // The request code the screen uses to start the camera for a result.
        assertEquals(42, camara.requestCode);
        assertEquals(BarcodeCamera.class.getName(), camara.intent.getComponent().getClassName());
        // The demo flag is set and no target field is named, so the value read has nowhere to go.
        assertTrue(camara.intent.getBooleanExtra("barcode_demo", false));
        assertNull(camara.intent.getStringExtra("barcode_target"));
        // Returning a read value must not close Manutenção.
        shadowOf(manutencao).receiveResult(camara.intent, Activity.RESULT_OK, new Intent().putExtra("barcode_value", "5601234567890"));
        assertFalse(manutencao.isFinishing());
    }

    /** The guide number saved shows on the home screen and is printed on the insemination talão. */
    @Test
    public void theTransportGuideShowsOnTheHomeScreenAndOnTheTalao() throws Exception {
        // The stub printer is set up before logging in, so it is there when the talão is printed.
        ImpressoraBluetooth impressora = TaloesFormularioTest.impressora();
        // The herd data is loaded so the animal used by the form exists.
        Manutencao manutencao = DevicesManagerTest.manutencao(App.loggedInWithHerds("jsilva", "campo123"));
        ManutencaoTest.tocarPreferencia(manutencao, manutencao.getString(R.string.guia_transporte));
        Dialog guia = ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) guia.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(" GT 3101/2026 ");
        // The number was typed with spaces around it; the home screen shows it without them.
        Aparelho.premir(DialogInterface.BUTTON_POSITIVE);

        manutencao.onBackPressed();
        // Leaving Manutenção returns to the home screen, which is waited for and then started.
        Index home = (Index) Start.run(Start.waitForNextActivity(manutencao, 10000), Index.class);
        // The texts are gathered from the whole content view, and the guide line ends with a
        // newline.
        assertTrue(Aparelho.textos(home.findViewById(android.R.id.content)).contains("Guia de transporte: GT 3101/2026\n"));

        Formulario form = FormSteps.openForm(home, "Bovinos", "Inseminação Artificial", "PT411000001");
        TaloesFormularioTest.inseminar(form, "TITAN", "1");
        // Confirms the form's dialog before the printer is chosen and the saved record is printed
        // from the menu.
        Aparelho.premir(DialogInterface.BUTTON_POSITIVE);
        TaloesTest.escolherImpressora(form);
        TaloesFormularioTest.abrirGravado(form);
        TaloesFormularioTest.imprimirDoMenu(form, 1);
        // The printed text must carry the same guide line as the home screen.
        assertTrue(TaloesFormularioTest.impresso(impressora, "Processado por RCampo").contains("Guia de transporte: GT 3101/2026"));
    }

    /** Only project ia has the transport guide. */
    @Test
    public void onlyProjectIaHasTheTransportGuide() throws Exception {
        // A user outside project ia, whose Manutenção list must not include the guide option.
        Manutencao manutencao = DevicesManagerTest.manutencao(App.loggedIn("rcosta", "bezerro27"));
        assertFalse(SQLManagerTest.titulos(manutencao).contains(manutencao.getString(R.string.guia_transporte)));
    }
}
