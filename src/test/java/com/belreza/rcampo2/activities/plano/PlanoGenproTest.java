package com.belreza.rcampo2.activities.plano;

import static com.belreza.rcampo2.activities.registos.Aparelho.dialogoCom;
import static com.belreza.rcampo2.activities.registos.Aparelho.esperar;
import static com.belreza.rcampo2.activities.registos.Aparelho.filhoCom;
import static com.belreza.rcampo2.activities.registos.Aparelho.premir;
import static com.belreza.rcampo2.activities.registos.Aparelho.textos;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.App;
import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Dispositivo;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.Index;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.activities.planos.PlanosActivity;
import com.belreza.rcampo2.activities.planos.PlanosActivityTest;
import com.cleveroad.adaptivetablelayout.AdaptiveTableLayout;

import org.junit.Test;

import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;

import stubs.host.Start;

/**
 * Project genpro: a plan sheet dated on another day with nothing recorded offers to move the
 * plan to today or, when the holding has a plan of the same action today, to open that one.
 */
public class PlanoGenproTest extends ComApp {

    /** The seed's genpro plan (user csousa, holding PT66GG, tipo 710, two animals). */
    static final String DIA_DO_PLANO = "2030-03-04";
    private static final String HOJE = LocalDate.now().toString();

    @Test
    public void aPlanOfAnotherDayIsMovedToToday() throws Exception {
        PlanoActivity ficha = abrirFicha(App.loggedIn("csousa", "genoma48"));

        dialogoCom(ficha.getString(R.string.alterar_a_data_do_plano_para_hoje));
        premir(DialogInterface.BUTTON_POSITIVE);

        TextView cabecalho = ficha.findViewById(R.id.fichaNif);
        esperar(() -> cabecalho.getText().toString().contains(HOJE));
        assertEquals(2, planeados(ficha, HOJE));
        assertEquals(0, planeados(ficha, DIA_DO_PLANO));
        assertEquals(ficha.getString(R.string.total_animais, 2), ((TextView) ficha.findViewById(R.id.fichaData)).getText().toString());
        // The plans list is told the plan changed.
        assertEquals(Activity.RESULT_OK, shadowOf(ficha).getResultCode());
    }

    @Test
    public void withAPlanTodayTheSheetOpensTodaysPlanAndItsForm() throws Exception {
        Map<String, Object> linha = new LinkedHashMap<>();
        linha.put("criador", "506789012");
        linha.put("expl", "PT66GG");
        linha.put("tipo", 710);
        linha.put("animal", "PT466000003");
        linha.put("data_acont", HOJE);
        linha.put("campo9", "3");
        linha.put("iduser", 48);
        linha.put("user", "csousa");
        server.adicionar("planos_user", linha, "csousa");
        PlanoActivity ficha = abrirFicha(App.loggedIn("csousa", "genoma48"));

        dialogoCom(ficha.getString(R.string.abrir_o_plano_de_hoje));
        premir(DialogInterface.BUTTON_POSITIVE);

        // Today's plan is shown, and its form opens; the other plan keeps its day.
        TextView total = ficha.findViewById(R.id.fichaData);
        esperar(() -> total.getText().toString().equals(ficha.getString(R.string.total_animais, 1)));
        assertEquals(2, planeados(ficha, DIA_DO_PLANO));
        Dispositivo.tocar(ficha, R.id.form_plano);
        Intent formulario = shadowOf(ficha).getNextStartedActivity();
        assertNotNull(formulario);
        assertEquals(Formulario.class.getName(), formulario.getComponent().getClassName());
        assertEquals(HOJE, formulario.getStringExtra("data_acont"));
    }

    /** Index > "Planos e efetivos" > the seed's plan, the last of the list, waiting for its table. */
    public static PlanoActivity abrirFicha(Index home) throws Exception {
        return abrirFicha(home, DIA_DO_PLANO);
    }

    /** Index > the plans' button > the plan of the day given, the last of the list, waiting for its table. */
    public static PlanoActivity abrirFicha(Index home, String dia) throws Exception {
        PlanosActivity planos = PlanosActivityTest.abrir(home);
        RecyclerView lista = planos.findViewById(R.id.lista);
        lista.scrollToPosition(lista.getAdapter().getItemCount() - 1);
        esperar(() -> textos(lista).contains(dia));
        filhoCom(lista, dia).findViewById(R.id.plano).performClick();
        PlanoActivity ficha = (PlanoActivity) Start.run(shadowOf(planos).getNextStartedActivity(), PlanoActivity.class);
        AdaptiveTableLayout tabela = ficha.findViewById(R.id.listagem);
        esperar(() -> tabela.getChildCount() > 0);
        return ficha;
    }

    /** The holding's planned animals of tipo 710 on the day. */
    private static int planeados(Activity ficha, String dia) {
        return User.instance(ficha).getDatabase().singleAsInt("SELECT COUNT(*) FROM planos WHERE expl = 'PT66GG' AND tipo = 710 AND data_acont = '" + dia + "'");
    }
}
