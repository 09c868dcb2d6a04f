/*
 * Seeds action type 503 before every test with a photos field, a drawing field and a signature
 * field, and runs Robolectric with native graphics so real bitmaps are drawn and compressed. The
 * photo test installs a camera app, goes through Galeria, writes a JPEG where the capture intent
 * asks and checks the dados_fotografias row. The drawing and signature tests run Whiteboard or
 * AssinaturaActivity through desenharNoEcra, pass the result back to the form and check the
 * dados_assinaturas rows and is_temp across saves and reopening. The last two tests insert a day's
 * signature row directly and check how saving a record compares its type with that signature's
 * tipos_accao.
 */
package com.belreza.rcampo2.activities.formulario;

import static com.belreza.rcampo2.activities.formulario.FormSteps.idle;
import static com.belreza.rcampo2.activities.formulario.FormSteps.openForm;
import static com.belreza.rcampo2.activities.formulario.FormSteps.row;
import static com.belreza.rcampo2.activities.formulario.FormSteps.rows;
import static com.belreza.rcampo2.activities.registos.Aparelho.arrastar;
import static com.belreza.rcampo2.activities.registos.Aparelho.esperar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import com.belreza.rcampo2.App;
import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Dispositivo;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.Index;
import com.belreza.rcampo2.activities.assinatura.AssinarRegistosActivity;
import com.belreza.rcampo2.activities.assinatura.AssinaturaActivity;
import com.belreza.rcampo2.activities.devicesManager.DevicesManagerTest;
import com.belreza.rcampo2.activities.galeria.Galeria;
import com.belreza.rcampo2.activities.registos.Aparelho;
import com.belreza.rcampo2.activities.whiteboard.Whiteboard;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.util.Map;

import stubs.host.Start;

/**
 * The form's fields that make files — photos taken with the camera app into
 * the field's gallery, a drawing and a signature drawn with the finger — and the signing of the
 * day's records that follows a save. Files and rows stay temporary until the record is saved.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CamposDeImagemTest extends ComApp {

    /** An action type with a photos field, a drawing and the breeder's signature, as the server configures it. */
    @Before
    public void tipoVistoria() {
        // Map.of accepts at most ten pairs and this call uses all ten, so a further field needs
        // another way of building the map.
        server.adicionar("parametros_user", Map.of("id", 503, "titulo", "Vistoria", "tipo", "", "tabs", "Vistoria",
                "tab_inicial", 0, "pode_eliminar", 1, "especies", "", "tcampo1", "Fotografias", "tcampo2", "Croqui",
                "tcampo3", "Assinatura do criador"));
        // tipo_val input with val photography makes tcampo1 a photo field; whiteboard and assinar
        // make the other two drawing fields.
        server.adicionar("parametros_val_user", Map.of("id", 911, "id_param", 503, "campo", "tcampo1",
                "tipo_val", "input", "val", "photography", "nivel", 0));
        server.adicionar("parametros_val_user", Map.of("id", 912, "id_param", 503, "campo", "tcampo2",
                "tipo_val", "whiteboard", "val", "", "nivel", 0));
        server.adicionar("parametros_val_user", Map.of("id", 913, "id_param", 503, "campo", "tcampo3",
                "tipo_val", "assinar", "val", "", "nivel", 0));
    }

    @Test
    public void aPhotoTakenWithTheCameraAppIsCountedByTheFieldAndKeptWithTheRecord() throws Exception {
        // The camera must be installed before the gallery's camera button is tapped, so that
        // ACTION_IMAGE_CAPTURE resolves to an activity.
        instalarCamara();
        Formulario form = openForm(App.loggedInWithHerds("jsilva", "campo123"), "Bovinos", "Vistoria", "PT411000001");

        botao(form, "Fotografias").performClick();
        // Waits up to 10000 ms for the activity the field's button starts, then runs it as a
        // Galeria.
        Galeria galeria = (Galeria) Start.run(Start.waitForNextActivity(form, 10000), Galeria.class);
        Dispositivo.tocar(galeria, R.id.camera);
        DevicesManagerTest.permitir(galeria);
        ShadowActivity.IntentForResult pedido = shadowOf(galeria).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pedido.intent.getAction());

        // The camera app writes its picture where it was asked to and answers OK.
        Uri destino = pedido.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = galeria.getContentResolver().openOutputStream(destino)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // No data intent is returned, because the picture is already at the URI the gallery
        // supplied.
        shadowOf(galeria).receiveResult(pedido.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals(galeria.getString(R.string.formulario_camera_fotografia_guardada), ShadowToast.getTextOfLatestToast());
        Map<String, String> foto = row(form, "SELECT * FROM dados_fotografias");
        assertTrue(new File(foto.get("fotografia")).length() > 0);
        // Before the record is saved, the photo row is temporary but already holds the animal and
        // the action type.
        assertEquals("1", foto.get("is_temp"));
        assertEquals("PT411000001", foto.get("animal"));
        assertEquals("503", foto.get("tipo"));

        // Back on the form, the field counts the photo; the save ties it to the record.
        galeria.onBackPressed();
        // The form's onResume is called directly after leaving the gallery, so the field shows its
        // count before it is read.
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(form);
        idle();
        assertEquals(form.getString(R.string.total_fotografias, 1), botao(form, "Fotografias").getText().toString());
        form.findViewById(R.id.gravar_registo).performClick();
        idle();
        Map<String, String> dado = row(form, "SELECT _id, campo1 FROM dados WHERE tipo = 503");
        // campo1 stores the photo count, here 1, and the photo row then points to the record
        // through dado_id.
        assertEquals("1", dado.get("campo1"));
        foto = row(form, "SELECT * FROM dados_fotografias");
        assertEquals("0", foto.get("is_temp"));
        assertEquals(dado.get("_id"), foto.get("dado_id"));
    }

    @Test
    public void aDrawingIsKeptTemporaryUntilTheRecordIsSaved() throws Exception {
        Formulario form = openForm(App.loggedInWithHerds("jsilva", "campo123"), "Bovinos", "Vistoria", "PT411000001");

        File ficheiro = desenhar(form, "Croqui", Whiteboard.class, R.id.whiteboard, "whiteboard");
        Map<String, String> desenho = row(form, "SELECT * FROM dados_assinaturas");
        // The drawing row holds the file path and the record column, campo2, that the field maps
        // to.
        assertEquals(ficheiro.getPath(), desenho.get("assinatura_local"));
        assertEquals("campo2", desenho.get("campo"));
        assertEquals("1", desenho.get("is_temp"));
        assertEquals(form.getString(R.string.anotado), botao(form, "Croqui").getText().toString());

        form.findViewById(R.id.gravar_registo).performClick();
        idle();
        // Saving sets campo2 to 1 and clears is_temp, while the file stays in place.
        assertEquals("1", row(form, "SELECT campo2 FROM dados WHERE tipo = 503").get("campo2"));
        assertEquals("0", row(form, "SELECT is_temp FROM dados_assinaturas").get("is_temp"));
        assertTrue(ficheiro.isFile());
    }

    @Test
    public void aSavedDrawingEditedAndLeftWithoutSavingStaysWithTheRecord() throws Exception {
        Index index = App.loggedInWithHerds("jsilva", "campo123");
        Formulario form = openForm(index, "Bovinos", "Vistoria", "PT411000001");
        desenhar(form, "Croqui", Whiteboard.class, R.id.whiteboard, "whiteboard");
        form.findViewById(R.id.gravar_registo).performClick();
        idle();

        // The saved record opens again; its drawing is edited ("Editar") and the form is left unsaved.
        form = openForm(index, "Bovinos", "Vistoria", "PT411000001");
        botao(form, "Croqui").performClick();
        idle();
        // The dialog offers the whiteboard; its positive button opens the drawing screen again.
        assertTrue(Aparelho.textos(FormSteps.dialog().getWindow().getDecorView()).contains(form.getString(R.string.whiteboard)));
        Aparelho.premir(DialogInterface.BUTTON_POSITIVE);
        File editado = desenharNoEcra(form, Whiteboard.class, R.id.whiteboard, "whiteboard");
        // Leaving without saving must not undo the edit of an already saved drawing.
        form.finish();

        form = openForm(index, "Bovinos", "Vistoria", "PT411000001");
        Map<String, String> desenho = row(form, "SELECT * FROM dados_assinaturas");
        assertEquals("0", desenho.get("is_temp"));
        // The row now points to the edited file and stays non-temporary.
        assertEquals(editado.getPath(), desenho.get("assinatura_local"));
        assertTrue(editado.isFile());
        assertEquals(form.getString(R.string.anotado), botao(form, "Croqui").getText().toString());
    }

    @Test
    public void aSignatureIsKeptWithTheRecordAndOneLeftUnsavedIsDroppedWhenTheFormOpensAgain() throws Exception {
        Index index = App.loggedInWithHerds("jsilva", "campo123");
        Formulario form = openForm(index, "Bovinos", "Vistoria", "PT411000001");
        File assinada = desenhar(form, "Assinatura do criador", AssinaturaActivity.class, R.id.assinatura, "assinatura");
        // Before saving, the signature row is temporary and tied to campo3.
        assertEquals("campo3", row(form, "SELECT campo FROM dados_assinaturas WHERE is_temp = 1").get("campo"));
        form.findViewById(R.id.gravar_registo).performClick();
        idle();
        assertEquals("1", row(form, "SELECT campo3 FROM dados WHERE tipo = 503").get("campo3"));

        // A second animal's signature, left without saving: the next form removes it and its file.
        form = openForm(index, "Bovinos", "Vistoria", "PT411000002");
        File largada = desenhar(form, "Assinatura do criador", AssinaturaActivity.class, R.id.assinatura, "assinatura");
        form.finish();
        // Opening the form again for the same animal removes the unsaved row and deletes its file,
        // so the button shows por_assinar.
        form = openForm(index, "Bovinos", "Vistoria", "PT411000002");
        assertFalse(largada.exists());
        assertEquals(form.getString(R.string.por_assinar), botao(form, "Assinatura do criador").getText().toString());
        Map<String, String> restante = row(form, "SELECT * FROM dados_assinaturas");
        // Only the first animal's saved signature is left in the table.
        assertEquals(assinada.getPath(), restante.get("assinatura_local"));
        assertEquals("0", restante.get("is_temp"));
    }

    @Test
    public void aRecordOfATypeOutsideTheDaysSignatureOpensTheSigningScreen() throws Exception {
        Index index = App.loggedInWithHerds("jsilva", "campo123");
        // The day's signature covers only action type 500, so saving a type 503 record prompts the
        // user.
        assinaturaDoDia(index, "500");
        Formulario form = openForm(index, "Bovinos", "Vistoria", "PT411000001");

        form.findViewById(R.id.gravar_registo).performClick();
        Aparelho.dialogoCom(form.getString(R.string.este_tipo_de_acao_nao_esta_incluido_na_assinatura));
        // The negative answer opens the signing screen with request code 3000, where the type is
        // listed with one record to sign.
        Aparelho.premir(DialogInterface.BUTTON_NEGATIVE);
        ShadowActivity.IntentForResult editar = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(3000, editar.requestCode);
        AssinarRegistosActivity ecra = (AssinarRegistosActivity) Start.run(editar.intent, AssinarRegistosActivity.class);
        View vistoria = Aparelho.filhoCom(ecra.findViewById(R.id.tiposAccaoRow), "Vistoria");
        assertTrue(Aparelho.textos(vistoria).contains(ecra.getString(R.string.total_registos_por_assinar, 1)));
        // The record is saved but left unsigned, so its assinatura_id stays null.
        assertNull(row(form, "SELECT assinatura_id FROM dados WHERE tipo = 503").get("assinatura_id"));
    }

    @Test
    public void addingTheTypeToTheSignatureSignsTheRecordAndAnIncludedTypeIsSignedOnSave() throws Exception {
        Index index = App.loggedInWithHerds("jsilva", "campo123");
        long assinatura = assinaturaDoDia(index, "500");

        // "Adicionar": the type joins the signature and the record is signed.
        Formulario form = openForm(index, "Bovinos", "Vistoria", "PT411000001");
        form.findViewById(R.id.gravar_registo).performClick();
        Aparelho.dialogoCom(form.getString(R.string.este_tipo_de_acao_nao_esta_incluido_na_assinatura));
        Aparelho.premir(DialogInterface.BUTTON_POSITIVE);
        assertEquals(form.getString(R.string.os_registos_foram_assinados), ShadowToast.getTextOfLatestToast());
        // The positive answer appends 503 to the signature's types, joined by a semicolon, and
        // writes that signature's id on the record.
        assertEquals("500;503", row(form, "SELECT tipos_accao FROM dados_assinaturas").get("tipos_accao"));
        assertEquals(String.valueOf(assinatura), row(form, "SELECT assinatura_id FROM dados WHERE tipo = 503").get("assinatura_id"));

        // A type the signature already holds is signed without asking.
        form = openForm(index, "Bovinos", "Observação", "PT411000002");
        FormSteps.field(form, "Observação").setText("Sem alterações");
        form.findViewById(R.id.gravar_registo).performClick();
        idle();
        // A type 500 record takes the existing signature's id, and no second signature row is
        // created.
        assertEquals(String.valueOf(assinatura), row(form, "SELECT assinatura_id FROM dados WHERE tipo = 500").get("assinatura_id"));
        assertEquals(1, rows(form, "SELECT _id FROM dados_assinaturas").size());
    }

    /** The button of the form's field whose label reads the text given. */
    private static Button botao(Formulario form, String label) {
        View campo = FormSteps.field(form, label);
        // Only the field's direct parent is searched for the button, so this works only where the
        // field and button are siblings.
        return ((View) campo.getParent()).findViewById(R.id.button_campo_fotografia);
    }

    /**
     * Taps the field's button, draws a stroke on the drawing screen it opens, saves it and hands
     * the result back to the form; returns the picture's file.
     */
    private static File desenhar(Formulario form, String label, Class<? extends Activity> ecra, int tela, String extra) throws Exception {
        botao(form, label).performClick();
        idle();
        return desenharNoEcra(form, ecra, tela, extra);
    }

    /** On the drawing screen the form has just opened, draws a stroke, saves it and hands the result back. */
    private static File desenharNoEcra(Formulario form, Class<? extends Activity> ecra, int tela, String extra) throws Exception {
        // Takes the last activity the form started for a result; the button click must come just
        // before this call.
        ShadowActivity.IntentForResult pedido = shadowOf(form).getNextStartedActivityForResult();
        Activity desenho = Start.run(pedido.intent, ecra);
        View v = desenho.findViewById(tela);
        // Drags from 20% and 30% to 80% and 60% of the view's size; on a 1000×500 view that is
        // from (200,150) to (800,300).
        arrastar(v, v, v.getWidth() * 0.2f, v.getHeight() * 0.3f, v.getWidth() * 0.8f, v.getHeight() * 0.6f);
        Dispositivo.tocar(desenho, R.id.gravar);
        // Gravar finishes the drawing screen once the picture is written; the loop waits for that
        // before it reads the result.
        esperar(desenho::isFinishing);
        Intent resultado = shadowOf(desenho).getResultIntent();
        // The screen's own result code and intent go back to the form under the original request,
        // as the system would deliver them.
        shadowOf(form).receiveResult(pedido.intent, shadowOf(desenho).getResultCode(), resultado);
        idle();
        File ficheiro = new File(resultado.getStringExtra(extra));
        assertTrue(ficheiro.isFile());
        // Both paths are made canonical, so the file must sit directly in the user's signatures
        // directory however the paths are spelled.
        assertEquals(new File(User.instance(form).getFileSystemUtil().getAssinaturasDir()).getCanonicalFile(), ficheiro.getParentFile().getCanonicalFile());
        return ficheiro;
    }

    /** The breeder's signature of today for holding PT11AA over the action types given, as the signing screen stores it. */
    private static long assinaturaDoDia(Activity activity, String tiposAccao) {
        DateTimeLocal agora = DateTimeLocal.instance();
        ContentValues valores = new ContentValues();
        valores.put("criador", "501234567");
        valores.put("expl", "PT11AA");
        // data_acont takes today's date, while the sign and record times take the full date-time
        // of the same moment.
        valores.put("data_acont", DateTimeLocal.instance().str().date());
        valores.put("tipos_accao", tiposAccao);
        valores.put("nome_assin", "João Silva");
        valores.put("data_assin", agora.str().dateTime());
        valores.put("is_online", false);
        valores.put("upload", true);
        valores.put("data", agora.str().dateTime());
        valores.put("timezone", agora.toString());
        // insert returns the new row id, which the caller compares with the records'
        // assinatura_id.
        return User.instance(activity).getDatabase().insert("dados_assinaturas", valores);
    }

    /** The phone has a camera and a camera app. */
    public static void instalarCamara() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Reports a camera feature and registers a camera activity for ACTION_IMAGE_CAPTURE, so
        // the capture intent finds a handler.
        pm.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ResolveInfo camara = new ResolveInfo();
        camara.activityInfo = new ActivityInfo();
        camara.activityInfo.packageName = "com.android.camera";
        camara.activityInfo.name = "com.android.camera.Camera";
        pm.addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camara);
    }
}
