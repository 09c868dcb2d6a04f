package com.belreza.rcampo2.activities.planos;

import static com.belreza.rcampo2.activities.registos.Aparelho.arrastar;
import static com.belreza.rcampo2.activities.registos.Aparelho.dialogoCom;
import static com.belreza.rcampo2.activities.registos.Aparelho.esperar;
import static com.belreza.rcampo2.activities.registos.Aparelho.filhoCom;
import static com.belreza.rcampo2.activities.registos.Aparelho.premir;
import static com.belreza.rcampo2.activities.registos.Aparelho.textos;
import static com.belreza.rcampo2.activities.registos.Aparelho.tocar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.App;
import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.Index;
import com.belreza.rcampo2.activities.formulario.FormSteps;
import com.belreza.rcampo2.activities.registos.Aparelho;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;

import stubs.host.Start;

/**
 * Closing a milk-recording (contraste, tipo 710) plan from the plans list. The row swiped
 * open offers "fechar contraste"; confirmed, every planned animal without a record gets a "não
 * contrastar" record (campo74) and records left untouched are marked the same way.
 */
@Config(qualifiers = "h1200dp")
public class FecharContrasteTest extends ComApp {

    private static final String HOJE = LocalDate.now().toString();

    @Test
    public void closingAContrasteRecordsNaoContrastarForTheAnimalsNotRecorded() throws Exception {
        for (String animal : new String[]{"PT411000001", "PT411000002", "PT411000003"}) {
            server.adicionar("planos_user", plano("501234567", "PT11AA", animal, HOJE), "jsilva");
        }
        // Tomorrow's plan of the other holding, with nothing recorded yet, cannot be closed.
        server.adicionar("planos_user", plano("502345678", "PT22BB", "PT422000001", LocalDate.now().plusDays(1).toString()), "jsilva");

        Index home = App.loggedInWithHerds("jsilva", "campo123");
        // The first cow was milked, morning and afternoon; the second was saved with no milking.
        Aparelho.registo(home, 710, "501234567", "PT11AA", "PT411000001", HOJE, "campo71", "1", "campo72", "1", "campo74", "0");
        Aparelho.registo(home, 710, "501234567", "PT11AA", "PT411000002", HOJE, "campo71", "0", "campo72", "0",
                "campo73", "0", "campo74", "0", "campo75", "0");
        RecyclerView lista = abrirPlanos(home);

        fecharContraste(lista, HOJE);
        dialogoCom(home.getString(R.string.fechar_contraste_mensagem));
        premir(DialogInterface.BUTTON_POSITIVE);

        // The untouched record is marked and the missing one inserted.
        assertEquals(home.getString(R.string.foram_registadas_total_ocorrencias_nao_contrastar, 2), ShadowToast.getTextOfLatestToast());
        assertEquals(Map.of("PT411000001", "0|", "PT411000002", "1|1", "PT411000003", "1|1"), registos(home, HOJE));
        // The plan is now done, so it leaves the list of plans to do.
        esperar(() -> !textos(lista).contains(HOJE));
        assertEquals(View.GONE, filhoCom(lista, "Quinta da Ribeira").findViewById(R.id.fechar_contraste).getVisibility());

        // The sync sends the não contrastar records.
        FormSteps.sincronizar(home);
        for (String animal : new String[]{"PT411000002", "PT411000003"}) {
            assertTrue(server.dados().toString(), server.dados().stream().anyMatch(d -> "710".equals(String.valueOf(d.get("tipo")))
                    && animal.equals(d.get("animal")) && "1".equals(String.valueOf(d.get("campo74")))));
        }
    }

    @Test
    public void cancelledOrWithEveryAnimalRecordedTheContrasteStaysOpen() throws Exception {
        for (String animal : new String[]{"PT411000001", "PT411000002"}) {
            server.adicionar("planos_user", plano("501234567", "PT11AA", animal, HOJE), "jsilva");
        }
        // Without the herds the plan's animals are not in the holding's herd: the close is offered.
        Index home = App.loggedIn("jsilva", "campo123");
        // Both cows were milked in the morning, the afternoon is to come.
        Aparelho.registo(home, 710, "501234567", "PT11AA", "PT411000001", HOJE, "campo71", "1", "campo74", "0");
        Aparelho.registo(home, 710, "501234567", "PT11AA", "PT411000002", HOJE, "campo71", "1", "campo74", "0");
        RecyclerView lista = abrirPlanos(home);
        Map<String, String> antes = Map.of("PT411000001", "0|", "PT411000002", "0|");

        // Cancelled, nothing is written.
        fecharContraste(lista, HOJE);
        premir(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(antes, registos(home, HOJE));

        // Confirmed with every animal recorded and milked, there is nothing to mark.
        fecharContraste(lista, HOJE);
        premir(DialogInterface.BUTTON_POSITIVE);
        assertEquals(home.getString(R.string.nao_existem_animais_para_nao_contrastar), ShadowToast.getTextOfLatestToast());
        assertEquals(antes, registos(home, HOJE));
        assertTrue(textos(lista).contains(HOJE));
    }

    /** Genpro sends the day a record was made as its date (data_acont_registo): the não contrastar ones carry it. */
    @Test
    public void genproSendsTheNaoContrastarRecordsWithTheDayTheyWereMade() throws Exception {
        server.adicionar("planos_user", plano("506789012", "PT66GG", "PT466000009", HOJE), "csousa");
        Index home = App.loggedIn("csousa", "genoma48");
        fecharContraste(abrirPlanos(home), HOJE);
        premir(DialogInterface.BUTTON_POSITIVE);
        FormSteps.sincronizar(home);
        assertTrue(server.dados().toString(), server.dados().stream().anyMatch(d -> "PT466000009".equals(d.get("animal"))
                && HOJE.equals(d.get("data_acont")) && "1".equals(String.valueOf(d.get("campo74")))));
    }

    /** Index > Planos, waiting for the list to show today's plan. */
    public static RecyclerView abrirPlanos(Index home) throws Exception {
        home.findViewById(R.id.planosBtn).performClick();
        PlanosActivity planos = (PlanosActivity) Start.run(Start.waitForNextActivity(home, 10000), PlanosActivity.class);
        RecyclerView lista = planos.findViewById(R.id.lista);
        esperar(() -> lista.getVisibility() == View.VISIBLE && textos(lista).contains(HOJE));
        return lista;
    }

    /** Swipes the row showing the text open and taps its "fechar contraste". */
    public static void fecharContraste(RecyclerView lista, String texto) {
        View linha = filhoCom(lista, texto);
        arrastar(lista, linha, linha.getWidth() - 20, linha.getHeight() / 2f, 20, linha.getHeight() / 2f);
        tocar(lista, linha.findViewById(R.id.fechar_contraste));
    }

    /** PT11AA's 710 records of the day, by animal: campo74 (não contrastar) | campo50. */
    private static Map<String, String> registos(Index home, String data) {
        Map<String, String> r = new LinkedHashMap<>();
        User.instance(home).getDatabase().query("SELECT animal, campo74, campo50 FROM dados WHERE tipo = 710 AND expl = 'PT11AA'"
                + " AND data_acont = '" + data + "'").forEach(l -> r.put(l.getOpt("animal"), l.getOpt("campo74") + "|" + l.getOpt("campo50")));
        return r;
    }

    /** A contraste plan row as the server keeps it (planos_user). */
    private static Map<String, Object> plano(String criador, String expl, String animal, String data) {
        Map<String, Object> linha = PlanosActivityTest.plano(criador, expl, 710, animal, LocalDate.parse(data));
        linha.put("campo9", "3");
        return linha;
    }
}
