/*
 * Drives the classification form in a Robolectric-hosted app. Each test logs in, opens the form
 * for one animal through FormSteps.openForm, types into fields found by their labels, presses save
 * and idles the main looper. It then reads back the saved dados row of tipo 700. The second test
 * ticks "Não classificar" through naoClassificar, which reaches the checkbox by climbing from its
 * label with naLinha. It checks that the score rows are emptied and their "+" buttons disabled
 * only while no partial measure such as Estatura is typed.
 */
package com.belreza.rcampo2.activities.formulario;

import static com.belreza.rcampo2.activities.formulario.FormSteps.field;
import static com.belreza.rcampo2.activities.formulario.FormSteps.idle;
import static com.belreza.rcampo2.activities.formulario.FormSteps.openForm;
import static com.belreza.rcampo2.activities.formulario.FormSteps.row;
import static com.belreza.rcampo2.activities.formulario.FormSteps.separador;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.belreza.rcampo2.App;
import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.Index;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/**
 * A morphological classification (FormularioClassificacoes), and "Não classificar" (campo42),
 * which empties and locks the regional and final scores while no partial measure is typed.
 */
public class ClassificacaoTest extends ComApp {

    /**
     * These are the five score rows of the Regiões tab, and the last is the final score. The
     * second test walks this array both to fill the rows and to check that each one was emptied
     * and locked.
     */
    private static final String[] REGIOES = {"Estrutura", "Carácter leiteiro", "Sistema mamário", "Pernas e pés", "Pontuação final"};

    @Test
    public void aClassificationIsSavedWithItsMeasuresAndScores() throws Exception {
        // The animal is given by its SIA string, which the saved row's animal column must echo.
        Formulario form = openForm(App.loggedInWithHerds("jsilva", "campo123"), "Bovinos", "Classificação morfológica", "PT411000002");
        // Estatura and Profundidade are measures on the opening tab; their values land in campo1
        // and campo2, as asserted below.
        field(form, "Estatura").setText("7");
        field(form, "Profundidade").setText("6");
        // Opens the Regiões tab before any score field is looked up.
        separador(form, "Regiões");
        field(form, "Estrutura").setText("82");
        field(form, "Carácter leiteiro").setText("84");
        field(form, "Sistema mamário").setText("85");
        field(form, "Pernas e pés").setText("80");
        field(form, "Pontuação final").setText("83");
        // Saves, then idles so that what the click posted to the main looper has run before the
        // toast and the row are read.
        form.findViewById(R.id.gravar_registo).performClick();
        idle();

        assertEquals(form.getString(R.string.formulario_saved), ShadowToast.getTextOfLatestToast());
        // row returns one row as a column-to-string map; each test saves a single record of this
        // type.
        Map<String, String> dado = row(form, "SELECT * FROM dados WHERE tipo = 700");
        assertEquals("PT411000002", dado.get("animal"));
        assertEquals("7", dado.get("campo1"));
        assertEquals("6", dado.get("campo2"));
        // The typed values show where the scores land: Estrutura 82 goes to campo41, Sistema
        // mamário 85 to campo44 and Pontuação final 83 to campo46.
        assertEquals("82", dado.get("campo41"));
        assertEquals("85", dado.get("campo44"));
        assertEquals("83", dado.get("campo46"));
    }

    @Test
    public void notClassifyingLocksAndEmptiesTheScoresOnlyWhileNoPartialMeasureIsTyped() throws Exception {
        // The Index is kept so a second form can be opened later in the same session.
        Index index = App.loggedInWithHerds("jsilva", "campo123");
        Formulario form = openForm(index, "Bovinos", "Classificação morfológica", "PT411000003");
        separador(form, "Regiões");
        // Every score is filled with 80 first, so the empty text checked later proves that ticking
        // cleared the values.
        for (String regiao : REGIOES) field(form, regiao).setText("80");

        // Ticked with no measure: every score is emptied and locked, and the record saves so.
        naoClassificar(form);
        for (String regiao : REGIOES) {
            // The region's name is the assertion message, so a failure names the row.
            assertEquals(regiao, "", field(form, regiao).getText().toString());
            // A score's "+" button on its row is how the lock is observed: disabled means locked.
            assertFalse(regiao, naLinha(form, regiao, R.id.button_plus).isEnabled());
        }
        // Saving while ticked shows the record is accepted with empty scores.
        form.findViewById(R.id.gravar_registo).performClick();
        idle();
        Map<String, String> dado = row(form, "SELECT * FROM dados WHERE tipo = 700");
        // campo42 holds the ticked "Não classificar" as "1".
        assertEquals("1", dado.get("campo42"));
        // The ternary folds a null or an empty column into "", so either result passes.
        assertEquals("", dado.get("campo41") == null ? "" : dado.get("campo41"));
        assertEquals("", dado.get("campo46") == null ? "" : dado.get("campo46"));

        // With a measure typed, ticking it leaves the scores open.
        form = openForm(index, "Bovinos", "Classificação morfológica", "PT411000001");
        // This is a fresh form for another animal; Estatura alone counts as the partial measure
        // that keeps the scores open.
        field(form, "Estatura").setText("5");
        separador(form, "Regiões");
        naoClassificar(form);
        // Only whether each button is enabled is checked here, not the text.
        for (String regiao : REGIOES) assertTrue(regiao, naLinha(form, regiao, R.id.button_plus).isEnabled());
    }

    /** Ticks "Não classificar". */
    private static void naoClassificar(Formulario form) {
        // The checkbox is reached from the row labelled "Não classificar", so R.id.checkbox only
        // has to be found within that row.
        naLinha(form, "Não classificar", R.id.checkbox).performClick();
        idle();
    }

    /** The view of the id in the form's row with the label (a score's "+" button, a checkbox). */
    private static View naLinha(Formulario form, String rotulo, int id) {
        // Starts at the input found by its label and walks up through the parents until one holds
        // a view with the id; it stops at the nearest such ancestor.
        View linha = field(form, rotulo);
        while (linha.findViewById(id) == null) linha = (View) linha.getParent();
        // findViewById searches that ancestor's subtree, so the result is the first match under
        // the nearest ancestor holding the id.
        return linha.findViewById(id);
    }
}
