package com.belreza.rcampo2.activities.criadores;

import static com.belreza.rcampo2.activities.registos.Aparelho.arrastar;
import static com.belreza.rcampo2.activities.registos.Aparelho.esperar;
import static com.belreza.rcampo2.activities.registos.Aparelho.filhoCom;
import static com.belreza.rcampo2.activities.registos.Aparelho.textos;
import static com.belreza.rcampo2.activities.registos.Aparelho.tocar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.App;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.Index;
import com.belreza.rcampo2.activities.animal.AnimalFragment;
import com.belreza.rcampo2.activities.efetivo.Efetivo;
import com.cleveroad.adaptivetablelayout.AdaptiveTableLayout;

import org.junit.Before;
import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.Map;

import stubs.host.Start;

/**
 * C10 from the breeders list: a row (SwipeRevealLayout, ViewBinderHelper) swiped to the left
 * reveals its actions; "ver efetivo" opens the holding's herd table (AdaptiveTableLayout), where a
 * tap on an animal's row opens its card. Unswiped, a tap on the row opens the breeder (C5).
 */
public class CriadoresTest extends ComApp {

    @Test
    public void aSwipedRowRevealsVerEfetivoWhoseTableOpensTheTappedAnimal() throws Exception {
        // The herd table's columns, as the server configures them (monitor / efetivo / 1000).
        server.adicionar("parametros_display_user", coluna(101, "tp1000.animal", "Animal", 0), "jsilva");
        server.adicionar("parametros_display_user", coluna(102, "tp1000.campo4", "Nome", 1), "jsilva");

        Index home = App.loggedInWithHerds("jsilva", "campo123");
        home.findViewById(R.id.criadoresBtn).performClick();
        Criadores criadores = (Criadores) Start.run(Start.waitForNextActivity(home, 10000), Criadores.class);
        RecyclerView lista = criadores.findViewById(R.id.resultados);
        esperar(() -> lista.getChildCount() == 2);
        View linha = filhoCom(lista, "501234567");
        View verEfetivo = linha.findViewById(R.id.formularioMenuItemVerEfetivo);

        // Before the swipe the row's main view covers the actions: a tap there opens the breeder.
        tocar(lista, verEfetivo);
        Intent criador = shadowOf(criadores).getNextStartedActivity();
        assertNotNull(criador);
        assertEquals("com.belreza.rcampo2.activities.criador.Criador", criador.getComponent().getClassName());

        // Dragged to the left, the row opens and the actions show.
        arrastar(lista, linha, linha.getWidth() - 20, linha.getHeight() / 2f, 20, linha.getHeight() / 2f);
        View principal = linha.findViewById(R.id.criador);
        assertTrue("the main view moved left", principal.getLeft() < 0);
        assertTrue("the actions are uncovered", ((View) verEfetivo.getParent()).getLeft() >= principal.getRight());

        // The revealed "ver efetivo" opens the herd of that holding.
        tocar(lista, verEfetivo);
        Intent efetivoIntent = shadowOf(criadores).getNextStartedActivity();
        assertNotNull(efetivoIntent);
        assertEquals(Efetivo.class.getName(), efetivoIntent.getComponent().getClassName());
        assertEquals("501234567", efetivoIntent.getStringExtra("criador"));
        assertEquals("PT11AA", efetivoIntent.getStringExtra("expl"));
        // The action closes the row again.
        assertEquals(0, principal.getLeft());

        Efetivo efetivo = (Efetivo) Start.run(efetivoIntent, Efetivo.class);
        AdaptiveTableLayout tabela = efetivo.findViewById(R.id.listagem);
        esperar(() -> tabela.getChildCount() > 0);
        assertEquals(efetivo.getString(R.string.total_animais, 4), ((TextView) efetivo.findViewById(R.id.total)).getText().toString());

        // A tap on Mimosa's row opens her card.
        View celula = filhoCom(tabela, "Mimosa");
        assertNull(efetivo.fragmentsManager.getAnimalFragment());
        tocar(tabela, celula);
        esperar(() -> efetivo.fragmentsManager.getAnimalFragment() != null
                && efetivo.fragmentsManager.getAnimalFragment().getView() != null);
        AnimalFragment cartao = efetivo.fragmentsManager.getAnimalFragment();
        String texto = textos(cartao.getView());
        assertTrue(texto, texto.contains("PT411000003"));
    }

    private static Map<String, Object> coluna(int id, String campo, String titulo, int ordem) {
        Map<String, Object> linha = new LinkedHashMap<>();
        linha.put("id", id);
        linha.put("id_param", 1000);
        linha.put("tipo_val", "monitor");
        linha.put("campo", campo);
        linha.put("ref", "efetivo");
        linha.put("tamanho", "40");
        linha.put("titulo", titulo);
        linha.put("titulo_estilo", "B");
        linha.put("tipo_dado", "text");
        linha.put("ordem", String.valueOf(ordem));
        linha.put("ordem_vertical", String.valueOf(ordem));
        return linha;
    }

}
