package com.belreza.rcampo2.activities.galeria;

import static com.belreza.rcampo2.activities.registos.Aparelho.esperar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.App;
import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.Index;
import com.belreza.rcampo2.activities.registos.Aparelho;

import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.nio.file.Files;

import stubs.host.Start;

/**
 * The device's pictures, from its media store, offered for import. Nothing in the app starts
 * this screen; here another app starts it, as Android would, and takes the picked photo back.
 */
public class FotografiasTest extends ComApp {

    @Test
    public void thePickedPictureOfTheMediaStoreIsCopiedAndReturned() throws Exception {
        Index index = App.loggedIn("jsilva", "campo123");
        File imagem = new File(index.getCacheDir(), "IMG_0001.png");
        // the device's media store holds that picture, taken on 2024-03-14
        Fotografias fotografias = importar(index, imagem, "Camera", 1710411600000L);

        assertTrue(fotografias.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(fotografias).getResultCode());
        Intent resultado = shadowOf(fotografias).getResultIntent();
        File copia = new File(resultado.getStringExtra("fotografia"));
        assertNotEquals(imagem, copia);
        assertTrue(Files.mismatch(copia.toPath(), imagem.toPath()) < 0);
        assertEquals(1710411600000L, resultado.getLongExtra("fotografia_data", 0));
    }

    /** A picture without a date taken, such as a screenshot, is dated by its change, in seconds. */
    @Test
    public void aPictureWithoutDateTakenIsDatedByItsChange() throws Exception {
        Index index = App.loggedIn("jsilva", "campo123");
        Fotografias fotografias = importar(index, new File(index.getCacheDir(), "Screenshot_0001.png"), "Screenshots", null);

        assertEquals(1710411600000L, shadowOf(fotografias).getResultIntent().getLongExtra("fotografia_data", 0));
    }

    /**
     * The media store holds one picture, imagem in the folder pasta, taken at dataTirada and
     * changed on 2024-03-14; the screen is started and that picture imported.
     */
    private static Fotografias importar(Index index, File imagem, String pasta, Long dataTirada) throws Exception {
        Files.copy(new File("stubs/server/data/fotos/3000_estrela.png").toPath(), imagem.toPath());
        MatrixCursor imagens = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATE_MODIFIED});
        imagens.addRow(new Object[]{imagem.getPath(), pasta, dataTirada, 1710411600L});
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return imagens; }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues v) { return null; }
            public int delete(Uri uri, String s, String[] a) { return 0; }
            public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        });

        Fotografias fotografias = (Fotografias) Start.run(new Intent(index, Fotografias.class), Fotografias.class);
        RecyclerView grelha = fotografias.findViewById(R.id.fotografias);
        esperar(() -> grelha.getAdapter().getItemCount() == 1 && grelha.findViewHolderForAdapterPosition(0) != null);
        grelha.findViewHolderForAdapterPosition(0).itemView.performClick();
        Aparelho.dialogoCom(fotografias.getString(R.string.tem_certeza_que_pretende_importar_esta_foto));
        Aparelho.premir(DialogInterface.BUTTON_POSITIVE);
        return fotografias;
    }
}
