/*
 * Saves records from the data-entry form and reads them back from the dados table. Each field is
 * found by its label, filled in, and saved with gravar_registo. One test checks every stored
 * column of an observation. The other checks that the form refuses a missing required field and a
 * date past a limit set by the server, each followed by a corrected save that succeeds.
 * assertRefused holds the shared refusal check: the validation alert, its positive button, then
 * the error left on the field.
 */
package com.belreza.rcampo2.activities.formulario;

import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.App;
import static com.belreza.rcampo2.activities.formulario.FormSteps.dialog;
import static com.belreza.rcampo2.activities.formulario.FormSteps.dialogMessage;
import static com.belreza.rcampo2.activities.formulario.FormSteps.field;
import static com.belreza.rcampo2.activities.formulario.FormSteps.idle;
import static com.belreza.rcampo2.activities.formulario.FormSteps.openForm;
import static com.belreza.rcampo2.activities.formulario.FormSteps.row;
import static com.belreza.rcampo2.activities.formulario.FormSteps.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.Index;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.Map;

/**
 * A record of a generic action type typed into the data-entry form and saved, and the
 * save rules the form applies to it.
 */
public class FormularioTest extends ComApp {

    /**
     * HOJE must be an ISO yyyy-MM-dd date, because the vaccination test parses it with
     * LocalDate.parse and expects it back unchanged in messages and columns.
     */
    private static final String HOJE = DateTimeLocal.instance().str().date();

    @Test
    public void anObservationTypedIntoTheFormIsSavedAsARecordOfTheAnimal() throws Exception {
        Index index = App.loggedInWithHerds("jsilva", "campo123");
        Formulario form = openForm(index, "Bovinos", "Observação", "PT411000001");

        field(form, "Observação").setText("Coxeia da pata traseira");
        field(form, "Valor").setText("3");
        form.findViewById(R.id.gravar_registo).performClick();
        // Draining the main looper lets the save post its toast and dialogs before the assertions
        // read them.
        idle();

        assertEquals(form.getString(R.string.formulario_saved), ShadowToast.getTextOfLatestToast());
        // Tipo 500 is the action type of Observação here. row() also asserts that exactly one
        // record matches, so a double save fails the test.
        Map<String, String> dado = row(form, "SELECT * FROM dados WHERE tipo = 500");
        // The criador and expl values are never typed into the form, so they come from the login
        // context.
        assertEquals("501234567", dado.get("criador"));
        assertEquals("PT11AA", dado.get("expl"));
        assertEquals("PT411000001", dado.get("animal"));
        assertEquals(HOJE, dado.get("data_acont"));
        // The first labelled field is stored in campo1 and the second in campo2, matching the
        // tcampo1/tcampo2 numbering in the parameters.
        assertEquals("Coxeia da pata traseira", dado.get("campo1"));
        assertEquals("3", dado.get("campo2"));
        assertEquals("1", dado.get("status_sync"));
    }

    @Test
    public void theFormRefusesARecordWithoutItsRequiredFieldOrWithADateInTheFuture() throws Exception {
        // An action type whose date may not lie after today, as the server configures it.
        server.adicionar("parametros_user", Map.of("id", 501, "titulo", "Vacinação", "tipo", "", "tabs", "Vacinação",
                "tab_inicial", 0, "pode_eliminar", 1, "especies", "", "tcampo1", "Vacina", "tcampo2", "Data da vacinação"));
        // The validation is tied to action type 501 through id_param and to its date field through
        // campo tcampo2. The type val_data with "<=date()" sets today as the upper bound.
        server.adicionar("parametros_val_user", Map.of("id", 901, "id_param", 501, "campo", "tcampo2",
                "tipo_val", "val_data", "val", "<=date()", "nivel", 0));
        // Logging in after the fixtures are added means the parameters it brings include action
        // type 501.
        Index index = App.loggedInWithHerds("jsilva", "campo123");

        // "Observação" is required.
        Formulario form = openForm(index, "Bovinos", "Observação", "PT411000002");
        field(form, "Valor").setText("3");
        form.findViewById(R.id.gravar_registo).performClick();
        idle();
        assertRefused(form, field(form, "Observação"), form.getString(R.string.obrigatorio));
        // Counting all of dados, not just tipo 500, proves that the refusal wrote nothing at all.
        assertEquals(0, rows(form, "SELECT _id FROM dados").size());

        field(form, "Observação").setText("Sem alterações");
        form.findViewById(R.id.gravar_registo).performClick();
        idle();
        // The same form instance takes the corrected save, so an earlier refusal does not block a
        // later valid save.
        assertEquals(1, rows(form, "SELECT _id FROM dados WHERE tipo = 500 AND animal = 'PT411000002'").size());

        // "Data da vacinação" may not be tomorrow; today passes.
        form = openForm(index, "Bovinos", "Vacinação", "PT411000002");
        field(form, "Vacina").setText("Febre catarral");
        // Tomorrow is derived from HOJE, so the value is always exactly one day past the limit.
        field(form, "Data da vacinação").setText(LocalDate.parse(HOJE).plusDays(1).toString());
        form.findViewById(R.id.gravar_registo).performClick();
        idle();
        // The expected error is the tem_de_ser text, a space, then the rule with date() replaced
        // by today: "<=" followed by HOJE.
        assertRefused(form, field(form, "Data da vacinação"), form.getString(R.string.tem_de_ser) + " <=" + HOJE);
        assertEquals(0, rows(form, "SELECT _id FROM dados WHERE tipo = 501").size());

        field(form, "Data da vacinação").setText(HOJE);
        form.findViewById(R.id.gravar_registo).performClick();
        idle();
        // The date is kept in campo2 exactly as typed, because "Data da vacinação" is tcampo2.
        assertEquals(HOJE, row(form, "SELECT campo2 FROM dados WHERE tipo = 501").get("campo2"));
    }

    /** The save was refused with the validation dialog, and the field shows why. */
    private static void assertRefused(Formulario form, EditText campo, String erro) {
        assertNotNull("no validation dialog", dialog());
        // dialog() gives the latest dialog still showing. It must be an AppCompat AlertDialog so
        // that its positive button can be fetched.
        assertTrue(dialog() instanceof AlertDialog);
        // Only the start of the message is checked, against nao_foi_possivel_gravar; the text
        // after it is not compared.
        assertTrue(dialogMessage(), dialogMessage().startsWith(form.getString(R.string.nao_foi_possivel_gravar)));
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The field's error is read after the positive button is tapped and the looper is drained.
        assertNotNull("the field shows no error", campo.getError());
        assertEquals(erro, campo.getError().toString());
    }
}
