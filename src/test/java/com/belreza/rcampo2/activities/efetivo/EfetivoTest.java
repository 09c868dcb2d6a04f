/*
 * Tests the herd screen Efetivo, opened from a holding's row in Criadores. Its table must list
 * only that holding's animals, a tapped row must show the animal's card, and the search box
 * narrows the rows. abrirEfetivo opens the screen and waits until loading is over. The private
 * helpers read the table through the texts of its child views, and tocar taps a cell with real
 * touch events.
 */
package com.belreza.rcampo2.activities.efetivo;

import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.App;
import static com.belreza.rcampo2.activities.formulario.FormSteps.idle;
import static com.belreza.rcampo2.activities.formulario.FormSteps.next;
import static com.belreza.rcampo2.activities.formulario.FormSteps.poll;
import static com.belreza.rcampo2.activities.formulario.FormSteps.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.Index;
import com.belreza.rcampo2.activities.criadores.Criadores;

import org.junit.Test;

import java.util.List;

import stubs.host.Start;

/**
 * From a holding's row in Criadores, "ver efetivo" shows the holding's herd in a table, and a
 * row of it opens the animal's card.
 */
public class EfetivoTest extends ComApp {

    @Test
    public void theHerdOfAHoldingIsShownAndARowOpensTheAnimalCard() throws Exception {
        Index index = App.loggedInWithHerds("jsilva", "campo123");
        Efetivo efetivo = abrirEfetivo(index, "Herdade do Monte Novo");
        ViewGroup tabela = efetivo.findViewById(R.id.listagem);

        // texts collects every text shown in the table, so one list covers all its columns.
        List<String> mostrados = texts(tabela);
        for (String sia : new String[]{"PT411000001", "PT411000002", "PT411000003", "PT411000004"}) {
            assertTrue(sia + " not in " + mostrados, mostrados.contains(sia));
        }
        // PT422000001 is an animal outside this holding and must not be listed.
        assertTrue(mostrados.toString(), !mostrados.contains("PT422000001"));

        // The tap is sent as touch events to the table itself at the cell's centre, so the table's
        // own touch handling decides which row was hit.
        tocar(tabela, celula(tabela, "PT411000003"));
        idle();
        View cartao = efetivo.findViewById(R.id.animalInfo);
        assertTrue(texts(cartao).toString(), texts(cartao).contains("Mimosa"));
    }

    @Test
    public void theSearchKeepsTheAnimalsInWhichEveryWordIsShown() throws Exception {
        Index index = App.loggedInWithHerds("jsilva", "campo123");
        Efetivo efetivo = abrirEfetivo(index, "Herdade do Monte Novo");
        TextView pesquisa = efetivo.findViewById(R.id.pesquisa);
        TextView total = efetivo.findViewById(R.id.total);
        ViewGroup tabela = efetivo.findViewById(R.id.listagem);

        // Each word in some column, whatever the case: a female born in 2019.
        pesquisa.setText("f 2019");
        idle();
        assertEquals(List.of("PT411000001"), sias(tabela));
        // The total line joins the herd size, 4, and the number found, 1, with three spaces.
        assertEquals(efetivo.getString(R.string.total_animais, 4) + "   " + efetivo.getString(R.string.total_encontrados, 1), total.getText().toString());

        // "MIMOSA" in capitals still finds Mimosa, so the match ignores case.
        pesquisa.setText("MIMOSA");
        idle();
        assertEquals(List.of("PT411000003"), sias(tabela));

        // Trovão is the only male, and no column of his shows "2019".
        pesquisa.setText("trovão 2019");
        idle();
        assertEquals(List.of(), sias(tabela));
        assertEquals(efetivo.getString(R.string.nao_foram_encontrados_resultados), ((TextView) efetivo.findViewById(R.id.info)).getText().toString());

        // Clearing the search brings back all 4 animals.
        pesquisa.setText("");
        idle();
        assertEquals(4, sias(tabela).size());
    }

    /** Criadores > the holding's "Ver efetivo", once its herd is on screen. */
    private static Efetivo abrirEfetivo(Index index, String exploracao) throws Exception {
        Criadores criadores = next(index, R.id.criadoresBtn, Criadores.class);
        RecyclerView lista = criadores.findViewById(R.id.resultados);
        // poll retries linhaDe until a row with the holding's name appears or 10000 ms pass, then
        // taps that row's "ver efetivo" item.
        poll(() -> linhaDe(lista, exploracao), 10000).findViewById(R.id.formularioMenuItemVerEfetivo).performClick();
        Intent intent = Start.waitForNextActivity(criadores, 10000);
        Efetivo efetivo = (Efetivo) Start.run(intent, Efetivo.class);
        // The lambda returns null while loading is visible, so poll keeps waiting, and it returns
        // true once the view is GONE.
        poll(() -> efetivo.findViewById(R.id.loading).getVisibility() == View.GONE ? true : null, 10000);
        return efetivo;
    }

    /** The SIAs the table shows, top to bottom. */
    private static List<String> sias(ViewGroup tabela) {
        List<String> out = new java.util.ArrayList<>();
        // Only texts that are PT followed by exactly 9 digits are kept. For example, "PT411000003"
        // is kept and "Mimosa" or a year is dropped.
        for (String t : texts(tabela)) if (t.matches("PT\\d{9}")) out.add(t);
        return out;
    }

    /**
     * linhaDe returns null instead of failing, so poll can retry. It only searches rows the
     * RecyclerView currently has as children.
     */
    private static View linhaDe(RecyclerView lista, String nome) {
        for (int i = 0; i < lista.getChildCount(); i++) {
            if (texts(lista.getChildAt(i)).contains(nome)) return lista.getChildAt(i);
        }
        return null;
    }

    /** The table cell (a direct child of the table) that shows the text. */
    private static View celula(ViewGroup tabela, String texto) {
        for (int i = 0; i < tabela.getChildCount(); i++) {
            if (texts(tabela.getChildAt(i)).contains(texto)) return tabela.getChildAt(i);
        }
        // The test fails with the missing text named, instead of tapping nothing.
        throw new AssertionError("the table shows no " + texto);
    }

    /** A finger tap in the middle of the cell. */
    private static void tocar(ViewGroup tabela, View celula) {
        // getLeft and getTop are relative to the parent, which is the table, so x and y are the
        // cell's centre in the table's coordinates.
        float x = celula.getLeft() + celula.getWidth() / 2f, y = celula.getTop() + celula.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The down and up events share a position and are 50 ms apart, which makes a short tap.
        // Both are recycled after dispatch because obtain takes them from a pool.
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        tabela.dispatchTouchEvent(down);
        tabela.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }
}
