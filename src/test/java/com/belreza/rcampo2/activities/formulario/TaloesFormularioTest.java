package com.belreza.rcampo2.activities.formulario;

import static com.belreza.rcampo2.activities.formulario.FormSteps.dialog;
import static com.belreza.rcampo2.activities.formulario.FormSteps.dialogMessage;
import static com.belreza.rcampo2.activities.formulario.FormSteps.field;
import static com.belreza.rcampo2.activities.formulario.FormSteps.idle;
import static com.belreza.rcampo2.activities.formulario.FormSteps.openForm;
import static com.belreza.rcampo2.activities.formulario.FormSteps.poll;
import static com.belreza.rcampo2.activities.formulario.FormSteps.row;
import static com.belreza.rcampo2.activities.formulario.FormSteps.texts;
import static com.belreza.rcampo2.activities.registos.Aparelho.esperar;
import static com.belreza.rcampo2.activities.registos.Aparelho.filhoCom;
import static com.belreza.rcampo2.activities.registos.Aparelho.premir;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.App;
import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Dispositivo;
import com.belreza.rcampo2.activities.Index;
import com.belreza.rcampo2.activities.registos.TaloesTest;
import com.belreza.rcampo2.activities.tarefa.Tarefa;
import com.belreza.rcampo2.activities.tarefaProcurar.TarefaProcurar;
import com.belreza.rcampo2.lib.ui.picklist.PickLists;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

import stubs.devices.ImpressoraBluetooth;
import stubs.host.Start;

/**
 * The talões the data-entry form prints on the Bluetooth printer. After a save
 * the form previews the record's talão; "Imprimir" there, or in the menu of the saved record,
 * asks for the number of copies and prints. With no printer set up yet, the app first asks for
 * one among the paired devices.
 */
public class TaloesFormularioTest extends ComApp {

    @Test
    public void anInseminationSavedInTheFormPrintsItsTalaoOnThePrinterChosen() throws Exception {
        ImpressoraBluetooth impressora = impressora();
        Formulario form = openForm(App.loggedInWithHerds("jsilva", "campo123"), "Bovinos", "Inseminação Artificial", "PT411000001");
        inseminar(form, "TITAN", "1");
        String codigo = row(form, "SELECT campo100 FROM dados WHERE tipo = 730").get("campo100");

        // The preview follows the save; with no printer set up, "Imprimir" asks for one.
        assertEquals(form.getString(R.string.talao) + " " + codigo, titulo());
        premir(DialogInterface.BUTTON_POSITIVE);
        TaloesTest.escolherImpressora(form);

        // The saved record, opened again, prints from the menu on the printer kept.
        abrirGravado(form);
        imprimirDoMenu(form, 1);
        String talao = impresso(impressora, "Processado por RCampo");
        for (String linha : new String[]{"Talonário: " + codigo, "Herdade do Monte Novo", "Exploração: 501234567 PT11AA",
                "SNIRB: PT411000001/22", "SNIRB: PT 201000101 Alcunha: TITAN", "Tipo de origem: Convencional/stock do inseminador", "Não houve nenhuma inseminação anterior",
                "Serviço 1", "Deslocação", "Valor total: 34.99€"}) {
            assertTrue(linha + " in\n" + talao, talao.contains(linha));
        }
    }

    @Test
    public void aCowNotPresentGetsNoTalao() throws Exception {
        impressora();
        Formulario form = openForm(App.loggedInWithHerds("jsilva", "campo123"), "Bovinos", "Inseminação Artificial", "PT411000001");
        separador(form, "Ocorrência");
        field(form, "Data e hora da inseminação").setText(DateTimeLocal.instance().str().dateTime());
        View linha = field(form, "Vaca não presente");
        while (linha.findViewById(R.id.checkbox) == null) linha = (View) linha.getParent();
        linha.findViewById(R.id.checkbox).performClick();
        form.findViewById(R.id.gravar_registo).performClick();
        idle();

        // Saved without semen or services, and no preview nor print item for it.
        assertEquals("", row(form, "SELECT campo34 FROM dados WHERE tipo = 730").get("campo34"));
        assertEquals(null, dialog());
        abrirGravado(form);
        Toolbar barra = form.findViewById(androidx.appcompat.R.id.action_bar);
        assertFalse(barra.getMenu().findItem(R.id.formularioMenuItemIAImprimirTalao).isVisible());
    }

    @Test
    public void aCuaServicesRecordPrintsTheServicesOfTheRecord() throws Exception {
        ImpressoraBluetooth impressora = impressora();
        Formulario form = abrirServicos(App.loggedInWithHerds("jsilva", "campo123"), "Herdade do Monte Novo");
        field(form, "Vacinação").setText("2");
        field(form, "Colheita de sangue").setText("1");
        form.findViewById(R.id.gravar_registo).performClick();
        idle();
        String codigo = row(form, "SELECT campo80 FROM dados WHERE tipo = 900").get("campo80");

        assertEquals(form.getString(R.string.talao) + " " + codigo, titulo());
        premir(DialogInterface.BUTTON_POSITIVE);
        TaloesTest.escolherImpressora(form);
        // The form went on to a new serviço: the user leaves it for the first one, saved.
        form.findViewById(R.id.inicialBtn).performClick();
        assertEquals(form.getString(R.string.formulario_navegacao_sair_do_registo), dialogMessage());
        premir(DialogInterface.BUTTON_POSITIVE);
        imprimirDoMenu(form, 1);
        String talao = impresso(impressora, "Processado por RCampo");
        for (String linha : new String[]{"Talonário: " + codigo, "Exploração: 501234567 PT11AA", "Serviço 1", "Vacinação",
                "Serviço 3", "4.92€", "Valor total: 13.53€"}) {
            assertTrue(linha + " in\n" + talao, talao.contains(linha));
        }
    }

    @Test
    public void anEarlierInseminationOfTheCowIsReprintedFromItsList() throws Exception {
        ImpressoraBluetooth impressora = impressora();
        Formulario form = openForm(App.loggedInWithHerds("jsilva", "campo123"), "Bovinos", "Inseminação Artificial", "PT411000002");
        separador(form, "Histórico");
        botao(form, form.getString(R.string.total_ias, 2)).performClick();
        idle();

        // The cow's two earlier inseminations are listed; BRAVO's is tapped to print one copy.
        assertEquals(form.getString(R.string.ultimos_12_meses), titulo());
        RecyclerView lista = dialog().findViewById(R.id.listagem);
        filhoCom(lista, "TITAN");
        filhoCom(lista, "BRAVO").performClick();
        // No printer yet: the one chosen takes the reprint on.
        TaloesTest.escolherImpressora(form);
        imprimirCopias(1);
        String talao = impresso(impressora, form.getString(R.string.impresso_pelo_rcampo));
        for (String linha : new String[]{"Talonário: EVR-0000412", "Exploração: 501234567 PT11AA", "SNIRB: PT411000002/31",
                "Data: 2025-09-20 10:30", "N.º IA: 2", "SNIRB: PT 201000103/BRAVO", "Raça: Alentejana", "Deslocação", "Valor total: 31.28€"}) {
            assertTrue(linha + " in\n" + talao, talao.contains(linha));
        }
    }

    @Test
    public void aSavedInseminationJoinsTheCowsEarlierOnesAndNumbersAfterThem() throws Exception {
        impressora();
        Index index = App.loggedInWithHerds("jsilva", "campo123");
        // A cow with no earlier insemination has nothing to list.
        Formulario form = openForm(index, "Bovinos", "Inseminação Artificial", "PT411000001");
        separador(form, "Histórico");
        botao(form, form.getString(R.string.total_ias, 0)).performClick();
        idle();
        assertEquals(form.getString(R.string.nao_existem_inseminacoes_para_mostrar), ShadowToast.getTextOfLatestToast());

        // The third insemination of a cow with two: the talão numbers it 3, and it heads her list.
        form = openForm(index, "Bovinos", "Inseminação Artificial", "PT411000002");
        inseminar(form, "TITAN", "0");
        assertTrue(dialogMessage(), dialogMessage().contains(form.getString(R.string.n_ia) + ": 3"));
        String codigo = row(form, "SELECT campo100 FROM dados WHERE tipo = 730").get("campo100");
        JSONArray anteriores = new JSONArray(row(form, "SELECT campo47 FROM planos WHERE tipo = 1000 AND animal = 'PT411000002'").get("campo47"));
        assertEquals(3, anteriores.length());
        assertEquals(codigo, anteriores.getJSONObject(0).getString("talao"));
        assertEquals(3, anteriores.getJSONObject(0).getInt("nIa"));
        assertEquals("TITAN", anteriores.getJSONObject(0).getString("touroNick"));
        assertEquals("EVR-0000412", anteriores.getJSONObject(1).getString("talao"));
    }

    /** The visible button of the form that reads the text. */
    private static View botao(Formulario form, String texto) {
        ArrayList<View> botoes = new ArrayList<>();
        form.findViewById(android.R.id.content).findViewsWithText(botoes, texto, View.FIND_VIEWS_WITH_TEXT);
        for (View b : botoes) if (b instanceof Button && b.isShown()) return b;
        throw new AssertionError("no button " + texto);
    }

    /**
     * Index > "Novos registos" > Tarefa ("Serviços CUA") > "Criadores" > TarefaProcurar (the
     * holding's row tapped) > the services form of that holding.
     */
    static Formulario abrirServicos(Index index, String exploracao) throws Exception {
        Tarefa tarefa = FormSteps.next(index, R.id.registosBtn, Tarefa.class);
        Spinner tipos = tarefa.findViewById(R.id.plano_tipo);
        for (int i = 0; i < tipos.getCount(); i++) if ("Serviços CUA".equals(tipos.getItemAtPosition(i))) tipos.setSelection(i);
        idle();
        TarefaProcurar procurar = FormSteps.next(tarefa, R.id.criadores, TarefaProcurar.class);
        RecyclerView resultados = procurar.findViewById(R.id.resultados);
        poll(() -> resultados.getChildCount() > 0 ? true : null, 10000);
        filhoCom(resultados, exploracao).findViewById(R.id.row).performClick();
        Formulario form = (Formulario) Start.run(Start.waitForNextActivity(procurar, 10000), Formulario.class);
        poll(() -> form.findViewById(R.id.content).isShown() ? true : null, 10000);
        return form;
    }

    /** Bluetooth on with a ticket printer of a known model paired; the user granted the Bluetooth permissions. */
    public static ImpressoraBluetooth impressora() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        return new ImpressoraBluetooth("00:11:22:33:44:55", "DPU-S445").emparelhar();
    }

    /**
     * Fills the insemination as the user does: semen of the inseminator's stock, the bull picked
     * from the stock list, the date, a number of trips (Deslocação), and saves.
     */
    public static void inseminar(Formulario form, String touro, String deslocacoes) throws Exception {
        tocar(field(form, "Origem do sémen"));
        RecyclerView opcoes = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        filhoCom(opcoes, "Stock do inseminador").findViewById(R.id.row).performClick();
        idle();
        tocar(field(form, "Touro do stock"));
        Intent pedido = Start.waitForNextActivity(form, 10000);
        PickLists lista = (PickLists) Start.run(pedido, PickLists.class);
        for (String nivel : new String[]{"Bovinos", "Holstein-Frísia", touro}) escolher(lista, nivel);
        shadowOf(form).receiveResult(pedido, shadowOf(lista).getResultCode(), shadowOf(lista).getResultIntent());
        idle();
        separador(form, "Ocorrência");
        field(form, "Data e hora da inseminação").setText(DateTimeLocal.instance().str().dateTime());
        separador(form, "Serviços");
        field(form, "Deslocação").setText(deslocacoes);
        form.findViewById(R.id.gravar_registo).performClick();
        idle();
    }

    /** Goes back to the first record saved, once the form has loaded it. */
    public static void abrirGravado(Formulario form) throws InterruptedException {
        form.findViewById(R.id.inicialBtn).performClick();
        esperar(() -> form.formularioRegisto.hasId());
        idle();
    }

    /** "Imprimir" in the form's overflow menu, then in the preview, then copies in the copies dialog. */
    public static void imprimirDoMenu(Formulario form, int copias) throws InterruptedException {
        Toolbar barra = form.findViewById(androidx.appcompat.R.id.action_bar);
        esperar(() -> barra.getMenu().findItem(R.id.formularioMenuItemIAImprimirTalao).isVisible());
        Dispositivo.tocar(form, R.id.formularioMenuItemIAImprimirTalao);
        idle();
        premir(DialogInterface.BUTTON_POSITIVE);
        imprimirCopias(copias);
    }

    /** Sets the number of copies in the copies dialog on screen and taps "Imprimir". */
    private static void imprimirCopias(int copias) {
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.numero_de_copias), titulo());
        ((NumberPicker) dialog().findViewById(R.id.numero_copias)).setValue(copias);
        premir(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * What the printer received once the ticket's last line arrived, read in its code page, less
     * the style commands (ESC ! n, DC2 F n) between the texts.
     */
    public static String impresso(ImpressoraBluetooth impressora, String ultimaLinha) throws InterruptedException {
        esperar(() -> impressora.texto(TaloesTest.CP1252).contains(ultimaLinha));
        return impressora.texto(TaloesTest.CP1252).replaceAll("\u001b!.|\u0012F.", "");
    }

    /** The title of the dialog on screen. */
    private static String titulo() {
        TextView titulo = dialog().findViewById(androidx.appcompat.R.id.alertTitle);
        return titulo.getText().toString();
    }

    /** Taps the form's tab (separador) with the name. */
    public static void separador(Formulario form, String nome) {
        botao(form, nome).performClick();
        idle();
    }

    /** Taps the row of the pick list's current level that shows the text. */
    static void escolher(PickLists lista, String texto) throws InterruptedException {
        ViewAnimator niveis = lista.findViewById(R.id.content);
        View linha = poll(() -> {
            RecyclerView rv = niveis.getCurrentView().findViewById(R.id.list);
            for (int i = 0; i < rv.getChildCount(); i++) {
                if (texts(rv.getChildAt(i)).toString().contains(texto)) return rv.getChildAt(i);
            }
            return null;
        }, 10000);
        linha.performClick();
        idle();
    }

    /** A finger's tap on a form field, confirmed once the double-tap time has passed. */
    static void tocar(View campo) {
        long t = SystemClock.uptimeMillis();
        for (int acao : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent evento = MotionEvent.obtain(t, acao == MotionEvent.ACTION_UP ? t + 50 : t, acao, 5, 5, 0);
            campo.dispatchTouchEvent(evento);
            evento.recycle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
    }
}
