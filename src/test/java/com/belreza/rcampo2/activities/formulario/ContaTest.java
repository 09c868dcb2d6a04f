/*
 * Configures action type 502 on the test server as one parametros_user row plus
 * parametros_val_user event rows, all registered before login in every test. Each test then walks
 * the menus to that type's form for one animal, types into fields found by label and saves. It
 * reads the stored dados row back through the user's database, or checks the field texts on
 * screen. Each event row attaches one behaviour to one tcampoN field: "input" sets the input kind,
 * "conta" an expression over other fields, and "copy" a source field with a condition. The helpers
 * evento, mapa, abrirFormulario and campo serve all three tests.
 */
package com.belreza.rcampo2.activities.formulario;

import static com.belreza.rcampo2.activities.registos.Aparelho.esperar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.App;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.Index;
import com.belreza.rcampo2.activities.tarefa.Tarefa;
import com.belreza.rcampo2.activities.tarefaProcurar.TarefaProcurar;
import com.belreza.rcampo2.database.Record;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import stubs.host.Start;

/**
 * A calculated field (event "conta", lib.formulario.eventos.Conta with lib.util.Eval). Its
 * value is worked out from the other fields when the record is saved; an expression that cannot
 * be worked out leaves the field empty.
 */
public class ContaTest extends ComApp {

    @Test
    public void theCalculatedFieldsAreWorkedOutOnSaveAndABadExpressionLeavesItsFieldEmpty() throws Exception {
        // An action type with two measures and four calculated fields, as the server configures it.
        server.adicionar("parametros_user", mapa("id", 502, "titulo", "Medição", "tipo", "", "tabs", "Medidas",
                "tab_inicial", 0, "pode_eliminar", 1, "especies", "", "tcampo1", "Comprimento", "tcampo2", "Largura",
                "tcampo3", "Índice", "tcampo4", "Pontos", "tcampo5", "Classe", "tcampo6", "Índice errado"));
        // Fields 1 and 2 are plain number inputs; the calculated fields 3 to 6 refer to them as
        // campo1 and campo2.
        evento(1, "input", "input-number");
        evento(2, "input", "input-number");
        // The expression text goes into the val column as given; evento turns the field number
        // into "tcampo" plus that number.
        evento(3, "conta", "(campo1 + campo2 * 2) / 4");
        // A second argument rounds toward zero to a multiple of it.
        evento(4, "conta", "campo1 * campo2;5");
        // The doubled backslash in the Java literal is a single backslash in the expression.
        evento(5, "conta", "if(campo2 >= 3, campo1 \\ 2, 0)");
        // One operator directly follows another, so the expression cannot be evaluated.
        evento(6, "conta", "campo1 + * campo2");

        Index home = App.loggedInWithHerds("jsilva", "campo123");
        // The helper returns only once the form's content view is shown.
        Formulario formulario = abrirFormulario(home, "Bovinos", "Medição", "PT411000001");

        campo(formulario, "Comprimento").setText("11");
        campo(formulario, "Largura").setText("3");
        // The calculations run on save; the idle lets everything posted to the main looper finish
        // before the toast and row are read.
        formulario.findViewById(R.id.gravar_registo).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(formulario.getString(R.string.formulario_saved), ShadowToast.getTextOfLatestToast());
        // simple returns a single Record for the query; only one record of type 502 is saved in
        // each test.
        Record dado = User.instance(formulario).getDatabase().simple("SELECT * FROM dados WHERE tipo = 502");
        assertEquals("PT411000001", dado.get("animal"));
        assertEquals("11", dado.get("campo1"));
        assertEquals("3", dado.get("campo2"));
        // Multiplication before addition, then the division: (11 + 6) / 4.
        assertEquals("4.25", dado.get("campo3"));
        // 33, down to a multiple of 5.
        assertEquals("30", dado.get("campo4"));
        // Largura >= 3 holds, so the integer half of 11.
        assertEquals("5", dado.get("campo5"));
        // "+ *" cannot be worked out: the field stays empty.
        assertEquals("", dado.getOpt("campo6"));
    }

    @Test
    public void aDollarSignInAReferencedFieldLeavesTheCalculatedFieldEmptyAndTheRecordIsSaved() throws Exception {
        server.adicionar("parametros_user", mapa("id", 502, "titulo", "Medição", "tipo", "", "tabs", "Medidas",
                "tab_inicial", 0, "pode_eliminar", 1, "especies", "", "tcampo1", "Preço", "tcampo2", "Dobro"));
        // Only field 2 has an event; field 1 has none but is still shown and saved as typed, as
        // the assertions show.
        evento(2, "conta", "campo1 * 2");

        Index home = App.loggedInWithHerds("jsilva", "campo123");
        Formulario formulario = abrirFormulario(home, "Bovinos", "Medição", "PT411000001");

        // An amount with its currency sign: "5$" cannot be worked out, so "Dobro" stays empty.
        campo(formulario, "Preço").setText("5$");
        formulario.findViewById(R.id.gravar_registo).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(formulario.getString(R.string.formulario_saved), ShadowToast.getTextOfLatestToast());
        Record dado = User.instance(formulario).getDatabase().simple("SELECT * FROM dados WHERE tipo = 502");
        // The raw text is kept in campo1 even though it is not a number.
        assertEquals("5$", dado.get("campo1"));
        // The empty result is read with getOpt, as for the failed expression in the first test.
        assertEquals("", dado.getOpt("campo2"));
    }

    @Test
    public void aDateAndTimePickedInTheFieldReachTheFieldThatCopiesIt() throws Exception {
        server.adicionar("parametros_user", mapa("id", 502, "titulo", "Ordenha", "tipo", "", "tabs", "Ordenha",
                "tab_inicial", 0, "pode_eliminar", 1, "especies", "", "tcampo1", "Início", "tcampo2", "Início (cópia)"));
        // A date picked, then a time.
        evento(1, "input", "date-time;1");
        // While "Início" has a value, "Início (cópia)" follows it.
        evento(2, "copy", "campo1;campo1<>''");

        Index home = App.loggedInWithHerds("jsilva", "campo123");
        Formulario formulario = abrirFormulario(home, "Bovinos", "Ordenha", "PT411000001");

        // The first tap on the empty field sets the current date and time; the next opens the pickers.
        TaloesFormularioTest.tocar(campo(formulario, "Início"));
        // This second tap opens the date picker, which is then looked up by its fragment tag.
        TaloesFormularioTest.tocar(campo(formulario, "Início"));
        DatePickerDialog data = (DatePickerDialog) formulario.getSupportFragmentManager().findFragmentByTag("DatePickerDialog");
        // The month passed is zero-based: 2 gives March, as the expected "2030-03-10" below shows.
        data.onDayOfMonthSelected(2030, 2, 10);
        // Confirming the date leads on to the time picker; the idle lets it be shown before it is
        // looked up.
        data.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog hora = (TimePickerDialog) formulario.getSupportFragmentManager().findFragmentByTag("TimePickerDialog");
        ((RadialPickerLayout) hora.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_time_picker)).setTime(new Timepoint(14, 30));
        // Confirms 14:30; the stored text carries seconds as 00.
        hora.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("2030-03-10 14:30:00", campo(formulario, "Início").getText().toString());
        // The copy follows because its condition campo1<>'' now holds.
        assertEquals("2030-03-10 14:30:00", campo(formulario, "Início (cópia)").getText().toString());
    }

    /**
     * Event row ids start above 900 and grow by one for each call, so each event row of a test
     * gets its own id.
     */
    private int eventos = 900;

    /** An event (parametros_val_user row) of field tcampoN of the action type 502. */
    private void evento(int campo, String tipo, String valor) {
        // Every event is at nivel 0 and tied to id_param 502, the type each test registers.
        server.adicionar("parametros_val_user", mapa("id", ++eventos, "id_param", 502, "campo", "tcampo" + campo,
                "tipo_val", tipo, "val", valor, "nivel", 0));
    }

    /**
     * Takes alternating keys and values; keys must be Strings, and an odd-length argument fails
     * with an index error on its last key.
     */
    static Map<String, Object> mapa(Object... chavesEValores) {
        // A LinkedHashMap keeps the columns in the order given.
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < chavesEValores.length; i += 2) m.put((String) chavesEValores[i], chavesEValores[i + 1]);
        return m;
    }

    /**
     * Index > "Novos registos" > Tarefa (species and action type) > "Animais" > TarefaProcurar (the
     * animal's SIA typed, its row tapped) > the form of that animal.
     */
    private static Formulario abrirFormulario(Index home, String especie, String tipoAccao, String sia) throws Exception {
        // Start.run launches the activity that the click started, waiting up to 10 seconds for it.
        home.findViewById(R.id.registosBtn).performClick();
        Tarefa tarefa = (Tarefa) Start.run(Start.waitForNextActivity(home, 10000), Tarefa.class);
        ViewGroup especies = tarefa.findViewById(R.id.especiesView);
        for (int i = 0; i < especies.getChildCount(); i++) {
            TextView texto = especies.getChildAt(i).findViewById(R.id.text);
            // Clicks every species row whose text matches; the loop does not stop at the first
            // match.
            if (texto.getText().toString().equals(especie)) especies.getChildAt(i).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        Spinner tipos = tarefa.findViewById(R.id.plano_tipo);
        for (int i = 0; i < tipos.getCount(); i++) {
            // Selects the action type by its title; the assertion below fails if no item matched.
            if (tipoAccao.equals(tipos.getItemAtPosition(i))) tipos.setSelection(i);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(tipoAccao, tipos.getSelectedItem());

        tarefa.findViewById(R.id.animais).performClick();
        TarefaProcurar procurar = (TarefaProcurar) Start.run(Start.waitForNextActivity(tarefa, 10000), TarefaProcurar.class);
        ((EditText) procurar.findViewById(R.id.pesquisa)).setText(sia);
        RecyclerView resultados = procurar.findViewById(R.id.resultados);
        // Waits until the search by SIA narrows the results to exactly one row.
        esperar(() -> resultados.getChildCount() == 1);
        resultados.getChildAt(0).findViewById(R.id.row).performClick();
        Intent intent = Start.waitForNextActivity(procurar, 10000);
        // The row click must start the form within 10 seconds.
        assertNotNull(intent);
        Formulario formulario = (Formulario) Start.run(intent, Formulario.class);
        // The form is returned only once its content is on screen.
        esperar(() -> formulario.findViewById(R.id.content).isShown());
        return formulario;
    }

    /** The input of the form's row whose label reads the text. */
    private static EditText campo(Formulario formulario, String rotulo) {
        ArrayList<View> encontradas = new ArrayList<>();
        // findViewsWithText matches case-insensitive substrings: "Início" would also match "Início
        // (cópia)".
        formulario.findViewById(R.id.content).findViewsWithText(encontradas, rotulo, View.FIND_VIEWS_WITH_TEXT);
        for (View v : encontradas) {
            // This is why the loop re-checks the id, the visibility and the exact text.
            if (v.getId() == R.id.label && v.isShown() && ((TextView) v).getText().toString().equals(rotulo)) {
                // The label's grandparent is the row, and the row holds the input R.id.campo.
                return ((View) v.getParent().getParent()).findViewById(R.id.campo);
            }
        }
        // If no visible label matches exactly, the test fails and names the label.
        throw new AssertionError("the form shows no field " + rotulo);
    }
}
