package com.belreza.rcampo2.activities.criadores;

import static com.belreza.rcampo2.activities.registos.Aparelho.arrastar;
import static com.belreza.rcampo2.activities.registos.Aparelho.esperar;
import static com.belreza.rcampo2.activities.registos.Aparelho.filhoCom;
import static com.belreza.rcampo2.activities.registos.Aparelho.textos;
import static com.belreza.rcampo2.activities.registos.Aparelho.tocar;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.App;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Dispositivo;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.Index;
import com.belreza.rcampo2.activities.animal.AnimalFragment;
import com.belreza.rcampo2.activities.devicesManager.DevicesManagerTest;
import com.belreza.rcampo2.activities.efetivo.Efetivo;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.lib.ui.alphabeticList.AlphabeticList;
import com.belreza.rcampo2.lib.ui.widget.TextBox;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLisbon;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;
import com.cleveroad.adaptivetablelayout.AdaptiveTableLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.host.Start;

/**
 * The breeders list (Index > Criadores): its search, A-Z strip and "with animals" filter, the
 * menu's breeders sync, and the actions a row (SwipeRevealLayout, ViewBinderHelper) swiped to
 * the left reveals: call, sync the herd, new record, and "ver efetivo", which
 * opens the holding's herd table (AdaptiveTableLayout), where a tap on an animal's row opens its
 * card. Unswiped, a tap on the row opens the breeder.
 */
public class CriadoresTest extends ComApp {

    @Test
    public void aSwipedRowRevealsVerEfetivoWhoseTableOpensTheTappedAnimal() throws Exception {
        // The herd table's columns, as the server configures them (monitor / efetivo / 1000).
        server.adicionar("parametros_display_user", coluna(101, "tp1000.animal", "Animal", 0), "jsilva");
        server.adicionar("parametros_display_user", coluna(102, "tp1000.campo4", "Nome", 1), "jsilva");

        Criadores criadores = abrir(App.loggedInWithHerds("jsilva", "campo123"));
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

    /** The search box finds a holding by its name (words in order), NIF, phone and codes. */
    @Test
    public void aPesquisaEncontraPorNomeNifTelefoneECodigos() throws Exception {
        server.adicionar("criadores_user", CASAL_DA_FONTE, "jsilva");
        server.adicionar("planos_user", Map.of("criador", "504567890", "expl", "PT44DD", "tipo", 1000,
                "animal", "PT511000009", "campo1", "PT511000009", "campo21", "1"), "jsilva");
        Criadores criadores = abrir(App.loggedInWithHerds("jsilva", "campo123"));
        RecyclerView lista = criadores.findViewById(R.id.resultados);
        esperar(() -> lista.getAdapter().getItemCount() == 3);

        procurar(criadores, "ribeira", "502345678");
        procurar(criadores, "501234567", "501234567");
        procurar(criadores, "912000002", "502345678");
        procurar(criadores, "CX12", "504567890");
        procurar(criadores, "monte novo", "501234567");
        procurar(criadores, "EXT-9", "504567890");

        // Nothing found: the list gives way to a text that offers to create the breeder.
        ((TextBox) criadores.findViewById(R.id.pesquisa)).setText("zzz");
        TextView info = criadores.findViewById(R.id.info);
        esperar(() -> info.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, lista.getVisibility());
        assertTrue(info.getText().toString().startsWith(criadores.getString(R.string.nao_foram_encontrados_resultados)));
    }

    /**
     * Filters: at first only holdings with animals are listed, until the menu shows them all; a
     * letter of the A-Z strip keeps the names starting with it, and a second tap on it lets go.
     */
    @Test
    public void osFiltrosComAnimaisEPorLetra() throws Exception {
        server.adicionar("criadores_user", CASAL_DA_FONTE, "jsilva");
        Criadores criadores = abrir(App.loggedInWithHerds("jsilva", "campo123"));
        RecyclerView lista = criadores.findViewById(R.id.resultados);
        esperar(() -> lista.getChildCount() == 2);
        assertFalse(textos(lista).contains("504567890"));

        Dispositivo.tocar(criadores, R.id.filtrar_criador_com_animais);
        esperar(() -> lista.getAdapter().getItemCount() == 3);
        assertEquals(criadores.getString(R.string.ver_com_animais),
                Dispositivo.menu(criadores).findItem(R.id.filtrar_criador_com_animais).getTitle().toString());

        AlphabeticList letras = criadores.findViewById(R.id.lista_alfabetica);
        tocar(letras, filhoCom(letras, "Q"));
        esperar(() -> lista.getChildCount() == 1 && textos(lista).contains("502345678"));
        assertEquals(criadores.getString(R.string.a_filtrar_por_letra, "Q"), ShadowToast.getTextOfLatestToast());

        // The filter on again drops the letter; the only "C" has no animals, so nothing is left.
        Dispositivo.tocar(criadores, R.id.filtrar_criador_com_animais);
        esperar(() -> lista.getChildCount() == 2);
        tocar(letras, filhoCom(letras, "C"));
        esperar(() -> lista.getVisibility() == View.GONE);
        tocar(letras, filhoCom(letras, "C"));
        esperar(() -> lista.getVisibility() == View.VISIBLE && lista.getChildCount() == 2);
    }

    /** A letter of the A-Z strip also keeps the names that start with it in lower case. */
    @Test
    public void aLetterKeepsTheNamesStartingWithItInLowerCase() throws Exception {
        server.adicionar("criadores_user", Map.of("nif", "504567890", "expl", "PT44DD", "nome", "casal da fonte"), "jsilva");
        Criadores criadores = abrir(App.loggedIn("jsilva", "campo123"));
        Dispositivo.tocar(criadores, R.id.filtrar_criador_com_animais);
        RecyclerView lista = criadores.findViewById(R.id.resultados);
        esperar(() -> lista.getAdapter().getItemCount() == 3);

        AlphabeticList letras = criadores.findViewById(R.id.lista_alfabetica);
        tocar(letras, filhoCom(letras, "C"));
        esperar(() -> lista.getChildCount() == 1 && textos(lista).contains("504567890"));
    }

    /** The menu's "sincronizar criadores" brings a holding added on the server since the last sync. */
    @Test
    public void sincronizarCriadoresTrazAExploracaoNova() throws Exception {
        Criadores criadores = abrir(App.loggedIn("jsilva", "campo123"));
        String ultimaSincronizacao = DateTimeLisbon.instance().str().dateTime();
        // Without their herds no holding has animals yet, so the user shows them all.
        Dispositivo.tocar(criadores, R.id.filtrar_criador_com_animais);
        RecyclerView lista = criadores.findViewById(R.id.resultados);
        esperar(() -> lista.getChildCount() == 2);

        // A holding added on the server after the last sync (the server dates rows to the second).
        esperar(() -> !DateTimeLisbon.instance().str().dateTime().equals(ultimaSincronizacao));
        server.adicionar("criadores_user", CASAL_DA_FONTE, "jsilva");
        Dispositivo.tocar(criadores, R.id.sincronizar_criadores);
        esperar(() -> lista.getAdapter().getItemCount() == 3);
        assertTrue(textos(filhoCom(lista, "504567890")).contains("Casal da Fonte"));
        assertEquals(criadores.getString(R.string.os_criadores_foram_atualizados), ShadowToast.getTextOfLatestToast());
    }

    /** The row's phone asks for CALL_PHONE; refused, no call; allowed, it calls the holding. */
    @Test
    public void telefonarPedeAPermissaoELiga() throws Exception {
        Criadores criadores = abrir(App.loggedInWithHerds("jsilva", "campo123"));
        RecyclerView lista = criadores.findViewById(R.id.resultados);
        esperar(() -> lista.getChildCount() == 2);

        tocar(lista, abrirLinha(lista, "501234567").findViewById(R.id.telefonar));
        ShadowActivity.PermissionsRequest pedido = shadowOf(criadores).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, pedido.requestedPermissions);
        criadores.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(criadores.getString(R.string.permission_call_denied), ShadowToast.getTextOfLatestToast());
        assertFalse(iniciadas(criadores).contains(Intent.ACTION_CALL + " tel:912000001"));

        tocar(lista, abrirLinha(lista, "501234567").findViewById(R.id.telefonar));
        DevicesManagerTest.permitir(criadores);
        assertTrue(iniciadas(criadores).contains(Intent.ACTION_CALL + " tel:912000001"));
    }

    /** The action and data of each activity the screen started since the last look. */
    private static List<String> iniciadas(Criadores criadores) {
        List<String> iniciadas = new ArrayList<>();
        for (Intent i; (i = shadowOf(criadores).getNextStartedActivity()) != null; ) iniciadas.add(i.getAction() + " " + i.getDataString());
        return iniciadas;
    }

    /** The row's "sincronizar efetivo" brings that holding's herd and shows its count. */
    @Test
    public void sincronizarEfetivoDaLinha() throws Exception {
        Criadores criadores = abrir(App.loggedIn("jsilva", "campo123"));
        Dispositivo.tocar(criadores, R.id.filtrar_criador_com_animais);
        RecyclerView lista = criadores.findViewById(R.id.resultados);
        esperar(() -> lista.getChildCount() == 2);
        assertEquals("0", total(lista, "501234567"));

        tocar(lista, abrirLinha(lista, "501234567").findViewById(R.id.sinc_efetivo));
        esperar(() -> "4".equals(total(lista, "501234567")));
        Database database = User.instance(criadores).getDatabase();
        assertEquals(4, database.singleAsInt("SELECT COUNT(*) FROM planos WHERE tipo = 1000 AND criador = '501234567' AND expl = 'PT11AA'"));
        assertEquals(4, database.singleAsInt("SELECT total_animais FROM criadores WHERE nif = '501234567' AND expl = 'PT11AA'"));
        // Only that holding's herd came.
        assertEquals(0, database.singleAsInt("SELECT COUNT(*) FROM planos WHERE tipo = 1000 AND expl = 'PT22BB'"));
        assertEquals("0", total(lista, "502345678"));
    }

    /** The row's "novo registo" offers the action types the user may start, and opens the form. */
    @Test
    public void novoRegistoAbreOFormularioDoTipoEscolhido() throws Exception {
        server.adicionar("parametros_permissoes", Map.of("id", 90, "tipo", 630, "ref", "iniciar_tarefa", "permitir", 0,
                "valor", ""), "jsilva");
        Criadores criadores = abrir(App.loggedInWithHerds("jsilva", "campo123"));
        RecyclerView lista = criadores.findViewById(R.id.resultados);
        esperar(() -> lista.getChildCount() == 2);

        tocar(lista, abrirLinha(lista, "501234567").findViewById(R.id.novoRegisto));
        RecyclerView tipos = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        esperar(() -> tipos.getChildCount() > 0);
        String opcoes = textos(tipos);
        assertTrue(opcoes, opcoes.startsWith("Análises laboratoriais"));
        assertFalse(opcoes, opcoes.contains("Aforo de montanheira"));

        tocar(tipos, filhoCom(tipos, "Classificação morfológica"));
        Intent formulario = shadowOf(criadores).getNextStartedActivity();
        assertEquals(Formulario.class.getName(), formulario.getComponent().getClassName());
        assertEquals("501234567", formulario.getStringExtra("criador"));
        assertEquals("PT11AA", formulario.getStringExtra("expl"));
        assertEquals(700, formulario.getIntExtra("tipo", 0));
        assertEquals(DateTimeLocal.instance().str().date(), formulario.getStringExtra("data_acont"));
        assertTrue(formulario.getBooleanExtra("via_tarefa_manual", false));
        assertTrue(criadores.isFinishing());
    }

    /** A holding of jsilva's that is not in the seed data, with both codes and no animals. */
    private static final Map<String, Object> CASAL_DA_FONTE = Map.of("nif", "504567890", "expl", "PT44DD",
            "nome", "Casal da Fonte", "telm", "913000004", "cod_expl", "CX12", "ext_codigo", "EXT-9");

    /** Index > Criadores, as the user opens it. */
    private static Criadores abrir(Index home) throws Exception {
        home.findViewById(R.id.criadoresBtn).performClick();
        return (Criadores) Start.run(Start.waitForNextActivity(home, 10000), Criadores.class);
    }

    /** Types the text in the search box and waits until the list shows only the holding of the NIF. */
    private static void procurar(Criadores criadores, String texto, String nif) throws InterruptedException {
        ((TextBox) criadores.findViewById(R.id.pesquisa)).setText(texto);
        RecyclerView lista = criadores.findViewById(R.id.resultados);
        esperar(() -> lista.getChildCount() == 1 && textos(lista).contains(nif));
    }

    /** Swipes the holding's row to the left, uncovering its actions. */
    private static View abrirLinha(RecyclerView lista, String nif) {
        View linha = filhoCom(lista, nif);
        arrastar(lista, linha, linha.getWidth() - 20, linha.getHeight() / 2f, 20, linha.getHeight() / 2f);
        return linha;
    }

    /** The herd count the holding's row shows. */
    private static String total(RecyclerView lista, String nif) {
        return ((TextView) filhoCom(lista, nif).findViewById(R.id.efetivo_total)).getText().toString();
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
