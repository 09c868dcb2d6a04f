package com.belreza.rcampo2.activities.tarefa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.belreza.rcampo2.App;
import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.Index;
import com.belreza.rcampo2.activities.formulario.FormSteps;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.activities.registos.Aparelho;
import com.belreza.rcampo2.activities.tarefaProcurar.TarefaProcurar;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import stubs.host.Start;

/**
 * A task started on Tarefa (species, action type and date), which opens the search of its
 * animals or breeders, or goes straight to the form for a single breeder or a centro de luta.
 */
public class TarefaTest extends ComApp {

    private static final String HOJE = DateTimeLocal.instance().str().date();

    @Test
    public void aTaskOfAPastDayOpensTheSearchOfItsAnimalsOrBreeders() throws Exception {
        Tarefa tarefa = FormSteps.tarefa(App.loggedIn("jsilva", "campo123"), "Bovinos", "Observação");
        String ontem = LocalDate.parse(HOJE).minusDays(1).toString();
        escolherData(tarefa, ontem);
        assertEquals(ontem, texto(tarefa, R.id.plano_data));

        Intent animais = tocar(tarefa, R.id.animais);
        assertEquals(TarefaProcurar.class.getName(), animais.getComponent().getClassName());
        assertEquals(500, animais.getIntExtra("tipo", 0));
        assertEquals(ontem, animais.getStringExtra("data_acont"));
        assertEquals(List.of(1), animais.getIntegerArrayListExtra("especies"));
        assertEquals(1, animais.getIntExtra("tipo_pesquisa", 0));
        Intent criadores = tocar(tarefa, R.id.criadores);
        assertEquals(TarefaProcurar.class.getName(), criadores.getComponent().getClassName());
        assertEquals(2, criadores.getIntExtra("tipo_pesquisa", 0));
    }

    /** The species of the last task started are checked again when Tarefa opens next. */
    @Test
    public void theSpeciesOfTheLastTaskAreCheckedAgain() throws Exception {
        Index index = App.loggedIn("jsilva", "campo123");
        tocar(FormSteps.tarefa(index, "Bovinos", "Observação"), R.id.animais);

        Tarefa tarefa = FormSteps.next(index, R.id.registosBtn, Tarefa.class);
        ViewGroup especies = tarefa.findViewById(R.id.especiesView);
        View bovinos = Aparelho.filhoCom(especies, "Bovinos");
        assertTrue(((CheckBox) bovinos.findViewById(R.id.selected)).isChecked());
    }

    /** A day after today is refused when the task starts; today passes. */
    @Test
    public void aDayAfterTodayIsRefused() throws Exception {
        Tarefa tarefa = FormSteps.tarefa(App.loggedIn("jsilva", "campo123"), "Bovinos", "Observação");
        escolherData(tarefa, LocalDate.parse(HOJE).plusDays(1).toString());

        assertEquals(null, tocar(tarefa, R.id.animais));
        assertEquals(tarefa.getString(R.string.nao_pode_escolher_uma_data_futura), ShadowToast.getTextOfLatestToast());
        escolherData(tarefa, HOJE);
        assertEquals(HOJE, tocar(tarefa, R.id.animais).getStringExtra("data_acont"));
    }

    /**
     * A user whose breeders the server restricts to one holding: a service starts the form of that
     * holding at once, and an action on animals offers only the animal search.
     */
    @Test
    public void withASingleBreederAServiceGoesStraightToItsForm() throws Exception {
        server.adicionar("user_filtro_criadores", Map.of("id", 1, "criador", "503456789", "expl", "PT33CC"), "amartins");
        Tarefa tarefa = FormSteps.tarefa(App.loggedInWithHerds("amartins", "ovelha45"), "Ovinos", "Observação");
        assertEquals(View.GONE, tarefa.findViewById(R.id.criadores).getVisibility());
        assertEquals(View.VISIBLE, tarefa.findViewById(R.id.animais).getVisibility());

        escolherTipo(tarefa, "Serviços CUA");
        Button comecar = tarefa.findViewById(R.id.criadores);
        assertEquals(tarefa.getString(R.string.comecar), comecar.getText().toString());
        assertEquals(View.GONE, tarefa.findViewById(R.id.animais).getVisibility());
        abreFormulario(tocar(tarefa, R.id.criadores), "503456789", "PT33CC", 900, "Serviços CUA");
    }

    /**
     * A user with a centro de luta: the cock-fight (281) starts the form of the centro, and any
     * other action offers only the animal search.
     */
    @Test
    public void withACentroDeLutaACockFightGoesStraightToItsForm() throws Exception {
        server.perfil("jsilva", "centro_luta_nif", "502345678");
        server.perfil("jsilva", "centro_luta_expl", "PT22BB");
        Tarefa tarefa = FormSteps.tarefa(App.loggedInWithHerds("jsilva", "campo123"), "Bovinos", "Observação");
        assertEquals(View.GONE, tarefa.findViewById(R.id.criadores).getVisibility());
        assertEquals(View.VISIBLE, tarefa.findViewById(R.id.animais).getVisibility());

        escolherTipo(tarefa, "Combate de galos");
        Button comecar = tarefa.findViewById(R.id.criadores);
        assertEquals(tarefa.getString(R.string.comecar), comecar.getText().toString());
        assertEquals(View.GONE, tarefa.findViewById(R.id.animais).getVisibility());
        abreFormulario(tocar(tarefa, R.id.criadores), "502345678", "PT22BB", 281, "Combate de galos");
        // the form checks the holding's herd on the server as it opens, in the app's background tasks
        ThreadPoolExecutor tarefas = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        Aparelho.esperar(() -> tarefas.getActiveCount() == 0 && tarefas.getQueue().isEmpty());
        assertTrue(server.received().stream().anyMatch(r -> "efetivo_count".equals(r.tabela()) && "PT22BB".equals(r.fields().get("expl"))));
    }

    /** The intent opens the form of the holding for the action type, a manual task of today, and the form shows it. */
    private static Formulario abreFormulario(Intent intent, String criador, String expl, int tipo, String titulo) throws Exception {
        assertEquals(Formulario.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("via_tarefa_manual", false));
        Formulario form = (Formulario) Start.run(intent, Formulario.class);
        assertEquals(titulo, form.getTitle().toString());
        assertEquals(criador, form.exploracao.optNif());
        assertEquals(expl, form.exploracao.optMarca());
        assertEquals(tipo, form.tipo);
        assertEquals(HOJE, form.dataAcontecimento);
        return form;
    }

    /** Taps the date and picks the day in the date dialog. */
    private static void escolherData(Tarefa tarefa, String dia) {
        tarefa.findViewById(R.id.plano_data).performClick();
        DatePickerDialog dialogo = (DatePickerDialog) FormSteps.dialog();
        LocalDate data = LocalDate.parse(dia);
        dialogo.updateDate(data.getYear(), data.getMonthValue() - 1, data.getDayOfMonth());
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FormSteps.idle();
    }

    private static void escolherTipo(Tarefa tarefa, String tipoAccao) {
        Spinner tipos = tarefa.findViewById(R.id.plano_tipo);
        for (int i = 0; i < tipos.getCount(); i++) if (tipoAccao.equals(tipos.getItemAtPosition(i))) tipos.setSelection(i);
        FormSteps.idle();
    }

    /** Taps the button and returns the screen it opens. */
    private static Intent tocar(Tarefa tarefa, int botao) {
        tarefa.findViewById(botao).performClick();
        return shadowOf(tarefa).getNextStartedActivity();
    }

    private static String texto(Tarefa tarefa, int id) {
        return ((TextView) tarefa.findViewById(id)).getText().toString();
    }
}
