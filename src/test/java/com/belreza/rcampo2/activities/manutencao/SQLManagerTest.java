package com.belreza.rcampo2.activities.manutencao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.App;
import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Dispositivo;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.Index;
import com.belreza.rcampo2.activities.devicesManager.DevicesManagerTest;
import com.belreza.rcampo2.activities.registos.Aparelho;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubs.host.Start;

/**
 * The SQL manager, offered in Manutenção only in the technician mode (five taps on the home
 * screen's logo). It runs the SQL typed on the local database and keeps every query in table
 * sql_manager.
 */
public class SQLManagerTest extends ComApp {

    /** A query typed and run changes the database and shows what it returned. */
    @Test
    public void aQueryTypedRunsOnTheLocalDatabase() throws Exception {
        SQLManager sql = abrir(App.loggedIn("jsilva", "campo123"));
        executar(sql, "UPDATE criadores SET nome = 'Herdade Renomeada' WHERE expl = 'PT11AA'");

        TextView resultado = sql.findViewById(R.id.result);
        assertTrue(resultado.isShown());
        assertTrue(resultado.getText().toString().startsWith("returned "));
        assertEquals(1, User.instance(sql).getDatabase().getTotal("criadores", "nome = 'Herdade Renomeada'").intValue());
    }

    /**
     * Every query run is kept, failed ones too (with the error shown); "Anterior" shows the
     * list, a query tapped there goes back to the editor, "Limpar" empties it, and the list is
     * there again next time.
     */
    @Test
    public void theQueriesRunAreKeptAndCanBeTakenAgain() throws Exception {
        Index home = App.loggedIn("jsilva", "campo123");
        SQLManager sql = abrir(home);
        executar(sql, "SELECT COUNT(*) FROM criadores");
        executar(sql, "SELECT * FROM tabela_que_nao_existe");
        assertTrue(((TextView) sql.findViewById(R.id.result)).getText().toString().startsWith(sql.getString(R.string.ocorreu_um_erro)));

        menu(sql, R.id.anterior);
        RecyclerView lista = sql.findViewById(R.id.list);
        assertTrue(lista.isShown());
        Aparelho.filhoCom(lista, "SELECT COUNT(*) FROM criadores").findViewById(R.id.row).performClick();
        EditText editor = sql.findViewById(R.id.editor);
        assertEquals("SELECT COUNT(*) FROM criadores", editor.getText().toString());
        menu(sql, R.id.limpar);
        assertEquals("", editor.getText().toString());
        sql.finish();

        SQLManager outra = abrir(home);
        assertEquals(2, ((RecyclerView) outra.findViewById(R.id.list)).getAdapter().getItemCount());
        assertEquals(2, User.instance(outra).getDatabase().getTotal("sql_manager").intValue());
    }

    /** Without the technician mode, Manutenção does not offer the SQL manager. */
    @Test
    public void theSqlManagerIsHiddenOutsideTheTechnicianMode() throws Exception {
        Manutencao manutencao = DevicesManagerTest.manutencao(App.loggedIn("jsilva", "campo123"));
        List<String> titulos = titulos(manutencao);
        assertTrue(titulos.contains(manutencao.getString(R.string.guia_transporte)));
        assertFalse(titulos.contains(manutencao.getString(R.string.manutencao_sql_manager)));
    }

    /** The titles of the preferences Manutenção lists. */
    static List<String> titulos(Manutencao manutencao) {
        shadowOf(Looper.getMainLooper()).idle();
        ListAdapter preferencias = ((ListView) manutencao.getFragmentManager()
                .findFragmentById(android.R.id.content).getView().findViewById(android.R.id.list)).getAdapter();
        List<String> titulos = new ArrayList<>();
        for (int i = 0; i < preferencias.getCount(); i++) titulos.add(String.valueOf(((Preference) preferencias.getItem(i)).getTitle()));
        return titulos;
    }

    /** Five taps on the home screen's logo (technician mode), then Manutenção > Gestor SQL. */
    private static SQLManager abrir(Index home) throws Exception {
        View logotipo = home.findViewById(R.id.logoTipo);
        for (int i = 0; i < 5; i++) logotipo.performClick();
        assertEquals(home.getString(R.string.ativou_o_modo_tecnico_belreza), ShadowToast.getTextOfLatestToast());
        Manutencao manutencao = DevicesManagerTest.manutencao(home);
        ManutencaoTest.tocarPreferencia(manutencao, manutencao.getString(R.string.manutencao_sql_manager));
        return (SQLManager) Start.run(Start.waitForNextActivity(manutencao, 10000), SQLManager.class);
    }

    /** Types the query in the editor and runs it from the menu. */
    private static void executar(SQLManager sql, String query) throws InterruptedException {
        ((EditText) sql.findViewById(R.id.editor)).setText(query);
        menu(sql, R.id.executar);
    }

    /** Taps the item of the action bar's overflow menu. */
    private static void menu(SQLManager sql, int item) throws InterruptedException {
        Toolbar barra = sql.findViewById(androidx.appcompat.R.id.action_bar);
        Aparelho.esperar(() -> barra.getMenu().findItem(item) != null);
        Dispositivo.tocar(sql, item);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
