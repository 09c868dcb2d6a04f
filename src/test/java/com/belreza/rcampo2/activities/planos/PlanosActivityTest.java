package com.belreza.rcampo2.activities.planos;

import static com.belreza.rcampo2.activities.registos.Aparelho.esperar;
import static com.belreza.rcampo2.activities.registos.Aparelho.textos;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.App;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Dispositivo;
import com.belreza.rcampo2.activities.Index;
import com.belreza.rcampo2.activities.registos.Aparelho;
import com.belreza.rcampo2.lib.agenda.decorators.EstadoDot;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.host.Start;

/**
 * The plans screen. Its calendar (MaterialCalendarView) marks the days that have plans
 * (PlanosCalendarioDecorator: grey to do, green done), and a tapped day filters the list.
 */
public class PlanosActivityTest extends ComApp {

    @Test
    public void theCalendarMarksTheDaysWithPlansAndATapOnADayFiltersTheList() throws Exception {
        // Sent down by the server for jsilva, in the week on show (the calendar opens on the
        // current week): on Monday a contraste plan of three animals, on Wednesday an
        // insemination plan of one animal.
        LocalDate segunda = LocalDate.now().with(DayOfWeek.MONDAY);
        LocalDate quarta = segunda.plusDays(2);
        for (String animal : new String[]{"PT411000001", "PT411000002", "PT411000003"}) {
            server.adicionar("planos_user", plano("501234567", "PT11AA", 710, animal, segunda), "jsilva");
        }
        server.adicionar("planos_user", plano("502345678", "PT22BB", 730, "PT422000002", quarta), "jsilva");

        Index home = App.loggedIn("jsilva", "campo123");
        // Wednesday's insemination is already recorded.
        Aparelho.registo(home, 730, "502345678", "PT22BB", "PT422000002", quarta.toString());
        home.findViewById(R.id.planosBtn).performClick();
        PlanosActivity planos = (PlanosActivity) Start.run(Start.waitForNextActivity(home, 10000), PlanosActivity.class);
        RecyclerView lista = planos.findViewById(R.id.lista);
        esperar(() -> lista.getAdapter() != null && lista.getAdapter().getItemCount() > 0);

        // Monday has a grey "to do" dot, Wednesday a green "done" one, the other days none.
        Map<LocalDate, CheckedTextView> dias = dias(planos, segunda);
        int cinzento = planos.getResources().getColor(R.color.gray), verde = planos.getResources().getColor(R.color.green);
        for (Map.Entry<LocalDate, CheckedTextView> dia : dias.entrySet()) {
            Integer esperado = dia.getKey().equals(segunda) ? Integer.valueOf(cinzento) : dia.getKey().equals(quarta) ? Integer.valueOf(verde) : null;
            assertEquals("dia " + dia.getKey(), esperado, corDoPonto(dia.getValue()));
        }

        // Tapping Monday filters the list by it: its plan is listed.
        dias.get(segunda).performClick();
        assertEquals("A filtrar por " + segunda, ShadowToast.getTextOfLatestToast());
        esperar(() -> lista.getVisibility() == View.VISIBLE && lista.getChildCount() == 1);
        String linhas = textos(lista);
        assertTrue(linhas, linhas.contains("Herdade do Monte Novo"));

        // Tapping Tuesday, which has no plans, empties the list.
        dias.get(segunda.plusDays(1)).performClick();
        esperar(() -> planos.findViewById(R.id.informacao).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, lista.getVisibility());

        // Back on Monday, its plan opens the plan sheet.
        dias.get(segunda).performClick();
        esperar(() -> lista.getVisibility() == View.VISIBLE && lista.getChildCount() == 1);
        lista.getChildAt(0).findViewById(R.id.plano).performClick();
        Intent ficha = shadowOf(planos).getNextStartedActivity();
        assertNotNull(ficha);
        assertEquals("501234567", ficha.getStringExtra("criador"));
        assertEquals(segunda.toString(), ficha.getStringExtra("data_acont"));
        assertEquals(710, ficha.getIntExtra("tipo", 0));
    }

    @Test
    @Config(qualifiers = "h1200dp")
    public void theListFiltersToDoSearchesAndTogglesTheCalendarAndItsWeekOrMonth() throws Exception {
        // The seed's plan at Quinta da Ribeira (PT22BB) has both its animals recorded: it is done.
        Index home = App.loggedIn("jsilva", "campo123");
        for (String animal : new String[]{"PT422000001", "PT422000002"}) {
            Aparelho.registo(home, 700, "502345678", "PT22BB", animal, "2030-03-11");
        }
        PlanosActivity planos = abrir(home);
        RecyclerView lista = planos.findViewById(R.id.lista);

        // The list opens on the plans to do; "ver todos" adds the done one, and back again.
        assertFalse(textos(lista).contains("PT22BB"));
        Dispositivo.tocar(planos, R.id.filtrar_planos_por_fazer);
        assertEquals("A mostrar todos", ShadowToast.getTextOfLatestToast());
        assertEquals("Ver por fazer", Dispositivo.menu(planos).findItem(R.id.filtrar_planos_por_fazer).getTitle().toString());
        esperar(() -> textos(lista).contains("PT22BB"));

        // The search keeps the plans whose NIF, mark or breeder's name holds a word typed.
        TextView pesquisa = planos.findViewById(R.id.pesquisa);
        pesquisa.setText("ribeira");
        esperar(() -> lista.getAdapter().getItemCount() == 1);
        assertTrue(textos(lista), textos(lista).contains("502345678 PT22BB"));
        pesquisa.setText("");
        esperar(() -> lista.getAdapter().getItemCount() > 1);
        Dispositivo.tocar(planos, R.id.filtrar_planos_por_fazer);
        esperar(() -> !textos(lista).contains("PT22BB"));
        assertEquals("A filtrar registos por fazer", ShadowToast.getTextOfLatestToast());

        // The menu hides and shows the calendar, and the choice is kept for the next time.
        View calendario = planos.findViewById(R.id.calendario);
        Dispositivo.tocar(planos, R.id.toggle_calendario);
        assertEquals(View.GONE, calendario.getVisibility());
        assertEquals("Mostrar calendário", Dispositivo.menu(planos).findItem(R.id.toggle_calendario).getTitle().toString());
        PlanosActivity outra = abrir(home);
        assertEquals(View.GONE, outra.findViewById(R.id.calendario).getVisibility());
        Dispositivo.tocar(outra, R.id.toggle_calendario);
        assertEquals(View.VISIBLE, outra.findViewById(R.id.calendario).getVisibility());

        // A tap on its title turns the week into the month, and back.
        TextView titulo = (TextView) ((ViewGroup) ((ViewGroup) outra.findViewById(R.id.calendario)).getChildAt(0)).getChildAt(1);
        assertEquals(7, diasVisiveis(outra));
        titulo.performClick();
        esperar(() -> diasVisiveis(outra) >= 28);
        titulo.performClick();
        esperar(() -> diasVisiveis(outra) == 7);
    }

    /** Index > Planos, until the plans are listed. */
    public static PlanosActivity abrir(Index home) throws Exception {
        home.findViewById(R.id.planosBtn).performClick();
        PlanosActivity planos = (PlanosActivity) Start.run(Start.waitForNextActivity(home, 10000), PlanosActivity.class);
        RecyclerView lista = planos.findViewById(R.id.lista);
        esperar(() -> lista.getVisibility() == View.VISIBLE && lista.getChildCount() > 0);
        return planos;
    }

    /** How many days the calendar shows. */
    private static int diasVisiveis(Activity activity) {
        List<CheckedTextView> celulas = new ArrayList<>();
        recolher(activity.findViewById(R.id.calendario), celulas);
        int visiveis = 0;
        for (CheckedTextView celula : celulas) if (celula.isShown()) visiveis++;
        return visiveis;
    }

    /** A plan row as the server keeps it (planos_user). */
    public static Map<String, Object> plano(String criador, String expl, int tipo, String animal, LocalDate data) {
        Map<String, Object> linha = new LinkedHashMap<>();
        linha.put("criador", criador);
        linha.put("expl", expl);
        linha.put("tipo", tipo);
        linha.put("animal", animal);
        linha.put("data_acont", data.toString());
        linha.put("iduser", 42);
        linha.put("user", "jsilva");
        return linha;
    }

    /** The calendar's day cells on show, by date (the week of the given day). */
    private static Map<LocalDate, CheckedTextView> dias(Activity activity, LocalDate diaDaSemana) {
        List<CheckedTextView> celulas = new ArrayList<>();
        recolher(activity.findViewById(R.id.calendario), celulas);
        LocalDate segunda = diaDaSemana.with(DayOfWeek.MONDAY);
        Map<LocalDate, CheckedTextView> dias = new LinkedHashMap<>();
        for (CheckedTextView celula : celulas) {
            if (celula.getVisibility() != View.VISIBLE || !celula.isShown()) continue;
            int numero = Integer.parseInt(celula.getText().toString());
            for (int i = 0; i < 7; i++) {
                if (segunda.plusDays(i).getDayOfMonth() == numero) dias.put(segunda.plusDays(i), celula);
            }
        }
        assertEquals("the week's seven days on show", 7, dias.size());
        return dias;
    }

    private static void recolher(View view, List<CheckedTextView> celulas) {
        if (view instanceof CheckedTextView) celulas.add((CheckedTextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) recolher(((ViewGroup) view).getChildAt(i), celulas);
        }
    }

    /** The colour the day's plan dot is drawn in, or null when the day has none. */
    private static Integer corDoPonto(TextView dia) {
        CharSequence texto = dia.getText();
        EstadoDot[] pontos = texto instanceof Spanned ? ((Spanned) texto).getSpans(0, texto.length(), EstadoDot.class) : new EstadoDot[0];
        if (pontos.length == 0) return null;
        assertEquals(1, pontos.length);
        int[] cor = new int[1];
        Canvas tela = new Canvas() {
            @Override
            public void drawCircle(float cx, float cy, float raio, Paint paint) {
                cor[0] = paint.getColor();
            }
        };
        pontos[0].drawBackground(tela, new Paint(), 0, 40, 0, 30, 40, texto, 0, texto.length(), 0);
        return cor[0];
    }
}
