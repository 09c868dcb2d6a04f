/*
 * Tests the signing of a day's records for a holding, from the record list to the stored signature
 * row. The first test creates one record, asks the list to sign it, confirms the new signature and
 * draws a horizontal stroke on the drawing screen. It then checks that the saved picture is
 * cropped to the stroke and that the signature row names the record's holding, date and type and
 * is linked from the record. The second test writes a signature and its link straight into the
 * database, then opens the signing screen on it. It checks which action types stay editable.
 */
package com.belreza.rcampo2.activities.registos;

import static com.belreza.rcampo2.activities.registos.Aparelho.arrastar;
import static com.belreza.rcampo2.activities.registos.Aparelho.esperar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.App;
import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Dispositivo;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.Index;
import com.belreza.rcampo2.activities.assinatura.AssinarRegistosActivity;
import com.belreza.rcampo2.activities.assinatura.AssinaturaActivity;
import com.belreza.rcampo2.database.Record;
import com.kyanogen.signatureview.SignatureView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.LocalDate;

import stubs.host.Start;

/**
 * The producer signs the day's records. The signature is drawn with the finger on the
 * signature screen (SignatureView), saved as a picture, and the signature row links the records.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AssinarRegistosTest extends ComApp {

    @Test
    public void aSignatureDrawnWithTheFingerIsSavedAndSignsTheRecords() throws Exception {
        Index home = App.loggedIn("jsilva", "campo123");
        String hoje = LocalDate.now().toString();
        // The returned id is the record's _id, used at the end to check the link to the signature.
        long dado = Aparelho.registo(home, 500, "501234567", "PT11AA", "PT411000001", hoje, "campo1", "Vaca calma", "campo2", "3");
        home.findViewById(R.id.pesquisaBtn).performClick();
        Registos registos = (Registos) Start.run(Start.waitForNextActivity(home, 10000), Registos.class);
        RecyclerView lista = registos.findViewById(R.id.nova_lista);
        esperar(() -> lista.getChildCount() == 1);
        // Every activity started so far is drained, so the next one read is the one asked for by
        // "Assinar".
        while (shadowOf(registos).getNextStartedActivityForResult() != null) {
            // drops the record of the screens started on the way here
        }

        // "Assinar": there is no signature for the holding on that day yet, so the app offers to
        // create one.
        lista.getChildAt(0).findViewById(R.id.assinar).performClick();
        // The positive button accepts the offer to create a new signature for the day.
        Aparelho.premir(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult assinar = shadowOf(registos).getNextStartedActivityForResult();
        assertEquals(3000, assinar.requestCode);
        AssinarRegistosActivity ecra = (AssinarRegistosActivity) Start.run(assinar.intent, AssinarRegistosActivity.class);
        LinearLayout tipos = ecra.findViewById(R.id.tiposAccaoRow);
        View observacao = Aparelho.filhoCom(tipos, "Observação");
        // The observation row counts the one unsigned record and starts ticked.
        assertTrue(Aparelho.textos(observacao), Aparelho.textos(observacao).contains(ecra.getString(R.string.total_registos_por_assinar, 1)));
        assertTrue(((CheckBox) observacao.findViewById(R.id.tipoAccaoCheck)).isChecked());

        // A tap on the empty signature opens the drawing screen.
        ecra.findViewById(R.id.assinaturaEmpty).performClick();
        ShadowActivity.IntentForResult desenhar = shadowOf(ecra).getNextStartedActivityForResult();
        assertEquals(AssinaturaActivity.class.getName(), desenhar.intent.getComponent().getClassName());
        AssinaturaActivity assinatura = (AssinaturaActivity) Start.run(desenhar.intent, AssinaturaActivity.class);
        SignatureView tela = assinatura.findViewById(R.id.assinatura);

        // Saving a blank canvas is refused.
        Dispositivo.tocar(assinatura, R.id.gravar);
        // A blank canvas gives a dialog with this message instead of a result.
        Aparelho.dialogoCom(assinatura.getString(R.string.tem_de_assinar_para_gravar));
        Aparelho.premir(DialogInterface.BUTTON_POSITIVE);
        // After the dialog is dismissed the drawing screen stays open.
        assertFalse(assinatura.isFinishing());

        // A stroke across the middle of the canvas, then save.
        int meio = tela.getHeight() / 2;
        // The stroke runs from 20% to 80% of the width at mid height; on a 1000 px wide canvas
        // that is 200 to 800, so the line is 600 px long.
        arrastar(tela, tela, tela.getWidth() * 0.2f, meio, tela.getWidth() * 0.8f, meio);
        Dispositivo.tocar(assinatura, R.id.gravar);
        // esperar keeps the looper and services running until the drawing screen finishes.
        esperar(assinatura::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(assinatura).getResultCode());
        String caminho = shadowOf(assinatura).getResultIntent().getStringExtra("assinatura");
        File ficheiro = new File(caminho);
        assertTrue(ficheiro.isFile());
        // Canonical files are compared, so different spellings of the same directory still match.
        assertEquals(new File(User.instance(assinatura).getFileSystemUtil().getAssinaturasDir()).getCanonicalFile(), ficheiro.getParentFile().getCanonicalFile());
        Bitmap imagem = BitmapFactory.decodeFile(caminho);
        assertNotNull(imagem);
        // The picture is the stroke: the white margins around it are cropped away.
        assertTrue("the stroke is in the picture", escuro(imagem.getPixel(imagem.getWidth() / 2, imagem.getHeight() / 2)));
        // Width between 0.5 and 0.7 of the canvas allows the 0.6 stroke plus its thickness; for
        // 1000 px that is 501 to 699. A height under a tenth shows the blank margins were cut.
        assertTrue("cropped to the stroke", imagem.getWidth() > tela.getWidth() * 0.5 && imagem.getWidth() < tela.getWidth() * 0.7
                && imagem.getHeight() < tela.getHeight() / 10);

        // Back on the signing screen, "gravar" stores the signature and links the record to it.
        shadowOf(ecra).receiveResult(desenhar.intent, Activity.RESULT_OK, shadowOf(assinatura).getResultIntent());
        Dispositivo.tocar(ecra, R.id.avancar);
        shadowOf(Looper.getMainLooper()).idle();
        // The test made only one signature, so the single row read is it.
        Record linha = User.instance(ecra).getDatabase().simple("SELECT * FROM dados_assinaturas");
        assertEquals(caminho, linha.get("assinatura_local"));
        assertEquals("501234567", linha.get("criador"));
        assertEquals("PT11AA", linha.get("expl"));
        assertEquals(hoje, linha.get("data_acont"));
        // tipos_accao holds the signed types separated by ";", and 500 must be among them.
        assertTrue(linha.get("tipos_accao"), java.util.Arrays.asList(linha.get("tipos_accao").split(";")).contains("500"));
        assertEquals("João Silva", linha.get("nome_assin"));
        Record registo = User.instance(ecra).getDatabase().simple("SELECT assinatura_id FROM dados WHERE _id = " + dado);
        assertEquals(linha.get("_id"), registo.get("assinatura_id"));
    }

    /**
     * A record signed the same day counts for its own action type only: on the existing signature,
     * another type it names that has no records can still be unticked.
     */
    @Test
    public void aSignedRecordCountsOnlyForItsOwnActionType() throws Exception {
        Index home = App.loggedIn("jsilva", "campo123");
        String hoje = LocalDate.now().toString();
        long dado = Aparelho.registo(home, 500, "501234567", "PT11AA", "PT411000001", hoje, "campo1", "Vaca calma", "campo2", "3");
        ContentValues assinatura = new ContentValues();
        assinatura.put("criador", "501234567");
        assinatura.put("expl", "PT11AA");
        assinatura.put("data_acont", hoje);
        // The signature names type 500 and a second type with no records, the one shown as
        // "Inseminação Artificial" below.
        assinatura.put("tipos_accao", "500;730");
        long id = User.instance(home).getDatabase().insert("dados_assinaturas", assinatura);
        ContentValues assinado = new ContentValues();
        assinado.put("assinatura_id", id);
        // Setting assinatura_id marks the record as signed by that row.
        User.instance(home).getDatabase().update("dados", "_id = " + dado, assinado);

        // The signing screen is opened directly with the extras it reads, not through the list.
        AssinarRegistosActivity ecra = (AssinarRegistosActivity) Start.run(new Intent(home, AssinarRegistosActivity.class)
                .putExtra("criador", "501234567").putExtra("expl", "PT11AA").putExtra("data_acont", hoje), AssinarRegistosActivity.class);
        LinearLayout tipos = ecra.findViewById(R.id.tiposAccaoRow);
        CheckBox observacao = Aparelho.filhoCom(tipos, "Observação").findViewById(R.id.tipoAccaoCheck);
        CheckBox inseminacao = Aparelho.filhoCom(tipos, "Inseminação Artificial").findViewById(R.id.tipoAccaoCheck);
        // The observation type has a signed record, so it stays ticked and cannot be unticked.
        assertTrue(observacao.isChecked() && !observacao.isEnabled());
        assertTrue(inseminacao.isChecked());
        // The other type the signature names has no records, so it can still be changed.
        assertTrue("a type without records stays editable", inseminacao.isEnabled());
    }

    private static boolean escuro(int cor) {
        // A pixel counts as dark only when red, green and blue are all below 100 of 255; a white
        // margin never does.
        return Color.red(cor) < 100 && Color.green(cor) < 100 && Color.blue(cor) < 100;
    }
}
