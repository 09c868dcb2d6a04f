package com.belreza.rcampo2.activities.formularioCriarNovoSemen;

import static com.belreza.rcampo2.activities.formulario.FormSteps.dialog;
import static com.belreza.rcampo2.activities.formulario.FormSteps.field;
import static com.belreza.rcampo2.activities.formulario.FormSteps.idle;
import static com.belreza.rcampo2.activities.formulario.FormSteps.menu;
import static com.belreza.rcampo2.activities.formulario.FormSteps.openForm;
import static com.belreza.rcampo2.activities.formulario.FormSteps.poll;
import static com.belreza.rcampo2.activities.formulario.FormSteps.row;
import static com.belreza.rcampo2.activities.formulario.FormSteps.rows;
import static com.belreza.rcampo2.activities.formulario.FormSteps.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ViewAnimator;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.App;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.Index;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.lib.ui.picklist.PickLists;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.host.Start;

/**
 * A form field's semen pick list offers "Criar novo"; the new semen form creates the ia_stock
 * row and returns it to the pick list, which hands it to the form's field.
 */
public class FormularioCriarNovoSemenTest extends ComApp {

    @Before
    public void setUp() throws Exception {
        // An action type whose field picks a bull's semen from the market list.
        server.adicionar("parametros_user", Map.of("id", 502, "titulo", "Cobrição com sémen do criador", "tipo", "",
                "tabs", "Sémen", "tab_inicial", 0, "pode_eliminar", 1, "especies", "1", "tcampo1", "Sémen"));
        server.adicionar("parametros_val_user", Map.of("id", 902, "id_param", 502, "campo", "tcampo1",
                "tipo_val", "input", "val", "picklist;ia_produtor", "nivel", 0));
    }

    @Test
    public void aNewSemenIsCreatedFromThePickListAndReturnedToTheField() throws Exception {
        Index index = App.loggedInWithHerds("jsilva", "campo123");
        Formulario form = openForm(index, "Bovinos", "Cobrição com sémen do criador", "PT411000001");

        EditText semen = field(form, "Sémen");
        tocar(semen);
        Intent pedido = Start.waitForNextActivity(form, 10000);
        assertNotNull("the field opens no pick list", pedido);
        PickLists lista = (PickLists) Start.run(pedido, PickLists.class);
        // The only species of the form (Bovinos) is taken; the list opens on the breeds.
        escolher(lista, "Holstein-Frísia");
        menu(lista, lista.getString(R.string.criar_novo));
        Intent novo = Start.waitForNextActivity(lista, 10000);
        FormularioCriarNovoSemen criar = (FormularioCriarNovoSemen) Start.run(novo, FormularioCriarNovoSemen.class);

        assertEquals("Bovinos / Holstein-Frísia", ((EditText) criar.findViewById(R.id.raca_text)).getText().toString());
        ((EditText) criar.findViewById(R.id.sia_text)).setText("PT 301000299");
        ((EditText) criar.findViewById(R.id.nick_text)).setText("ZEUS");
        ((EditText) criar.findViewById(R.id.nome_text)).setText("Várzea Zeus");
        menu(criar, criar.getString(R.string.gravar));
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        Map<String, String> stock = row(criar, "SELECT * FROM ia_stock WHERE sia = 'PT 301000299'");
        assertEquals("1", stock.get("id_especie"));
        assertEquals("HF", stock.get("n_raca"));
        assertEquals("ZEUS", stock.get("nick"));
        assertEquals("Várzea Zeus", stock.get("nome"));
        assertEquals("0", stock.get("sexado"));
        assertEquals("1", stock.get("do_mercado"));
        assertEquals("0", stock.get("do_inseminador"));

        // Each screen hands its result back to the one that opened it, as Android does.
        assertTrue(criar.isFinishing());
        devolver(criar, lista, novo);
        assertTrue(lista.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lista).getResultCode());
        assertEquals(stock.get("_id"), shadowOf(lista).getResultIntent().getStringExtra("_id"));
        devolver(lista, form, pedido);
        assertTrue(semen.getText().toString(), semen.getText().toString().contains("ZEUS"));

        // The record saved with it points at the new row.
        form.findViewById(R.id.gravar_registo).performClick();
        idle();
        String valor = row(form, "SELECT campo1 FROM dados WHERE tipo = 502").get("campo1");
        assertTrue(valor, valor.startsWith(stock.get("_id") + ";PT 301000299;HF;"));
    }

    @Test
    public void aSemenWithoutSiaOrAlreadyInTheListIsNotCreated() throws Exception {
        App.loggedIn("jsilva", "campo123");
        // The market list's "Criar novo" after the breed was chosen and a SIA typed in its search.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FormularioCriarNovoSemen.class);
        intent.putExtra("id_especie", "1");
        intent.putExtra("n_raca", "HF");
        intent.putExtra("do_inseminador", false);
        intent.putExtra("input", "PT 301000201");
        intent.putIntegerArrayListExtra("especies", new ArrayList<>(List.of(1)));
        FormularioCriarNovoSemen criar = Robolectric.buildActivity(FormularioCriarNovoSemen.class, intent).setup().get();
        EditText sia = criar.findViewById(R.id.sia_text);
        assertEquals("PT 301000201", sia.getText().toString());
        String mercado = "SELECT _id FROM ia_stock WHERE sia = 'PT 301000201' AND do_mercado = 1";
        assertEquals(1, rows(criar, mercado).size()); // ATLAS, synced from the market list

        // The market list already has this bull.
        menu(criar, criar.getString(R.string.gravar));
        assertEquals(criar.getString(R.string.ja_existe_um_semen_com_este_sia), String.valueOf(sia.getError()));
        assertEquals(1, rows(criar, mercado).size());

        // The SIA is required.
        sia.setText("");
        menu(criar, criar.getString(R.string.gravar));
        assertEquals(criar.getString(R.string.obrigatorio), String.valueOf(sia.getError()));
        assertEquals(criar.getString(R.string.verifique_os_campos_obrigatorios), ShadowToast.getTextOfLatestToast());
        assertEquals(null, dialog());

        // Sexed semen of the same bull is another straw.
        sia.setText("PT 301000201");
        ((Spinner) criar.findViewById(R.id.sexado_text)).setSelection(1);
        menu(criar, criar.getString(R.string.gravar));
        assertNotNull("no 'semen created' dialog", dialog());
        assertEquals(2, rows(criar, mercado).size());
        row(criar, mercado + " AND sexado = '1'");
    }

    /** Taps the row of the pick list's current level that shows the text. */
    public static void escolher(PickLists lista, String texto) throws InterruptedException {
        ViewAnimator niveis = lista.findViewById(R.id.content);
        View linha = poll(() -> {
            RecyclerView rv = niveis.getCurrentView().findViewById(R.id.list);
            for (int i = 0; i < rv.getChildCount(); i++) {
                if (texts(rv.getChildAt(i)).contains(texto)) return rv.getChildAt(i);
            }
            return null;
        }, 10000);
        linha.performClick();
        idle();
    }

    /** Delivers the finished activity's result to the activity that started it for a result. */
    private static void devolver(Activity terminada, Activity origem, Intent pedido) {
        shadowOf(origem).receiveResult(pedido, shadowOf(terminada).getResultCode(), shadowOf(terminada).getResultIntent());
        idle();
    }

    public static void tocar(View view) {
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        // A single tap is confirmed once the double-tap time has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
    }
}
