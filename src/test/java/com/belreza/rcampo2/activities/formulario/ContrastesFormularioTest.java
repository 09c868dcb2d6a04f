/*
 * Exercises the milk-recording form end to end. planear seeds plan rows on the test server and a
 * user logs in. abrirDoPlano or formulario then reach the Formulario from a plan sheet and wait
 * for its opening dialog. comecar answers that dialog and the pregnancy-test question, and
 * registarAmostra searches an animal, fills its last calving date and a milking's sample and
 * saves. Results are read from the local database with row, from the server's received records
 * after FormSteps.sincronizar, or from the intent the form starts. Every wait on a dialog goes
 * through aberto, which finds the dialog currently showing.
 */
package com.belreza.rcampo2.activities.formulario;

import static com.belreza.rcampo2.activities.formulario.FormSteps.field;
import static com.belreza.rcampo2.activities.formulario.FormSteps.idle;
import static com.belreza.rcampo2.activities.formulario.FormSteps.row;
import static com.belreza.rcampo2.activities.formulario.FormSteps.texts;
import static com.belreza.rcampo2.activities.registos.Aparelho.dialogoCom;
import static com.belreza.rcampo2.activities.registos.Aparelho.esperar;
import static com.belreza.rcampo2.activities.registos.Aparelho.filhoCom;
import static com.belreza.rcampo2.activities.registos.Aparelho.premir;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.App;
import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Dispositivo;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.Index;
import com.belreza.rcampo2.activities.plano.PlanoActivity;
import com.belreza.rcampo2.activities.plano.PlanoGenproTest;
import com.belreza.rcampo2.activities.planos.PlanosActivity;
import com.belreza.rcampo2.activities.planos.FecharContrasteTest;
import com.belreza.rcampo2.activities.sincronizacao.Sincronizacao;
import com.belreza.rcampo2.activities.sincronizacao.SincronizacaoCompletaTest;
import com.belreza.rcampo2.activities.tarefaProcurar.TarefaProcurar;
import com.cleveroad.adaptivetablelayout.AdaptiveTableLayout;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.host.Start;

/**
 * Milk recording (contraste) of a sala, opened from the day's plan: the opening dialog
 * (milkings, sample moment, units), the current milking's fields, occurrences, closing the
 * contraste and the pregnancy-test request.
 */
public class ContrastesFormularioTest extends ComApp {

    /**
     * Today's date as ISO text, used both as the plan date and as the expected data_acont.
     */
    private static final String HOJE = LocalDate.now().toString();

    @Test
    public void aMorningSampleOfASalaIsSavedForTheAnimal() throws Exception {
        // Three cows are planned, so one saved record leaves two still lacking the morning's
        // record.
        planear(710, "PT411000001", "PT411000002", "PT411000003");
        Index index = App.loggedInWithHerds("jsilva", "campo123");
        Formulario form = abrirDoPlano(index);

        // The opening dialog: the contraste type, both milkings (samples in the morning only; the
        // holding records production from a file) and, for a sala, the units.
        List<String> inicio = texts(aberto().getWindow().getDecorView());
        // containsAll checks only presence, so the texts may appear in any order and with others.
        assertTrue(inicio.toString(), inicio.containsAll(List.of("Tipo de contraste A4 (2)", "Ordenha da manhã",
                "Ordenha da tarde", "Recolhe amostras nesta ordenha", "Não recolhe amostras nesta ordenha",
                "Não regista produções nesta ordenha", "Registar em Litros")));
        // BUTTON_NEGATIVE declines the pregnancy-test request; the toast then confirms the morning
        // milking.
        comecar(form, DialogInterface.BUTTON_NEGATIVE);
        // startsWith is used because the toast goes on past the formatted moment.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(form.getString(R.string.selecionou_momento2, "ordenha da manhã")));

        registarAmostra(form, "PT411000001", "Manhã", "A0123");

        assertEquals(form.getString(R.string.formulario_saved), ShadowToast.getTextOfLatestToast());
        Map<String, String> dado = row(form, "SELECT * FROM dados WHERE tipo = 710");
        assertEquals("PT411000001", dado.get("animal"));
        assertEquals(HOJE, dado.get("data_acont"));
        assertEquals("A0123", dado.get("campo11"));
        assertEquals("1", dado.get("campo71"));
        // The plan row's campo9 "3" from planear reappears in the record.
        assertEquals("3", dado.get("campo9"));
        assertEquals("1", dado.get("campo100"));

        // Two planned cows still lack the morning's record: the sync keeps the open contraste back.
        FormSteps.sincronizar(index);
        // The check runs over every record the server received; String.valueOf accepts tipo
        // whether it is stored as a number or as text.
        assertTrue(server.dados().toString(), server.dados().stream().noneMatch(d -> "710".equals(String.valueOf(d.get("tipo")))));
    }

    @Test
    public void closingTheContrasteListsTheIncompleteAnimalsAndATestRequestOpensTheRequestForm() throws Exception {
        planear(710, "PT411000001", "PT411000002", "PT411000003");
        Formulario form = abrirDoPlano(App.loggedInWithHerds("jsilva", "campo123"));
        // BUTTON_POSITIVE answers yes to the pregnancy-test request, which this test's last step
        // depends on.
        comecar(form, DialogInterface.BUTTON_POSITIVE);

        registarAmostra(form, "PT411000001", "Manhã", "A0123");

        // An occurrence excludes a sample.
        pesquisar(form, "PT411000002");
        // The calving date is 120 days back; another test shows a save refused without it.
        field(form, "Data do último parto").setText(LocalDate.now().minusDays(120).toString());
        separador(form, "Ocorrências");
        // Marks the Doente occurrence with "1".
        field(form, "Doente").setText("1");
        separador(form, "Manhã");
        field(form, "Manhã: amostra").setText("A0200");
        // This save brings up the dialog saying the occurrence does not allow productions; its
        // positive button closes it.
        form.findViewById(R.id.gravar_registo).performClick();
        idle();
        assertTrue(texts(aberto().getWindow().getDecorView()).toString(),
                texts(aberto().getWindow().getDecorView()).toString().contains(form.getString(R.string.a_ocorrencia_nao_permite_producoes)));
        ((AlertDialog) aberto()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // "Encerrar contraste" lists the planned animals still without the morning's record.
        menu(form, R.id.formularioMenuItemEncerrarContraste);
        // The wait needs R.id.lista inside the showing dialog, not just any dialog on screen.
        esperar(() -> aberto() != null && aberto().findViewById(R.id.lista) != null);
        String incompletos = texts(aberto().getWindow().getDecorView()).toString();
        // PT411000002 still counts as incomplete after the occurrence dialog, so 2 of the 3
        // planned cows are listed.
        assertTrue(incompletos, incompletos.contains(form.getString(R.string.incompletos_total, 2)));
        assertTrue(incompletos, incompletos.contains("PT411000002") && incompletos.contains("PT411000003"));
        assertFalse(incompletos, incompletos.contains("PT411000001"));
        aberto().dismiss();

        // The test asked for at the start: "Teste de prenhez" opens the request form for the cow at hand.
        menu(form, R.id.pedir_teste_prenhez);
        // getNextStartedActivity reads the intent the form started without running it.
        Intent pedido = shadowOf(form).getNextStartedActivity();
        assertEquals(Formulario.class.getName(), pedido.getComponent().getClassName());
        assertEquals(750, pedido.getIntExtra("tipo", 0));
        // The animal passed on is the one searched last, PT411000002.
        assertEquals("PT411000002", pedido.getStringExtra("animal"));
        assertEquals(HOJE, pedido.getStringExtra("data_acont"));
        // The contraste form finishes as the request form starts.
        assertTrue(form.isFinishing());
        // MAX reduces the type-710 plans to one value; it is "1" once any plan has campo95 set.
        assertEquals("1", row(form, "SELECT MAX(campo95) AS pedido FROM planos WHERE tipo = 710").get("pedido"));
    }

    @Test
    public void turningThePhoneWithTheIncompleteAnimalsListedClosesTheListAndKeepsTheForm() throws Exception {
        // Two cows are enough here, since nothing is saved.
        planear(710, "PT411000001", "PT411000002");
        Formulario form = abrirDoPlano(App.loggedInWithHerds("jsilva", "campo123"));
        comecar(form, DialogInterface.BUTTON_NEGATIVE);
        menu(form, R.id.formularioMenuItemEncerrarContraste);
        esperar(() -> aberto() != null && aberto().findViewById(R.id.lista) != null);

        // Turning the phone recreates the form and the list's dialog, which no longer knows its animals:
        // the form is back, at its opening dialog, and the list is not shown again.
        ActivityController<?> ecra = ReflectionHelpers.getField(shadowOf(form), "controller");
        // recreate returns the controller, and get gives the new activity instance; the old form
        // object is not used afterwards.
        Formulario rodado = (Formulario) ecra.recreate().get();
        idle();
        List<String> textos = texts(aberto().getWindow().getDecorView());
        // The recreated form shows its opening dialog again, with the "começar contraste" text.
        assertTrue(textos.toString(), textos.contains(rodado.getString(R.string.comecar_contraste)));
        // getShownDialogs also returns dialogs no longer on screen, so only those still showing
        // are checked.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing() && d.findViewById(R.id.lista) != null));
    }

    @Test
    public void thePlainContrasteTakesTheSampleAtTheChosenMilkingAndSendsIt() throws Exception {
        // Type 24 plans get no campo98 in planear, unlike type 710.
        planear(24, "PT411000001", "PT411000002");
        Index index = App.loggedInWithHerds("jsilva", "campo123");
        Formulario form = abrirDoPlano(index);

        // No units section here, and either milking may take the sample until one is recorded.
        List<String> inicio = texts(aberto().getWindow().getDecorView());
        assertFalse(inicio.toString(), inicio.contains("Registar em Litros"));
        assertTrue(inicio.toString(), inicio.contains("Pode recolher amostras nesta ordenha"));
        // Picks the evening milking in the moments list before starting.
        filhoCom(aberto().findViewById(R.id.momentos), "Ordenha da tarde").performClick();
        comecar(form, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(form.getString(R.string.selecionou_momento2, "ordenha da tarde")));

        // The evening sample field is found under the label "Tarde: amostra".
        registarAmostra(form, "PT411000002", "Tarde", "B0007");

        assertEquals(form.getString(R.string.formulario_saved), ShadowToast.getTextOfLatestToast());
        Map<String, String> dado = row(form, "SELECT * FROM dados WHERE tipo = 24");
        assertEquals("PT411000002", dado.get("animal"));
        // The evening sample lands in campo21, while the morning sample of the type 710 tests
        // lands in campo11.
        assertEquals("B0007", dado.get("campo21"));
        assertEquals("3", dado.get("campo100"));

        // Unlike the type 710 case, the record reaches the server although PT411000001 has none.
        FormSteps.sincronizar(index);
        assertTrue(server.dados().toString(), server.dados().stream().anyMatch(d -> "24".equals(String.valueOf(d.get("tipo")))
                && "PT411000002".equals(d.get("animal")) && "B0007".equals(d.get("campo21"))));
    }

    @Test
    public void withoutTheDaysPlanTheSalaCannotStartAndSairLeavesForTheHomeScreen() throws Exception {
        // No plan is seeded, so the holding has no plan for today.
        Index index = App.loggedInWithHerds("jsilva", "campo123");
        // Novos registos > the sala's contraste today > Criadores > the holding.
        TarefaProcurar procurar = FormSteps.next(FormSteps.tarefa(index, "Bovinos", "Contraste leiteiro (sala)"),
                R.id.criadores, TarefaProcurar.class);
        ((EditText) procurar.findViewById(R.id.pesquisa)).setText("PT11AA");
        RecyclerView resultados = procurar.findViewById(R.id.resultados);
        // The search by the holding's code must narrow the results to one row.
        esperar(() -> resultados.getChildCount() == 1);
        resultados.getChildAt(0).findViewById(R.id.row).performClick();
        Formulario form = (Formulario) Start.run(Start.waitForNextActivity(procurar, 10000), Formulario.class);

        // Waits for the dialog saying the contraste's plan was not found.
        esperar(() -> aberto() != null && texts(aberto().getWindow().getDecorView())
                .contains(form.getString(R.string.nao_foi_encontrado_o_plano_deste_contraste)));
        ((AlertDialog) aberto()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming that dialog starts Index, the home screen.
        assertEquals(Index.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
    }

    /** Project genpro: the seed plan of PT66GG, moved to today on its sheet, takes its cows' samples and is sent. */
    @Test
    public void theGenproSeedPlanIsRecordedAndSent() throws Exception {
        // A different account, whose seed data holds the plan opened on the sheet.
        Index index = App.loggedInWithHerds("csousa", "genoma48");
        PlanoActivity ficha = PlanoGenproTest.abrirFicha(index);
        assertTrue(FormSteps.texts(ficha.findViewById(R.id.listagem)).contains("Sobralinha"));
        // dialogoCom waits for the dialog asking to move the plan's date to today; premir answers
        // it yes.
        dialogoCom(ficha.getString(R.string.alterar_a_data_do_plano_para_hoje));
        premir(DialogInterface.BUTTON_POSITIVE);
        // The form is opened from the same sheet once its plan date is today.
        Formulario form = formulario(ficha);
        comecar(form, DialogInterface.BUTTON_NEGATIVE);

        registarAmostra(form, "PT466000001", "Manhã", "G0001");
        // The second call first leaves the open record through pesquisar's confirmation.
        registarAmostra(form, "PT466000002", "Manhã", "G0002");

        FormSteps.sincronizar(index);
        // A data_acont equal to today shows that the moved plan was recorded and sent.
        assertTrue(server.dados().toString(), server.dados().stream().anyMatch(d -> "710".equals(String.valueOf(d.get("tipo")))
                && "PT466000001".equals(d.get("animal")) && "G0001".equals(d.get("campo11")) && HOJE.equals(d.get("data_acont"))));
    }

    /** Project contrastes: lsousa's home shows Contrastes, and the seed plan of PT27LS lists its cows. */
    @Test
    public void theContrastesSeedPlanListsTheHoldingsCows() throws Exception {
        Index index = App.loggedInWithHerds("lsousa", "leite33");
        TextView planos = index.findViewById(R.id.planosBtn);
        // For this account the home screen's plans button reads "Contrastes".
        assertTrue(planos.isShown() && planos.getText().toString().equals(index.getString(R.string.contrastes)));
        // Opens the sheet of the seed plan for its own date.
        PlanoActivity ficha = PlanoGenproTest.abrirFicha(index, "2030-03-05");
        // The sheet's header shows the total of 3 animals.
        assertEquals(ficha.getString(R.string.total_animais, 3), ((TextView) ficha.findViewById(R.id.fichaData)).getText().toString());
        assertTrue(FormSteps.texts(ficha.findViewById(R.id.listagem)).containsAll(List.of("Lameira", "Estremoz", "Serra")));
    }

    /** Project contrastes: the plan lsousa requests for today opens its form, saves a cow, is closed and sent. */
    @Test
    public void aContrastPlanRequestedForTodayIsRecordedClosedAndSent() throws Exception {
        Index index = App.loggedInWithHerds("lsousa", "leite33");
        // Requests today's plan from the sync screen; a plan of the holding on the seed date
        // already exists, so a delete-and-import question follows.
        Sincronizacao sinc = SincronizacaoCompletaTest.pedirPlano(index, HOJE);
        dialogoCom(sinc.getString(R.string.ja_existe_o_plano_na_exploracao_para_o_dia, "PT27LS", "2030-03-05") + "\n\n"
                + sinc.getString(R.string.pretende_eliminar_importar_novo_plano, HOJE));
        premir(DialogInterface.BUTTON_POSITIVE);
        TextView iniciar = sinc.findViewById(R.id.init);
        // The init button reads "concluído" once the import ends, and it then leads to Index.
        esperar(() -> iniciar.getText().toString().equals(sinc.getString(R.string.concluido)));
        index = FormSteps.next(sinc, R.id.init, Index.class);

        Formulario form = formulario(PlanoGenproTest.abrirFicha(index, HOJE));
        comecar(form, DialogInterface.BUTTON_NEGATIVE);
        pesquisar(form, "PT427000001");
        separador(form, "Manhã");
        field(form, "Manhã: amostra").setText("L0001");
        // Saved without the last calving date on purpose.
        form.findViewById(R.id.gravar_registo).performClick();
        idle();
        // Without the last calving date the save is refused.
        assertTrue(texts(aberto().getWindow().getDecorView()).contains(form.getString(R.string.deve_indicar_a_data_do_novo_parto_ou_aborto)));
        ((AlertDialog) aberto()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The refused save left nothing in dados.
        assertEquals(0, User.instance(form).getDatabase().getInt("SELECT COUNT(*) FROM dados"));
        // The same sample is saved again, this time with the calving date.
        registarAmostra(form, "PT427000001", "Manhã", "L0001");
        assertEquals(form.getString(R.string.formulario_saved), ShadowToast.getTextOfLatestToast());

        // Planos > the row > "fechar contraste": the other cows are marked não contrastar; the sync sends all three.
        FecharContrasteTest.fecharContraste(FecharContrasteTest.abrirPlanos(index), HOJE);
        // Confirms closing the contraste.
        premir(DialogInterface.BUTTON_POSITIVE);
        FormSteps.sincronizar(index);
        for (String animal : List.of("PT427000001", "PT427000002", "PT427000003")) {
            // The first cow must carry its sample L0001, and the other two, closed without a
            // record, must have campo74 "1".
            assertTrue(server.dados().toString(), server.dados().stream().anyMatch(d -> "710".equals(String.valueOf(d.get("tipo")))
                    && animal.equals(d.get("animal")) && HOJE.equals(d.get("data_acont")) && (animal.endsWith("1")
                    ? "L0001".equals(d.get("campo11")) : "1".equals(String.valueOf(d.get("campo74"))))));
        }
    }

    /** Plans of today's contraste (A4 (2), sample in the morning) for animals of PT11AA. */
    private void planear(int tipo, String... animais) {
        // Each animal gets its own plan row, added on the server for that user.
        for (String animal : animais) {
            Map<String, Object> linha = new LinkedHashMap<>();
            linha.put("criador", "501234567");
            linha.put("expl", "PT11AA");
            linha.put("tipo", tipo);
            linha.put("animal", animal);
            linha.put("data_acont", HOJE);
            linha.put("iduser", 42);
            linha.put("user", "jsilva");
            // campo9 "3" is the value the saved record carries back; campo10 is 30 days back and
            // campo99 is today.
            linha.put("campo9", "3");
            linha.put("campo10", LocalDate.now().minusDays(30).toString());
            // Only type 710 plans get campo98 set to "1".
            if (tipo == 710) linha.put("campo98", "1");
            linha.put("campo99", HOJE);
            server.adicionar("planos_user", linha, "jsilva");
        }
    }

    /** Index > Planos > the day's plan > its sheet > the form in its menu; waits for the opening dialog. */
    private static Formulario abrirDoPlano(Index index) throws Exception {
        index.findViewById(R.id.planosBtn).performClick();
        PlanosActivity planos = (PlanosActivity) Start.run(Start.waitForNextActivity(index, 10000), PlanosActivity.class);
        RecyclerView lista = planos.findViewById(R.id.lista);
        // The plans list fills asynchronously; the wait ends once it is visible and has rows.
        esperar(() -> lista.getVisibility() == View.VISIBLE && lista.getChildCount() > 0);
        // Picks the row whose text contains today's date; its plano view opens the sheet.
        filhoCom(lista, HOJE).findViewById(R.id.plano).performClick();
        PlanoActivity ficha = (PlanoActivity) Start.run(shadowOf(planos).getNextStartedActivity(), PlanoActivity.class);
        AdaptiveTableLayout tabela = ficha.findViewById(R.id.listagem);
        // Waits until the sheet's table has cells before its menu is used.
        esperar(() -> tabela.getChildCount() > 0);
        return formulario(ficha);
    }

    /** The plan sheet's menu > the form; waits for the opening dialog. */
    private static Formulario formulario(PlanoActivity ficha) throws Exception {
        // Dispositivo.tocar taps the sheet's menu item by id.
        Dispositivo.tocar(ficha, R.id.form_plano);
        Formulario form = (Formulario) Start.run(shadowOf(ficha).getNextStartedActivity(), Formulario.class);
        // Waits for the opening AlertDialog, which comecar expects to find on screen.
        esperar(() -> aberto() instanceof AlertDialog);
        return form;
    }

    /** "Começar contraste", then answers the pregnancy-test question (BUTTON_POSITIVE: yes). */
    private static void comecar(Formulario form, int testePrenhez) throws InterruptedException {
        ((AlertDialog) aberto()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        String pergunta = form.getString(R.string.vai_pretender_pedir_teste_prenhez_neste_contraste);
        // After the first confirmation, waits until the showing dialog asks the pregnancy-test
        // question.
        esperar(() -> aberto() != null && texts(aberto().getWindow().getDecorView()).contains(pergunta));
        ((AlertDialog) aberto()).getButton(testePrenhez).performClick();
        idle();
    }

    /** The animal's sample at the milking given, with its last calving date, saved. */
    private static void registarAmostra(Formulario form, String sia, String ordenha, String amostra) throws InterruptedException {
        pesquisar(form, sia);
        field(form, "Data do último parto").setText(LocalDate.now().minusDays(120).toString());
        separador(form, ordenha);
        // The sample field's label is the milking's tab name followed by ": amostra".
        field(form, ordenha + ": amostra").setText(amostra);
        form.findViewById(R.id.gravar_registo).performClick();
        idle();
    }

    /** Types the animal in the form's search and taps "Pesquisa". */
    private static void pesquisar(Formulario form, String sia) throws InterruptedException {
        // With a record open, pressing Pesquisa asks for confirmation before leaving it, and the
        // positive button accepts.
        if (form.findViewById(R.id.content).isShown()) {
            // Leaving the open record first.
            form.findViewById(R.id.pesquisa).performClick();
            idle();
            ((AlertDialog) aberto()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        ((EditText) form.findViewById(R.id.animal)).setText(sia);
        form.findViewById(R.id.pesquisa).performClick();
        // Waits until the form shows the animal just searched; getAnimalId is checked for null
        // first.
        esperar(() -> form.findViewById(R.id.content).isShown() && form.getAnimalId() != null && form.getAnimalId().equals(sia));
        // Ends on the Animal tab, where the last calving date field is found.
        separador(form, "Animal");
    }

    /** Taps the form's tab with the label given. */
    private static void separador(Formulario form, String nome) {
        // filhoCom finds the tab bar's child whose text matches the name.
        filhoCom(form.findViewById(R.id.menu), nome).performClick();
        idle();
    }

    /** Taps an item of the form's overflow menu, once the action type shows it. */
    private static void menu(Formulario form, int id) throws InterruptedException {
        Toolbar barra = form.findViewById(androidx.appcompat.R.id.action_bar);
        // The item may stay hidden until the action type sets up the menu, so the wait is on its
        // visibility.
        esperar(() -> barra.getMenu().findItem(id).isVisible());
        Dispositivo.tocar(form, id);
        idle();
    }

    /** The dialog on screen, the latest of those showing, or null. */
    private static Dialog aberto() {
        Dialog aberto = null;
        // getShownDialogs keeps every dialog shown during the test, so the loop keeps the last one
        // still showing; the result is null when none is.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) aberto = d;
        return aberto;
    }
}
