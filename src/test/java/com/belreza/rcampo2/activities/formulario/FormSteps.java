package com.belreza.rcampo2.activities.formulario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Dispositivo;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.Index;
import com.belreza.rcampo2.activities.registos.Aparelho;
import com.belreza.rcampo2.activities.sincronizacao.Sincronizacao;
import com.belreza.rcampo2.activities.tarefa.Tarefa;
import com.belreza.rcampo2.activities.tarefaProcurar.TarefaProcurar;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import stubs.host.Start;

/**
 * Test steps shared by the tests of the data-entry form and of the screens around it: a login
 * that brings the herds, the way to a form through Tarefa, the form's fields by their labels,
 * menus and dialogs as the user sees them, and the app's tables.
 */
public final class FormSteps {

    private FormSteps() {
    }

    /**
     * Index > "Novos registos" > Tarefa (species, action type, today) > "Animais" > TarefaProcurar
     * (the animal's SIA typed, its row tapped) > the form, with the animal's record open.
     */
    public static Formulario openForm(Index index, String especie, String tipoAccao, String sia) throws Exception {
        TarefaProcurar procurar = procurar(index, especie, tipoAccao);
        ((EditText) procurar.findViewById(R.id.pesquisa)).setText(sia);
        RecyclerView resultados = procurar.findViewById(R.id.resultados);
        poll(() -> resultados.getChildCount() == 1 ? true : null, 10000);
        resultados.getChildAt(0).findViewById(R.id.row).performClick();
        Intent intent = Start.waitForNextActivity(procurar, 10000);
        assertNotNull("the search opens nothing", intent);
        Formulario formulario = (Formulario) Start.run(intent, Formulario.class);
        poll(() -> formulario.findViewById(R.id.content).isShown() ? true : null, 10000);
        return formulario;
    }

    /** Index > "Novos registos" > Tarefa (species, action type, today) > "Animais": the animal search. */
    public static TarefaProcurar procurar(Index index, String especie, String tipoAccao) throws Exception {
        return next(tarefa(index, especie, tipoAccao), R.id.animais, TarefaProcurar.class);
    }

    /** Index > "Novos registos" > Tarefa, the species and the action type chosen. */
    public static Tarefa tarefa(Index index, String especie, String tipoAccao) throws Exception {
        Tarefa tarefa = next(index, R.id.registosBtn, Tarefa.class);
        ViewGroup especies = tarefa.findViewById(R.id.especiesView);
        for (int i = 0; i < especies.getChildCount(); i++) {
            TextView texto = especies.getChildAt(i).findViewById(R.id.text);
            if (texto.getText().toString().equals(especie)) especies.getChildAt(i).performClick();
        }
        idle();
        Spinner tipos = tarefa.findViewById(R.id.plano_tipo);
        int posicao = -1;
        for (int i = 0; i < tipos.getCount(); i++) {
            if (tipoAccao.equals(tipos.getItemAtPosition(i))) posicao = i;
        }
        if (posicao < 0) throw new AssertionError("Tarefa does not offer " + tipoAccao);
        tipos.setSelection(posicao);
        idle();
        return tarefa;
    }

    /** Taps a view and follows the app until a screen of the class given is on screen. */
    public static <T extends Activity> T next(Activity from, int viewId, Class<T> until) throws Exception {
        from.findViewById(viewId).performClick();
        Intent intent = Start.waitForNextActivity(from, 10000);
        assertNotNull("nothing opened from " + from.getClass().getSimpleName(), intent);
        return until.cast(Start.run(intent, until));
    }

    /** Index > Sincronização > Iniciar, until the sync is done. */
    public static void sincronizar(Activity index) throws Exception {
        Sincronizacao sinc = next(index, R.id.syncBtn, Sincronizacao.class);
        TextView iniciar = sinc.findViewById(R.id.init);
        iniciar.performClick();
        Aparelho.esperar(() -> iniciar.getText().toString().equals(sinc.getString(R.string.concluido)));
    }

    /** The input of the form's visible row whose label reads the text given. */
    public static EditText field(Activity form, String label) {
        ArrayList<View> encontradas = new ArrayList<>();
        form.findViewById(R.id.content).findViewsWithText(encontradas, label, View.FIND_VIEWS_WITH_TEXT);
        for (View v : encontradas) {
            if (v.getId() == R.id.label && v.isShown() && ((TextView) v).getText().toString().equals(label)) {
                return ((View) v.getParent().getParent()).findViewById(R.id.campo);
            }
        }
        throw new AssertionError("the form shows no field " + label);
    }

    /** Taps the form's tab (separador) with the name given. */
    public static void separador(Activity form, String nome) {
        ArrayList<View> botoes = new ArrayList<>();
        form.findViewById(android.R.id.content).findViewsWithText(botoes, nome, View.FIND_VIEWS_WITH_TEXT);
        for (View b : botoes) {
            if (b instanceof android.widget.Button && b.isShown()) {
                b.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("the form has no tab " + nome);
    }

    /** Taps the action bar's menu item with the title given, as the user can (Dispositivo.tocar). */
    public static void menu(Activity activity, String title) {
        Menu menu = Dispositivo.menu(activity);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                Dispositivo.tocar(activity, item.getItemId());
                idle();
                return;
            }
        }
        throw new AssertionError(activity.getClass().getSimpleName() + " has no menu item " + title);
    }

    /** The dialog on screen (the latest one shown and not dismissed), or null. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The dialog on screen (under others or not) with the message given, or null. */
    public static Dialog showing(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView m = d.findViewById(android.R.id.message);
            if (d.isShowing() && m != null && message.contentEquals(m.getText())) return d;
        }
        return null;
    }

    /** The message of the dialog on screen. */
    public static String dialogMessage() {
        Dialog dialog = dialog();
        assertNotNull("no dialog on screen", dialog);
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper and the app's threads run until the value is there (non-null). */
    public static <T> T poll(Supplier<T> value, long timeoutMillis) throws InterruptedException {
        long fim = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            Start.startServices();
            idle();
            T v = value.get();
            if (v != null) return v;
            if (System.currentTimeMillis() > fim) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** Rows of the logged-in user's database, each column as text. */
    public static List<Map<String, String>> rows(Context context, String sql, String... args) {
        List<Map<String, String>> out = new ArrayList<>();
        try (Cursor c = User.instance(context).getDatabase().getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 0; i < c.getColumnCount(); i++) row.put(c.getColumnName(i), c.getString(i));
                out.add(row);
            }
        }
        return out;
    }

    /** The only row of a query. */
    public static Map<String, String> row(Context context, String sql, String... args) {
        List<Map<String, String>> rows = rows(context, sql, args);
        assertEquals("rows of " + sql, 1, rows.size());
        return rows.get(0);
    }

    /** The texts of the visible views under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            if (t != null && t.toString().trim().length() > 0) out.add(t.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }
}
