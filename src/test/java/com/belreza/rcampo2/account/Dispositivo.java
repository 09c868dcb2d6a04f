package com.belreza.rcampo2.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.belreza.rcampo2.activities.login.Login;
import com.belreza.rcampo2.lib.sincronizacao.SincronizacaoFunctions;
import com.belreza.rcampo2.lib.sincronizacao.SincronizacaoProgress;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.security.Permission;

/**
 * Test helper for the jobs around accounts: the state the app keeps on the device between runs,
 * the toolbar menu a user taps, the dialogs the app answers with, and the process exit.
 */
public final class Dispositivo {

    private Dispositivo() {
    }

    /**
     * The state an earlier run leaves for a user who logged in on this device: the user's
     * database, the Android account with password and token (the app's own login and register),
     * and the session naming that user. No sync has run for it.
     */
    public static User contaGuardada(String username, String password) {
        android.content.Context context = RuntimeEnvironment.getApplication();
        User user = SincronizacaoFunctions.login(context, username, password, null);
        if (!user.isAuthenticated() || !user.register()) throw new AssertionError("login de " + username + " falhou");
        SessionManager sessao = new SessionManager(context);
        sessao.put("token", user.getAuthenticationToken());
        sessao.put("username", user.getUsername());
        return user;
    }

    /** The menu of the screen's action bar, as the user sees it in the toolbar and its overflow. */
    public static Menu menu(Activity activity) {
        Toolbar toolbar = procurar(activity.getWindow().getDecorView(), Toolbar.class);
        if (toolbar == null) throw new AssertionError("sem barra de ações em " + activity);
        return toolbar.getMenu();
    }

    /** Taps a menu item as a user can: only a visible, enabled item can be tapped. */
    public static void tocar(Activity activity, int id) {
        Menu menu = menu(activity);
        MenuItem item = menu.findItem(id);
        if (item == null || !item.isVisible() || !item.isEnabled()) throw new AssertionError("item de menu não visível ou inativo");
        menu.performIdentifierAction(id, 0);
    }

    private static <T extends View> T procurar(View view, Class<T> classe) {
        if (classe.isInstance(view)) return classe.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup grupo = (ViewGroup) view;
            for (int i = 0; i < grupo.getChildCount(); i++) {
                T t = procurar(grupo.getChildAt(i), classe);
                if (t != null) return t;
            }
        }
        return null;
    }

    /**
     * Waits (running the main looper) until a dialog with the message given is on screen; the
     * app answers from its background threads and the stand-in server.
     */
    public static androidx.appcompat.app.AlertDialog dialogo(String mensagem) throws InterruptedException {
        long fim = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < fim) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog d = ShadowDialog.getLatestDialog();
            if (d instanceof androidx.appcompat.app.AlertDialog && d.isShowing()) {
                TextView texto = d.findViewById(android.R.id.message);
                if (texto != null && mensagem.equals(texto.getText().toString())) return (androidx.appcompat.app.AlertDialog) d;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("o diálogo \"" + mensagem + "\" não apareceu");
    }

    /**
     * After a first login the login screen concludes its sync progress but never ends it
     * (Login.java, "callback" end: conclude() without end()), so its Timer keeps posting a tick to
     * the main looper every second for the rest of the process, and every later test of this JVM
     * never sees the main looper quiet. Ends that Timer as the app should.
     */
    public static void terminarProgressoDoLogin(Login login) throws Exception {
        Field f = Login.class.getDeclaredField("sincronizacaoProgress");
        f.setAccessible(true);
        SincronizacaoProgress progresso = (SincronizacaoProgress) f.get(login);
        if (progresso != null) progresso.end();
    }

    /** Thrown in place of ending the JVM when the app calls System.exit. */
    public static final class Saida extends SecurityException {
        public final int estado;

        Saida(int estado) {
            super("System.exit(" + estado + ")");
            this.estado = estado;
        }
    }

    /**
     * Runs the action and returns the status the app passed to System.exit, or null when it did
     * not exit; the test JVM stays up.
     */
    public static Integer sair(Runnable acao) {
        SecurityManager antes = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                throw new Saida(status);
            }
        });
        try {
            acao.run();
            return null;
        } catch (Saida s) {
            return s.estado;
        } finally {
            System.setSecurityManager(antes);
        }
    }
}
