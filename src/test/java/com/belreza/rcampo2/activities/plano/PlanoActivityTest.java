/*
 * Checks the plan sheet that PlanoActivity shows for a day's plan. planearTresVacas seeds the
 * server with three plans for today, deliberately out of order. The user then logs in with herd
 * sync. abrirFicha goes from the home screen through PlanosActivity to the sheet and waits for the
 * table. linhas rebuilds the table's rows from the cell positions. The tests compare those rows,
 * the header texts and the form intent the menu starts. They also compare the background colours
 * that mark animals with and without a done record.
 */
package com.belreza.rcampo2.activities.plano;

import static com.belreza.rcampo2.activities.registos.Aparelho.esperar;
import static com.belreza.rcampo2.activities.registos.Aparelho.filhoCom;
import static com.belreza.rcampo2.activities.registos.Aparelho.textos;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.App;
import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Dispositivo;
import com.belreza.rcampo2.activities.Index;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.activities.planos.PlanosActivity;
import com.belreza.rcampo2.activities.planos.PlanosActivityTest;
import com.belreza.rcampo2.activities.registos.Aparelho;
import com.cleveroad.adaptivetablelayout.AdaptiveTableLayout;

import org.junit.Test;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import stubs.host.Start;

/** The plan sheet, a table of the plan's animals, opened from the plans list. */
public class PlanoActivityTest extends ComApp {

    @Test
    public void thePlanSheetTablesThePlannedAnimalsAndOpensTheForm() throws Exception {
        // LocalDate.toString gives the ISO yyyy-MM-dd form, which is the same text used to find
        // the plan in the list and expected as data_acont.
        String hoje = LocalDate.now().toString();
        // The plans must be on the server before login so that the login's sync brings them down.
        planearTresVacas();

        // Logging in with "sincronizar efetivos" ticked brings the herds (the tipo 1000 rows).
        Index home = App.loggedInWithHerds("jsilva", "campo123");
        // The sheet is returned only after its table has cells, so the reads below see a laid-out
        // table.
        PlanoActivity ficha = abrirFicha(home, hoje);
        AdaptiveTableLayout tabela = ficha.findViewById(R.id.listagem);

        // The header row holds the "monitor" columns of tipo 710, then one row per planned
        // animal, in the vertical order configured (house number).
        List<String> linhas = linhas(tabela);
        // Though planned as …002, …001, …003, the rows come out sorted by house number 22, 31, 40,
        // so the sheet orders them itself.
        assertEquals(List.of(
                "Nº casa | Animal | Nome",
                "22 | PT411000001 | Estrela",
                "31 | PT411000002 | Bonita",
                "40 | PT411000003 | Mimosa"), linhas);
        assertEquals("Herdade do Monte Novo", ((TextView) ficha.findViewById(R.id.fichaCriador)).getText().toString());
        // The count of three covers every seeded plan row.
        assertEquals(ficha.getString(R.string.total_animais, 3), ((TextView) ficha.findViewById(R.id.fichaData)).getText().toString());

        // The menu opens the plan's form.
        Dispositivo.tocar(ficha, R.id.form_plano);
        // The intent is only recorded, not run, so its extras can be checked directly.
        Intent formulario = shadowOf(ficha).getNextStartedActivity();
        assertNotNull(formulario);
        assertEquals(Formulario.class.getName(), formulario.getComponent().getClassName());
        // The extras carry the plan's criador, expl, tipo and day, which the form needs to open on
        // this plan.
        assertEquals("501234567", formulario.getStringExtra("criador"));
        assertEquals("PT11AA", formulario.getStringExtra("expl"));
        assertEquals(710, formulario.getIntExtra("tipo", 0));
        assertEquals(hoje, formulario.getStringExtra("data_acont"));
    }

    /** Animals whose record of the plan is done show plain; those still to do are marked. */
    @Test
    public void thePlanSheetMarksTheAnimalsStillToDo() throws Exception {
        String hoje = LocalDate.now().toString();
        planearTresVacas();
        Index home = App.loggedInWithHerds("jsilva", "campo123");
        // Records a done 710 entry for the first cow on today's date, so only that animal should
        // lose the "still to do" colour.
        Aparelho.registo(home, 710, "501234567", "PT11AA", "PT411000001", hoje, "campo74", "1");
        PlanoActivity ficha = abrirFicha(home, hoje);
        AdaptiveTableLayout tabela = ficha.findViewById(R.id.listagem);

        Map<String, Integer> cores = new TreeMap<>();
        for (int i = 0; i < tabela.getChildCount(); i++) {
            View celula = tabela.getChildAt(i);
            String texto = ((TextView) celula.findViewById(R.id.text)).getText().toString();
            // Only the animal column's cells start with "PT411". Their colour is read from the
            // holder's ColorDrawable background.
            if (texto.startsWith("PT411")) cores.put(texto, ((ColorDrawable) celula.findViewById(R.id.holder).getBackground()).getColor());
        }
        // Done animals show plain white, and animals still to do use the table_not_view colour.
        int branco = ficha.getResources().getColor(R.color.white), porFazer = ficha.getResources().getColor(R.color.table_not_view);
        assertEquals(Map.of("PT411000001", branco, "PT411000002", porFazer, "PT411000003", porFazer), cores);
    }

    /** Today's 710 plan of PT11AA's three cows, listed out of order. */
    private void planearTresVacas() {
        // Seeded out of order on purpose, so the row order asserted in the first test cannot come
        // from insertion order.
        for (String animal : new String[]{"PT411000002", "PT411000001", "PT411000003"}) {
            // Each plan is added to the server's planos_user table for that user, with today's
            // date.
            server.adicionar("planos_user", PlanosActivityTest.plano("501234567", "PT11AA", 710, animal, LocalDate.now()), "jsilva");
        }
    }

    /** Planos > the plan of that day > its sheet, once its table is laid out. */
    private static PlanoActivity abrirFicha(Index home, String dia) throws Exception {
        // The plans button starts PlanosActivity, which is then run once it is queued.
        home.findViewById(R.id.planosBtn).performClick();
        PlanosActivity planos = (PlanosActivity) Start.run(Start.waitForNextActivity(home, 10000), PlanosActivity.class);
        RecyclerView lista = planos.findViewById(R.id.lista);
        // The list fills in asynchronously, so the wait lasts until it is visible and one of its
        // rows shows the day's text.
        esperar(() -> lista.getVisibility() == View.VISIBLE && textos(lista).contains(dia));
        filhoCom(lista, dia).findViewById(R.id.plano).performClick();
        // Tapping the row queues the sheet's intent, which is run here as PlanoActivity.
        PlanoActivity ficha = (PlanoActivity) Start.run(shadowOf(planos).getNextStartedActivity(), PlanoActivity.class);
        AdaptiveTableLayout tabela = ficha.findViewById(R.id.listagem);
        // The table lays out its cells later than onCreate, so an empty table is not yet ready to
        // read.
        esperar(() -> tabela.getChildCount() > 0);
        return ficha;
    }

    /** The table's cells as laid out on screen: one line per row, cells left to right. */
    private static List<String> linhas(AdaptiveTableLayout tabela) {
        // Outer key is a cell's top and inner key its left, so iterating gives rows top to bottom
        // and cells left to right.
        TreeMap<Integer, TreeMap<Integer, String>> celulas = new TreeMap<>();
        for (int i = 0; i < tabela.getChildCount(); i++) {
            View celula = tabela.getChildAt(i);
            TextView texto = celula.findViewById(R.id.text);
            // Cells sharing a top edge fall into the same row. A second cell at the same top and
            // left would overwrite the first.
            celulas.computeIfAbsent(celula.getTop(), k -> new TreeMap<>()).put(celula.getLeft(), texto.getText().toString());
        }
        List<String> linhas = new ArrayList<>();
        // Each row becomes its cell texts joined by " | ", for example "22 | PT411000001 |
        // Estrela".
        for (TreeMap<Integer, String> linha : celulas.values()) linhas.add(String.join(" | ", linha.values()));
        return linhas;
    }
}
