/*
 * Robolectric tests of the Consultas screen (Registos) that drive it as a user would and check
 * both what the list shows and what the local database holds. Each test logs in through App,
 * writes records straight into the database with Aparelho.registo, and then opens Registos from
 * Index's search button. It then works the toolbar menu, the row buttons and the dialogs that
 * follow. The helper grupos polls until the result count and the sorted breeder names match, so
 * each step waits for the list to settle before the next one acts. The helpers filtrar and
 * eliminarTudo wrap the menu steps, and grupo finds the row of an action type whose buttons are
 * tapped.
 */
package com.belreza.rcampo2.activities.registos;

import static com.belreza.rcampo2.activities.formulario.FormSteps.field;
import static com.belreza.rcampo2.activities.formulario.FormSteps.next;
import static com.belreza.rcampo2.activities.formulario.FormSteps.row;
import static com.belreza.rcampo2.activities.formulario.FormSteps.rows;
import static com.belreza.rcampo2.activities.registos.Aparelho.esperar;
import static com.belreza.rcampo2.activities.registos.Aparelho.premir;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.App;
import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Dispositivo;
import com.belreza.rcampo2.activities.Index;
import com.belreza.rcampo2.activities.devicesManager.DevicesManager;
import com.belreza.rcampo2.activities.devicesManager.DevicesManagerTest;
import com.belreza.rcampo2.activities.devicesManager.LeitorDeChipsTest;
import com.belreza.rcampo2.activities.formulario.FormSteps;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.activities.registo.Registo;
import com.belreza.rcampo2.activities.sincronizacao.Sincronizacao;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import stubs.host.Start;

/**
 * Consultas (Registos), the user's records grouped by holding, action
 * type and date; its filters and search, a group edited in the form or deleted, the synced
 * records deleted all at once, and the sync and Bluetooth devices screens opened from its menu.
 */
public class RegistosTest extends ComApp {

    /**
     * Today's date in the app's own date format, computed once when the class loads and shared by
     * every test, so records made with it fall on the same day the app lists.
     */
    private static final String HOJE = DateTimeLocal.instance().str().date();
    /**
     * The straw quantity of the semen with this SIA in the inseminator's own stock, read before
     * and after a deletion to see the straw returned.
     */
    private static final String TITAN = "SELECT quantidade FROM ia_stock WHERE sia = 'PT 201000101' AND do_inseminador = 1";

    /** On a tall screen, so that the list shows every group at once. */
    @Test
    @Config(qualifiers = "h1200dp")
    public void theFiltersAndTheSearchChooseTheGroupsShown() throws Exception {
        // Sets the user's profile on the server before logging in, so the session opens with it.
        server.perfil("jsilva", "enti", "LUSOGENES");
        Index index = App.loggedIn("jsilva", "campo123");
        Aparelho.registo(index, 730, "501234567", "PT11AA", "PT411000001", HOJE, "campo100", "IA-2401");
        Aparelho.registo(index, 730, "502345678", "PT22BB", "PT422000002", HOJE, "campo100", "IA-2402", "doc_id", "MB3105-1-1", "status_sync", "0");
        Aparelho.registo(index, 401, "501234567", "PT11AA", "PT411000003", HOJE, "campo98", "1");
        // Taps the search button on Index and returns the Registos activity it starts.
        Registos registos = next(index, R.id.pesquisaBtn, Registos.class);

        // Unsynced records first: the insemination and the identification of Herdade do Monte Novo.
        grupos(registos, "Herdade do Monte Novo", "Herdade do Monte Novo");
        filtrar(registos, "Ver todos os registos");
        grupos(registos, "Herdade do Monte Novo", "Quinta da Ribeira", "Herdade do Monte Novo");
        ((TextView) registos.findViewById(R.id.pesquisa)).setText("Quinta");
        grupos(registos, "Quinta da Ribeira");
        ((TextView) registos.findViewById(R.id.pesquisa)).setText("");
        filtrar(registos, "Identificações sem fotografias");
        // Only the identification (401) is left, and its row shows the no-photograph note.
        assertTrue(grupos(registos, "Herdade do Monte Novo").contains("Identificação de bovinos"));
        assertTrue(Aparelho.textos(registos.findViewById(R.id.nova_lista)).contains(registos.getString(R.string.registos_sem_fotografia)));

        // Talões are searched by their ending; the IA documents not yet issued leave out IA-2402.
        filtrar(registos, "Pesquisar talões");
        assertEquals(registos.getString(R.string.pesquise_pela_terminacao_do_talao), ShadowToast.getTextOfLatestToast());
        ((TextView) registos.findViewById(R.id.pesquisa)).setText("2402");
        grupos(registos, "Quinta da Ribeira");
        ((TextView) registos.findViewById(R.id.pesquisa)).setText("");
        filtrar(registos, "Por emitir documento");
        // The record with a doc_id drops out, which leaves the first holding's insemination and
        // identification.
        grupos(registos, "Herdade do Monte Novo", "Herdade do Monte Novo");
    }

    @Test
    public void aGroupEditedInTheFormShowsTheNewValue() throws Exception {
        Index index = App.loggedInWithHerds("jsilva", "campo123");
        // A type 500 record whose campo1, which the form labels "Observação", starts as "Coxeia".
        Aparelho.registo(index, 500, "501234567", "PT11AA", "PT411000001", HOJE, "campo1", "Coxeia", "campo2", "3");
        Registos registos = next(index, R.id.pesquisaBtn, Registos.class);
        grupos(registos, "Herdade do Monte Novo");

        grupo(registos, "Observação").findViewById(R.id.editar_registos).performClick();
        // waitForNextActivity waits up to 10000 ms for the intent the row started, and Start.run
        // then launches that form for real.
        Intent intent = Start.waitForNextActivity(registos, 10000);
        Formulario form = (Formulario) Start.run(intent, Formulario.class);
        form.findViewById(R.id.inicialBtn).performClick();
        // Waits until formularioRegisto reports an id before any field is changed.
        esperar(() -> form.formularioRegisto.hasId());
        field(form, "Observação").setText("Mastite");
        form.findViewById(R.id.gravar_registo).performClick();
        premir(DialogInterface.BUTTON_POSITIVE);
        // Checked in the database itself, not on screen: campo1 of the type 500 row now holds the
        // edited value.
        assertEquals("Mastite", row(form, "SELECT campo1 FROM dados WHERE tipo = 500").get("campo1"));

        // Consultas again, the group's detail: the record reads the new value.
        registos = next(index, R.id.pesquisaBtn, Registos.class);
        grupos(registos, "Herdade do Monte Novo");
        grupo(registos, "Observação").findViewById(R.id.info).performClick();
        Registo detalhe = (Registo) Start.run(Start.waitForNextActivity(registos, 10000), Registo.class);
        esperar(() -> FormSteps.texts(detalhe.findViewById(R.id.registo_tabela)).contains("Mastite"));
    }

    @Test
    public void aGroupIsDeletedAndAnInseminationsStrawGoesBackToStock() throws Exception {
        Index index = App.loggedIn("jsilva", "campo123");
        // The stock row's _id goes first in campo34's semicolon-separated straw entry, which ties
        // the insemination to that stock row.
        String titan = row(index, "SELECT _id FROM ia_stock WHERE nick = 'TITAN'").get("_id");
        float stock = Float.parseFloat(row(index, TITAN).get("quantidade"));
        Aparelho.registo(index, 730, "501234567", "PT11AA", "PT411000001", HOJE, "campo100", "IA-2401", "campo33", "1",
                "campo34", titan + ";PT 201000101;HF;101;0;TITAN;Pedra Alta Titan;6;1;", "campo36", "1");
        Aparelho.registo(index, 500, "502345678", "PT22BB", "PT422000002", HOJE, "campo1", "Coxeia");
        Registos registos = next(index, R.id.pesquisaBtn, Registos.class);
        // The order of the names does not matter, because grupos sorts both sides.
        grupos(registos, "Quinta da Ribeira", "Herdade do Monte Novo");

        // Asked twice, as the group is not synced yet: the insemination goes, and its straw is back in stock.
        grupo(registos, "Inseminação Artificial").findViewById(R.id.delete).performClick();
        premir(DialogInterface.BUTTON_POSITIVE);
        // The second dialog joins two strings with a single newline. It appears only because the
        // group holds unsynced records.
        Aparelho.dialogoCom(registos.getString(R.string.ainda_existem_registos_por_sincronizar) + "\n" + registos.getString(R.string.tem_certeza_que_pretende_continuar));
        premir(DialogInterface.BUTTON_POSITIVE);
        grupos(registos, "Quinta da Ribeira");
        assertEquals(0, rows(index, "SELECT _id FROM dados WHERE tipo = 730").size());
        // The stock must rise by exactly one, with a delta of 0.
        assertEquals(stock + 1, Float.parseFloat(row(index, TITAN).get("quantidade")), 0);
    }

    @Test
    public void aLusogenesGroupIsDeletedOnlyOnceItsIssuedDocumentIsSynced() throws Exception {
        server.perfil("jsilva", "enti", "LUSOGENES");
        Index index = App.loggedIn("jsilva", "campo123");
        // Not marked synced and with a doc_id. Its id is kept to prove the row survives the
        // refused deletion.
        long id = Aparelho.registo(index, 730, "501234567", "PT11AA", "PT411000001", HOJE, "campo100", "IA-2401", "doc_id", "MB3105-1-1");
        Aparelho.registo(index, 730, "502345678", "PT22BB", "PT422000002", "2025-02-12", "campo100", "IA-2402", "doc_id", "MB3105-1-2", "status_sync", "0");
        Registos registos = next(index, R.id.pesquisaBtn, Registos.class);
        filtrar(registos, "Ver todos os registos");
        grupos(registos, "Herdade do Monte Novo", "Quinta da Ribeira");

        grupo(registos, "Herdade do Monte Novo").findViewById(R.id.delete).performClick();
        // Deletion is refused: the message joins its two strings with a blank line, and the row is
        // still there afterwards.
        Aparelho.dialogoCom(registos.getString(R.string.nao_e_possivel_apagar_registos) + "\n\n" + registos.getString(R.string.documentos_emitidos_com_registos_por_sincronizar));
        premir(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, rows(index, "SELECT _id FROM dados WHERE _id = ?", String.valueOf(id)).size());

        // The synced one goes at the first confirmation, and its plan with it when the user says so.
        String plano = "SELECT _id FROM planos WHERE tipo = 730 AND expl = 'PT22BB'";
        // One plan row of type 730 for the synced record's holding exists before the deletion. The
        // second dialog asks about it, and confirming removes it.
        assertEquals(1, rows(index, plano).size());
        grupo(registos, "Quinta da Ribeira").findViewById(R.id.delete).performClick();
        premir(DialogInterface.BUTTON_POSITIVE);
        Aparelho.dialogoCom(registos.getString(R.string.registos_eliminar_plano_mensagem));
        premir(DialogInterface.BUTTON_POSITIVE);
        grupos(registos, "Herdade do Monte Novo");
        assertEquals(0, rows(index, plano).size());
    }

    @Test
    public void deleteAllTakesTheSyncedGroupsWithOrWithoutTheirPlans() throws Exception {
        Index index = App.loggedIn("jsilva", "campo123");
        String planos = "SELECT _id FROM planos WHERE tipo = 710 AND data_acont = '2025-02-10'";
        // The database the session opens with already holds three type 710 plan rows on that date.
        assertEquals(3, rows(index, planos).size());
        Aparelho.registo(index, 500, "502345678", "PT22BB", "PT422000002", HOJE, "campo1", "Coxeia");
        Registos registos = next(index, R.id.pesquisaBtn, Registos.class);
        grupos(registos, "Quinta da Ribeira");

        // The planned milk recording, synced: deleted, its plan kept.
        Aparelho.registo(index, 710, "501234567", "PT11AA", "PT411000001", "2025-02-10", "status_sync", "0");
        // The negative answer to the plans question keeps all three plan rows.
        eliminarTudo(registos, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, rows(index, "SELECT _id FROM dados WHERE tipo = 710").size());
        assertEquals(3, rows(index, planos).size());

        // Again, with the plan: its rows go too. The unsynced observation stays throughout.
        Aparelho.registo(index, 710, "501234567", "PT11AA", "PT411000001", "2025-02-10", "status_sync", "0");
        // This time the positive answer deletes the three plan rows together with the record.
        eliminarTudo(registos, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, rows(index, "SELECT _id FROM dados WHERE tipo = 710").size());
        assertEquals(0, rows(index, planos).size());
        assertEquals(1, rows(index, "SELECT _id FROM dados WHERE tipo = 500").size());
    }

    @Test
    public void theMenuSyncsEverythingAndOpensTheBluetoothDevices() throws Exception {
        Index index = App.loggedIn("jsilva", "campo123");
        Aparelho.registo(index, 500, "502345678", "PT22BB", "PT422000002", HOJE, "campo1", "Coxeia");
        Registos registos = next(index, R.id.pesquisaBtn, Registos.class);
        grupos(registos, "Quinta da Ribeira");

        Dispositivo.tocar(registos, R.id.sincronizar_tudo);
        Sincronizacao sinc = (Sincronizacao) Start.run(Start.waitForNextActivity(registos, 10000), Sincronizacao.class);
        TextView iniciar = sinc.findViewById(R.id.init);
        iniciar.performClick();
        // Sync is over once the init button's text reads "concluido".
        esperar(() -> iniciar.getText().toString().equals(sinc.getString(R.string.concluido)));
        // Passes if any uploaded record has tipo 500 and campo1 "Coxeia". String.valueOf accepts
        // tipo whether it arrives as a number or as text. The server's data is the failure
        // message.
        assertTrue(server.dados().toString(), server.dados().stream().anyMatch(d -> "500".equals(String.valueOf(d.get("tipo"))) && "Coxeia".equals(d.get("campo1"))));

        Dispositivo.tocar(registos, R.id.dispositivos_bluetooth);
        DevicesManager dispositivos = (DevicesManager) Start.run(Start.waitForNextActivity(registos, 10000), DevicesManager.class);
        DevicesManagerTest.permitir(dispositivos);
        // Once permitir has run, the device list begins with the scale, not configured, followed
        // by the printer.
        assertTrue(Aparelho.textos(dispositivos.findViewById(R.id.devices)).startsWith("Balança\nNão configurado\nImpressora\n"));
    }

    /** Menu "Eliminar tudo", confirmed; then the plans question answered with the button given. */
    private static void eliminarTudo(Registos registos, int planos) {
        // The first positive button confirms the deletion, and the button passed in answers the
        // plans question. A toast reports success either way.
        Dispositivo.tocar(registos, R.id.eliminar_tudo);
        premir(DialogInterface.BUTTON_POSITIVE);
        premir(planos);
        assertEquals(registos.getString(R.string.registos_eliminar_sincronizados_sucesso), ShadowToast.getTextOfLatestToast());
    }

    /** Menu "Filtrar", the option with the text chosen. */
    private static void filtrar(Registos registos, String opcao) {
        // Opens the filter menu and picks the option that shows this exact text.
        Dispositivo.tocar(registos, R.id.menuitem_filtrar);
        Aparelho.escolher(opcao);
    }

    /** Waits until the list shows one group of each breeder given (in any order); returns its texts. */
    private static String grupos(Registos registos, String... criadores) throws InterruptedException {
        RecyclerView lista = registos.findViewById(R.id.nova_lista);
        TextView total = registos.findViewById(R.id.total_resultados);
        // The lambda can only capture effectively final locals, so the last text it reads is kept
        // in a one-element array for the failure message.
        String[] texto = new String[1];
        try {
            esperar(() -> {
                texto[0] = total.getText() + "\n" + Aparelho.textos(lista);
                List<String> nomes = new ArrayList<>();
                // Reads linha2, the breeder line, of each attached child only. This is why the
                // first test asks for a tall screen that lays out every group.
                for (int i = 0; i < lista.getChildCount(); i++) nomes.add(((TextView) lista.getChildAt(i).findViewById(R.id.linha2)).getText().toString());
                Collections.sort(nomes);
                // Both the count label and the names must match. Duplicates count: "Herdade do
                // Monte Novo" given twice needs two rows of that breeder.
                return total.getText().toString().equals(registos.getString(R.string.total_resultados, criadores.length))
                        && nomes.equals(Arrays.stream(criadores).sorted().toList());
            });
        } catch (AssertionError e) {
            // Rethrows with the last count and list text seen, so a timeout shows what the screen
            // held.
            throw new AssertionError(texto[0], e);
        }
        return texto[0];
    }

    /** The list row of the group of the action type given. */
    private static View grupo(Registos registos, String tipoAccao) {
        // The row of nova_lista that Aparelho.filhoCom finds for the text given.
        return Aparelho.filhoCom(registos.findViewById(R.id.nova_lista), tipoAccao);
    }
}
