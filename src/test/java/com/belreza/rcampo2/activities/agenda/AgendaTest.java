package com.belreza.rcampo2.activities.agenda;

import static com.belreza.rcampo2.activities.registos.Aparelho.esperar;
import static com.belreza.rcampo2.activities.registos.Aparelho.textos;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.belreza.rcampo2.App;
import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Dispositivo;
import com.belreza.rcampo2.activities.Index;
import com.belreza.rcampo2.activities.plano.PlanoActivity;
import com.belreza.rcampo2.activities.planos.PlanosActivity;

import org.junit.Test;

import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;

import stubs.host.Start;

/**
 * F9: the agenda (PlanosActivity menu "agenda"), whose events are the server's planos_agenda rows
 * and the scheduling requests the technician makes (agendamento).
 */
public class AgendaTest extends ComApp {

    @Test
    public void theCalendarShowsTheDaysEventsAndOpensTheLinkedPlan() throws Exception {
        // Today the server has an approved insemination visit to Herdade do Monte Novo and its plan.
        LocalDate hoje = LocalDate.now();
        server.adicionar("planos_agenda", evento(2390, 730, hoje, 2), "jsilva");
        Map<String, Object> plano = new LinkedHashMap<>();
        plano.put("criador", "501234567");
        plano.put("expl", "PT11AA");
        plano.put("tipo", 730);
        plano.put("animal", "PT411000001");
        plano.put("data_acont", hoje.toString());
        server.adicionar("planos_user", plano, "jsilva");

        Agenda agenda = abrir(App.loggedIn("jsilva", "campo123"));
        ViewGroup eventos = agenda.findViewById(R.id.eventos);
        esperar(() -> eventos.getChildCount() > 0);
        String linhas = textos(eventos);
        assertTrue(linhas, linhas.contains("Herdade do Monte Novo"));

        eventos.findViewById(R.id.abrirPlano).performClick();
        Intent ficha = shadowOf(agenda).getNextStartedActivity();
        assertNotNull(ficha);
        assertEquals(PlanoActivity.class.getName(), ficha.getComponent().getClassName());
        assertEquals("PT11AA", ficha.getStringExtra("expl"));
        assertEquals(hoje.toString(), ficha.getStringExtra("data_acont"));
        assertEquals(730, ficha.getIntExtra("tipo", 0));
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
