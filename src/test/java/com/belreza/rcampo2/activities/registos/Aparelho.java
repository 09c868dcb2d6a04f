package com.belreza.rcampo2.activities.registos;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import stubs.host.Start;

/**
 * Test helper: what the device does around the app in these tests. A fresh process for each
 * test (the app's singletons start empty, as after a cold start), a finger on the screen, waiting
 * while the app works, and the records a user made earlier with the form.
 */
public final class Aparelho {

    private Aparelho() {
    }

    /** Lets the main looper, the app's background work and the services it starts run until the condition holds. */
    public static void esperar(BooleanSupplier condicao) throws InterruptedException {
        long fim = System.currentTimeMillis() + 30000;
        while (true) {
            Start.startServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condicao.getAsBoolean()) return;
            assertFalse("timed out", System.currentTimeMillis() > fim);
            Thread.sleep(20);
        }
    }

    /** The visible texts under the view, one per line. */
    public static String textos(View view) {
        StringBuilder s = new StringBuilder();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) s.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) s.append(textos(((ViewGroup) view).getChildAt(i)));
        }
        return s.toString();
    }

    /** The first child of the group (a list row, a table cell) showing the text. */
    public static View filhoCom(ViewGroup grupo, String texto) {
        for (int i = 0; i < grupo.getChildCount(); i++) {
            if (textos(grupo.getChildAt(i)).contains(texto)) return grupo.getChildAt(i);
        }
        throw new AssertionError("nothing with " + texto + " in " + textos(grupo));
    }

    /** The position of the view's centre within the container. */
    private static float[] centro(View container, View view) {
        int[] c = new int[2], v = new int[2];
        container.getLocationInWindow(c);
        view.getLocationInWindow(v);
        return new float[]{v[0] - c[0] + view.getWidth() / 2f, v[1] - c[1] + view.getHeight() / 2f};
    }

    /** A finger's tap at the centre of the view, given to the container as the screen would. */
    public static void tocar(View container, View view) {
        float[] p = centro(container, view);
        long t = SystemClock.uptimeMillis();
        enviar(container, MotionEvent.ACTION_DOWN, p[0], p[1], t, t);
        enviar(container, MotionEvent.ACTION_UP, p[0], p[1], t, t + 50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger dragged from one point of the view to another (in the view's coordinates), in steps. */
    public static void arrastar(View container, View view, float deX, float deY, float ateX, float ateY) {
        float[] c = centro(container, view);
        float x0 = c[0] - view.getWidth() / 2f, y0 = c[1] - view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        enviar(container, MotionEvent.ACTION_DOWN, x0 + deX, y0 + deY, t, t);
        for (int i = 1; i <= 10; i++) {
            enviar(container, MotionEvent.ACTION_MOVE, x0 + deX + (ateX - deX) * i / 10, y0 + deY + (ateY - deY) * i / 10, t, t + 10L * i);
        }
        enviar(container, MotionEvent.ACTION_UP, x0 + ateX, y0 + ateY, t, t + 120);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void enviar(View container, int acao, float x, float y, long inicio, long quando) {
        MotionEvent evento = MotionEvent.obtain(inicio, quando, acao, x, y, 0);
        container.dispatchTouchEvent(evento);
        evento.recycle();
    }

    /** Ticks the option with the text in the open list dialog (AlertsDialogListSelection) and confirms. */
    public static void escolher(String texto) {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialogo = ShadowDialog.getLatestDialog();
        RecyclerView lista = dialogo.findViewById(R.id.list);
        filhoCom(lista, texto).findViewById(R.id.selected).performClick();
        ((AlertDialog) dialogo).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button (DialogInterface.BUTTON_...) of the latest dialog, of either AlertDialog kind. */
    public static void premir(int botao) {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialogo = ShadowDialog.getLatestDialog();
        if (dialogo instanceof AlertDialog) ((AlertDialog) dialogo).getButton(botao).performClick();
        else ((android.app.AlertDialog) dialogo).getButton(botao).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the latest dialog shows the message. */
    public static void dialogoCom(String mensagem) throws InterruptedException {
        esperar(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            if (d == null || !d.isShowing()) return false;
            TextView texto = d.findViewById(android.R.id.message);
            return texto != null && mensagem.equals(texto.getText().toString());
        });
    }

    /**
     * A record of the event date data, made now, as the form writes it to dados
     * (FormularioTipoAccao.buildDado) and not yet synced; campos are pairs of column and value.
     */
    public static long registo(Context context, int tipo, String criador, String expl, String animal, String data, String... campos) {
        DateTimeLocal agora = DateTimeLocal.instance();
        ContentValues valores = new ContentValues();
        valores.put("criador", criador);
        valores.put("expl", expl);
        valores.put("tipo", tipo);
        valores.put("data_acont", data);
        valores.put("animal", animal);
        valores.put("identificacao", animal);
        valores.put("dia_ultimo", 1);
        valores.put("data", agora.str().dateTime());
        valores.put("timezone", agora.toString());
        valores.put("data_acont_registo", agora.str().date());
        valores.put("data_insert", agora.str().dateTime());
        valores.put("status_sync", 1);
        for (int i = 0; i < campos.length; i += 2) valores.put(campos[i], campos[i + 1]);
        return User.instance(context).getDatabase().insert("dados", valores);
    }
}
