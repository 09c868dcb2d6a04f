/*
 * Checks Manutenção's photo upload with a photo taken through an animal's gallery, using a stub
 * camera app and the stub server. The happy path compares the bytes the server received with the
 * local file, and checks that the local row is updated and the file deleted. The refusal paths are
 * covered in one sequence: no photo to send, then offline, then a declined mobile-data prompt. The
 * fotografar helper, shared by both tests, returns the local photo file that the checks use.
 */
package com.belreza.rcampo2.activities.manutencao;

import static com.belreza.rcampo2.activities.formulario.FormSteps.row;
import static com.belreza.rcampo2.activities.formulario.FormSteps.rows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;

import com.belreza.rcampo2.App;
import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Dispositivo;
import com.belreza.rcampo2.activities.Index;
import com.belreza.rcampo2.activities.IndexSteps;
import com.belreza.rcampo2.activities.devicesManager.DevicesManagerTest;
import com.belreza.rcampo2.activities.formulario.CamposDeImagemTest;
import com.belreza.rcampo2.activities.galeria.Galeria;
import com.belreza.rcampo2.activities.registos.Aparelho;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;

import stubs.host.Start;

/**
 * Manutenção's "Sincronizar fotografias" sends the animal photos not yet online
 * (dados_fotografias, tipo 1000) and nothing else, then marks them online at the server's copy.
 */
public class EnviarFotografiasTest extends ComApp {

    @Test
    public void anAnimalPhotoIsSentAloneAndMarkedOnline() throws Exception {
        Index index = App.loggedInWithHerds("jsilva", "campo123");
        File ficheiro = fotografar(index, "Estrela");
        // The bytes are read now, because the upload deletes the local file.
        byte[] bytes = Files.readAllBytes(ficheiro.toPath());
        Manutencao manutencao = DevicesManagerTest.manutencao(index);
        // Cleared so the check that only photos went covers just this upload.
        server.clearReceived();

        // On mobile data (the phone's network here) the user is asked before sending.
        ManutencaoTest.tocarPreferencia(manutencao, manutencao.getString(R.string.manutencao_sincronizar_fotografias));
        Aparelho.dialogoCom(manutencao.getString(R.string.sync_fotos_on_mobile2) + "\n"
                + manutencao.getString(R.string.deseja_enviar_atraves_dos_dados_moveis));
        Aparelho.premir(DialogInterface.BUTTON_POSITIVE);
        // The completion dialog appears once the upload has ended.
        Aparelho.dialogoCom(manutencao.getString(R.string.sync_complete));

        // Exactly one photo record reached the server.
        assertEquals(1, server.fotos().size());
        Map<String, Object> foto = server.fotos().get(0);
        assertEquals("PT411000001", foto.get("animal"));
        assertEquals("1000", foto.get("tipo"));
        // The server stores the file under the name it reports in registo_ficheiro, and its bytes
        // must equal the local photo's.
        assertArrayEquals(bytes, server.ficheiro("fotos/" + foto.get("registo_ficheiro")));
        // only photos went: no records, no full sync
        assertTrue(server.received().stream().allMatch(r -> r.path().endsWith("/webservice/fotos")));
        Map<String, String> linha = row(manutencao, "SELECT * FROM dados_fotografias");
        // The row is marked online, and its path now points at the server's copy.
        assertEquals("1", linha.get("is_online"));
        assertTrue(linha.get("fotografia"), linha.get("fotografia").endsWith("/images/fotos/" + foto.get("registo_ficheiro")));
        // The local file is removed once the photo is online.
        assertFalse(ficheiro.exists());
    }

    /** Nothing to send, no network, or the user cancels: a dialog says so and nothing is sent. */
    @Test
    public void nothingIsSentWithoutPhotosOfflineOrWhenCancelled() throws Exception {
        Index index = App.loggedInWithHerds("jsilva", "campo123");
        Manutencao manutencao = DevicesManagerTest.manutencao(index);
        String titulo = manutencao.getString(R.string.manutencao_sincronizar_fotografias);
        ManutencaoTest.tocarPreferencia(manutencao, titulo);
        // Before any photo is taken, the option stops at this message.
        Aparelho.dialogoCom(manutencao.getString(R.string.nao_existem_fotografias_por_enviar));
        Aparelho.premir(DialogInterface.BUTTON_POSITIVE);

        // With one photo waiting, the following attempts reach the network checks.
        fotografar(index, "Bonita");
        server.clearReceived();
        ConnectivityManager cm = (ConnectivityManager) manutencao.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo rede = cm.getActiveNetworkInfo();
        // A null active network simulates no connection; the original is restored below.
        shadowOf(cm).setActiveNetworkInfo(null);
        ManutencaoTest.tocarPreferencia(manutencao, titulo);
        Aparelho.dialogoCom(manutencao.getString(R.string.necessario_ligacao_internet));
        Aparelho.premir(DialogInterface.BUTTON_POSITIVE);

        // back on mobile data, the user declines
        shadowOf(cm).setActiveNetworkInfo(rede);
        ManutencaoTest.tocarPreferencia(manutencao, titulo);
        Aparelho.premir(DialogInterface.BUTTON_NEGATIVE);
        // Nothing reached the server in any of the three paths.
        assertTrue(server.received().isEmpty());
        // The photo is still marked as not online.
        assertEquals("0", row(manutencao, "SELECT is_online FROM dados_fotografias").get("is_online"));
    }

    /**
     * Opens the animal's card from the home screen's search, its gallery, and takes a photo with
     * the camera app, which writes a small picture where asked; returns the photo's file.
     */
    private static File fotografar(Index index, String animal) throws Exception {
        CamposDeImagemTest.instalarCamara();

        // Opens the first search result's card and taps its main photo, which starts the gallery
        // for a result.
        IndexSteps.openAnimalCard(index, animal, 0).getView().findViewById(R.id.fotograficaPrincipal).performClick();
        // The intent captured from the home screen is started as the gallery activity.
        Galeria galeria = (Galeria) Start.run(shadowOf(index).getNextStartedActivityForResult().intent, Galeria.class);
        Dispositivo.tocar(galeria, R.id.camera);
        // Grants the permission the camera button asks for, so the camera intent is started.
        DevicesManagerTest.permitir(galeria);
        ShadowActivity.IntentForResult pedido = shadowOf(galeria).getNextStartedActivityForResult();
        // The camera must write its picture to this EXTRA_OUTPUT Uri.
        Uri destino = pedido.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = galeria.getContentResolver().openOutputStream(destino)) {
            // An 8 by 8 JPEG at quality 90 stands as the picture the camera app took.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // No result data is given, since the picture is already at the EXTRA_OUTPUT Uri.
        shadowOf(galeria).receiveResult(pedido.intent, Activity.RESULT_OK, null);
        // The row is written after the result is handled, so it is waited for.
        Aparelho.esperar(() -> !rows(galeria, "SELECT * FROM dados_fotografias").isEmpty());
        galeria.onBackPressed();
        // The file path comes from the row's fotografia column.
        return new File(row(galeria, "SELECT fotografia FROM dados_fotografias").get("fotografia"));
    }
}
