/*
 * Robolectric tests of TarefaProcurar, the search opened from a task, run against ComApp's fake
 * server and local database. Each test opens the search through FormSteps.procurar for a user,
 * species and action type, types text through pesquisar, which waits for the total line and the
 * row count, and then acts on a row. A row's info button shows the AnimalFragment card; the row
 * itself starts Formulario with the task's extras and finishes the search, or first raises a
 * warning dialog. Menu items switch between animal and breeder search and between breeders with
 * animals and all breeders.
 */
package com.belreza.rcampo2.activities.tarefaProcurar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.App;
import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Dispositivo;
import com.belreza.rcampo2.activities.animal.AnimalFragment;
import com.belreza.rcampo2.activities.devicesManager.LeitorDeChipsTest;
import com.belreza.rcampo2.activities.formulario.FormSteps;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.activities.registos.Aparelho;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

/**
 * The animal or holding of a task found by text on TarefaProcurar, its animal card, and the
 * form opened for it.
 */
public class TarefaProcurarTest extends ComApp {

    /**
     * Today's date as the app formats it, the date the search passes on as data_acont.
     */
    private static final String HOJE = DateTimeLocal.instance().str().date();

    @Test
    public void anAnimalFoundByItsNameShowsItsCardAndOpensTheFormOfItsRecord() throws Exception {
        TarefaProcurar procurar = FormSteps.procurar(App.loggedInWithHerds("jsilva", "campo123"), "Bovinos", "Observação");
        // Searching by the name Mimosa finds the one animal with mark PT411000003.
        RecyclerView resultados = pesquisar(procurar, "Mimosa", 1);
        View linha = resultados.getChildAt(0);
        assertTrue(Aparelho.textos(linha), Aparelho.textos(linha).contains("PT411000003"));

        // The info button puts the card in the animalInfo container; idle lets the fragment
        // transaction run before the lookup.
        linha.findViewById(R.id.animal_info).performClick();
        FormSteps.idle();
        AnimalFragment cartao = (AnimalFragment) procurar.getSupportFragmentManager().findFragmentById(R.id.animalInfo);
        assertNotNull("no animal card", cartao);
        assertTrue(Aparelho.textos(cartao.getView()), Aparelho.textos(cartao.getView()).contains("Mimosa"));
        // Back closes the card first, removing the fragment, rather than leaving the screen.
        procurar.onBackPressed();
        FormSteps.idle();
        assertNull(procurar.getSupportFragmentManager().findFragmentById(R.id.animalInfo));

        linha.findViewById(R.id.row).performClick();
        Intent intent = shadowOf(procurar).getNextStartedActivity();
        assertEquals(Formulario.class.getName(), intent.getComponent().getClassName());
        assertEquals("501234567", intent.getStringExtra("criador"));
        assertEquals("PT11AA", intent.getStringExtra("expl"));
        // The same 500 the Tarefa screen passes for Observação.
        assertEquals(500, intent.getIntExtra("tipo", 0));
        assertEquals(HOJE, intent.getStringExtra("data_acont"));
        assertEquals("PT411000003", intent.getStringExtra("animal"));
        // The animal's tipo 1000 row in the local planos table gives the id that must arrive as
        // tp1000_id.
        String id = FormSteps.row(procurar, "SELECT _id FROM planos WHERE tipo = 1000 AND animal = 'PT411000003'").get("_id");
        assertEquals(Long.parseLong(id), intent.getLongExtra("tp1000_id", -1));
        // Bovinos is passed on as the species list [1], as on the Tarefa screen.
        assertEquals(List.of(1), intent.getIntegerArrayListExtra("especies"));
        assertTrue(intent.getBooleanExtra("via_tarefa_manual", false));
        // The search finishes itself once the form is started.
        assertTrue(procurar.isFinishing());
    }

    /**
     * The menu turns the search from animals to holdings, which lists those with animals unless
     * all are asked for; a holding's row opens the form of the holding, with no animal.
     */
    @Test
    public void theSearchTurnsToHoldingsWithAnimalsOrAllAndOpensTheFormOfAHolding() throws Exception {
        // A second "Herdade" holding for jsilva that appears only when all breeders are listed.
        server.adicionar("criadores_user", Map.of("nif", "504567890", "expl", "PT44DD", "nome", "Herdade Vazia", "enti", "ENT1"), "jsilva");
        TarefaProcurar procurar = FormSteps.procurar(App.loggedInWithHerds("jsilva", "campo123"), "Bovinos", "Observação");
        assertEquals(procurar.getString(R.string.procurar_animais), procurar.getTitle().toString());
        // No animal matches "Herdade", so pesquisar waits only for a total of 0.
        pesquisar(procurar, "Herdade", 0);

        Dispositivo.tocar(procurar, R.id.procurar_por_animais);
        assertEquals(procurar.getString(R.string.procurar_criadores), procurar.getTitle().toString());
        RecyclerView resultados = pesquisar(procurar, "Herdade", 1);
        assertTrue(Aparelho.textos(resultados), Aparelho.textos(resultados).contains("Monte Novo"));
        // The first tap lists every breeder (toast ver_todos_os_criadores, 2 rows); the second
        // goes back to those with animals (1 row).
        Dispositivo.tocar(procurar, R.id.filtrar_criador_com_animais);
        assertEquals(procurar.getString(R.string.ver_todos_os_criadores), ShadowToast.getTextOfLatestToast());
        Aparelho.esperar(() -> resultados.getChildCount() == 2);
        Dispositivo.tocar(procurar, R.id.filtrar_criador_com_animais);
        Aparelho.esperar(() -> resultados.getChildCount() == 1);

        Aparelho.filhoCom(resultados, "Monte Novo").findViewById(R.id.row).performClick();
        Intent intent = shadowOf(procurar).getNextStartedActivity();
        assertEquals("501234567", intent.getStringExtra("criador"));
        assertEquals("PT11AA", intent.getStringExtra("expl"));
        // A holding's row passes an empty animal and tp1000_id 0, unlike an animal's row.
        assertEquals("", intent.getStringExtra("animal"));
        assertEquals(0L, intent.getLongExtra("tp1000_id", -1));
    }

    /**
     * An animal outside the action's age limit is not opened (its card is, from the warning); one
     * that left its holding is opened once the user confirms.
     */
    @Test
    public void anAnimalOverTheAgeLimitOrThatLeftIsNotOpenedAtOnce() throws Exception {
        // Adds the action Desmame, id 502, with idade_max 24; the warning below quotes that 24.
        server.adicionar("parametros_user", Map.of("id", 502, "titulo", "Desmame", "tipo", "", "tabs", "Desmame",
                "tab_inicial", 0, "pode_eliminar", 1, "especies", "", "idade_max", 24, "tcampo1", "Peso"));
        // Born six months ago, so for this animal only its exit date is expected to raise a
        // warning.
        String nascida = LocalDate.parse(HOJE).minusMonths(6).toString();
        // the herd gives the exit date of an animal of project ia in campo78
        server.adicionar("planos_user", Map.of("criador", "501234567", "expl", "PT11AA", "tipo", 1000, "animal", "PT411000009",
                "campo1", "PT411000009", "campo4", "Vendida", "campo5", nascida, "campo7", "F", "campo78", "2025-06-01"));
        TarefaProcurar procurar = FormSteps.procurar(App.loggedInWithHerds("jsilva", "campo123"), "Bovinos", "Desmame");

        // Estrela is expected to exceed the limit; the message is matched on the string formatted
        // with 24 and an empty second argument, trimmed, so the second argument's text does not
        // affect the match.
        pesquisar(procurar, "Estrela", 1).getChildAt(0).findViewById(R.id.row).performClick();
        FormSteps.idle();
        assertTrue(FormSteps.dialogMessage(), FormSteps.dialogMessage().contains(
                procurar.getString(R.string.so_pode_registar_dados_em_animais_com_idade_maxima, 24, "").trim()));
        // The neutral button opens the animal's card instead of the form, and nothing is started.
        Aparelho.premir(DialogInterface.BUTTON_NEUTRAL);
        AnimalFragment cartao = (AnimalFragment) procurar.getSupportFragmentManager().findFragmentById(R.id.animalInfo);
        assertTrue(Aparelho.textos(cartao.getView()), Aparelho.textos(cartao.getView()).contains("Estrela"));
        assertNull(shadowOf(procurar).getNextStartedActivity());
        procurar.onBackPressed();

        // Searching by mark finds the animal added above, whose campo78 holds an exit date.
        pesquisar(procurar, "PT411000009", 1).getChildAt(0).findViewById(R.id.row).performClick();
        FormSteps.idle();
        // The message is the resource text, a space, then the exit date exactly as stored.
        assertEquals(procurar.getString(R.string.este_animal_tem_data_de_saida) + " 2025-06-01", FormSteps.dialogMessage());
        assertNull(shadowOf(procurar).getNextStartedActivity());
        // Confirming starts the form for that animal despite its exit date.
        Aparelho.premir(DialogInterface.BUTTON_POSITIVE);
        assertEquals("PT411000009", shadowOf(procurar).getNextStartedActivity().getStringExtra("animal"));
    }

    /** Types the text in the search and waits for the number of rows. */
    private static RecyclerView pesquisar(TarefaProcurar procurar, String texto, int linhas) throws Exception {
        ((EditText) procurar.findViewById(R.id.pesquisa)).setText(texto);
        RecyclerView resultados = procurar.findViewById(R.id.resultados);
        // The expected total line is the resource formatted with the row count, e.g. 1 for a
        // single match.
        String total = procurar.getString(R.string.total_resultados, linhas);
        // When linhas is 0 only the total line is awaited, since there are no rows to count.
        Aparelho.esperar(() -> total.equals(((TextView) procurar.findViewById(R.id.total_resultados)).getText().toString())
                && (linhas == 0 || resultados.getChildCount() == linhas));
        return resultados;
    }
}
