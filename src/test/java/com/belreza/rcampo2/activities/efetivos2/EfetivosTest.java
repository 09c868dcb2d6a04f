package com.belreza.rcampo2.activities.efetivos2;

import static com.belreza.rcampo2.activities.registos.Aparelho.arrastar;
import static com.belreza.rcampo2.activities.registos.Aparelho.esperar;
import static com.belreza.rcampo2.activities.registos.Aparelho.filhoCom;
import static com.belreza.rcampo2.activities.registos.Aparelho.textos;
import static com.belreza.rcampo2.activities.registos.Aparelho.tocar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.App;
import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Dispositivo;
import com.belreza.rcampo2.activities.Index;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Start;

/**
 * C11: the herds browser of project eexpl (Index > "Efetivo"). By holding it steps from species
 * to holdings, groups and animals; the menu switches to the view by species and groups of all
 * holdings, shows every group or closes the screen, and a tapped animal opens its card.
 */
public class EfetivosTest extends ComApp {

    @Test
    public void aHoldingsGroupListsItsAnimalsAndATapOpensTheCard() throws Exception {
        Efetivos efetivos = abrir(App.loggedInWithHerds("mferreira", "vitela61"));
        // One species only (Bovinos): it is chosen at once and the holdings are listed.
        RecyclerView exploracoes = passo(efetivos, "Explorações", 2);
        assertTrue(textos(exploracoes), textos(filhoCom(exploracoes, "Quinta da Ribeira")).contains("3\n"));

        tocar(exploracoes, filhoCom(exploracoes, "Quinta da Ribeira"));
        RecyclerView grupos = passo(efetivos, "Grupos", 3);
        assertEquals("Todos\n3 Animais\nSem grupo\n1 Animais\nGrupo Lote Norte\n2 Animais\n", textos(grupos));

        tocar(grupos, filhoCom(grupos, "Lote Norte"));
        RecyclerView animais = passo(efetivos, "Grupo Lote Norte", 2);
        assertFalse(textos(animais).contains("PT422000003"));

        // "Todos" shows the holding's animals of every group.
        Dispositivo.tocar(efetivos, R.id.todos);
        esperar(() -> animais.getAdapter().getItemCount() == 3);
        assertEquals("Todos os grupos", efetivos.getSupportActionBar().getTitle().toString());

        tocar(animais, filhoCom(animais, "PT422000003"));
        View cartao = efetivos.findViewById(R.id.animalInfo);
        esperar(() -> textos(cartao).contains("Valente"));

        // Back closes the card, then steps back to the groups.
        efetivos.onBackPressed();
        esperar(() -> !textos(cartao).contains("Valente"));
        efetivos.onBackPressed();
        passo(efetivos, "Grupos", 3);
    }

    /** Index > "Efetivo", once the first list is loaded. */
    static Efetivos abrir(Index home) throws Exception {
        home.findViewById(R.id.planosBtn).performClick();
        return (Efetivos) Start.run(Start.waitForNextActivity(home, 10000), Efetivos.class);
    }

    /** Waits for the step with the title and rows given to show; returns its list. */
    static RecyclerView passo(Efetivos efetivos, String titulo, int linhas) throws InterruptedException {
        esperar(() -> titulo.equals(String.valueOf(efetivos.getSupportActionBar().getTitle()))
                && lista(efetivos).getAdapter().getItemCount() == linhas && lista(efetivos).getChildCount() == linhas);
        return lista(efetivos);
    }

    /** The list of the step on screen. */
    static RecyclerView lista(Efetivos efetivos) {
        View passo = ((ViewAnimator) efetivos.findViewById(R.id.content)).getCurrentView();
        return (RecyclerView) (passo instanceof RecyclerView ? passo : ((ViewGroup) passo).getChildAt(0));
    }
}
