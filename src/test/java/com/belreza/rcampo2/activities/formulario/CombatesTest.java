package com.belreza.rcampo2.activities.formulario;

import static com.belreza.rcampo2.activities.formulario.FormSteps.field;
import static com.belreza.rcampo2.activities.formulario.FormSteps.idle;
import static com.belreza.rcampo2.activities.formulario.FormSteps.poll;
import static com.belreza.rcampo2.activities.formulario.FormSteps.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.App;
import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.Index;
import com.belreza.rcampo2.activities.registos.Aparelho;
import com.belreza.rcampo2.activities.tarefa.Tarefa;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * A cock-fight (281) of the user's centro de luta between two roosters chosen from the
 * rooster registrations (443) of the same day.
 */
public class CombatesTest extends ComApp {

    private static final String HOJE = DateTimeLocal.instance().str().date();

    @Test
    public void aFightBetweenTwoRoostersRegisteredThatDayIsSavedForTheCentro() throws Exception {
        Index index = comCentroDeLuta();
        inscrever(index, "PT422000001", HOJE, "4.2", "12");
        inscrever(index, "PT422000002", HOJE, "4.5", "14");
        Formulario form = combate(index);

        field(form, "Número do combate").setText("7");
        galo(form, "Galo 1", "PT422000001");
        assertEquals("4.2", field(form, "Peso 1").getText().toString());
        assertEquals("12", field(form, "Puya 1").getText().toString());
        galo(form, "Galo 2", "PT422000002");
        form.findViewById(R.id.gravar_registo).performClick();
        idle();

        Map<String, String> combate = row(form, "SELECT * FROM dados WHERE tipo = 281");
        assertEquals("502345678", combate.get("criador"));
        assertEquals("PT22BB", combate.get("expl"));
        assertEquals("7", combate.get("campo1"));
        assertEquals("PT422000001", combate.get("campo11"));
        assertEquals("4.2", combate.get("campo13"));
        assertEquals("PT422000002", combate.get("campo21"));
        assertEquals("14", combate.get("campo24"));
    }

    /**
     * A slot offers the roosters registered that day only, without the one in the other slot or
     * those of the day's fights already saved.
     */
    @Test
    public void eachSlotOffersOnlyTheDaysRoostersThatHaveNotFought() throws Exception {
        Index index = comCentroDeLuta();
        for (String galo : new String[]{"PT422000001", "PT422000002", "PT422000003"}) inscrever(index, galo, HOJE, "4", "10");
        inscrever(index, "PT411000001", LocalDate.parse(HOJE).minusDays(1).toString(), "4", "10");
        Aparelho.registo(index, 281, "502345678", "PT22BB", "", HOJE, "campo11", "PT422000001", "campo21", "PT422000002");
        Formulario form = combate(index);

        TaloesFormularioTest.separador(form, "Galo 1");
        TaloesFormularioTest.tocar(field(form, "Galo 1"));
        String opcoes = opcoes();
        assertTrue(opcoes, opcoes.contains("PT422000003"));
        for (String fora : new String[]{"PT422000001", "PT422000002", "PT411000001"}) assertFalse(opcoes, opcoes.contains(fora));
        ShadowDialog.getLatestDialog().dismiss();
        galo(form, "Galo 1", "PT422000003");
        TaloesFormularioTest.separador(form, "Galo 2");
        TaloesFormularioTest.tocar(field(form, "Galo 2"));
        assertFalse(opcoes(), opcoes().contains("PT4220000"));
    }

    /** The form checks the centro's herd on the server as it opens: no request outlives the test. */
    @After
    public void semPedidosPendentes() throws InterruptedException {
        ThreadPoolExecutor tarefas = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        Aparelho.esperar(() -> tarefas.getActiveCount() == 0 && tarefas.getQueue().isEmpty());
    }

    /** jsilva, whose profile names the centro de luta PT22BB, logs in with the herds. */
    private Index comCentroDeLuta() throws Exception {
        server.perfil("jsilva", "centro_luta_nif", "502345678");
        server.perfil("jsilva", "centro_luta_expl", "PT22BB");
        return App.loggedInWithHerds("jsilva", "campo123");
    }

    /** A rooster registration (443) of the centro on the day, with its weight and spur. */
    private static void inscrever(Index index, String galo, String dia, String peso, String puya) {
        Aparelho.registo(index, 443, "502345678", "PT22BB", galo, dia, "campo6", peso, "campo7", puya);
    }

    /** Index > "Novos registos" > Tarefa ("Combate de galos") > "Começar": the centro's form. */
    private static Formulario combate(Index index) throws Exception {
        Tarefa tarefa = FormSteps.tarefa(index, "Bovinos", "Combate de galos");
        Formulario form = FormSteps.next(tarefa, R.id.criadores, Formulario.class);
        poll(() -> form.findViewById(R.id.content).isShown() ? true : null, 10000);
        return form;
    }

    /** Opens the slot's tab, taps its rooster field and picks the rooster. */
    private static void galo(Formulario form, String slot, String galo) {
        TaloesFormularioTest.separador(form, slot);
        TaloesFormularioTest.tocar(field(form, slot));
        Aparelho.filhoCom(ShadowDialog.getLatestDialog().findViewById(R.id.list), galo).findViewById(R.id.row).performClick();
        idle();
    }

    /** The texts of the open list dialog's options. */
    private static String opcoes() {
        RecyclerView lista = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        return Aparelho.textos(lista);
    }
}
