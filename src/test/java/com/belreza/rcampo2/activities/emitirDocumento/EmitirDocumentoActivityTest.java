/*
 * Tests invoicing insemination records (tipo 730) from a group in Registos. faturar walks from the
 * Index search button to the group's invoice button and starts EmitirDocumentoActivity. There a
 * line is ticked, the emit menu is confirmed and a document number is typed, and the document
 * lands in the provider that sellaVia reads back. The first test builds the record through the IA
 * form. The second inserts records directly with inseminacao and checks each refusal: no client
 * account, no ticked line, an empty number, and the invoicing app removed.
 */
package com.belreza.rcampo2.activities.emitirDocumento;

import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.App;
import static com.belreza.rcampo2.activities.formulario.FormSteps.dialog;
import static com.belreza.rcampo2.activities.formulario.FormSteps.dialogMessage;
import static com.belreza.rcampo2.activities.formulario.FormSteps.idle;
import static com.belreza.rcampo2.activities.formulario.FormSteps.menu;
import static com.belreza.rcampo2.activities.formulario.FormSteps.next;
import static com.belreza.rcampo2.activities.formulario.FormSteps.poll;
import static com.belreza.rcampo2.activities.formulario.FormSteps.row;
import static com.belreza.rcampo2.activities.formulario.FormSteps.texts;
import static com.belreza.rcampo2.activities.registos.Aparelho.premir;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.Index;
import com.belreza.rcampo2.activities.formulario.FormSteps;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.activities.formulario.TaloesFormularioTest;
import com.belreza.rcampo2.activities.registos.Registos;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import stubs.host.Start;
import stubs.sellavia.DocumentosProvider;

/**
 * From a record group in Registos, "faturar" opens the invoice screen, and the insemination
 * chosen there is issued as a document through the SellaVia app's provider (installed on the device
 * by the host, Start.install; jsilva's warehouse and PT11AA's client account come from the seed).
 */
public class EmitirDocumentoActivityTest extends ComApp {

    @Test
    public void anInseminationIsInvoicedThroughSellaVia() throws Exception {
        // From the seed and the device alone: jsilva saves an insemination with a bull of the list,
        // and its talão names the cow's breed.
        Index index = App.loggedInWithHerds("jsilva", "campo123");
        // Opens the IA form for PT411000001 of the seeded Bovinos holding, and inseminar then
        // saves it with bull TITAN.
        Formulario form = FormSteps.openForm(index, "Bovinos", "Inseminação Artificial", "PT411000001");
        TaloesFormularioTest.inseminar(form, "TITAN", "0");
        assertTrue(dialogMessage(), dialogMessage().contains(form.getString(R.string.raca) + ": Holstein-Frísia"));
        premir(DialogInterface.BUTTON_NEGATIVE);
        // The saved record's _id is kept so the test can later check that this very record
        // received the document's id and number.
        String dadoId = row(form, "SELECT _id FROM dados WHERE tipo = 730").get("_id");

        EmitirDocumentoActivity emitir = faturar(index, "Herdade do Monte Novo");
        RecyclerView linhas = emitir.findViewById(R.id.emitir_documento_linhas);
        // poll retries until linhaCom finds the row naming TITAN. Its checkbox then ticks that
        // record for invoicing.
        poll(() -> linhaCom(linhas, "TITAN"), 10000).findViewById(R.id.artigoSelecionado).performClick();
        // idle lets the work started by the tick finish before the menu is used.
        idle();
        // Emit first asks for confirmation, which is accepted on the next line, and then opens the
        // number dialog.
        menu(emitir, emitir.getString(R.string.emitir));
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog numero = (AlertDialog) dialog();
        // find walks the dialog's view tree for its first EditText. The number typed here becomes
        // the document's ndocOrigem.
        find(numero.getWindow().getDecorView(), EditText.class).setText("DG-7");
        numero.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Reads back what the provider stored, so the assertions check the document as it was
        // received.
        List<JsonObject> documentos = sellaVia(index).documentos();
        assertEquals(1, documentos.size());
        JsonObject documento = documentos.get(0);
        // nconta is the client account the provider's seed holds for holding PT11AA. Without one,
        // issuing stops, as the second test shows.
        assertEquals("C0042", documento.get("nconta").getAsString());
        assertEquals(3105, documento.get("ndocfa").getAsInt()); // fatura-recibo (3) of warehouse 105
        assertEquals("DG-7", documento.get("ndocOrigem").getAsString());
        JsonArray artigos = documento.getAsJsonArray("linhas");
        // The one ticked record yields two article lines, in this order, and the first has
        // quantity 1.
        assertEquals(2, artigos.size());
        assertEquals("S101", artigos.get(0).getAsJsonObject().get("nartigo").getAsString());
        assertEquals(1.0, artigos.get(0).getAsJsonObject().get("qtd1").getAsDouble(), 0);
        assertEquals("3210001", artigos.get(1).getAsJsonObject().get("nartigo").getAsString());

        // The ? is bound to dadoId, so this reads the same record that the form saved.
        Map<String, String> dado = row(emitir, "SELECT doc_id, doc_numero FROM dados WHERE _id = ?", dadoId);
        // doc_id must agree with what the print intent later sends as MBFACCBID.
        assertEquals("MB3105-1-1", dado.get("doc_id"));
        assertEquals("3105.1.1", dado.get("doc_numero"));
        // assertNotNull turns a missing dialog into a failure with a readable message.
        AlertDialog emitido = (AlertDialog) FormSteps.showing(emitir.getString(R.string.pretende_abrir_o_documento_no_sellavia_para_imprimir));
        assertNotNull("no 'document issued' dialog", emitido);
        emitido.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The screen reloads: the insemination is no longer offered, and is listed as issued, from
        // where SellaVia's print dialog opens on the document.
        poll(() -> emitir.findViewById(R.id.emitir_documento_vazio).isShown() ? true : null, 10000);
        // Switches the list to issued documents, where the record reappears with a print button.
        menu(emitir, emitir.getString(R.string.emitir_documento_emitidos));
        poll(() -> linhaCom(linhas, "TITAN"), 10000).findViewById(R.id.imprimir).performClick();
        Intent imprimir = shadowOf(emitir).getNextStartedActivity();
        // The print intent is aimed at the invoicing app and names the document by the doc_id
        // stored above.
        assertEquals("com.sellavia.retail.PRINT_DOCUMENT_DIALOG", imprimir.getAction());
        assertEquals("MB3105-1-1", imprimir.getStringExtra("MBFACCBID"));
    }

    @Test
    public void nothingIsIssuedWithoutALineAClientAccountOrTheGlobalDocumentNumber() throws Exception {
        Index index = App.loggedInWithHerds("jsilva", "campo123");
        // Records are inserted directly, one for each holding, so each holding gets an
        // insemination group to invoice.
        inseminacao(index, "501234567", "PT11AA", "PT411000001");
        inseminacao(index, "502345678", "PT22BB", "PT422000002");

        // Quinta da Ribeira has no client account in SellaVia.
        EmitirDocumentoActivity emitir = faturar(index, "Quinta da Ribeira");
        RecyclerView linhas = emitir.findViewById(R.id.emitir_documento_linhas);
        poll(() -> linhaCom(linhas, "TITAN"), 10000).findViewById(R.id.artigoSelecionado).performClick();
        idle();
        menu(emitir, emitir.getString(R.string.emitir));
        // Even with a line ticked, the missing client account stops the emit before any
        // confirmation is asked.
        assertEquals(emitir.getString(R.string.este_cliente_nao_tem_codigo_nconta), dialogMessage());
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        emitir = faturar(index, "Herdade do Monte Novo");
        RecyclerView linhas2 = emitir.findViewById(R.id.emitir_documento_linhas);
        View linha = poll(() -> linhaCom(linhas2, "TITAN"), 10000);
        // No line is ticked yet, so emit refuses with the choose-an-article message.
        menu(emitir, emitir.getString(R.string.emitir));
        assertEquals(emitir.getString(R.string.escolha_pelo_menos_um_artigo), dialogMessage());
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        linha.findViewById(R.id.artigoSelecionado).performClick();
        idle();
        menu(emitir, emitir.getString(R.string.emitir));
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog numero = (AlertDialog) dialog();
        // OK is pressed with the number field left empty.
        numero.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue("the number dialog closed", numero.isShowing());
        // The field carries the required-field error. String.valueOf turns the CharSequence error
        // into text for the comparison.
        assertEquals(emitir.getString(R.string.obrigatorio), String.valueOf(find(numero.getWindow().getDecorView(), EditText.class).getError()));

        assertEquals(0, sellaVia(index).documentos().size());
        // IFNULL counts a null doc_id like an empty one, so any record that got a document id
        // fails this check.
        assertEquals(0, FormSteps.rows(emitir, "SELECT _id FROM dados WHERE IFNULL(doc_id, '') <> ''").size());

        // Without the SellaVia app the records cannot be invoiced.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage(Start.SELLAVIA);
        // Registos is reopened after the package is removed, so its rows are built without the app
        // present.
        Registos registos = next(index, R.id.pesquisaBtn, Registos.class);
        RecyclerView grupos = registos.findViewById(R.id.nova_lista);
        // The group's faturar button is GONE, so the invoice screen cannot be reached from that
        // row.
        assertEquals(View.GONE, poll(() -> linhaCom(grupos, "Herdade do Monte Novo"), 10000).findViewById(R.id.faturar).getVisibility());
    }

    /** Consultas > the holding's insemination group > "Fatura". */
    private static EmitirDocumentoActivity faturar(Index index, String exploracao) throws Exception {
        Registos registos = next(index, R.id.pesquisaBtn, Registos.class);
        RecyclerView grupos = registos.findViewById(R.id.nova_lista);
        // Waits for the holding's group row to be attached. The next assertion checks that it is
        // the insemination group.
        View grupo = poll(() -> linhaCom(grupos, exploracao), 10000);
        assertTrue(texts(grupo).toString(), texts(grupo).toString().contains("Inseminação Artificial"));
        grupo.findViewById(R.id.faturar).performClick();
        // Waits for the activity that faturar starts. assertNotNull then fails with a message when
        // no intent comes back.
        Intent intent = Start.waitForNextActivity(registos, 10000);
        assertNotNull("faturar opens nothing", intent);
        return (EmitirDocumentoActivity) Start.run(intent, EmitirDocumentoActivity.class);
    }

    /** The SellaVia app's document provider, on the device the host set up (Start.install). */
    private static DocumentosProvider sellaVia(Context context) {
        // try-with-resources releases the client when done. getLocalContentProvider gives the
        // provider object itself when it runs in this process, and the cast relies on that.
        try (ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(DocumentosProvider.AUTHORITY)) {
            return (DocumentosProvider) client.getLocalContentProvider();
        }
    }

    /**
     * An insemination of today of the holding's animal with one straw of the inseminator's stock
     * (origin 1, bull TITAN), as the IA form saves it.
     */
    private static long inseminacao(Context context, String criador, String expl, String animal) {
        // Finds the stock row of the straw held by the inseminator. Its _id leads the campo34
        // value.
        String semen = row(context, "SELECT _id FROM ia_stock WHERE sia = 'PT 201000101' AND do_inseminador = 1").get("_id");
        DateTimeLocal agora = DateTimeLocal.instance();
        ContentValues v = new ContentValues();
        v.put("criador", criador);
        v.put("expl", expl);
        v.put("tipo", 730);
        v.put("animal", animal);
        v.put("data_acont", agora.str().date());
        v.put("data_acont_registo", agora.str().date());
        v.put("campo33", "1");
        // Semicolon-separated straw data, starting with the stock _id and ending with the animal.
        v.put("campo34", semen + ";PT 201000101;HF;101;0;TITAN;Pedra Alta Titan;6;1;" + animal);
        v.put("campo36", "1");
        v.put("status_sync", 1);
        v.put("pode_enviar", 1);
        v.put("dia_sequencia", 1);
        v.put("dia_ultimo", 1);
        // All the date fields come from one DateTimeLocal instant, so the record's day and time
        // agree.
        v.put("data", agora.str().dateTime());
        v.put("data_insert", agora.str().dateTime());
        v.put("timezone", agora.toString());
        long id = User.instance(context).getDatabase().insert("dados", v);
        // A positive row id shows the insert took. Otherwise the test stops here.
        assertTrue(id > 0);
        return id;
    }

    /**
     * Only rows currently attached to the RecyclerView are searched. Returning null lets poll keep
     * waiting until the row is bound.
     */
    private static View linhaCom(RecyclerView lista, String texto) {
        for (int i = 0; i < lista.getChildCount(); i++) {
            if (texts(lista.getChildAt(i)).toString().contains(texto)) return lista.getChildAt(i);
        }
        return null;
    }

    /**
     * Searches depth-first, checking a view before its children, so the first match in tree order
     * is returned, or null when there is none.
     */
    private static <T extends View> T find(View view, Class<T> tipo) {
        if (tipo.isInstance(view)) return tipo.cast(view);
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                T t = find(g.getChildAt(i), tipo);
                if (t != null) return t;
            }
        }
        return null;
    }
}
