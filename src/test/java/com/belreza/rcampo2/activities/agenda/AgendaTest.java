package com.belreza.rcampo2.activities.agenda;

import static com.belreza.rcampo2.activities.registos.Aparelho.esperar;
import static com.belreza.rcampo2.activities.registos.Aparelho.filhoCom;
import static com.belreza.rcampo2.activities.registos.Aparelho.premir;
import static com.belreza.rcampo2.activities.registos.Aparelho.textos;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckedTextView;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.App;
import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Dispositivo;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.Index;
import com.belreza.rcampo2.activities.formulario.FormSteps;
import com.belreza.rcampo2.activities.plano.PlanoActivity;
import com.belreza.rcampo2.activities.planos.PlanosActivity;
import com.belreza.rcampo2.activities.planos.PlanosActivityTest;
import com.belreza.rcampo2.database.Record;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.IntStream;

import stubs.host.Start;

/**
 * The agenda (PlanosActivity menu "agenda"), whose events are the server's planos_agenda rows
 * and the scheduling requests the technician makes (agendamento).
 */
public class AgendaTest extends ComApp {

    /**
     * Spinners select as Android's do: Robolectric's default shadow hands a selection of -1 (the
     * empty list of motivos of project ia) to the listener, where Android reports nothing selected.
     */
    @BeforeClass
    public static void spinnersReais() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @AfterClass
    public static void spinnersDoRobolectric() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void theCalendarShowsTheDaysEventsAndItsDetailOpensTheLinkedPlan() throws Exception {
        LocalDate hoje = aprovadoHoje();
        Agenda agenda = abrir(App.loggedIn("jsilva", "campo123"));
        ViewGroup eventos = agenda.findViewById(R.id.eventos);
        esperar(() -> eventos.getChildCount() > 0);
        String linhas = textos(eventos), aguardar = agenda.getString(R.string.agenda_a_aguardar_pelo_plano);
        assertTrue(linhas, linhas.contains("Herdade do Monte Novo") && linhas.contains(aguardar));

        // Its detail: the holding's events, newest first (the server's later ones above), where
        // today's opens the plan sheet (a seed visit may share the day).
        filhoCom(eventos, aguardar).findViewById(R.id.detalhe).performClick();
        esperar(() -> agenda.findViewById(R.id.sideContent).findViewById(R.id.listagem) != null);
        RecyclerView dias = agenda.findViewById(R.id.sideContent).findViewById(R.id.listagem);
        esperar(() -> dias.getAdapter() != null && dias.getAdapter().getItemCount() > 0);
        String cabecalho = agenda.getString(R.string.dia_de_mes_de_ano_semana, String.valueOf(hoje.getDayOfMonth()),
                hoje.format(DateTimeFormatter.ofPattern("MMMM")), String.valueOf(hoje.getYear()), hoje.format(DateTimeFormatter.ofPattern("EEEE")));
        // Scrolled down to today (the seed's earlier visits, within two months back, are below it).
        for (int i = 0; !textos(dias).contains(cabecalho) && i < dias.getAdapter().getItemCount(); i++) {
            dias.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
        }
        esperar(() -> textos(dias).contains(cabecalho));
        eventoDe(filhoCom(dias, cabecalho).findViewById(R.id.listagem), "Inseminação Artificial").findViewById(R.id.abrirPlano).performClick();
        planoAberto(agenda, hoje);
    }

    @Test
    public void theHoldingsViewShowsEachHoldingsEventOfTheMonthAndOpensItsPlan() throws Exception {
        LocalDate hoje = aprovadoHoje();
        Agenda agenda = abrir(App.loggedIn("jsilva", "campo123"));
        Dispositivo.tocar(agenda, R.id.changeView);
        esperar(() -> agenda.findViewById(R.id.listagem) != null && ((ViewGroup) agenda.findViewById(R.id.listagem)).getChildCount() > 0);
        View linha = filhoCom(agenda.findViewById(R.id.listagem), "Monte Novo");
        assertTrue(textos(linha), textos(linha).contains(agenda.getString(R.string.agenda_a_aguardar_pelo_plano)));
        // Beside the state, the day it was set (the server's estado_data), not the event's day.
        assertTrue(textos(linha), textos(linha).contains("10 Jan"));
        linha.findViewById(R.id.abrirPlano).performClick();
        planoAberto(agenda, hoje);
    }

    /**
     * An approved visit planned by the server, as the seed's 2301, is one row of Planos, its plan
     * carrying the visit's id, and offers its plan. On the first of next month: the agenda shows two
     * months back at most, and no seed visit falls on a first.
     */
    @Test
    @Config(qualifiers = "h3000dp")
    public void anApprovedVisitPlannedByTheServerOpensItsPlan() throws Exception {
        LocalDate dia = LocalDate.now().withDayOfMonth(1).plusMonths(1);
        Map<String, Object> visita = evento(2391, 731, dia, 2);
        visita.put("total_planeado", 1);
        visita.put("data_planeado", "2025-01-10 09:00:00");
        server.adicionar("planos_agenda", visita, "jsilva");
        plano(731, dia, 2391);
        Index home = App.loggedIn("jsilva", "campo123");
        RecyclerView lista = PlanosActivityTest.abrir(home).findViewById(R.id.lista);
        assertEquals(textos(lista), 1, IntStream.range(0, lista.getChildCount()).filter(i -> textos(lista.getChildAt(i)).contains(dia.toString())).count());
        Agenda agenda = abrir(home);
        tocarDia(agenda.findViewById(R.id.mainContent).findViewById(R.id.calendario), dia);
        ViewGroup eventos = agenda.findViewById(R.id.eventos);
        esperar(() -> eventos.getChildCount() > 0);
        assertFalse(textos(eventos), textos(eventos).contains(agenda.getString(R.string.agenda_a_aguardar_pelo_plano)));
        View abrirPlano = eventos.findViewById(R.id.abrirPlano);
        assertTrue(abrirPlano.isShown());
        abrirPlano.performClick();
        Intent ficha = shadowOf(agenda).getNextStartedActivity();
        assertEquals(dia.toString(), ficha.getStringExtra("data_acont"));
        assertEquals(731, ficha.getIntExtra("tipo", 0));
    }

    /** Today the server has an approved insemination visit to Herdade do Monte Novo and its plan. */
    private LocalDate aprovadoHoje() {
        LocalDate hoje = LocalDate.now();
        server.adicionar("planos_agenda", evento(2390, 730, hoje, 2), "jsilva");
        plano(730, hoje, 0);
        return hoje;
    }

    /** The server's plan of the action on the day for a cow of Herdade do Monte Novo, made from the visit idagenda (0: none). */
    private void plano(int tipo, LocalDate dia, int idagenda) {
        Map<String, Object> plano = new LinkedHashMap<>();
        plano.put("criador", "501234567");
        plano.put("expl", "PT11AA");
        plano.put("tipo", tipo);
        plano.put("animal", "PT411000001");
        plano.put("data_acont", dia.toString());
        plano.put("idagenda", idagenda);
        server.adicionar("planos_user", plano, "jsilva");
    }

    /** The agenda started the plan sheet of today's insemination plan of Herdade do Monte Novo. */
    private static void planoAberto(Agenda agenda, LocalDate hoje) {
        Intent ficha = shadowOf(agenda).getNextStartedActivity();
        assertNotNull(ficha);
        assertEquals(PlanoActivity.class.getName(), ficha.getComponent().getClassName());
        assertEquals("PT11AA", ficha.getStringExtra("expl"));
        assertEquals(hoje.toString(), ficha.getStringExtra("data_acont"));
        assertEquals(730, ficha.getIntExtra("tipo", 0));
    }

    @Test
    public void aNewRequestIsSavedAndSentOnTheNextSync() throws Exception {
        Index home = App.loggedIn("jsilva", "campo123");
        Agenda agenda = abrir(home);
        // Menu Adicionar: an empty form; the list of all holdings offers Herdade do Monte Novo.
        Dispositivo.tocar(agenda, R.id.adicionar);
        esperar(() -> agenda.findViewById(R.id.gravar) != null);
        AutoCompleteTextView exploracao = agenda.findViewById(R.id.exploracao);
        agenda.findViewById(R.id.listarTodasAsExploracoes).performClick();
        esperar(exploracao::isPopupShowing);
        exploracao.setListSelection(0);
        exploracao.performCompletion();
        assertEquals("501234567 PT11AA Herdade do Monte Novo", exploracao.getText().toString());
        // A first contraste: a day 20 days on is within the interval (26 to 33 days from the last).
        LocalDate dia = LocalDate.now().plusDays(20);
        tocarDia(agenda.findViewById(R.id.sideContent).findViewById(R.id.calendario), dia);
        agenda.findViewById(R.id.layoutMomentoManha).performClick();
        agenda.findViewById(R.id.gravar).performClick();
        // Confirm, then the saved notice.
        premir(DialogInterface.BUTTON_POSITIVE);
        premir(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, User.instance(agenda).getDatabase().singleAsInt("SELECT COUNT(*) FROM agendamento WHERE sincronizado = 0 AND estado = 1"));

        // The next sync sends it: the server keeps it as a pending request (estado 1).
        FormSteps.sincronizar(home);
        Map<String, Object> enviado = null;
        for (Map<String, Object> l : server.linhas("planos_agenda")) if (dia.toString().equals(String.valueOf(l.get("data_acont")))) enviado = l;
        assertNotNull(server.linhas("planos_agenda").toString(), enviado);
        assertEquals("PT11AA", enviado.get("expl"));
        assertEquals("730", String.valueOf(enviado.get("tipo")).replace(".0", ""));
        assertEquals("1", String.valueOf(enviado.get("estado")).replace(".0", ""));
    }

    @Test
    public void deletingARequestAlsoDeletesTheLaterUnsentOnesOfTheSameHoldingAndAction() throws Exception {
        Index home = App.loggedIn("jsilva", "campo123");
        LocalDate hoje = LocalDate.now();
        pedido(home, 730, hoje, false);
        pedido(home, 730, hoje.plusDays(7), false);
        // Kept: an earlier one, one of another action, and a later one already sent.
        long anterior = pedido(home, 730, hoje.minusDays(1), false);
        long outraAccao = pedido(home, 731, hoje.plusDays(7), false);
        long enviado = pedido(home, 730, hoje.plusDays(14), true);

        Agenda agenda = abrir(home);
        ViewGroup eventos = agenda.findViewById(R.id.eventos);
        esperar(() -> eventos.getChildCount() > 0);
        // Today's request (a seed visit may share the day).
        String pedido = agenda.getString(R.string.pedido);
        filhoCom(eventos, pedido).findViewById(R.id.cancelar).performClick();
        esperar(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        String pergunta = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(pergunta, pergunta.startsWith(agenda.getString(R.string.tem_certeza_que_pretende_eliminar_o_evento)) && pergunta.contains(hoje + " Manhã"));
        premir(DialogInterface.BUTTON_POSITIVE);
        assertEquals(agenda.getString(R.string.evento_eliminado), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(anterior, outraAccao, enviado), ids(agenda));
        assertFalse(textos(eventos), textos(eventos).contains(pedido));
    }

    @Test
    public void anUnsentRequestIsEditedInPlaceAndTheLaterUnsentOnesGo() throws Exception {
        Index home = App.loggedIn("jsilva", "campo123");
        LocalDate dia = LocalDate.now().plusDays(20);
        long id = pedido(home, 730, dia, false);
        pedido(home, 730, dia.plusDays(5), false);
        Agenda agenda = abrir(home);
        tocarDia(agenda.findViewById(R.id.mainContent).findViewById(R.id.calendario), dia);
        ViewGroup eventos = agenda.findViewById(R.id.eventos);
        esperar(() -> eventos.getChildCount() > 0);
        eventos.findViewById(R.id.modificar).performClick();
        esperar(() -> agenda.findViewById(R.id.gravar) != null);
        // A day later.
        tocarDia(agenda.findViewById(R.id.sideContent).findViewById(R.id.calendario), dia.plusDays(1));
        agenda.findViewById(R.id.gravar).performClick();
        premir(DialogInterface.BUTTON_POSITIVE);
        String gravado = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(gravado, gravado.contains(agenda.getString(R.string.agendamentos_futuros_foram_eliminados)));
        premir(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of(id), ids(agenda));
        Record linha = User.instance(agenda).getDatabase().simple("SELECT * FROM agendamento WHERE id = " + id);
        assertEquals(dia.plusDays(1).toString(), linha.getOpt("data_acont"));
        assertEquals(0, linha.getAsInt("sincronizado"));
    }

    /**
     * A request for Herdade do Monte Novo by the morning as the scheduling form writes it
     * (Agendamento.gravar), sent already or not; returns its id.
     */
    private static long pedido(Context context, int tipo, LocalDate dia, boolean sincronizado) {
        ContentValues v = new ContentValues();
        v.put("iduser", 42);
        v.put("criador", "501234567");
        v.put("expl", "PT11AA");
        v.put("tipo", tipo);
        v.put("data_acont", dia.toString());
        v.put("data_hora_inicio", dia + " 06:00:00");
        v.put("data_hora_fim", dia + " 12:00:00");
        v.put("agenda_momento", 1);
        v.put("agenda_momentos", "1");
        v.put("estado", 1);
        v.put("estado_data", dia + " 00:00:00");
        v.put("estado_user_nome", "João Silva");
        v.put("sincronizado", sincronizado);
        v.put("tipo_contraste", 3);
        return User.instance(context).getDatabase().insert("agendamento", v);
    }

    /** The ids of the agendamento rows left that the server did not send. */
    private static List<Long> ids(Context context) {
        List<Long> ids = new ArrayList<>();
        for (Record r : User.instance(context).getDatabase().query("SELECT id FROM agendamento WHERE servidor_id IS NULL ORDER BY id")) ids.add((long) r.getAsInt("id"));
        return ids;
    }

    /** Taps the day in the calendar, paging with < and > to its month first (the title names it). */
    private static void tocarDia(View calendario, LocalDate dia) {
        String mes = dia.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.getDefault()));
        ArrayList<View> titulo = new ArrayList<>();
        calendario.findViewsWithText(titulo, mes, View.FIND_VIEWS_WITH_TEXT);
        for (String seta : new String[]{"<", ">"}) {
            ArrayList<View> botao = new ArrayList<>();
            calendario.findViewsWithText(botao, seta, View.FIND_VIEWS_WITH_TEXT);
            while (titulo.isEmpty() && botao.get(0).isEnabled()) {
                botao.get(0).performClick();
                calendario.findViewsWithText(titulo, mes, View.FIND_VIEWS_WITH_TEXT);
            }
        }
        List<CheckedTextView> celulas = new ArrayList<>();
        recolher(calendario, celulas);
        for (CheckedTextView c : celulas) {
            if (c.isShown() && c.getText().toString().equals(String.valueOf(dia.getDayOfMonth()))) {
                c.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no day " + dia);
    }

    /** Of the day's events in the detail, the one of the action named so in full. */
    private static View eventoDe(ViewGroup dia, String accao) {
        for (int i = 0; i < dia.getChildCount(); i++) {
            if (accao.equals(((TextView) dia.getChildAt(i).findViewById(R.id.tipoAccao)).getText().toString())) return dia.getChildAt(i);
        }
        throw new AssertionError("no " + accao + " in " + textos(dia));
    }

    private static void recolher(View view, List<CheckedTextView> celulas) {
        if (view instanceof CheckedTextView) celulas.add((CheckedTextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) recolher(((ViewGroup) view).getChildAt(i), celulas);
        }
    }

    /** Login, Planos, menu Agenda: the agenda once its events are loaded. */
    private Agenda abrir(Index home) throws Exception {
        home.findViewById(R.id.planosBtn).performClick();
        PlanosActivity planos = (PlanosActivity) Start.run(Start.waitForNextActivity(home, 10000), PlanosActivity.class);
        Dispositivo.tocar(planos, R.id.agenda);
        Agenda agenda = (Agenda) Start.run(Start.waitForNextActivity(planos, 10000), Agenda.class);
        esperar(() -> agenda.findViewById(R.id.titulo) != null);
        return agenda;
    }

    /** A planos_agenda row as the server keeps it, for Herdade do Monte Novo, by the morning. */
    private static Map<String, Object> evento(int id, int tipo, LocalDate dia, int estado) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("id", id);
        e.put("iduser", 42);
        e.put("criador", "501234567");
        e.put("expl", "PT11AA");
        e.put("tipo", tipo);
        e.put("data_acont", dia.toString());
        e.put("momento", 1);
        e.put("momentos", "1");
        e.put("data_hora_inicio", dia + " 06:00:00");
        e.put("data_hora_fim", dia + " 12:00:00");
        e.put("estado", estado);
        e.put("estado_data", "2025-01-10 09:00:00");
        e.put("estado_user_nome", "Gestor");
        e.put("tipo_contraste", 3);
        return e;
    }
}
