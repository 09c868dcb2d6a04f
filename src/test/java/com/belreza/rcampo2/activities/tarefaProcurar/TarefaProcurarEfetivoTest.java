/*
 * Robolectric tests of the herd sync button on a breeder row of TarefaProcurar, run against the
 * fake server and local database that ComApp provides. Both tests reach the list through
 * criadores, which opens the animal search for Bovinos, turns it to breeders, widens it to all
 * breeders, types "Herdade" and waits for a given number of rows. The first test taps a row's sync
 * button and checks the request sent, the two local tables and the row's new text. The second
 * checks the toasts for a herd already current and for a holding with no herd, and that both rows
 * stay.
 */
package com.belreza.rcampo2.activities.tarefaProcurar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.App;
import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Dispositivo;
import com.belreza.rcampo2.activities.Index;
import com.belreza.rcampo2.activities.devicesManager.LeitorDeChipsTest;
import com.belreza.rcampo2.activities.formulario.FormSteps;
import com.belreza.rcampo2.activities.registos.Aparelho;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** A holding's herd synced from its row in the search of breeders. */
public class TarefaProcurarEfetivoTest extends ComApp {

    @Test
    public void aHoldingsHerdIsSyncedFromItsRow() throws Exception {
        // Plain login, unlike loggedInWithHerds in the next test, so the single row starts at 0
        // animals with the not-yet-synced line.
        RecyclerView resultados = criadores(App.loggedIn("jsilva", "campo123"), 1);
        // The list's context is the activity itself; the cast lets the test read its strings and
        // query its database.
        TarefaProcurar procurar = (TarefaProcurar) resultados.getContext();
        View linha = resultados.getChildAt(0);
        assertEquals("0", ((TextView) linha.findViewById(R.id.valor)).getText().toString());
        assertEquals(procurar.getString(R.string.efetivo_por_sincronizar), ((TextView) linha.findViewById(R.id.linha3)).getText().toString());

        // Clearing the recorded requests first means the match checked below can only come from
        // this tap.
        server.clearReceived();
        linha.findViewById(R.id.sinc_efetivo).performClick();
        // The sync finishes off the UI thread, so the test polls until the count reads 4, fetching
        // the first child again on every poll instead of reusing linha.
        Aparelho.esperar(() -> "4".equals(((TextView) resultados.getChildAt(0).findViewById(R.id.valor)).getText().toString()));
        assertTrue(server.received().stream().anyMatch(r -> "efetivo".equals(r.tabela()) && "PT11AA".equals(r.fields().get("expl"))));
        // After the sync, the local planos table holds 4 rows of tipo 1000 for breeder 501234567
        // and holding PT11AA, and the holding's total_animais in criadores is the same 4, matching
        // the count the row shows.
        assertEquals("4", FormSteps.row(procurar, "SELECT COUNT(*) AS n FROM planos WHERE tipo = 1000 AND criador = '501234567' AND expl = 'PT11AA'").get("n"));
        assertEquals("4", FormSteps.row(procurar, "SELECT total_animais FROM criadores WHERE nif = '501234567' AND expl = 'PT11AA'").get("total_animais"));
        // Only requires the third line to differ from the not-synced text; its new wording is not
        // fixed, and a failure prints it.
        String verificado = ((TextView) resultados.getChildAt(0).findViewById(R.id.linha3)).getText().toString();
        assertTrue(verificado, !verificado.equals(procurar.getString(R.string.efetivo_por_sincronizar)));
    }

    /** A herd already up to date, and a holding the server has no herd for: each is told, the row stays. */
    @Test
    public void anUnchangedOrMissingHerdIsReportedAndTheRowKept() throws Exception {
        // A second "Herdade" holding for jsilva that the server has no herd for, so the widened
        // search lists 2 rows.
        server.adicionar("criadores_user", Map.of("nif", "504567890", "expl", "PT44DD", "nome", "Herdade Vazia", "enti", "ENT1"), "jsilva");
        RecyclerView resultados = criadores(App.loggedInWithHerds("jsilva", "campo123"), 2);
        TarefaProcurar procurar = (TarefaProcurar) resultados.getContext();

        // Monte Novo's herd came with loggedInWithHerds; syncing it is expected to answer up to
        // date and leave its count at 4.
        Aparelho.filhoCom(resultados, "Monte Novo").findViewById(R.id.sinc_efetivo).performClick();
        Aparelho.esperar(() -> procurar.getString(R.string.o_efetivo_esta_atualizado).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("4", ((TextView) Aparelho.filhoCom(resultados, "Monte Novo").findViewById(R.id.valor)).getText().toString());

        // filhoCom matches a row by text it contains, so "Vazia" finds "Herdade Vazia" wherever it
        // sits in the list.
        Aparelho.filhoCom(resultados, "Vazia").findViewById(R.id.sinc_efetivo).performClick();
        Aparelho.esperar(() -> procurar.getString(R.string.nao_foi_encontrado_efetivo_para_sincronizar).equals(ShadowToast.getTextOfLatestToast()));
        // The row is looked up again after the sync; it still shows 0 animals and the not-synced
        // line.
        View vazia = Aparelho.filhoCom(resultados, "Vazia");
        assertEquals("0", ((TextView) vazia.findViewById(R.id.valor)).getText().toString());
        assertEquals(procurar.getString(R.string.efetivo_por_sincronizar), ((TextView) vazia.findViewById(R.id.linha3)).getText().toString());
    }

    /**
     * Index > Tarefa (Bovinos) > the animal search turned to the breeders, all of them and not
     * only those with animals, searched for "Herdade"; returns the list once it shows the rows.
     */
    private static RecyclerView criadores(Index index, int linhas) throws Exception {
        // Order matters: the first tap turns the search to breeders, the second widens it past
        // those with animals, and only then is the text typed.
        TarefaProcurar procurar = FormSteps.procurar(index, "Bovinos", "Observação");
        Dispositivo.tocar(procurar, R.id.procurar_por_animais);
        Dispositivo.tocar(procurar, R.id.filtrar_criador_com_animais);
        ((EditText) procurar.findViewById(R.id.pesquisa)).setText("Herdade");
        RecyclerView resultados = procurar.findViewById(R.id.resultados);
        // Returns only once exactly linhas rows are laid out, so callers can read rows by index at
        // once.
        Aparelho.esperar(() -> resultados.getChildCount() == linhas);
        return resultados;
    }
}
