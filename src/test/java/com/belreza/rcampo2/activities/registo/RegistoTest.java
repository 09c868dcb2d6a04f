/*
 * Tests the detail screen of a saved record group, reached from the record list after two
 * observations are saved through the form. The private helper that builds the group saves the two
 * records, walks through the list to the group's row and waits until the detail has filled its
 * total. Each test then reads the detail's views, or picks a menu item and checks what the screen
 * started. For the shares it also reads the shared file back through the content resolver.
 */
package com.belreza.rcampo2.activities.registo;

import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.App;
import static com.belreza.rcampo2.activities.formulario.FormSteps.field;
import static com.belreza.rcampo2.activities.formulario.FormSteps.idle;
import static com.belreza.rcampo2.activities.formulario.FormSteps.next;
import static com.belreza.rcampo2.activities.formulario.FormSteps.openForm;
import static com.belreza.rcampo2.activities.formulario.FormSteps.poll;
import static com.belreza.rcampo2.activities.formulario.FormSteps.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.belreza.rcampo2.activities.formulario.FormSteps.menu;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.Index;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.activities.registos.Registos;
import com.belreza.rcampo2.lib.util.FileManager;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.IntStream;
import java.util.zip.InflaterInputStream;

import stubs.host.Start;

/**
 * From Registos (Consultas), a saved record group opens its detail, which shows the group's
 * records and shares them as text or PDF. Drawn with the host's real graphics, so the PDF's page
 * shows what a device would print.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegistoTest extends ComApp {

    @Test
    public void theDetailOfARecordGroupShowsItsRecords() throws Exception {
        Index index = App.loggedInWithHerds("jsilva", "campo123");
        Registo registo = detalheDeDuasObservacoes(index);

        // The total text is built from the same string resource with a count of 2, so the check
        // follows the app's wording rather than a fixed sentence.
        assertEquals(registo.getString(R.string.total_de_registos, 2), ((TextView) registo.findViewById(R.id.registo_total)).getText().toString());
        List<String> tabela = texts(registo.findViewById(R.id.registo_tabela));
        // texts gives the header cells first and then the cells of each row in order, so the nine
        // entries are three header cells followed by two rows of animal, observation and value.
        assertEquals(List.of("Animal", "Observação", "Valor", "PT411000001", "Coxeia", "3", "PT411000002", "Mastite", "1"), tabela);
        // Only the start is checked: the information line begins with the producer and the
        // holding, separated by a space.
        assertTrue(texts(registo.findViewById(R.id.registo_informacao)).toString(), texts(registo.findViewById(R.id.registo_informacao)).get(0).startsWith("501234567 PT11AA"));
    }

    @Test
    public void theDetailSharesItsRecordsAsTextAndReopensThemInTheForm() throws Exception {
        Index index = App.loggedInWithHerds("jsilva", "campo123");
        Registo registo = detalheDeDuasObservacoes(index);

        Intent partilha = partilha(registo, R.string.registo_partilhar_texto);
        assertEquals("text/plain", partilha.getType());
        Uri ficheiro = partilha.getParcelableExtra(Intent.EXTRA_STREAM);
        String texto = new String(ler(registo, ficheiro), StandardCharsets.UTF_8);
        String[] linhas = texto.split("\n");
        // Three lines means the header plus one line for each saved record; the whole text is the
        // failure message so a wrong split can be seen.
        assertEquals(texto, 3, linhas.length);
        assertEquals("Criador;Exploração;Tipo;Data do acontecimento;Animal;Observação;Valor;Data de registo", linhas[0]);
        String hoje = DateTimeLocal.instance().str().date();
        // startsWith leaves unchecked whatever the registration-date field holds after today's
        // date.
        assertTrue(linhas[1], linhas[1].startsWith("501234567;PT11AA;Observação;" + hoje + ";PT411000001;Coxeia;3;" + hoje));
        assertTrue(linhas[2], linhas[2].startsWith("501234567;PT11AA;Observação;" + hoje + ";PT411000002;Mastite;1;" + hoje));

        // Edit hands the group back to the form: the started intent carries producer, holding,
        // type 500 and event date, and the detail finishes itself.
        menu(registo, registo.getString(R.string.editar));
        Intent editar = shadowOf(registo).getNextStartedActivity();
        assertEquals(Formulario.class.getName(), editar.getComponent().getClassName());
        assertEquals("501234567", editar.getStringExtra("criador"));
        assertEquals("PT11AA", editar.getStringExtra("expl"));
        assertEquals(500, editar.getIntExtra("tipo", 0));
        assertEquals(DateTimeLocal.instance().str().date(), editar.getStringExtra("data_acont"));
        assertTrue(registo.isFinishing());
    }

    @Test
    public void theDetailSharesItsRecordsAsPdf() throws Exception {
        Index index = App.loggedInWithHerds("jsilva", "campo123");
        Registo registo = detalheDeDuasObservacoes(index);

        Intent partilha = partilha(registo, R.string.registo_partilhar_pdf);
        assertEquals("application/pdf", partilha.getType());
        Uri ficheiro = partilha.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(FileManager.AUTHORITY, ficheiro.getAuthority());
        // \W removes every non-word character, such as the date's separators, so the file name
        // holds only letters, digits and underscores.
        String dia = DateTimeLocal.instance().str().date().replaceAll("\\W", "");
        assertTrue(ficheiro.getPath(), ficheiro.getPath().endsWith("/501234567_PT11AA_500_" + dia + ".pdf"));
        // One landscape A4 page; its image (as the host's PDF writer stores it) has the two record
        // rows drawn 160 to 200 px from the top.
        byte[] pdf = ler(registo, ficheiro);
        String texto = new String(pdf, StandardCharsets.ISO_8859_1);
        assertTrue(texto.startsWith("%PDF-") && texto.contains("/Count 1 ") && texto.contains("/MediaBox [0 0 1122 793]"));
        // The image data starts right after the first "stream\n" that follows the image object; +7
        // skips those seven characters.
        int inicio = texto.indexOf("stream\n", texto.indexOf("/Subtype /Image")) + 7;
        // The stream is inflated as zlib data, which gives raw RGB bytes.
        byte[] rgb = new InflaterInputStream(new ByteArrayInputStream(pdf, inicio, pdf.length - inicio)).readAllBytes();
        // Three bytes per pixel over 1122 by 793 pixels means one uncompressed RGB image covering
        // the whole page.
        assertEquals(1122 * 793 * 3, rgb.length);
        // Rows 160 to 199 span bytes 160*3366 to 200*3366, since a row is 1122*3 = 3366 bytes;
        // more than 1000 dark bytes there shows the record rows were drawn.
        assertTrue(IntStream.range(160 * 1122 * 3, 200 * 1122 * 3).filter(i -> (rgb[i] & 0xFF) < 128).count() > 1000);
    }

    /** The menu item's share: the ACTION_SEND offered through the chooser. */
    private static Intent partilha(Registo registo, int item) {
        menu(registo, registo.getString(item));
        // The share goes out wrapped in a chooser, so the ACTION_SEND is the chooser's
        // EXTRA_INTENT.
        Intent escolha = shadowOf(registo).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, escolha.getAction());
        Intent partilha = escolha.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, partilha.getAction());
        return partilha;
    }

    /**
     * Two observations of Herdade do Monte Novo saved in the form, then Consultas > the group's
     * row > its detail, once loaded.
     */
    private static Registo detalheDeDuasObservacoes(Index index) throws Exception {
        Formulario form = openForm(index, "Bovinos", "Observação", "PT411000001");
        gravar(form, "Coxeia", "3");
        ((TextView) form.findViewById(R.id.animal)).setText("PT411000002");
        form.findViewById(R.id.pesquisa).performClick();
        // The supplier yields null rather than false while the content is hidden, so poll waits
        // until the search for the second animal has loaded the form again.
        poll(() -> form.findViewById(R.id.content).isShown() ? true : null, 10000);
        gravar(form, "Mastite", "1");

        // Both records have the same producer, holding, type and date, so the list shows them as
        // one group row, found by its "Observação" text.
        Registos registos = next(index, R.id.pesquisaBtn, Registos.class);
        RecyclerView lista = registos.findViewById(R.id.nova_lista);
        View grupo = poll(() -> grupoDe(lista, "Observação"), 10000);
        grupo.findViewById(R.id.info).performClick();
        // The click on the row's info only asks for the detail; the test waits for that intent and
        // runs the Registo screen from it itself.
        Intent intent = Start.waitForNextActivity(registos, 10000);
        Registo registo = (Registo) Start.run(intent, Registo.class);
        TextView total = registo.findViewById(R.id.registo_total);
        // The total is filled once the group's records have loaded, so an empty total means the
        // detail is not ready yet.
        poll(() -> total.getText().length() > 0 ? true : null, 10000);
        return registo;
    }

    private static byte[] ler(Context context, Uri uri) throws Exception {
        // try-with-resources closes the stream after the whole file has been read into memory.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    private static void gravar(Formulario form, String observacao, String valor) {
        field(form, "Observação").setText(observacao);
        field(form, "Valor").setText(valor);
        form.findViewById(R.id.gravar_registo).performClick();
        // idle lets the main-thread work started by the save run before the next record or screen.
        idle();
    }

    private static View grupoDe(RecyclerView lista, String texto) {
        for (int i = 0; i < lista.getChildCount(); i++) {
            // Only the rows currently laid out are scanned; null tells poll to look again.
            if (texts(lista.getChildAt(i)).toString().contains(texto)) return lista.getChildAt(i);
        }
        return null;
    }
}
