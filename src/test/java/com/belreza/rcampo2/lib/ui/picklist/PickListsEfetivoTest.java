/*
 * Tests the herd-animal pick lists reached from a Formulario field. setUp registers on the stub
 * server a form with a date field and a picklist;ia_efetivo field, and tests that need other forms
 * add them before logging in. Each test opens the form through FormSteps, taps the field and runs
 * PickLists from the intent the form started. It then picks a row, feeds the list's result back
 * with receiveResult, and reads the field's text and, after saving, the stored row in dados.
 */
package com.belreza.rcampo2.lib.ui.picklist;

import static com.belreza.rcampo2.activities.formulario.FormSteps.field;
import static com.belreza.rcampo2.activities.formulario.FormSteps.idle;
import static com.belreza.rcampo2.activities.formulario.FormSteps.menu;
import static com.belreza.rcampo2.activities.formulario.FormSteps.openForm;
import static com.belreza.rcampo2.activities.formulario.FormSteps.poll;
import static com.belreza.rcampo2.activities.formulario.FormSteps.row;
import static com.belreza.rcampo2.activities.formulario.FormSteps.texts;
import static com.belreza.rcampo2.activities.formularioCriarNovoSemen.FormularioCriarNovoSemenTest.escolher;
import static com.belreza.rcampo2.activities.formularioCriarNovoSemen.FormularioCriarNovoSemenTest.tocar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.belreza.rcampo2.App;
import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.formulario.Formulario;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import stubs.host.Start;

/**
 * Form fields that pick an animal of the herds (planos, tipo 1000). The sire's list goes
 * species, breed, bull, starts on the form's own holding and keeps the bulls old enough for the
 * calving date typed in the form; a genpro list keeps the animals its field's condition names.
 */
public class PickListsEfetivoTest extends ComApp {

    @Before
    public void setUp() {
        // A calving record whose sire is picked from the herds, counted from the calving date.
        server.adicionar("parametros_user", Map.of("id", 506, "titulo", "Parto com cobrição natural", "tipo", "",
                "tabs", ";Parto", "tab_inicial", 1, "pode_eliminar", 1, "especies", "1",
                "tcampo12", "Data do parto", "tcampo13", "Touro"));
        // Each parametros_val_user row gives one field its input kind: tcampo12 is a date, and
        // tcampo13 is a pick list over ia_efetivo.
        server.adicionar("parametros_val_user", Map.of("id", 905, "id_param", 506, "campo", "tcampo12",
                "tipo_val", "input", "val", "date", "nivel", 0));
        // The picklist;ia_efetivo value makes the field open the bull list instead of taking typed
        // input.
        server.adicionar("parametros_val_user", Map.of("id", 906, "id_param", 506, "campo", "tcampo13",
                "tipo_val", "input", "val", "picklist;ia_efetivo", "nivel", 0));
    }

    @Test
    public void theSireIsPickedAmongTheBullsOfTheHolding() throws Exception {
        // Logging in with herds loads the animals the lists draw from; the form is opened for the
        // animal given last.
        Formulario form = openForm(App.loggedInWithHerds("jsilva", "campo123"), "Bovinos", "Parto com cobrição natural", "PT411000001");
        // The calving date is set first, since without one the field opens no list.
        field(form, "Data do parto").setText("2026-12-01");
        EditText touro = field(form, "Touro");
        tocar(touro);
        // Waits up to ten seconds for the intent the field starts; null means no list was opened.
        Intent pedido = Start.waitForNextActivity(form, 10000);
        assertNotNull("the field opens no pick list", pedido);
        PickLists lista = (PickLists) Start.run(pedido, PickLists.class);
        // One species and one breed: the list opens on the holding's bulls.
        escolher(lista, "PT411000004 Trovão");
        // receiveResult hands the list's result code and intent to the form, as the system would.
        shadowOf(form).receiveResult(pedido, shadowOf(lista).getResultCode(), shadowOf(lista).getResultIntent());
        idle();
        // The field shows only part of the row that was picked.
        assertEquals("PT411000004 12", touro.getText().toString());

        form.findViewById(R.id.gravar_registo).performClick();
        idle();
        // After saving, the stored column holds the full semicolon-separated value of the pick,
        // not the text shown in the field.
        assertEquals("planos4;PT411000004;HF;;;;Trovão;;1;PT411000004",
                row(form, "SELECT campo13 FROM dados WHERE tipo = 506").get("campo13"));
    }

    @Test
    public void theListWaitsForTheDateKeepsBullsOldEnoughAndOffersOtherHoldingsAndUnknown() throws Exception {
        Formulario form = openForm(App.loggedInWithHerds("jsilva", "campo123"), "Bovinos", "Parto com cobrição natural", "PT411000002");
        EditText touro = field(form, "Touro");
        tocar(touro);
        // With the date empty, the tap only shows a toast and starts nothing.
        assertEquals(form.getString(R.string.indique_uma_data), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(form).peekNextStartedActivity());

        // Calving in June 2020: a sire born 21 months before at the latest.
        field(form, "Data do parto").setText("2020-06-01");
        tocar(touro);
        Intent pedido = Start.waitForNextActivity(form, 10000);
        PickLists lista = (PickLists) Start.run(pedido, PickLists.class);
        // The holding's only bull, born in November 2018, is too young; another holding's is not.
        assertEquals(List.of(), texts(lista.findViewById(R.id.content)));
        // The Todas menu widens the list to other holdings, and a breed is then chosen there.
        menu(lista, "Todas");
        escolher(lista, "Alentejana");
        // poll retries for up to ten seconds; returning null keeps it waiting until the other
        // holding's bull appears.
        poll(() -> texts(lista.findViewById(R.id.content)).contains("PT422000003 Valente") ? true : null, 10000);

        // "Desconhecido" answers an unknown sire.
        menu(lista, lista.getString(R.string.desconhecido));
        // Desconhecido answers at once with this value, and the field then shows its text part.
        assertEquals("0;Desconhecido", shadowOf(lista).getResultIntent().getStringExtra("value"));
        shadowOf(form).receiveResult(pedido, shadowOf(lista).getResultCode(), shadowOf(lista).getResultIntent());
        idle();
        assertEquals("Desconhecido", touro.getText().toString());
    }

    @Test
    public void onAFormWithoutACalvingDateAnyBullOfTheHoldingCanBePicked() throws Exception {
        // Form 509 has a pick-list field but no date field, so no date is asked for before the
        // list opens.
        server.adicionar("parametros_user", Map.of("id", 509, "titulo", "Cobrição", "tipo", "", "tabs", "Cobrição",
                "tab_inicial", 0, "pode_eliminar", 1, "especies", "1", "tcampo1", "Touro"));
        server.adicionar("parametros_val_user", Map.of("id", 909, "id_param", 509, "campo", "tcampo1", "tipo_val", "input",
                "val", "picklist;ia_efetivo", "nivel", 0));
        Formulario form = openForm(App.loggedInWithHerds("jsilva", "campo123"), "Bovinos", "Cobrição", "PT411000001");
        EditText touro = field(form, "Touro");
        tocar(touro);
        Intent pedido = Start.waitForNextActivity(form, 10000);
        PickLists lista = (PickLists) Start.run(pedido, PickLists.class);
        escolher(lista, "PT411000004 Trovão");
        shadowOf(form).receiveResult(pedido, shadowOf(lista).getResultCode(), shadowOf(lista).getResultIntent());
        idle();
        assertEquals("PT411000004 12", touro.getText().toString());
    }

    @Test
    public void aFosterDamIsPickedAmongTheAnimalsTheFieldsExpressionKeeps() throws Exception {
        // The field's own condition: the cows of the form's holding.
        server.adicionar("parametros_user", Map.of("id", 507, "titulo", "Adoção", "tipo", "", "tabs", "Adoção",
                "tab_inicial", 0, "pode_eliminar", 1, "especies", "1", "tcampo1", "Mãe adotiva"));
        // The third part of the value is the list's condition over tp1000; the {criador}
        // placeholder is filled from the form's holding.
        server.adicionar("parametros_val_user", Map.of("id", 907, "id_param", 507, "campo", "tcampo1", "tipo_val", "input",
                "val", "picklist;genpro_efetivo_2;tp1000.criador = '{criador}' AND tp1000.campo7 = 'F'", "nivel", 0));
        Formulario form = openForm(App.loggedInWithHerds("jsilva", "campo123"), "Bovinos", "Adoção", "PT411000001");
        EditText mae = field(form, "Mãe adotiva");
        tocar(mae);
        Intent pedido = Start.waitForNextActivity(form, 10000);
        PickLists lista = (PickLists) Start.run(pedido, PickLists.class);
        // Only the holding's cows: neither its bull nor the other holdings' cows.
        assertEquals(List.of("0001 PT411000001 22", "501234567 PT11AA DN: 2019-03-02 Holstein-Frísia",
                "0002 PT411000002 31", "501234567 PT11AA DN: 2020-05-17 Holstein-Frísia",
                "0003 PT411000003 40", "501234567 PT11AA DN: 2021-01-09 Holstein-Frísia"), texts(lista.findViewById(R.id.content)));
        // Rows come in pairs, a title line then a detail line, and the pick matches a title line.
        escolher(lista, "0002 PT411000002 31");
        shadowOf(form).receiveResult(pedido, shadowOf(lista).getResultCode(), shadowOf(lista).getResultIntent());
        idle();
        assertEquals("PT411000002 31", mae.getText().toString());
        form.findViewById(R.id.gravar_registo).performClick();
        idle();
        // The saved column holds the full value of the pick, while the field shows only the tag
        // and its last part.
        assertEquals("planos2;PT411000002;HF;;;;Bonita;;1;PT411000002", row(form, "SELECT campo1 FROM dados WHERE tipo = 507").get("campo1"));
    }
}
