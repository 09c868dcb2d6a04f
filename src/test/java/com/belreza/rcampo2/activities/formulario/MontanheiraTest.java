package com.belreza.rcampo2.activities.formulario;

import static com.belreza.rcampo2.activities.formulario.FormSteps.field;
import static com.belreza.rcampo2.activities.formulario.FormSteps.idle;
import static com.belreza.rcampo2.activities.formulario.FormSteps.poll;
import static com.belreza.rcampo2.activities.formulario.FormSteps.row;
import static com.belreza.rcampo2.activities.formulario.FormSteps.rows;
import static com.belreza.rcampo2.activities.formulario.TaloesFormularioTest.separador;
import static com.belreza.rcampo2.activities.registos.Aparelho.dialogoCom;
import static com.belreza.rcampo2.activities.registos.Aparelho.esperar;
import static com.belreza.rcampo2.activities.registos.Aparelho.premir;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Button;
import android.widget.EditText;


import com.belreza.rcampo2.App;
import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.Index;
import com.belreza.rcampo2.activities.registos.Aparelho;
import com.belreza.rcampo2.activities.tarefa.Tarefa;
import com.belreza.rcampo2.lib.formulario.eventos.subformulario.SubFormularioFragment;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;


/**
 * The montanheira acts of an NCI holding, each timed from a start to an end hour and
 * provisional (not sent) when shorter than the minimum the server's time scale sets.
 */
public class MontanheiraTest extends ComApp {

    private static final long MINUTO = 60_000;

    /** The capacity inspection with its start point, area and trees, sent on the next sync. */
    @Test
    public void aCapacityInspectionOfTheHoldingIsSavedAndSent() throws Exception {
        Index index = App.loggedIn("pnunes", "montado12");
        Formulario form = acta(index, "Aforo de montanheira");
        inicio(form, "Início", 50);
        Button gps = CamposComAparelhosTest.botao(form, "Localização de início");
        LocationManager gestor = (LocationManager) form.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gestor).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS);
        gps.performClick();
        premir(DialogInterface.BUTTON_POSITIVE);
        idle();
        Location ponto = new Location(LocationManager.GPS_PROVIDER);
        ponto.setLatitude(37.9402);
        ponto.setLongitude(-7.5974);
        ponto.setTime(System.currentTimeMillis());
        shadowOf(gestor).simulateLocation(ponto);
        esperar(() -> Aparelho.textos(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("37.9402"));
        premir(DialogInterface.BUTTON_POSITIVE);
        separador(form, "Área");
        field(form, "Área aproveitada (ha)").setText("30");
        separador(form, "Árvores");
        field(form, "Azinheiras").setText("120");
        fim(form);
        form.findViewById(R.id.gravar_registo).performClick();
        idle();

        Map<String, String> aforo = row(form, "SELECT * FROM dados WHERE tipo = 630");
        assertEquals("NCI/0001", aforo.get("expl"));
        assertEquals("30", aforo.get("campo22"));
        assertEquals("120", aforo.get("campo91"));
        assertTrue(aforo.get("campo4"), aforo.get("campo4").contains("37.9402"));
        assertEquals("1", aforo.get("pode_enviar"));

        FormSteps.sincronizar(index);
        assertTrue(server.dados().stream().anyMatch(d -> "630".equals(String.valueOf(d.get("tipo")))
                && "NCI/0001".equals(d.get("expl")) && "30".equals(String.valueOf(d.get("campo22")))));
    }

    /**
     * The start hour is required; an act shorter than the scale's minimum for its area (45 minutes
     * under 50 ha) is saved, once the user is told, as provisional.
     */
    @Test
    public void anInspectionNeedsItsStartAndIsProvisionalWhenShorterThanTheMinimum() throws Exception {
        Formulario form = acta(App.loggedIn("pnunes", "montado12"), "Aforo de montanheira");
        separador(form, "Área");
        field(form, "Área aproveitada (ha)").setText("30");
        form.findViewById(R.id.gravar_registo).performClick();
        dialogoCom(form.getString(R.string.tem_de_indicar_hora_gps_inicio));
        premir(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, rows(form, "SELECT _id FROM dados").size());

        inicio(form, "Início", 30);
        separador(form, "Árvores");
        field(form, "Azinheiras").setText("40");
        fim(form);
        form.findViewById(R.id.gravar_registo).performClick();
        idle();
        assertTrue(Aparelho.textos(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(form.getString(R.string.esta_inspecao_deve_ter_uma_duracao_minima, 45)));
        assertEquals(0, rows(form, "SELECT _id FROM dados").size());
        premir(DialogInterface.BUTTON_POSITIVE);
        assertEquals("0", row(form, "SELECT pode_enviar FROM dados WHERE tipo = 630").get("pode_enviar"));
    }

    /** The intermediate visit of a holding with animals in montanheira, timed from start to end. */
    @Test
    public void anIntermediateVisitIsSavedWithItsTimes() throws Exception {
        Formulario form = acta(App.loggedIn("pnunes", "montado12"), "Visita intermédia de montanheira");
        inicio(form, "Visita", 35);
        field(form, "Observações").setText("Bolota abundante");
        fim(form);
        form.findViewById(R.id.gravar_registo).performClick();
        idle();

        Map<String, String> visita = row(form, "SELECT * FROM dados WHERE tipo = 633");
        assertEquals("NCI/0001", visita.get("expl"));
        assertEquals("Bolota abundante", visita.get("campo1"));
        assertTrue(visita.get("campo71").compareTo(visita.get("campo3")) > 0);
        assertEquals("1", visita.get("pode_enviar"));
    }

    /**
     * The entry act of two lots (120 and 80 animals, 5 lost), the scale checked and a sample
     * of weights typed, timed from start to end.
     */
    @Test
    public void anEntryActOfTheLotsIsSavedWithItsWeightSample() throws Exception {
        Formulario form = acta(App.loggedIn("pnunes", "montado12"), "Entrada em montanheira");
        inicio(form, "Início", 35);
        separador(form, "Baixas");
        field(form, "Baixas").setText("5");
        separador(form, "Báscula");
        field(form, "Desvio da báscula (kg)").setText("0.5");
        separador(form, "Lotes e pesos");
        subformulario(form, "Lotes", "120", "80");
        subformulario(form, "Pesos", "110", "120", "130");
        fim(form);
        form.findViewById(R.id.gravar_registo).performClick();
        idle();

        Map<String, String> entrada = row(form, "SELECT * FROM dados WHERE tipo = 631");
        assertEquals("NCI/0001", entrada.get("expl"));
        assertEquals("200", entrada.get("campo41"));
        assertEquals("195", entrada.get("campo42"));
        assertEquals("1", entrada.get("campo67"));
        assertEquals("120", entrada.get("campo65"));
        assertEquals("1", entrada.get("campo66"));
        assertEquals("1", entrada.get("pode_enviar"));
    }

    /** The exit act of a lot, its weights against the entry weight, timed from start to end. */
    @Test
    public void anExitActOfALotIsSavedWithItsWeights() throws Exception {
        Formulario form = saida(40, "160", "165", "170");
        Map<String, String> saida = row(form, "SELECT * FROM dados WHERE tipo = 634");
        assertEquals("118", saida.get("campo22"));
        assertEquals("116", saida.get("campo24"));
        assertEquals("110", saida.get("campo29"));
        assertEquals("105.5", saida.get("campo36"));
        assertEquals("165", saida.get("campo37"));
        assertEquals("1", saida.get("campo38"));
        assertEquals("72.5", saida.get("campo52"));
        assertEquals("12.5", saida.get("campo54"));
        assertTrue(saida.get("campo91"), saida.get("campo91").contains("\"campo81\":\"170\""));
        assertEquals("1", saida.get("pode_enviar"));
    }

    /** Fewer weights than the scale's minimum sample (3) are saved, once the user is told, as provisional. */
    @Test
    public void anExitActWithTooFewWeightsIsProvisional() throws Exception {
        Formulario form = saida(40, "160", "165");
        assertEquals(0, rows(form, "SELECT _id FROM dados").size());
        dialogoCom(form.getString(R.string.deve_registar_no_minimo, 3, "pesos") + "\n\n" + form.getString(R.string.o_registo_sera_provisorio));
        premir(DialogInterface.BUTTON_POSITIVE);
        assertEquals("0", row(form, "SELECT pode_enviar FROM dados WHERE tipo = 634").get("pode_enviar"));
    }

    /**
     * The exit act of lot 1 (118 animals, 105.5 kg at entry) begun the minutes given ago: 2 losses,
     * 6 animals not conforming, the scale 0.5 kg off, 60 of the 72.5 ha used, the weights typed
     * into the sub-form, then ended and saved.
     */
    private static Formulario saida(int minutos, String... pesos) throws Exception {
        Formulario form = acta(App.loggedIn("pnunes", "montado12"), "Saída de montanheira");
        inicio(form, "Início", minutos);
        separador(form, "Animais");
        field(form, "Lote").setText("1");
        field(form, "Baixas").setText("2");
        field(form, "Animais não conformes").setText("6");
        separador(form, "Báscula");
        field(form, "Desvio da báscula (kg)").setText("0.5");
        separador(form, "Área");
        field(form, "Área aproveitada (ha)").setText("60");
        separador(form, "Pesos");
        subformulario(form, "Pesos", pesos);
        fim(form);
        form.findViewById(R.id.gravar_registo).performClick();
        idle();
        return form;
    }

    @After
    public void relogioDoSistema() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    /**
     * Index > "Novos registos" > Tarefa (the act) > "Começar": the form of the user's only
     * holding, the NCI one.
     */
    public static Formulario acta(Index index, String tipoAccao) throws Exception {
        Tarefa tarefa = FormSteps.tarefa(index, "Bovinos", tipoAccao);
        Formulario form = FormSteps.next(tarefa, R.id.criadores, Formulario.class);
        poll(() -> form.findViewById(R.id.content).isShown() ? true : null, 10000);
        return form;
    }

    /** On the tab, taps "Hora de início" the given minutes ago (the clock set back): it stamps that time. */
    public static void inicio(Formulario form, String tab, int minutosAtras) {
        DateTimeUtils.setCurrentMillisFixed(System.currentTimeMillis() - minutosAtras * MINUTO);
        separador(form, tab);
        TaloesFormularioTest.tocar(field(form, "Hora de início"));
        DateTimeUtils.setCurrentMillisSystem();
    }

    /** Opens the sub-form of the field (rows of one field), types one value per row and saves it back into the field. */
    private static void subformulario(Formulario form, String campo, String... valores) {
        CamposComAparelhosTest.botao(form, campo).performClick();
        idle();
        SubFormularioFragment sub = (SubFormularioFragment) form.fragmentsManager.getLast();
        for (int i = 0; i < valores.length; i++) {
            if (i > 0) SubFormularioTest.menu(form, R.id.adicionar);
            ((EditText) sub.listView.getChildAt(i).findViewById(R.id.campo)).setText(valores[i]);
            idle();
        }
        SubFormularioTest.menu(form, R.id.gravar);
    }

    /** Opens the tab "Fim" and taps "Hora de fim", which stamps now. */
    public static void fim(Formulario form) {
        separador(form, "Fim");
        TaloesFormularioTest.tocar(field(form, "Hora de fim"));
    }
}
