/*
 * Checks the home screen after a login against the test server. It covers the user summary, where
 * each button and drawer entry leads, the reduced menu after a sync with errors, and the toolbar
 * animal search. Navigation is read from the next started activity that Robolectric records, so a
 * tap is checked without the target screen running. The search tests go through IndexSteps, which
 * types into the toolbar field and waits on the main looper for the filter's results. They log in
 * with loggedInWithHerds, because the search only appears once animals are downloaded.
 */
package com.belreza.rcampo2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.App;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.animal.AnimalFragment;
import com.belreza.rcampo2.activities.criadores.Criadores;
import com.belreza.rcampo2.activities.manutencao.Manutencao;
import com.belreza.rcampo2.activities.planos.PlanosActivity;
import com.belreza.rcampo2.activities.registos.Registos;
import com.belreza.rcampo2.activities.sincronizacao.Sincronizacao;
import com.belreza.rcampo2.activities.tarefa.Tarefa;
import com.belreza.rcampo2.lib.ui.menusidebar.MenuSideBar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.host.Start;

/** The home screen and the animal search of its toolbar. */
public class IndexTest extends ComApp {

    /** After the first login the home screen shows who works where, and each menu opens its screen. */
    @Test
    public void homeShowsTheUserAndOpensEachScreenFromItsButtonsAndDrawer() throws Exception {
        // A first login leaves no animals on the device, which is why the search is absent further
        // down.
        Index index = App.loggedIn("jsilva", "campo123");

        assertEquals("Associação de Criadores do Alentejo", text(index, R.id.mainExpl));
        // The user block is one multi-line text. The checks look for its pieces rather than the
        // exact text, since the sync time varies.
        String user = text(index, R.id.mainUser);
        assertTrue(user, user.startsWith("João Silva\n"));
        assertTrue(user, user.contains("Código de agente: T042"));
        assertTrue(user, user.contains("Nenhum número de talão registado"));
        assertTrue(user, user.contains("Última sincronização: Hoje às "));
        // not the company's default server, so its address is shown
        assertTrue(user, user.contains(server.baseUrl() + "/webservice"));
        // no animals downloaded yet: the toolbar offers no search
        assertFalse(index.findViewById(R.id.search) != null && index.findViewById(R.id.search).isShown());

        // the six buttons; two producers, so Criadores opens the list, and Novos registos the task screen
        assertEquals(Criadores.class.getName(), tap(index, R.id.criadoresBtn));
        // Each tap returns the started class name; a null would mean the button opened nothing.
        assertEquals(PlanosActivity.class.getName(), tap(index, R.id.planosBtn));
        assertEquals(Tarefa.class.getName(), tap(index, R.id.registosBtn));
        assertEquals(Registos.class.getName(), tap(index, R.id.pesquisaBtn));
        assertEquals(Sincronizacao.class.getName(), tap(index, R.id.syncBtn));
        assertEquals(Manutencao.class.getName(), tap(index, R.id.optionsBtn));
        // Starting the other screens leaves the home screen alive.
        assertFalse(index.isFinishing());

        // the drawer: the toolbar's home button opens it, with the same entries
        MenuSideBar drawer = (MenuSideBar) index.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        Toolbar barra = index.findViewById(R.id.action_bar);
        // The home button has no id to look up, so every ImageButton in the toolbar is clicked.
        for (int i = 0; i < barra.getChildCount(); i++) if (barra.getChildAt(i) instanceof ImageButton) barra.getChildAt(i).performClick();
        // 600 ms of frames lets the opening animation finish before isDrawerOpen is checked.
        drawFrames(index, 600);
        assertTrue(drawer.isDrawerOpen());
        ListView list = index.findViewById(R.id.menu);
        // Eight entries: the six buttons' screens plus Início and Assistência.
        assertEquals(List.of("Início", "Criadores", "Planos", "Novos registos", "Consultas", "Sincronização",
                "Manutenção", "Assistência"), labels(list));
        // the home entry on the home screen only closes the drawer
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // No activity is recorded, which shows that entry 0 started none.
        assertNull(shadowOf(index).getNextStartedActivity());
        // Entry 4, Consultas, opens Registos, the same screen as the pesquisaBtn button.
        list.performItemClick(null, 4, 4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Registos.class.getName(), shadowOf(index).getNextStartedActivity().getComponent().getClassName());
    }

    /** After a sync that ended in error only Sync and Settings are offered, with a prompt to sync again. */
    @Test
    public void afterASyncWithErrorsOnlySyncAndSettingsAreOffered() throws Exception {
        // This first launch only sets up the stored user; the screen checked is the one opened
        // afterwards.
        App.loggedIn("jsilva", "campo123");
        // what the sync screen records when a sync ends with errors; then the user reopens the app
        User.instance(RuntimeEnvironment.getApplication()).sincronizacaoComErro(true);
        // Launching through Splash again builds the home screen with the error flag already set.
        Index index = (Index) Start.run(new Intent(RuntimeEnvironment.getApplication(), Splash.class), Index.class);

        // The four content buttons are INVISIBLE, not GONE, so they still take their space in the
        // layout.
        for (int id : new int[]{R.id.criadoresBtn, R.id.planosBtn, R.id.registosBtn, R.id.pesquisaBtn})
            assertEquals(View.INVISIBLE, index.findViewById(id).getVisibility());
        assertEquals(View.VISIBLE, index.findViewById(R.id.syncBtn).getVisibility());
        assertEquals(View.VISIBLE, index.findViewById(R.id.optionsBtn).getVisibility());
        // The drawer loses the same four entries.
        assertEquals(List.of("Início", "Sincronização", "Manutenção", "Assistência"), labels(index.findViewById(R.id.menu)));

        // The prompt is taken as the newest dialog.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(index.getString(R.string.ocorreu_um_erro_durante_a_ultima_sincronizacao),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        // Confirming the prompt opens Sincronizacao.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Sincronizacao.class.getName(), shadowOf(index).getNextStartedActivity().getComponent().getClassName());
    }

    /** Three letters of a name in the toolbar search list the animal; picking it opens its card. */
    @Test
    public void searchingAnAnimalByNameOpensItsCard() throws Exception {
        // loggedInWithHerds also downloads the herds, so the search is present.
        Index index = App.loggedInWithHerds("jsilva", "campo123");

        AutoCompleteTextView field = IndexSteps.search(index, "Mim", 5000);
        // Only one animal matches "Mim".
        assertEquals(1, field.getAdapter().getCount());
        View row = field.getAdapter().getView(0, null, null);
        // The first row line holds the identification; the second holds the producer, the holding
        // and its name.
        assertEquals("PT411000003 40", ((TextView) row.findViewById(R.id.text1)).getText().toString());
        assertEquals("501234567 PT11AA Herdade do Monte Novo", ((TextView) row.findViewById(R.id.text2)).getText().toString());

        // openAnimalCard repeats the search and clicks row 0 of the dropdown.
        AnimalFragment card = IndexSteps.openAnimalCard(index, "Mim", 0);
        assertEquals("PT411000003 40", text(card.getView(), R.id.identificacao));
        assertEquals("501234567 PT11AA", text(card.getView(), R.id.exploracao));
        // Exactly one card fragment is attached, so opening a card does not stack a second one.
        assertEquals(1, index.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof AnimalFragment).count());
    }

    /** The search waits for three characters and lists at most ten animals. */
    @Test
    public void searchNeedsThreeCharactersAndListsAtMostTenAnimals() throws Exception {
        // Eleven animals, one more than the list shows. Ids below 10 are padded with a zero, so i
        // = 3 ends in "03" and i = 11 ends in "11", and every id has the same length.
        for (int i = 1; i <= 11; i++) {
            server.adicionar("planos_user", Map.of("criador", "501234567", "expl", "PT11AA", "tipo", 1000,
                    "animal", "PT41100010" + (i < 10 ? "0" : "") + i, "campo1", "PT41100010" + (i < 10 ? "0" : "") + i,
                    "campo4", "Malhada " + i, "campo5", "2022-01-01", "campo7", "F", "campo21", "1"));
        }
        Index index = App.loggedInWithHerds("jsilva", "campo123");

        // Two letters give no suggestions: the 1000 ms wait times out with an empty list.
        assertEquals(0, IndexSteps.search(index, "Ma", 1000).getAdapter().getCount());
        // With three letters all eleven names match, but the list stops at ten.
        assertEquals(10, IndexSteps.search(index, "Mal", 5000).getAdapter().getCount());
        // Three letters that match no name give an empty list. This shows the earlier zero came
        // from the length rule, while a match here is possible.
        assertEquals(0, IndexSteps.search(index, "Xyz", 1000).getAdapter().getCount());
    }

    /** Lets the screen draw its frames for the time given, as the display would (animations run). */
    private static void drawFrames(android.app.Activity activity, long millis) {
        // Draws the whole window into an off-screen bitmap, so the window must already have a
        // width and height.
        View root = activity.getWindow().getDecorView();
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        // Steps of 16 ms are roughly one 60 Hz frame; 600 ms runs t = 0 to 592, which is 38
        // frames.
        for (long t = 0; t < millis; t += 16) {
            // The clock advances before each draw so that time-based animations move forward.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            root.draw(new android.graphics.Canvas(bitmap));
        }
    }

    /**
     * Returns the class name of the activity the tap started, or null if none. Each call takes the
     * recorded intent off the queue, so the next tap sees only its own.
     */
    private static String tap(Index index, int button) {
        index.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(index).getNextStartedActivity();
        return started == null ? null : started.getComponent().getClassName();
    }

    /**
     * Builds each drawer row through the adapter, so labels are read even for rows that are not on
     * screen.
     */
    private static List<String> labels(ListView list) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            labels.add(((TextView) row.findViewById(R.id.drawer_item_text)).getText().toString());
        }
        return labels;
    }

    private static String text(android.app.Activity activity, int id) {
        // Reads a TextView's text by id from an activity.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        // Reads a TextView's text by id from a fragment's view.
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
