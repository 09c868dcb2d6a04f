package com.belreza.rcampo2.activities.contrasteSalas;

import static com.belreza.rcampo2.activities.devicesManager.LeitorDeChipsTest.aberta;
import static com.belreza.rcampo2.activities.devicesManager.LeitorDeChipsTest.devolver;
import static com.belreza.rcampo2.activities.registos.Aparelho.esperar;
import static com.belreza.rcampo2.activities.registos.Aparelho.filhoCom;
import static com.belreza.rcampo2.activities.registos.Aparelho.textos;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.App;
import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Dispositivo;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.Index;
import com.belreza.rcampo2.activities.planos.PlanosActivity;
import com.belreza.rcampo2.activities.registos.Aparelho;
import com.belreza.rcampo2.lib.ui.widget.TextBox;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormatSymbols;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The contrast rooms (a technician's screen, offered in the plans menu once the technician
 * mode is on) and the contrast plan a room's dialog asks the server for.
 */
// A room's row is tall (four lines and two icons): a phone's full height shows several.
@Config(qualifiers = "w411dp-h891dp")
public class ContrasteSalasTest extends ComApp {

    /** The seed room of PT11AA: its last contrast was on 2026-12-01. */
    private static final LocalDate ANTERIOR = LocalDate.parse("2026-12-01");

    @Test
    public void aRoomsDialogRequestsTheContrastPlanAndThePlansListShowsIt() throws Exception {
        PlanosActivity planos = planos("jsilva", "campo123");
        ContrasteSalas salas = salas(planos);

        // Both rooms of jsilva's holdings are listed, with their last contrast dates.
        RecyclerView linhas = salas.findViewById(R.id.salas);
        assertEquals("Total de salas: 2", ((TextView) salas.findViewById(R.id.total)).getText().toString());
        String texto = textos(linhas);
        assertTrue(texto, texto.contains("501234567 PT11AA OS-0117 CLA") && texto.contains("2026-12-01") && texto.contains("Quinta da Ribeira"));

        // The room's dialog; a day of the window D+26..33 is chosen and the plan created. (Run
        // after that window, today: later days stay open, and the plans list shows three months.)
        filhoCom(linhas, "Herdade do Monte Novo").performClick();
        LocalDate dia = LocalDate.now().isAfter(ANTERIOR.plusDays(27)) ? LocalDate.now() : ANTERIOR.plusDays(27);
        tocarDia(calendario(), dia);
        Aparelho.premir(AlertDialog.BUTTON_POSITIVE);
        Aparelho.dialogoCom("O plano de contraste foi criado com sucesso");
        Aparelho.premir(AlertDialog.BUTTON_POSITIVE);

        // The server got the request (type 710 for that holding and day) and made the plan of the
        // holding's cows, which the app received into its planos table.
        Map<String, Object> pedido = server.pedidosPlano().get(0);
        assertEquals("501234567", pedido.get("sinc_criador"));
        assertEquals("PT11AA", pedido.get("sinc_exploracao"));
        assertEquals("710", pedido.get("sinc_tipo"));
        assertEquals(dia.toString(), pedido.get("sinc_data_acont"));
        assertEquals("PT411000001,PT411000002,PT411000003", User.instance(salas).getDatabase().single(
                "SELECT group_concat(animal) FROM (SELECT animal FROM planos WHERE tipo = 710 AND expl = 'PT11AA' AND data_acont = '"
                        + dia + "' ORDER BY animal)"));

        // Back on the plans screen, the list is reloaded with the new plan.
        salas.onBackPressed();
        devolver(planos, salas);
        RecyclerView lista = planos.findViewById(R.id.lista);
        esperar(() -> lista.getVisibility() == View.VISIBLE && textos(lista).contains(dia.toString()));
    }

    @Test
    public void onlyDaysFromD26OnCanBeChosenAndARoomWithoutAContrastTypeIsRefused() throws Exception {
        ContrasteSalas salas = salas(planos("jsilva", "campo123"));
        RecyclerView linhas = salas.findViewById(R.id.salas);

        // The dialog names the window, D+26 to D+33.
        filhoCom(linhas, "Herdade do Monte Novo").performClick();
        String mensagem = textos(ShadowDialog.getLatestDialog().findViewById(R.id.mensagem));
        assertTrue(mensagem, mensagem.contains("2026-12-01") && mensagem.contains("Próximo intervalo: de 2026-12-27 até 2027-01-03"));

        // D+25 cannot be chosen, D+26 can. The calendar marks D+26..D+33, not D+34.
        MaterialCalendarView calendario = calendario();
        tocarDia(calendario, ANTERIOR.plusDays(28));
        tocarDia(calendario, ANTERIOR.plusDays(25));
        assertEquals(ANTERIOR.plusDays(28).toString(), calendario.getSelectedDate().getDate().toString());
        tocarDia(calendario, ANTERIOR.plusDays(26));
        assertEquals(ANTERIOR.plusDays(26).toString(), calendario.getSelectedDate().getDate().toString());
        assertNotNull(dia(calendario, ANTERIOR.plusDays(33)).getBackground());
        assertNull(dia(calendario, ANTERIOR.plusDays(34)).getBackground());
        Aparelho.premir(AlertDialog.BUTTON_NEGATIVE);

        // A room without a contrast type makes no request.
        filhoCom(linhas, "Quinta da Ribeira").performClick();
        Aparelho.premir(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Sem tipo de contraste definido", ShadowToast.getTextOfLatestToast());
        assertTrue(server.pedidosPlano().isEmpty());
    }

    @Test
    public void theSearchFiltersTheRoomsAndValidasJumpsToTheFirstWithANextDateFromToday() throws Exception {
        // After the two seed rooms, one due in ten days, then eight past their next date.
        String proxima = LocalDate.now().plusDays(10).toString();
        server.adicionar("contraste_salas", sala("502345678", "PT22BB", "Sala a seguir", "2026-09-01", proxima));
        for (int i = 1; i <= 8; i++) {
            server.adicionar("contraste_salas", sala("502345678", "PT22BB", "Sala atrasada " + i, "2026-09-01", "2026-10-01"));
        }
        ContrasteSalas salas = salas(planos("jsilva", "campo123"));
        RecyclerView linhas = salas.findViewById(R.id.salas);
        TextView encontrados = salas.findViewById(R.id.encontrados);
        assertEquals("Total encontrados: 11", encontrados.getText().toString());

        // Any word of the search may match the NIF, holding, health mark or name.
        TextBox pesquisa = salas.findViewById(R.id.pesquisa);
        pesquisa.setText("pt11aa");
        esperar(() -> "Total encontrados: 1".equals(encontrados.getText().toString()));
        // Its one room has no next date, so validas finds none.
        Dispositivo.tocar(salas, R.id.validas);
        assertEquals("Não existem próximas salas", ShadowToast.getTextOfLatestToast());
        pesquisa.setText("ribeira seguir");
        esperar(() -> "Total encontrados: 2".equals(encontrados.getText().toString()));

        // Over all rooms, validas brings the one due next to the top.
        pesquisa.setText("");
        esperar(() -> "Total encontrados: 11".equals(encontrados.getText().toString()));
        ShadowToast.reset();
        Dispositivo.tocar(salas, R.id.validas);
        esperar(() -> ((LinearLayoutManager) linhas.getLayoutManager()).findFirstVisibleItemPosition() == 2);
        assertTrue(textos(linhas.getChildAt(0)), textos(linhas.getChildAt(0)).contains(proxima));
        assertNull(ShadowToast.getLatestToast());
    }

    /** Logs in, turns the technician mode on (five taps on the logo) and opens the plans. */
    private static PlanosActivity planos(String user, String password) throws Exception {
        Index home = App.loggedIn(user, password);
        View logotipo = home.findViewById(R.id.logoTipo);
        for (int i = 0; i < 5; i++) logotipo.performClick();
        assertEquals("Ativou o modo técnico Belreza", ShadowToast.getTextOfLatestToast());
        home.findViewById(R.id.planosBtn).performClick();
        return aberta(home, PlanosActivity.class);
    }

    @Test
    public void theSearchStillFiltersTheRoomsWhenTheScreenIsShownAgain() throws Exception {
        ContrasteSalas salas = salas(planos("jsilva", "campo123"));
        RecyclerView linhas = salas.findViewById(R.id.salas);
        TextView encontrados = salas.findViewById(R.id.encontrados);
        TextBox pesquisa = salas.findViewById(R.id.pesquisa);
        pesquisa.setText("pt11aa");
        esperar(() -> "Total encontrados: 1".equals(encontrados.getText().toString()));

        // Shown again (back from another app): the rooms are requested anew, and the search text
        // still in its box filters them.
        ShadowInstrumentation.getInstrumentation().callActivityOnStart(salas);
        Dialog pedido = ShadowDialog.getLatestDialog();
        esperar(() -> !pedido.isShowing());
        esperar(() -> linhas.getAdapter().getItemCount() == 1);
        assertEquals("Total encontrados: 1", encontrados.getText().toString());
        assertEquals("Total de salas: 2", ((TextView) salas.findViewById(R.id.total)).getText().toString());
    }

    /** The plans menu's Salas, once the rooms have arrived. */
    private static ContrasteSalas salas(PlanosActivity planos) throws Exception {
        Dispositivo.tocar(planos, R.id.salas);
        ContrasteSalas salas = aberta(planos, ContrasteSalas.class);
        RecyclerView linhas = salas.findViewById(R.id.salas);
        esperar(() -> linhas.getAdapter().getItemCount() > 0 && linhas.getChildCount() > 0);
        return salas;
    }

    /** A room of contrast type A4 (contraste_salas) of one of jsilva's holdings. */
    private static Map<String, Object> sala(String nif, String expl, String nome, String anterior, String proximo) {
        Map<String, Object> sala = new LinkedHashMap<>();
        sala.put("ncontribuinte", nif);
        sala.put("exploracao", expl);
        sala.put("sanidade", "OS-0342");
        sala.put("tipocontraste", "A4");
        sala.put("datacontrasteanterior", anterior);
        sala.put("datacontrasteproximo", proximo);
        sala.put("nome", nome);
        return sala;
    }

    private static MaterialCalendarView calendario() {
        Dialog dialogo = ShadowDialog.getLatestDialog();
        return dialogo.findViewById(R.id.calendario);
    }

    /** Taps the day's cell, after paging the calendar to its month. */
    private static CheckedTextView tocarDia(MaterialCalendarView calendario, LocalDate dia) {
        CheckedTextView celula = dia(calendario, dia);
        celula.performClick();
        return dia(calendario, dia);
    }

    /** The day's cell, paging with the < and > buttons to the month (the title names it). */
    private static CheckedTextView dia(MaterialCalendarView calendario, LocalDate dia) {
        ViewGroup barra = (ViewGroup) calendario.getChildAt(0);
        TextView titulo = (TextView) barra.getChildAt(1);
        String mes = DateFormatSymbols.getInstance().getMonths()[dia.getMonthValue() - 1] + " " + dia.getYear();
        for (int botao : new int[]{0, 2}) {
            while (!titulo.getText().toString().equals(mes) && barra.getChildAt(botao).isEnabled()) {
                barra.getChildAt(botao).performClick();
            }
        }
        assertEquals(mes, titulo.getText().toString());
        for (int semana = 2; semana < calendario.getChildCount(); semana++) {
            ViewGroup linha = (ViewGroup) calendario.getChildAt(semana);
            for (int i = 0; i < linha.getChildCount(); i++) {
                CheckedTextView celula = (CheckedTextView) linha.getChildAt(i);
                if (celula.getVisibility() == View.VISIBLE && celula.getText().toString().equals(String.valueOf(dia.getDayOfMonth()))) {
                    return celula;
                }
            }
        }
        throw new AssertionError("sem o dia " + dia);
    }
}
