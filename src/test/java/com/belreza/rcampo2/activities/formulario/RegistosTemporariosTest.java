package com.belreza.rcampo2.activities.formulario;

import static com.belreza.rcampo2.activities.formulario.FormSteps.dialog;
import static com.belreza.rcampo2.activities.formulario.FormSteps.field;
import static com.belreza.rcampo2.activities.formulario.FormSteps.idle;
import static com.belreza.rcampo2.activities.formulario.FormSteps.poll;
import static com.belreza.rcampo2.activities.formulario.FormSteps.rows;
import static com.belreza.rcampo2.activities.formulario.FormSteps.texts;
import static com.belreza.rcampo2.activities.registos.Aparelho.filhoCom;
import static com.belreza.rcampo2.activities.registos.Aparelho.premir;
import static com.belreza.rcampo2.activities.registos.Aparelho.textos;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;


import com.belreza.rcampo2.App;
import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Dispositivo;
import com.belreza.rcampo2.activities.Index;
import com.belreza.rcampo2.activities.devicesManager.LeitorDeChipsTest;
import com.belreza.rcampo2.activities.formularioCriarNovoAnimal.FormularioCriarNovoAnimal;
import com.belreza.rcampo2.activities.planos.PlanosActivity;
import com.belreza.rcampo2.activities.planos.PlanosActivityTest;
import com.belreza.rcampo2.activities.registos.Aparelho;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import stubs.host.Start;

/**
 * Temporary records. jsilva's booking 2501 (Observação at PT11AA, 2030-03-25, no plan) is of
 * three animals, and Observação registers before identifying: the form offers three temporary
 * records to fill first and to give their animals later.
 */
@Config(qualifiers = "h3000dp")
public class RegistosTemporariosTest extends ComApp {

    private static final String DIA = "2030-03-25";

    @Test
    public void theBookedAnimalsAreRecordedFirstIdentifiedLaterConfirmedAndSent() throws Exception {
        Index home = App.loggedInWithHerds("jsilva", "campo123");
        Aparelho.registo(home, 500, "501234567", "PT11AA", "PT411000002", DIA, "campo1", "Antes", "dia_sequencia", "1");
        Formulario form = abrir(home, DIA);
        tocar(listas(form), "Temporários (3)");
        assertEquals(3, Collections.frequency(texts(listas(form).getWindow().getDecorView()), "Por registar"));

        // The first one is recorded as it comes, and identified later: given PT411000001.
        registar(form, "Coxa");
        gravar(form);
        assertEquals(List.of(Map.of("sequencia", "1", "campo1", "Coxa")), rows(form, "SELECT sequencia, campo1 FROM dados_temp WHERE dado_id IS NULL"));
        tocar(listas(form), "Por identificar");
        animais(form);
        animal(form, "PT411000001");
        gravar(form);

        // The second is PT411000002, listed once the filter shows every animal: it replaces her
        // earlier record of the day.
        registar(form, "Manca");
        animais(form);
        Dispositivo.tocar(form, R.id.filtrar);
        animal(form, "PT411000002");
        premir(AlertDialog.BUTTON_POSITIVE);
        filhoCom((ViewGroup) dialog().findViewById(R.id.list), "Registo ").findViewById(R.id.row).performClick();
        gravar(form);

        // The third is an animal new to the herd, created from the list.
        registar(form, "Nova");
        animais(form);
        Dispositivo.tocar(form, R.id.criar_novo_animal);
        FormularioCriarNovoAnimal novo = LeitorDeChipsTest.aberta(form, FormularioCriarNovoAnimal.class);
        ((EditText) novo.findViewById(R.id.sia_text)).setText("PT911000009");
        Dispositivo.tocar(novo, R.id.criar_animal_gravar);
        premir(AlertDialog.BUTTON_POSITIVE);
        LeitorDeChipsTest.devolver(form, novo);
        animal(form, "PT911000009");
        gravar(form);
        assertEquals("Concluiu os 3 animais planeados para registar", FormSteps.dialogMessage());
        premir(AlertDialog.BUTTON_POSITIVE);

        List<Map<String, String>> identificados = rows(form, "SELECT d.animal, d.campo1 FROM dados_temp AS t INNER JOIN dados AS d ON d._id = t.dado_id AND d.dado_temp_id = t._id ORDER BY t.sequencia");
        assertEquals(List.of("Coxa", "Manca", "Nova"), identificados.stream().map(r -> r.get("campo1")).toList());
        assertEquals("PT411000002", identificados.get(1).get("animal"));

        // "Confirmar identificados" turns them into records, which the next sync sends.
        confirmarIdentificados(form);
        assertEquals(List.of(), rows(form, "SELECT * FROM dados_temp"));
        assertEquals(3, rows(form, "SELECT * FROM dados WHERE idagenda = 2501 AND dado_temp_id IS NULL").size());
        FormSteps.sincronizar(home);
        assertEquals(List.of("Coxa", "Manca", "Nova"), server.dados().stream().map(d -> String.valueOf(d.get("campo1"))).sorted().toList());
    }

    @Test
    public void onlyIdentifiedTemporariesAreConfirmed() throws Exception {
        Index home = App.loggedInWithHerds("jsilva", "campo123");
        Formulario form = abrir(home, DIA);
        tocar(listas(form), "Temporários (3)");
        registar(form, "Sem animal");
        gravar(form);
        registar(form, "Com animal");
        animais(form);
        animal(form, "PT411000003");
        gravar(form);

        confirmarIdentificados(form);
        assertEquals(List.of(Map.of("sequencia", "1", "dado_id", "", "campo1", "Sem animal")),
                rows(form, "SELECT sequencia, IFNULL(dado_id, '') AS dado_id, campo1 FROM dados_temp"));
        assertEquals(List.of("Por identificar", "Por registar", "Por registar"), texts(listas(form).getWindow().getDecorView()).stream()
                .filter(t -> t.startsWith("Por ")).toList());
    }

    @Test
    public void withoutThePermissionABookingHasNoTemporaries() throws Exception {
        // Booking 2001 is of one insemination, a type that identifies before it records.
        Formulario form = abrir(App.loggedInWithHerds("jsilva", "campo123"), "2030-03-13");
        String listagens = textos(listas(form).getWindow().getDecorView());
        assertTrue(listagens, listagens.startsWith("Listagens\nSem registo") && !listagens.contains("Temporários"));
    }

    /** Index > Planos > the booking's row of the day: its form, the lists loaded. */
    private static Formulario abrir(Index home, String dia) throws Exception {
        PlanosActivity planos = PlanosActivityTest.abrir(home);
        filhoCom((ViewGroup) planos.findViewById(R.id.lista), dia).findViewById(R.id.plano).performClick();
        Formulario form = (Formulario) Start.run(Start.waitForNextActivity(planos, 10000), Formulario.class);
        poll(() -> form.formularioGrupos.gruposCarregados() && !form.formularioGrupos.aCarregar() ? true : null, 10000);
        return form;
    }

    /** The lists' dialog on screen, opened with the form's list button when none is. */
    private static Dialog listas(Formulario form) {
        if (dialog() == null) form.findViewById(R.id.mostrar_lista).performClick();
        idle();
        return dialog();
    }

    /** Taps the row of the lists' dialog that shows the text. */
    private static void tocar(Dialog listas, String texto) {
        filhoCom((ViewGroup) listas.findViewById(R.id.lista), texto).findViewById(R.id.item).performClick();
        idle();
    }

    /** Opens the next temporary record still to record and types the observation. */
    private static void registar(Formulario form, String observacao) {
        tocar(listas(form), "Por registar");
        field(form, "Observação").setText(observacao);
    }

    /** "Definir" / "Alterar": the herd's animals to give the temporary record (AnimaisFragment). */
    private static void animais(Formulario form) throws Exception {
        form.findViewById(R.id.pesquisa).performClick();
        poll(() -> form.fragmentsManager.getLast(), 10000);
        idle();
    }

    /** Taps the animal's row in the herd's list, once the list shows it. */
    private static void animal(Formulario form, String sia) throws Exception {
        ViewGroup lista = form.fragmentsManager.getLast().getView().findViewById(R.id.lista);
        poll(() -> textos(lista).contains(sia) ? true : null, 10000);
        filhoCom(lista, sia).performClick();
        idle();
    }

    /** The lists' "Confirmar identificados", and "Confirmar" in the question that follows. */
    private static void confirmarIdentificados(Formulario form) {
        Button confirmar = ((AlertDialog) listas(form)).getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Confirmar identificados", confirmar.getText().toString());
        confirmar.performClick();
        premir(AlertDialog.BUTTON_POSITIVE);
    }

    /** Taps "Gravar", and "Sim" when the record already exists. */
    private static void gravar(Formulario form) {
        form.findViewById(R.id.gravar_registo).performClick();
        idle();
        if (FormSteps.showing(form.getString(R.string.formulario_update_message)) != null) premir(AlertDialog.BUTTON_POSITIVE);
    }
}
