/*
 * Robolectric tests that log in, open a birth form for a female through FormSteps, type dates and
 * tags, press save, then read the local dados table to see what was stored or that nothing was.
 * Each test seeds the stub server before it logs in: femea adds the female's planos_user row, and
 * permissao adds rules for the server's own type 519. recusado drives one refused save and returns
 * the validation dialog's text, then closes every shown dialog so the next attempt starts on a
 * bare form.
 */
package com.belreza.rcampo2.activities.formulario;

import static com.belreza.rcampo2.activities.formulario.FormSteps.field;
import static com.belreza.rcampo2.activities.formulario.FormSteps.idle;
import static com.belreza.rcampo2.activities.formulario.FormSteps.openForm;
import static com.belreza.rcampo2.activities.formulario.FormSteps.row;
import static com.belreza.rcampo2.activities.formulario.FormSteps.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.belreza.rcampo2.App;
import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.Index;
import com.belreza.rcampo2.activities.registos.Aparelho;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.Map;

/**
 * A birth registered on the mother's record (FormularioIdentificacao and, for cattle
 * identification, FormularioIdentificacaoBovinos), and the checks of the birth date against the
 * mother's age and her last calving.
 */
public class IdentificacaoTest extends ComApp {

    @Test
    public void aBirthIsSavedOnTheMotherAndReachesTheServerOnTheNextSync() throws Exception {
        Index index = App.loggedInWithHerds("jsilva", "campo123");
        Formulario form = openForm(index, "Bovinos", "Parto", "PT411000001");

        field(form, "Data do parto").setText("2025-04-02");
        FormSteps.separador(form, "Cria");
        field(form, "Cria: SIA").setText("PT411000077");
        form.findViewById(R.id.gravar_registo).performClick();
        idle();

        // The toast proves the save went through before the row is read; the row carries type 417,
        // the date in campo1 and the calf's SIA in campo11.
        assertEquals(form.getString(R.string.formulario_saved), ShadowToast.getTextOfLatestToast());
        Map<String, String> dado = row(form, "SELECT * FROM dados WHERE tipo = 417");
        assertEquals("PT411000001", dado.get("animal"));
        assertEquals("2025-04-02", dado.get("campo1"));
        assertEquals("PT411000077", dado.get("campo11"));

        FormSteps.sincronizar(index);
        // The server's tipo may arrive as a number or a string, so it is compared through
        // String.valueOf; the whole dados list is the failure message, showing what was actually
        // sent.
        assertTrue(server.dados().toString(), server.dados().stream().anyMatch(d -> "417".equals(String.valueOf(d.get("tipo")))
                && "PT411000001".equals(d.get("animal")) && "2025-04-02".equals(d.get("campo1"))
                && "PT411000077".equals(d.get("campo11"))));
    }

    @Test
    public void theBirthDateMustFollowTheMothersBirthHerMinimumAgeAndTheIntervalSinceHerLastCalving() throws Exception {
        // A birth type of the server's own, set by its parameters: 300 days between calvings, 700
        // days of age at the first, the birth date in campo1.
        server.adicionar("parametros_user", ContaTest.mapa("id", 519, "titulo", "Parto (intervalo)", "tipo", "",
                "tabs", "Parto", "tab_inicial", 0, "pode_eliminar", 1, "especies", "1", "tcampo1", "Data do parto"));
        // Gives tcampo1 of type 519 its input settings (tipo_val input, val date), so the form has
        // a date field labelled "Data do parto".
        server.adicionar("parametros_val_user", ContaTest.mapa("id", 1151, "id_param", 519, "campo", "tcampo1",
                "tipo_val", "input", "val", "date", "nivel", 0));
        // The rules are values on type 519's permissions: a 300-day calving interval, a 700-day
        // minimum age, and campo1 as the field holding the birth date.
        permissao(1151, "intervalo_entre_partos", "300");
        permissao(1152, "minimo_dias_idade_para_partos", "700");
        permissao(1153, "data_parto_campo", "campo1");
        // A cow born 1000 days ago that calved 100 days ago.
        LocalDate hoje = LocalDate.parse(DateTimeLocal.instance().str().date());
        // Worked: born 1000 days ago and calved 100 days ago, so a calving today is 100 days after
        // the last, under 300; the earliest date the interval allows is ultimoParto + 300, 200
        // days from today.
        LocalDate nascida = hoje.minusDays(1000), ultimoParto = hoje.minusDays(100);
        femea("501234567", "PT11AA", "PT411000009", nascida, ultimoParto);
        Index index = App.loggedInWithHerds("jsilva", "campo123");
        Formulario form = openForm(index, "Bovinos", "Parto (intervalo)", "PT411000009");

        // A new record of a cow that calved within the interval opens with a notice of that calving.
        assertNotNull(FormSteps.showing(form.getString(R.string.data_do_ultimo_parto_foi_em_data, ultimoParto.toString())));
        // Closes the last-calving notice so the form takes the typed dates.
        Aparelho.premir(DialogInterface.BUTTON_POSITIVE);
        assertTrue(recusado(form, nascida.minusDays(1)).contains(
                form.getString(R.string.data_de_parto_inferiro_a_data_de_nascimento, nascida.toString())));
        // At nascida + 500 the mother is 500 days old, under the 700-day minimum; only the
        // "(nascido em …)" part of that message is checked.
        assertTrue(recusado(form, nascida.plusDays(500)).contains("(nascido em " + nascida + ")"));
        assertTrue(recusado(form, ultimoParto.minusDays(10)).contains(form.getString(R.string.data_novo_parto_tem_de_ser_posterior)));
        // Today is 100 days after the last calving, so the message opens with today's date and the
        // earliest allowed one, ultimoParto + 300.
        assertTrue(recusado(form, hoje).startsWith("A data do novo parto (" + hoje + ") é inferior a " + ultimoParto.plusDays(300)));
        // None of the four refused attempts left a row behind.
        assertEquals(0, rows(form, "SELECT _id FROM dados").size());

        // A second calf of the last calving, on its date, passes.
        field(form, "Data do parto").setText(ultimoParto.toString());
        // The last calving's date is 900 days after the mother's birth, above the 700-day minimum,
        // and the test expects it saved.
        form.findViewById(R.id.gravar_registo).performClick();
        idle();
        assertEquals(ultimoParto.toString(), row(form, "SELECT campo1 FROM dados WHERE tipo = 519").get("campo1"));
    }

    /** A calf identified on its mother's record (FormularioIdentificacaoBovinos). */
    @Test
    public void aCalfIsIdentifiedOnItsMotherButNotWithHerEarTag() throws Exception {
        // PT411000002 is the mother's own tag, and it is typed again below as the calf's tag to
        // provoke the refusal.
        Formulario form = openForm(App.loggedInWithHerds("jsilva", "campo123"), "Bovinos", "Identificação de bovinos", "PT411000002");
        field(form, "Data de nascimento").setText("2025-05-20");
        FormSteps.separador(form, "Vitelo 1");
        field(form, "Vitelo 1: SIA").setText("PT411000002");
        form.findViewById(R.id.gravar_registo).performClick();
        idle();
        // One refusal does two things: the dialog gives the reason and the calf's SIA field is
        // marked invalid.
        assertEquals(form.getString(R.string.auricular_igual_ao_da_mae), FormSteps.dialogMessage());
        assertEquals(form.getString(R.string.invalido), field(form, "Vitelo 1: SIA").getError().toString());
        Aparelho.premir(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, rows(form, "SELECT _id FROM dados").size());

        field(form, "Vitelo 1: SIA").setText("PT411000088");
        form.findViewById(R.id.gravar_registo).performClick();
        idle();
        // Type 401 keeps the mother in animal, the birth date in campo1 and the first calf's tag
        // in campo21.
        Map<String, String> dado = row(form, "SELECT * FROM dados WHERE tipo = 401");
        assertEquals("PT411000002", dado.get("animal"));
        assertEquals("2025-05-20", dado.get("campo1"));
        assertEquals("PT411000088", dado.get("campo21"));
    }

    @Test
    public void type513AcceptsAMotherOfNineMonthsAndACalvingADayAfterTheLast() throws Exception {
        // A ewe of 400 days that lambed 30 days ago: under the general 600 and 270 days, refused.
        LocalDate hoje = LocalDate.parse(DateTimeLocal.instance().str().date());
        // The ewe is 400 days old and lambed 30 days ago; type 513 still saves a lambing today,
        // its date in campo5.
        femea("503456789", "PT33CC", "PT533000009", hoje.minusDays(400), hoje.minusDays(30));
        Formulario form = openForm(App.loggedInWithHerds("amartins", "ovelha45"), "Ovinos", "Parto de pequenos ruminantes", "PT533000009");

        field(form, "Data do parto").setText(hoje.toString());
        form.findViewById(R.id.gravar_registo).performClick();
        idle();
        assertEquals(form.getString(R.string.formulario_saved), ShadowToast.getTextOfLatestToast());
        assertEquals(hoje.toString(), row(form, "SELECT campo5 FROM dados WHERE tipo = 513").get("campo5"));
    }

    /** A female of the holding, with her birth date and that of her last calving. */
    private void femea(String nif, String marca, String sia, LocalDate nascida, LocalDate ultimoParto) {
        // Worked: for sia "PT411000009", campo3 gets sia.substring(7), "0009"; the birth date goes
        // into data_acont and campo5, the last calving into campo10.
        server.adicionar("planos_user", ContaTest.mapa("criador", nif, "expl", marca, "tipo", 1000, "animal", sia,
                "data_acont", nascida.toString(), "campo1", sia, "campo3", sia.substring(7), "campo5", nascida.toString(),
                "campo7", "F", "campo10", ultimoParto.toString(), "campo13", "9"));
    }

    private void permissao(int id, String ref, String valor) {
        // Every permission is for type 519 with permitir 1 and its rule in valor; the callers give
        // each row a distinct id.
        server.adicionar("parametros_permissoes", ContaTest.mapa("id", id, "tipo", 519, "ref", ref, "permitir", 1, "valor", valor));
    }

    /** Types the birth date and saves: the message of the refusal, its dialogs then closed. */
    private static String recusado(Formulario form, LocalDate data) {
        field(form, "Data do parto").setText(data.toString());
        form.findViewById(R.id.gravar_registo).performClick();
        idle();
        Dialog recusa = ShadowDialog.getLatestDialog();
        // The title must be the validation title, so an attempt that was saved instead of refused
        // fails here with "the save was not refused".
        assertEquals("the save was not refused", form.getString(R.string.formulario_validation_title),
                ((TextView) recusa.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        String mensagem = texto(recusa);
        // Dismisses all shown dialogs, not just the latest, so no dialog of this attempt stays
        // over the form for the next one.
        ShadowDialog.getShownDialogs().forEach(Dialog::dismiss);
        idle();
        return mensagem;
    }

    private static String texto(Dialog dialogo) {
        TextView m = dialogo.findViewById(android.R.id.message);
        // A dialog without the standard message view yields "", so the callers' contains and
        // startsWith checks fail instead of throwing.
        return m == null ? "" : m.getText().toString();
    }
}
