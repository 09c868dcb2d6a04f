package com.belreza.rcampo2.activities.planos;

import static com.belreza.rcampo2.activities.formulario.FormSteps.rows;
import static com.belreza.rcampo2.activities.planos.PlanosActivityTest.abrir;
import static com.belreza.rcampo2.activities.registos.Aparelho.esperar;
import static com.belreza.rcampo2.activities.registos.Aparelho.filhoCom;
import static com.belreza.rcampo2.activities.registos.Aparelho.textos;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import com.belreza.rcampo2.activities.formulario.FormSteps;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.activities.plano.PlanoActivity;
import com.belreza.rcampo2.activities.registos.Aparelho;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import stubs.server.Received;

/**
 * What a plan's row offers, on the seed's plans of jsilva: a classificação at
 * Quinta da Ribeira (PT22BB, 2030-03-11, two cows), a contraste with a pregnancy test asked
 * (PT11AA, 2030-03-12) and a scheduled insemination with no plan yet (agenda 2001, 2030-03-13).
 * A tall screen lists them all at once.
 */
@Config(qualifiers = "h1200dp")
public class PlanosAccoesTest extends ComApp {

    @Test
    public void aPlanOpensItsSheetAndAScheduleOfIaItsForm() throws Exception {
        PlanosActivity planos = abrir(App.loggedIn("jsilva", "campo123"));
        RecyclerView lista = planos.findViewById(R.id.lista);

        // A plan (origem 1) opens its sheet.
        filhoCom(lista, "PT22BB").findViewById(R.id.plano).performClick();
        Intent ficha = shadowOf(planos).getNextStartedActivity();
        assertEquals(PlanoActivity.class.getName(), ficha.getComponent().getClassName());
        assertEquals(700, ficha.getIntExtra("tipo", 0));

        // A schedule of the ia project (origem 2) can't be moved nor deleted; it opens the form
        // of its insemination and closes the list.
        View marcacao = filhoCom(lista, "2030-03-13");
        assertEquals(View.GONE, marcacao.findViewById(R.id.mudar_data).getVisibility());
        assertEquals(View.GONE, marcacao.findViewById(R.id.delete).getVisibility());
        marcacao.findViewById(R.id.plano).performClick();
        Intent formulario = shadowOf(planos).getNextStartedActivity();
        assertEquals(Formulario.class.getName(), formulario.getComponent().getClassName());
        assertEquals(730, formulario.getIntExtra("tipo", 0));
        assertEquals("501234567", formulario.getStringExtra("criador"));
        assertEquals("2030-03-13", formulario.getStringExtra("data_acont"));
        assertEquals(2001, formulario.getIntExtra("idagenda", 0));
        assertTrue(planos.isFinishing());
    }

    @Test
    public void outsideIaAScheduleWithoutPlanIsListedAmongAllAndOnlyTellsItHasNoPlanYet() throws Exception {
        // rcosta (project segalab) has a plan and, in agenda 2002, a schedule with no plan
        // (origem 3), which the "to do" list leaves out.
        PlanosActivity outros = abrir(App.loggedIn("rcosta", "bezerro27"));
        RecyclerView todos = outros.findViewById(R.id.lista);
        assertEquals(1, todos.getAdapter().getItemCount());
        Dispositivo.tocar(outros, R.id.filtrar_planos_por_fazer);
        esperar(() -> todos.getAdapter().getItemCount() == 2);
        esperar(() -> textos(todos).contains("2030-03-14"));
        filhoCom(todos, "2030-03-14").findViewById(R.id.plano).performClick();
        assertEquals("O plano ainda não foi criado", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(outros).getNextStartedActivity());
    }

    @Test
    public void aPlanWithoutRecordsMovesToTheDatePicked() throws Exception {
        PlanosActivity planos = abrir(App.loggedIn("jsilva", "campo123"));
        mudarData(planos, "PT22BB", 2030, 3, 20);

        assertEquals(List.of("2030-03-20", "2030-03-20"), datas(planos, 700));
        RecyclerView lista = planos.findViewById(R.id.lista);
        esperar(() -> textos(lista).contains("2030-03-20 Classificação morfológica"));
    }

    @Test
    public void aPlanPartlyRecordedSplitsAndADayWithTheSamePlanRefusesTheMove() throws Exception {
        Index home = App.loggedIn("jsilva", "campo123");
        Aparelho.registo(home, 700, "502345678", "PT22BB", "PT422000001", "2030-03-11");
        PlanosActivity planos = abrir(home);
        RecyclerView lista = planos.findViewById(R.id.lista);
        assertEquals("1 de 2", totais(filhoCom(lista, "PT22BB")));

        // The recorded cow keeps her plan on its day, now done (and so out of the "to do" list);
        // the other one moves to the new day, 0 of 1 recorded.
        mudarData(planos, "PT22BB", 2030, 3, 20);
        assertEquals(List.of("2030-03-11", "2030-03-20"), datas(planos, 700));
        esperar(() -> !textos(lista).contains("2030-03-11") && textos(lista).contains("2030-03-20"));
        assertEquals("0 de 1", totais(filhoCom(lista, "PT22BB")));

        // Back to its old day, where the same plan is: refused, nothing changes.
        mudarData(planos, "PT22BB", 2030, 3, 11);
        assertEquals("Não foi possível mudar a data", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("2030-03-11", "2030-03-20"), datas(planos, 700));
    }

    @Test
    public void aDeletedPlanLeavesTheListAndIsDeletedOnTheServerAtTheNextSync() throws Exception {
        Index home = App.loggedIn("jsilva", "campo123");
        PlanosActivity planos = abrir(home);
        RecyclerView lista = planos.findViewById(R.id.lista);
        View eliminar = filhoCom(lista, "PT22BB").findViewById(R.id.delete);
        assertEquals(View.VISIBLE, eliminar.getVisibility());
        eliminar.performClick();
        Aparelho.dialogoCom("Tem a certeza de que pretende eliminar este plano?\nEsta ação não irá eliminar registos");
        Aparelho.premir(DialogInterface.BUTTON_POSITIVE);

        assertEquals("Plano eliminado", ShadowToast.getTextOfLatestToast());
        esperar(() -> !textos(lista).contains("PT22BB"));
        assertEquals(List.of(), datas(planos, 700));
        List<Map<String, String>> eliminados = rows(planos, "SELECT criador, expl, tipo, data_acont FROM planos_eliminados");
        assertEquals(List.of(Map.of("criador", "502345678", "expl", "PT22BB", "tipo", "700", "data_acont", "2030-03-11")), eliminados);

        FormSteps.sincronizar(home);
        Received envio = server.received().stream().filter(r -> "planos_eliminados".equals(r.tabela())).findFirst().orElseThrow();
        assertTrue(envio.fields().get("dados"), envio.fields().get("dados").contains("\"data_acont\":\"2030-03-11\""));
        assertTrue(server.linhas("planos_user").stream().filter(l -> ((Number) l.get("tipo")).intValue() == 700
                && "PT22BB".equals(l.get("expl"))).allMatch(l -> l.get("data_delete") != null));
        assertEquals(List.of(), rows(home, "SELECT * FROM planos_eliminados"));
    }

    @Test
    public void aContrasteWithATestAskedRequestsThePregnancyTestOnlyUntilItsRecordsAreSent() throws Exception {
        Index home = App.loggedIn("jsilva", "campo123");
        PlanosActivity planos = abrir(home);
        RecyclerView lista = planos.findViewById(R.id.lista);
        assertEquals(View.GONE, filhoCom(lista, "PT22BB").findViewById(R.id.pedir_teste_prenhez).getVisibility());
        View pedir = filhoCom(lista, "2030-03-12").findViewById(R.id.pedir_teste_prenhez);
        assertEquals(View.VISIBLE, pedir.getVisibility());
        pedir.performClick();

        Intent pedido = shadowOf(planos).getNextStartedActivity();
        assertEquals(Formulario.class.getName(), pedido.getComponent().getClassName());
        assertEquals(750, pedido.getIntExtra("tipo", 0));
        assertEquals("501234567", pedido.getStringExtra("criador"));
        assertEquals("PT11AA", pedido.getStringExtra("expl"));
        assertEquals("2030-03-12", pedido.getStringExtra("data_acont"));
        assertTrue(planos.isFinishing());

        // Once a record of the contraste has been sent, the test is no longer offered.
        Aparelho.registo(home, 710, "501234567", "PT11AA", "PT411000001", "2030-03-12", "total_envios", "1");
        PlanosActivity outra = abrir(home);
        RecyclerView outraLista = outra.findViewById(R.id.lista);
        assertEquals(View.GONE, filhoCom(outraLista, "2030-03-12").findViewById(R.id.pedir_teste_prenhez).getVisibility());
    }

    /** Taps the row's "Mudar data", picks the day in the date picker and confirms. */
    private static void mudarData(PlanosActivity planos, String linha, int ano, int mes, int dia) throws Exception {
        View mudar = filhoCom(planos.findViewById(R.id.lista), linha).findViewById(R.id.mudar_data);
        assertEquals(View.VISIBLE, mudar.getVisibility());
        mudar.performClick();
        FormSteps.idle();
        DatePickerDialog picker = (DatePickerDialog) planos.getSupportFragmentManager().findFragmentByTag("DatePickerDialog");
        picker.onDayOfMonthSelected(ano, mes - 1, dia);
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        FormSteps.idle();
    }

    /** The row's recorded and planned totals, "recorded de planned". */
    private static String totais(View linha) {
        return ((TextView) linha.findViewById(R.id.total_dados)).getText() + " de " + ((TextView) linha.findViewById(R.id.total_planos)).getText();
    }

    /** The days of the tipo's plan rows on the device, one per animal, in order. */
    private static List<String> datas(PlanosActivity planos, int tipo) {
        return rows(planos, "SELECT data_acont FROM planos WHERE tipo = ? ORDER BY data_acont", String.valueOf(tipo))
                .stream().map(r -> r.get("data_acont")).toList();
    }
}
