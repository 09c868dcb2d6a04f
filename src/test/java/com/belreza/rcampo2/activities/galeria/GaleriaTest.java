package com.belreza.rcampo2.activities.galeria;

import static com.belreza.rcampo2.activities.registos.Aparelho.esperar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.App;
import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Dispositivo;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.Index;
import com.belreza.rcampo2.activities.IndexSteps;
import com.belreza.rcampo2.activities.registos.Aparelho;
import com.belreza.rcampo2.database.Record;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import stubs.host.Start;

/**
 * The photo gallery of an animal, opened from its card: the server's photos of the animal, a
 * picture imported from another app, and the deletion of a photo not yet sent.
 */
public class GaleriaTest extends ComApp {

    @Test
    public void theAnimalsGalleryShowsItsServerPhotoImportsAPictureAndDeletesIt() throws Exception {
        server.perfil("jsilva", "importar_foto_tp1000", true);
        Galeria galeria = abrir(App.loggedInWithHerds("jsilva", "campo123"), "Estrela");
        // the seed's photo of Estrela, taken by another technician, is on the server: it can't be deleted
        esperar(() -> galeria.lista.getAdapter().getItemCount() == 1);
        assertTrue(Aparelho.textos(linha(galeria, 0)).contains("Ana Martins"));
        assertEquals(View.GONE, linha(galeria, 0).findViewById(R.id.delete).getVisibility());

        // "Importar" asks another app for an image, which answers with a picture of its own
        Dispositivo.tocar(galeria, R.id.importar);
        ShadowActivity.IntentForResult pedido = shadowOf(galeria).getNextStartedActivityForResult();
        Intent getContent = pedido.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
        assertEquals("image/*", getContent.getType());
        File imagem = new File(galeria.getCacheDir(), "vaca.png");
        Files.copy(new File("stubs/server/data/fotos/3000_estrela.png").toPath(), imagem.toPath());
        shadowOf(galeria).receiveResult(pedido.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(imagem)));
        esperar(() -> galeria.lista.getAdapter().getItemCount() == 2);
        assertTrue(ShadowToast.showedToast(galeria.getString(R.string.formulario_camera_fotografia_guardada)));
        Record foto = User.instance(galeria).getDatabase().simple("SELECT * FROM dados_fotografias");
        assertEquals("PT411000001", foto.getOpt("animal"));
        assertEquals("animal", foto.getOpt("ref"));
        assertEquals(1000, foto.getAsInt("tipo"));
        assertEquals(1, foto.getAsInt("origem"));
        File copia = new File(foto.getOpt("fotografia"));
        assertTrue(Files.mismatch(copia.toPath(), imagem.toPath()) < 0);

        // "Atualizar" asks the server again; when its answer is listed (a toast counts the photos), its photo is not there twice
        server.clearReceived();
        int toasts = ShadowToast.shownToastCount();
        Dispositivo.tocar(galeria, R.id.request);
        esperar(() -> ShadowToast.shownToastCount() > toasts);
        assertTrue(server.received().stream().anyMatch(r -> r.path().endsWith("/webservice/fotos")));
        assertEquals(galeria.getString(R.string.foram_encontradas_total_fotografias, 2), ShadowToast.getTextOfLatestToast());

        // the imported photo, newest, is first and can be deleted, file and row
        View apagar = linha(galeria, 0).findViewById(R.id.delete);
        assertEquals(View.VISIBLE, apagar.getVisibility());
        apagar.performClick();
        Aparelho.premir(DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowToast.showedToast(galeria.getString(R.string.formulario_galeria_removido)));
        assertEquals(1, galeria.lista.getAdapter().getItemCount());
        assertFalse(copia.exists());
        assertEquals(0, User.instance(galeria).getDatabase().getInt("SELECT COUNT(*) FROM dados_fotografias"));
    }

    /**
     * Offline, the gallery warns that the server may hold photos and can't refresh them; a user
     * without the import permission is offered the camera only.
     */
    @Test
    public void offlineTheGalleryWarnsOfServerPhotosAndWithoutThePermissionOffersNoImport() throws Exception {
        Index index = App.loggedInWithHerds("jsilva", "campo123");
        shadowOf((ConnectivityManager) index.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Galeria galeria = abrir(index, "Estrela");
        Aparelho.dialogoCom(galeria.getString(R.string.podera_haver_fotografias_no_servidor));
        Aparelho.premir(DialogInterface.BUTTON_POSITIVE);
        assertEquals(galeria.getString(R.string.nao_foram_encontradas_fotografias_para_mostrar_toque_aqui_para_fotografar),
                galeria.textViewDescricao.getText().toString());

        // the action bar builds its menu on the next animation frame
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Menu menu = ((Toolbar) galeria.findViewById(R.id.action_bar)).getMenu();
        assertFalse(menu.findItem(R.id.importar).isVisible());
        assertTrue(menu.findItem(R.id.camera).isVisible());
        Dispositivo.tocar(galeria, R.id.request);
        assertEquals(galeria.getString(R.string.e_necessaria_uma_ligacao_a_internet), ShadowToast.getTextOfLatestToast());
    }

    /** Opens the card of the animal named from the home screen's search and taps its photo. */
    static Galeria abrir(Index index, String nome) throws Exception {
        IndexSteps.openAnimalCard(index, nome, 0).getView().findViewById(R.id.fotograficaPrincipal).performClick();
        ShadowActivity.IntentForResult pedido = shadowOf(index).getNextStartedActivityForResult();
        assertEquals(22, pedido.requestCode);
        return (Galeria) Start.run(pedido.intent, Galeria.class);
    }

    /** The gallery's row at the position given, scrolled into view. */
    static View linha(Galeria galeria, int posicao) {
        galeria.lista.scrollToPosition(posicao);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        RecyclerView.ViewHolder holder = galeria.lista.findViewHolderForAdapterPosition(posicao);
        return holder.itemView;
    }
}
