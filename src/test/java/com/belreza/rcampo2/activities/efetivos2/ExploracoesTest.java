/*
 * Tests the swipe actions of a row in the herds browser's holdings step. Each test opens the
 * browser with EfetivosTest.abrir, waits with passo for the two-holding step, drags one row open
 * with abrirLinha and taps one of its buttons. The call test reads the intent that was started.
 * The sync test adds an animal on the test server after login, then checks the toast, the row's
 * count and the local tables.
 */
package com.belreza.rcampo2.activities.efetivos2;

import static com.belreza.rcampo2.activities.efetivos2.EfetivosTest.abrir;
import static com.belreza.rcampo2.activities.efetivos2.EfetivosTest.animal;
import static com.belreza.rcampo2.activities.efetivos2.EfetivosTest.passo;
import static com.belreza.rcampo2.activities.registos.Aparelho.arrastar;
import static com.belreza.rcampo2.activities.registos.Aparelho.esperar;
import static com.belreza.rcampo2.activities.registos.Aparelho.filhoCom;
import static com.belreza.rcampo2.activities.registos.Aparelho.textos;
import static com.belreza.rcampo2.activities.registos.Aparelho.tocar;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.App;
import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;


/**
 * The actions of a row of the herds browser's holdings: swiped open, it calls the breeder or
 * syncs that holding's herd.
 */
public class ExploracoesTest extends ComApp {

    @Test
    public void telefonarCallsTheHoldingsPhone() throws Exception {
        Efetivos efetivos = abrir(App.loggedInWithHerds("mferreira", "vitela61"));
        RecyclerView lista = passo(efetivos, "Explorações", 2);
        // The button is looked up inside the dragged row, so the tap reaches that holding's action
        // and not another row's.
        tocar(lista, abrirLinha(lista, "Quinta da Ribeira").findViewById(R.id.telefonar));

        // The row places the call at once: unlike Criadores.call it asks for no CALL_PHONE grant.
        Intent chamada = shadowOf(efetivos).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, chamada.getAction());
        assertEquals("tel:912000002", chamada.getDataString());
    }

    @Test
    public void sincronizarEfetivoBringsTheHoldingsNewAnimals() throws Exception {
        Efetivos efetivos = abrir(App.loggedInWithHerds("mferreira", "vitela61"));
        RecyclerView lista = passo(efetivos, "Explorações", 2);
        // A calf born at Quinta da Ribeira after the login's sync.
        server.adicionar("planos_user", animal("PT422000010", "940000000010010", "Bezerra", "1", "ALT", ""));

        // The animal was added on the server after the login's sync, so only this per-holding sync
        // can bring it into the device.
        tocar(lista, abrirLinha(lista, "Quinta da Ribeira").findViewById(R.id.sinc_efetivo));
        esperar(() -> efetivos.getString(R.string.o_efetivo_foi_atualizado).equals(ShadowToast.getTextOfLatestToast()));
        // The row's count text goes from 3 to 4, because animal() places the new calf at holding
        // 502345678/PT22BB.
        esperar(() -> textos(filhoCom(lista, "Quinta da Ribeira")).contains("\n4\n"));
        assertEquals(4, User.instance(efetivos).getDatabase().singleAsInt(
                "SELECT total_animais FROM criadores WHERE nif = '502345678' AND expl = 'PT22BB'"));
        // The new animal itself must be stored in planos with its name, not only counted in
        // criadores.
        assertEquals(1, User.instance(efetivos).getDatabase().singleAsInt(
                "SELECT COUNT(*) FROM planos WHERE tipo = 1000 AND animal = 'PT422000010' AND campo4 = 'Bezerra'"));
    }

    /** The holding's row dragged to the left, so its actions show. */
    private static View abrirLinha(RecyclerView lista, String nome) {
        View linha = filhoCom(lista, nome);
        // Drags along the row's vertical middle from x = width - 20 to x = 20. For a row 400 wide
        // that is from 380 to 20, almost the whole row leftwards.
        arrastar(lista, linha, linha.getWidth() - 20, linha.getHeight() / 2f, 20, linha.getHeight() / 2f);
        return linha;
    }
}
