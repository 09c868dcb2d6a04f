/*
 * Robolectric tests of the insemination and CUA services forms: each logs in, opens a form through
 * FormSteps or TaloesFormularioTest, saves, then checks the local dados and ia_stock tables and,
 * after a sync, the stub server. touros(Formulario) follows the semen-origin choice into the
 * bulls' PickLists, started from the intent the form fires; that intent is kept in pedido so a
 * test can hand the list's result back to the form with receiveResult. touros(PickLists) lays out
 * the list's current level again before reading its texts. TITAN is the stock query read before
 * and after saves, updates and deletes.
 */
package com.belreza.rcampo2.activities.formulario;

import static com.belreza.rcampo2.activities.formulario.FormSteps.dialog;
import static com.belreza.rcampo2.activities.formulario.FormSteps.dialogMessage;
import static com.belreza.rcampo2.activities.formulario.FormSteps.field;
import static com.belreza.rcampo2.activities.formulario.FormSteps.idle;
import static com.belreza.rcampo2.activities.formulario.FormSteps.openForm;
import static com.belreza.rcampo2.activities.formulario.FormSteps.poll;
import static com.belreza.rcampo2.activities.formulario.FormSteps.row;
import static com.belreza.rcampo2.activities.formulario.FormSteps.rows;
import static com.belreza.rcampo2.activities.formulario.FormSteps.texts;
import static com.belreza.rcampo2.activities.formulario.TaloesFormularioTest.abrirGravado;
import static com.belreza.rcampo2.activities.formulario.TaloesFormularioTest.inseminar;
import static com.belreza.rcampo2.activities.registos.Aparelho.esperar;
import static com.belreza.rcampo2.activities.registos.Aparelho.premir;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ViewAnimator;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.App;
import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Dispositivo;
import com.belreza.rcampo2.activities.Index;
import com.belreza.rcampo2.activities.emitirDocumento.EmitirDocumentoActivity;
import com.belreza.rcampo2.lib.ui.picklist.PickLists;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.Map;

import stubs.host.Start;

/**
 * What the insemination and CUA services forms do around a save besides the talão:
 * the inseminator's semen stock, the totals, the invoice from the menu, the Lusogenes rules, and
 * the services form's rule that something must be done.
 */
public class InseminacaoArtificialTest extends ComApp {

    /** The form's request to the bulls' pick list last opened. */
    private Intent pedido;

    /**
     * The inseminator's own stock (do_inseminador = 1) of the bull 'PT 201000101'; as the delete
     * test shows, it is 25 before any save.
     */
    private static final String TITAN = "SELECT quantidade FROM ia_stock WHERE sia = 'PT 201000101' AND do_inseminador = 1";

    @Test
    public void aSavedInseminationTakesItsStrawFromStockAndItsDeletionPutsItBack() throws Exception {
        Formulario form = openForm(App.loggedInWithHerds("jsilva", "campo123"), "Bovinos", "Inseminação Artificial", "PT411000001");
        inseminar(form, "TITAN", "1");
        // Closes the dialog shown after the save with its negative button, as the other tests do
        // before reading the record.
        premir(DialogInterface.BUTTON_NEGATIVE);

        // One straw of 18.50 € + IVA 6 % and one trip of 12.50 € + IVA 23 %: the record keeps the prices and the total.
        Map<String, String> dado = row(form, "SELECT campo36, campo97, campo98, campo99 FROM dados WHERE tipo = 730");
        assertEquals(1f, Float.parseFloat(dado.get("campo36")), 0);
        assertEquals(18.5f, Float.parseFloat(dado.get("campo97")), 0.001);
        assertEquals(19.61f, Float.parseFloat(dado.get("campo98")), 0.001);
        // Worked: 18.50 × 1.06 = 19.61 for the straw with IVA, 12.50 × 1.23 = 15.375 for the trip,
        // and 19.61 + 15.375 = 34.985 in campo99.
        assertEquals(34.985f, Float.parseFloat(dado.get("campo99")), 0.001);
        // One dose takes one straw: 25 becomes 24.
        assertEquals(24f, Float.parseFloat(row(form, TITAN).get("quantidade")), 0);

        abrirGravado(form);
        form.findViewById(R.id.delete_registo).performClick();
        idle();
        // Deleting needs two confirmations, the rowConfirmar row and then a positive button; only
        // after both is the row gone and the straw back, 24 to 25.
        dialog().findViewById(R.id.rowConfirmar).performClick();
        premir(DialogInterface.BUTTON_POSITIVE);
        idle();
        assertEquals(0, rows(form, "SELECT _id FROM dados WHERE tipo = 730").size());
        assertEquals(25f, Float.parseFloat(row(form, TITAN).get("quantidade")), 0);
    }

    @Test
    public void raisingTheDosesOfASavedInseminationTakesTheExtraStrawsFromStock() throws Exception {
        Formulario form = openForm(App.loggedInWithHerds("jsilva", "campo123"), "Bovinos", "Inseminação Artificial", "PT411000001");
        inseminar(form, "TITAN", "1");
        premir(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(24f, Float.parseFloat(row(form, TITAN).get("quantidade")), 0);

        // Saved again with 3 doses instead of 1: two more straws leave the stock.
        abrirGravado(form);
        TaloesFormularioTest.separador(form, "Sémen");
        // The plus button sits beside the Doses field in the same parent; two clicks take the
        // doses from 1 to 3.
        View mais = ((View) field(form, "Doses").getParent()).findViewById(R.id.button_plus);
        mais.performClick();
        mais.performClick();
        form.findViewById(R.id.gravar_registo).performClick();
        idle();
        // A saved record asks to confirm the update; only after the positive button does the stock
        // lose the 2 extra straws, 24 to 22.
        assertEquals(form.getString(R.string.formulario_update_message), dialogMessage());
        premir(DialogInterface.BUTTON_POSITIVE);
        idle();
        assertEquals(22f, Float.parseFloat(row(form, TITAN).get("quantidade")), 0);
    }

    @Test
    public void aBullWithoutStrawsIsOfferedOnlyToAUserAllowedNegativeStockAndTheStockStaysAtZero() throws Exception {
        // A stock row for jsilva with quantidade "0", added before login.
        server.adicionar("ia_stock", Map.ofEntries(Map.entry("touro_id", 104), Map.entry("sexado", 0), Map.entry("id_especie", 1),
                Map.entry("empresa", 1), Map.entry("sia", "PT 201000104"), Map.entry("n_raca", "HF"), Map.entry("nome", "Serra Baixa Zenit"),
                Map.entry("nick", "ZENIT"), Map.entry("quantidade", "0"), Map.entry("preco", "20.00"), Map.entry("iva", "6"),
                Map.entry("data_inicio", "2024-01-01 00:00:00"), Map.entry("ativo", 1), Map.entry("semen_lusogenes", 0)), "jsilva");
        Index index = App.loggedInWithHerds("jsilva", "campo123");

        // jsilva may take from an empty stock: the list's "Todos" shows the bull without straws.
        Formulario form = openForm(index, "Bovinos", "Inseminação Artificial", "PT411000001");
        PickLists lista = touros(form);
        assertFalse(touros(lista).contains("ZENIT"));
        FormSteps.menu(lista, lista.getString(R.string.todos));
        poll(() -> touros(lista).contains("ZENIT") ? true : null, 10000);
        TaloesFormularioTest.escolher(lista, "ZENIT");
        // PickLists ran apart from the form, so its result is delivered by hand as the answer to
        // pedido, the intent the form started.
        shadowOf(form).receiveResult(pedido, shadowOf(lista).getResultCode(), shadowOf(lista).getResultIntent());
        idle();
        TaloesFormularioTest.separador(form, "Ocorrência");
        field(form, "Data e hora da inseminação").setText(DateTimeLocal.instance().str().dateTime());
        form.findViewById(R.id.gravar_registo).performClick();
        idle();
        premir(DialogInterface.BUTTON_NEGATIVE);
        // campo100 is the code used below to find this record among what the server received.
        String codigo = row(form, "SELECT campo100 FROM dados WHERE tipo = 730").get("campo100");
        // The stock stays at 0 rather than going to -1.
        assertEquals(0f, Float.parseFloat(row(form, "SELECT quantidade FROM ia_stock WHERE sia = 'PT 201000104'").get("quantidade")), 0);

        // The next sync sends the record and brings the profile that no longer allows it.
        server.perfil("jsilva", "permite_stock_negativo", "0");
        FormSteps.sincronizar(index);
        assertTrue(server.dados().toString(), server.dados().stream().anyMatch(d -> "730".equals(String.valueOf(d.get("tipo")))
                && codigo.equals(d.get("campo100")) && "PT411000001".equals(d.get("animal")) && String.valueOf(d.get("campo34")).contains("ZENIT")));

        // Now only bulls with straws are listed, and there is no "Todos" to show the others.
        PickLists semTodos = touros(openForm(index, "Bovinos", "Inseminação Artificial", "PT411000002"));
        assertFalse(touros(semTodos).contains("ZENIT"));
        AssertionError semMenu = null;
        try {
            FormSteps.menu(semTodos, semTodos.getString(R.string.todos));
        } catch (AssertionError e) {
            semMenu = e;
        }
        assertTrue("the list offers Todos", semMenu != null);
    }

    @Test
    public void aLusogenesInseminationIsPrintedOnlyOnceInvoicedAndOnceSyncedIsNeitherChangedNorDeleted() throws Exception {
        // The LUSOGENES entity is set on jsilva's profile before login.
        server.perfil("jsilva", "enti", "LUSOGENES");
        Index index = App.loggedInWithHerds("jsilva", "campo123");
        Formulario form = openForm(index, "Bovinos", "Inseminação Artificial", "PT411000001");
        inseminar(form, "TITAN", "1");

        // No preview after the save, and the menu's "Imprimir" asks for the document first.
        assertNull(dialog());
        abrirGravado(form);
        Dispositivo.tocar(form, R.id.formularioMenuItemIAImprimirTalao);
        idle();
        assertEquals(form.getString(R.string.tem_de_emitir_o_documento_sellavia), ShadowToast.getTextOfLatestToast());

        FormSteps.sincronizar(index);

        // Synced without a document: the record can be neither saved again nor deleted.
        form = openForm(index, "Bovinos", "Inseminação Artificial", "PT411000001");
        abrirGravado(form);
        form.findViewById(R.id.gravar_registo).performClick();
        idle();
        assertEquals(form.getString(R.string.nao_pode_alterar_este_registo), ShadowToast.getTextOfLatestToast());
        form.findViewById(R.id.delete_registo).performClick();
        idle();
        // The two messages are joined by a blank line.
        assertEquals(form.getString(R.string.nao_e_possivel_apagar_este_registo) + "\n\n"
                + form.getString(R.string.ja_foi_sincronizado_mas_o_documento_nao_foi_emitido), dialogMessage());
        premir(DialogInterface.BUTTON_POSITIVE);
        // Both attempts left the record in place.
        assertEquals(1, rows(form, "SELECT _id FROM dados WHERE tipo = 730").size());
    }

    @Test
    public void theSavedInseminationsMenuOpensTheInvoiceOfItsHolding() throws Exception {
        Index index = App.loggedInWithHerds("jsilva", "campo123");
        Formulario form = openForm(index, "Bovinos", "Inseminação Artificial", "PT411000001");
        inseminar(form, "TITAN", "1");
        premir(DialogInterface.BUTTON_NEGATIVE);
        abrirGravado(form);

        Toolbar barra = form.findViewById(androidx.appcompat.R.id.action_bar);
        // Waits for the Faturar item to become visible, since it can appear only after the saved
        // record is loaded.
        esperar(() -> barra.getMenu().findItem(R.id.formularioMenuItemIAFaturar).isVisible());
        Dispositivo.tocar(form, R.id.formularioMenuItemIAFaturar);
        // The intent carries the record's holding, criador and expl, and the invoice activity is
        // then run from that same intent.
        Intent pedido = Start.waitForNextActivity(form, 10000);
        assertEquals("501234567", pedido.getStringExtra("criador"));
        assertEquals("PT11AA", pedido.getStringExtra("expl"));
        EmitirDocumentoActivity emitir = (EmitirDocumentoActivity) Start.run(pedido, EmitirDocumentoActivity.class);
        RecyclerView linhas = emitir.findViewById(R.id.emitir_documento_linhas);
        // Waits up to 10 s for the invoice lines to show the TITAN straw.
        poll(() -> texts(linhas).toString().contains("TITAN") ? true : null, 10000);
    }

    @Test
    public void theTalaoOfA731InseminationIsDatedOnTheInseminationsDateAndTime() throws Exception {
        Formulario form = openForm(App.loggedInWithHerds("jsilva", "campo123"), "Bovinos", "Inseminação Artificial com data da IA", "PT411000001");
        inseminar(form, "TITAN", "1");
        premir(DialogInterface.BUTTON_NEGATIVE);

        // The insemination happened yesterday: saved again, the preview dates it then.
        String ontem = LocalDate.now().minusDays(1) + " 10:30";
        abrirGravado(form);
        TaloesFormularioTest.separador(form, "Ocorrência");
        field(form, "Data e hora da inseminação").setText(ontem + ":00");
        form.findViewById(R.id.gravar_registo).performClick();
        idle();
        assertEquals(form.getString(R.string.formulario_update_message), dialogMessage());
        premir(DialogInterface.BUTTON_POSITIVE);
        idle();
        assertTrue(dialogMessage(), dialogMessage().contains(form.getString(R.string.data) + ": " + ontem));
        // Changing only the date takes no further straw: the stock stays at 24.
        assertEquals(24f, Float.parseFloat(row(form, TITAN).get("quantidade")), 0);
    }

    @Test
    public void cuaServicesWithNothingDoneAreNotSaved() throws Exception {
        Formulario form = TaloesFormularioTest.abrirServicos(App.loggedInWithHerds("jsilva", "campo123"), "Herdade do Monte Novo");
        // Only Vacinação is set, and to 0, so no service is done.
        field(form, "Vacinação").setText("0");
        form.findViewById(R.id.gravar_registo).performClick();
        idle();
        // The refusal joins its two messages with one newline, and no type 900 row is written.
        assertEquals(form.getString(R.string.nao_foi_possivel_gravar) + "\n" + form.getString(R.string.por_favor_verifique_todos_os_campos), dialogMessage());
        assertEquals(0, rows(form, "SELECT _id FROM dados WHERE tipo = 900").size());
    }

    /** Taps "Touro do stock" (semen of the inseminator's stock) and follows it to the bulls of Holstein-Frísia. */
    private PickLists touros(Formulario form) throws Exception {
        TaloesFormularioTest.tocar(field(form, "Origem do sémen"));
        RecyclerView opcoes = dialog().findViewById(R.id.list);
        // The "Stock do inseminador" row must be chosen first; this reveals the "Touro do stock"
        // field that is tapped next.
        com.belreza.rcampo2.activities.registos.Aparelho.filhoCom(opcoes, "Stock do inseminador").findViewById(R.id.row).performClick();
        idle();
        TaloesFormularioTest.tocar(field(form, "Touro do stock"));
        // Kept in the field so the calling test can return the list's result to the form.
        pedido = Start.waitForNextActivity(form, 10000);
        PickLists lista = (PickLists) Start.run(pedido, PickLists.class);
        // The list's levels are walked in order: species, then breed.
        for (String nivel : new String[]{"Bovinos", "Holstein-Frísia"}) TaloesFormularioTest.escolher(lista, nivel);
        // Waits until TITAN, a bull with straws, is shown before returning.
        poll(() -> touros(lista).contains("TITAN") ? true : null, 10000);
        return lista;
    }

    /** The texts of the pick list's current level, once its rows are laid out anew. */
    private static String touros(PickLists lista) {
        ViewAnimator niveis = lista.findViewById(R.id.content);
        RecyclerView rv = niveis.getCurrentView().findViewById(R.id.list);
        idle();
        // The RecyclerView is measured at its width and at most 2000 px high, then laid out, so
        // rows loaded since the last layout are bound before texts reads them.
        rv.measure(View.MeasureSpec.makeMeasureSpec(rv.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        rv.layout(rv.getLeft(), rv.getTop(), rv.getRight(), rv.getTop() + rv.getMeasuredHeight());
        return texts(rv).toString();
    }
}
