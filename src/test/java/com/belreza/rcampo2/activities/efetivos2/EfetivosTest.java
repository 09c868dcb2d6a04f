package com.belreza.rcampo2.activities.efetivos2;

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
import com.belreza.rcampo2.activities.formularioCriarNovoAnimal.FormularioCriarNovoAnimal;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.host.Start;

/**
 * The herds browser of project eexpl (Index > "Efetivo"). By holding it steps from species
 * to holdings, groups and animals; the menu switches to the view by species and groups of all
 * holdings, shows every group or closes the screen, and a tapped animal opens its card. For
 * the sheep or goats of a holding, criar_novo_animal opens the new-animal form.
 */
public class EfetivosTest extends ComApp {

    @Test
    public void aHoldingsGroupListsItsAnimalsAndATapOpensTheCard() throws Exception {
        Efetivos efetivos = abrir(App.loggedInWithHerds("mferreira", "vitela61"));
        // One species only (Bovinos): it is chosen at once and the holdings are listed.
        RecyclerView exploracoes = passo(efetivos, "Explorações", 2);
        assertTrue(textos(exploracoes), textos(filhoCom(exploracoes, "Quinta da Ribeira")).contains("\n3\n"));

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
        // New animals are made for sheep and goats only.
        assertFalse(Dispositivo.menu(efetivos).findItem(R.id.criar_novo_animal).isVisible());

        tocar(animais, filhoCom(animais, "PT422000003"));
        View cartao = efetivos.findViewById(R.id.animalInfo);
        esperar(() -> textos(cartao).contains("Valente"));

        // Back closes the card, then steps back to the groups.
        efetivos.onBackPressed();
        esperar(() -> !textos(cartao).contains("Valente"));
        efetivos.onBackPressed();
        passo(efetivos, "Grupos", 3);
    }

    @Test
    public void modoSwitchesToAllHoldingsAndIsKeptForTheNextVisit() throws Exception {
        Index home = App.loggedInWithHerds("mferreira", "vitela61");
        Efetivos efetivos = abrir(home);
        passo(efetivos, "Explorações", 2);
        assertEquals("Animais", Dispositivo.menu(efetivos).findItem(R.id.modo).getTitle().toString());

        // By species and groups: the groups of both holdings.
        Dispositivo.tocar(efetivos, R.id.modo);
        assertEquals("Lista de animais", ShadowToast.getTextOfLatestToast());
        RecyclerView grupos = passo(efetivos, "Grupos", 3);
        assertEquals("Todos\n7 Animais\nSem grupo\n5 Animais\nGrupo Lote Norte\n2 Animais\n", textos(grupos));
        assertEquals("Explorações", Dispositivo.menu(efetivos).findItem(R.id.modo).getTitle().toString());

        Dispositivo.tocar(efetivos, R.id.fechar);
        assertTrue(efetivos.isFinishing());

        // The next visit opens in that mode, and modo goes round to the holdings again.
        Efetivos outra = abrir(home);
        passo(outra, "Grupos", 3);
        Dispositivo.tocar(outra, R.id.modo);
        assertEquals("Agrupado por explorações", ShadowToast.getTextOfLatestToast());
        passo(outra, "Explorações", 2);
    }

    @Test
    public void theSearchNarrowsEachStep() throws Exception {
        // An animal of Quinta da Ribeira that has left it (eexpl keeps the exit date in campo77).
        server.adicionar("planos_user", animal("PT422000009", "940000000009009", "Fugida", "1", "ALT", "2025-06-01"));
        Efetivos efetivos = abrir(App.loggedInWithHerds("mferreira", "vitela61"));
        TextView pesquisa = efetivos.findViewById(R.id.pesquisa);
        passo(efetivos, "Explorações", 2);

        // Holdings by name, NIF or mark, whatever the case.
        pesquisa.setText("RIBEIRA");
        esperar(() -> lista(efetivos).getChildCount() == 1);
        assertEquals("Total existentes: 2", texto(efetivos, R.id.totalRegistos));
        assertEquals("Total encontrados: 1", texto(efetivos, R.id.totalEncontrados));
        tocar(lista(efetivos), filhoCom(lista(efetivos), "Quinta da Ribeira"));

        // Groups by their name, too; a search that found the group is not applied to its animals.
        RecyclerView grupos = passo(efetivos, "Grupos", 3);
        pesquisa.setText("norte");
        esperar(() -> grupos.getChildCount() == 1);
        tocar(grupos, filhoCom(grupos, "Lote Norte"));
        passo(efetivos, "Grupo Lote Norte", 2);
        efetivos.onBackPressed();
        RecyclerView todos = passo(efetivos, "Grupos", 3);
        tocar(todos, filhoCom(todos, "Todos"));

        // Animals by name, the end of the chip, or the breed; one that left only by its exact SIA.
        RecyclerView animais = passo(efetivos, "Todos os grupos", 3);
        for (String[] caso : new String[][]{{"castanha", "PT422000001"}, {"5002", "PT422000002"}, {"mertolenga", "PT422000002"},
                {"PT422000009", "PT422000009"}}) {
            pesquisa.setText(caso[0]);
            esperar(() -> animais.getAdapter().getItemCount() == 1 && textos(animais).contains(caso[1]));
        }
        pesquisa.setText("fugida");
        esperar(() -> animais.getAdapter().getItemCount() == 0);
        // A quote is taken as text.
        pesquisa.setText("o'neil");
        esperar(() -> "Total encontrados: 0".equals(texto(efetivos, R.id.totalEncontrados)));
    }

    @Test
    public void criarNovoAnimalOpensTheFormForTheHoldingsSheep() throws Exception {
        // Sheep at both holdings, two of them at Quinta da Ribeira (a step of one row is passed
        // through as soon as its rows are in, so each step here has two).
        server.adicionar("planos_user", animal("PT522000001", "940000000010001", "Merina", "2", "MER", ""));
        server.adicionar("planos_user", animal("PT522000002", "940000000010002", "Lanuda", "2", "MER", ""));
        Map<String, Object> noMonteNovo = animal("PT511000001", "940000000010003", "Churra", "2", "MER", "");
        noMonteNovo.put("criador", "501234567");
        noMonteNovo.put("expl", "PT11AA");
        server.adicionar("planos_user", noMonteNovo);
        Efetivos efetivos = abrir(App.loggedInWithHerds("mferreira", "vitela61"));
        RecyclerView especies = passo(efetivos, "Espécies", 2);
        tocar(especies, filhoCom(especies, "Ovinos"));
        RecyclerView exploracoes = passo(efetivos, "Explorações", 2);
        tocar(exploracoes, filhoCom(exploracoes, "Quinta da Ribeira"));
        RecyclerView grupos = passo(efetivos, "Grupos", 2);
        tocar(grupos, filhoCom(grupos, "Todos"));
        passo(efetivos, "Todos os grupos", 2);

        Dispositivo.tocar(efetivos, R.id.criar_novo_animal);
        ShadowActivity.IntentForResult pedido = shadowOf(efetivos).getNextStartedActivityForResult();
        assertEquals(20, pedido.requestCode);
        Intent formulario = pedido.intent;
        assertEquals(FormularioCriarNovoAnimal.class.getName(), formulario.getComponent().getClassName());
        assertEquals("502345678", formulario.getStringExtra("criador"));
        assertEquals("PT22BB", formulario.getStringExtra("expl"));
        assertEquals("", formulario.getStringExtra("input"));
        assertEquals(List.of(2), formulario.getIntegerArrayListExtra("especies"));
        assertEquals(List.of("campo6"), formulario.getStringArrayListExtra("campos_obrigatorios"));
        assertFalse(Start.run(formulario, FormularioCriarNovoAnimal.class).isFinishing());

        // A search that finds no sheep offers to create it, with the text searched for.
        ((TextView) efetivos.findViewById(R.id.pesquisa)).setText("PT522999");
        TextView criar = (TextView) ((ViewGroup) ((ViewAnimator) efetivos.findViewById(R.id.content)).getCurrentView()).getChildAt(1);
        esperar(() -> criar.getVisibility() == View.VISIBLE);
        criar.performClick();
        assertEquals("PT522999", shadowOf(efetivos).getNextStartedActivityForResult().intent.getStringExtra("input"));
    }

    @Test
    public void aSpeciesChosenAgainListsAllItsHoldingsNotTheEarlierSpeciesOnlyHolding() throws Exception {
        // Sheep at Quinta da Ribeira only: for Ovinos the holdings step has one row.
        server.adicionar("planos_user", animal("PT522000001", "940000000010001", "Merina", "2", "MER", ""));
        Efetivos efetivos = abrir(App.loggedInWithHerds("mferreira", "vitela61"));
        RecyclerView especies = passo(efetivos, "Espécies", 2);
        tocar(especies, filhoCom(especies, "Ovinos"));
        passo(efetivos, "Explorações", 1);

        // Back to the species and on with Bovinos: the holdings step lists both holdings again.
        efetivos.onBackPressed();
        RecyclerView outra = passo(efetivos, "Espécies", 2);
        tocar(outra, filhoCom(outra, "Bovinos"));
        esperar(() -> lista(efetivos).getChildCount() > 0);
        assertEquals("Explorações", String.valueOf(efetivos.getSupportActionBar().getTitle()));
        passo(efetivos, "Explorações", 2);
    }

    private static String texto(Efetivos efetivos, int id) {
        return ((TextView) efetivos.findViewById(id)).getText().toString();
    }

    /** An animal of Quinta da Ribeira as the server sends the herd (exit date in campo77, or ""). */
    static Map<String, Object> animal(String sia, String chip, String nome, String especie, String raca, String saida) {
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("criador", "502345678");
        a.put("expl", "PT22BB");
        a.put("tipo", 1000);
        a.put("animal", sia);
        a.put("campo1", sia);
        a.put("campo2", chip);
        a.put("campo4", nome);
        a.put("campo5", "2021-02-03");
        a.put("campo7", "F");
        a.put("campo21", especie);
        a.put("campo23", raca);
        a.put("campo77", saida);
        return a;
    }

    /** Index > "Efetivo", once the first list is loaded. */
    static Efetivos abrir(Index home) throws Exception {
        home.findViewById(R.id.planosBtn).performClick();
        return (Efetivos) Start.run(Start.waitForNextActivity(home, 10000), Efetivos.class);
    }

    /** Waits for the step with the title and rows given to show; returns its list. */
    static RecyclerView passo(Efetivos efetivos, String titulo, int linhas) throws InterruptedException {
        esperar(() -> titulo.equals(String.valueOf(efetivos.getSupportActionBar().getTitle()))
                && lista(efetivos).getAdapter().getItemCount() == linhas && lista(efetivos).getChildCount() > 0);
        return lista(efetivos);
    }

    /** The list of the step on screen. */
    static RecyclerView lista(Efetivos efetivos) {
        View passo = ((ViewAnimator) efetivos.findViewById(R.id.content)).getCurrentView();
        return (RecyclerView) (passo instanceof RecyclerView ? passo : ((ViewGroup) passo).getChildAt(0));
    }
}
