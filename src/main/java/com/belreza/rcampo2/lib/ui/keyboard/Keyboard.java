/*
 * Runs an on-screen KeyboardView inside an activity and switches between it and the system soft
 * keyboard. initialize loads the key layout, binds it to the view, and installs a listener that
 * edits the focused EditText. It also copies every key into the master teclado. mostrar overlays a
 * custom Teclado's keys onto that same layout, and reset copies the master keys back. show,
 * showCustom, hide and hideCustom make one keyboard visible and hide the other. initialize must
 * succeed before mostrar or reset, because both read keyboard and mKeyboardView.
 */
package com.belreza.rcampo2.lib.ui.keyboard;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.KeyboardView;
import android.os.IBinder;
import android.text.Editable;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.lib.formulario.eventos.subformulario.SubFormularioFragment;
import com.belreza.rcampo2.lib.formulario.ui.teclado.Tecla;
import com.belreza.rcampo2.lib.formulario.ui.teclado.Teclado;

import java.util.List;

public class Keyboard extends InputMethodService {
    /**
     * Holds the last KeyboardView bound by initialize, shared across instances; clear() sets it
     * back to null.
     */
    private static KeyboardView staticKeyboard;
    private final Activity activity;
    public KeyboardView mKeyboardView;
    private android.inputmethodservice.Keyboard keyboard;
    /**
     * Master copy of the layout's keys, filled by initialize; reset and mostrar read it to restore
     * keys.
     */
    private final Teclado teclado = new Teclado();
    /**
     * The custom Teclado whose keys are currently applied, or null when the layout shows the
     * master keys; it is compared by identity in mostrar.
     */
    private Teclado tecladoPersonalizado;
    private User user;
    private View view;
    private String pais;

    public Keyboard(Activity activity) {
        this.activity = activity;
    }

    /**
     * Does nothing unless a custom Teclado is applied; otherwise copies each master label and code
     * array back onto the key at the same index, then redraws all keys.
     */
    private void reset() {
        if (tecladoPersonalizado == null) return;
        List<android.inputmethodservice.Keyboard.Key> keys = keyboard.getKeys();
        for (int i = 0; i < teclado.teclas.length; i++) {
            Tecla tecla = teclado.teclas[i];
            android.inputmethodservice.Keyboard.Key key = keys.get(i);
            key.label = tecla.label;
            key.codes = tecla.code;
        }
        tecladoPersonalizado = null;
        mKeyboardView.invalidateAllKeys();
    }

    /**
     * Hides both keyboards and drops the shared view reference.
     */
    public void clear() {
        hideAll();
        staticKeyboard = null;
    }

    /**
     * Returns null when context is null or when getSystemService throws, so callers must check for
     * null.
     */
    public static InputMethodManager getInputMethodManager(Context context) {
        InputMethodManager imm = null;
        if (context != null) {
            try {
                imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            } catch (Exception e) {
            }
        }
        return imm;
    }

    public Keyboard initialize() {
        return initialize(null);
    }

    /**
     * Any exception stops setup where it occurred, and the instance is still returned, so later
     * calls may see null keyboard or mKeyboardView.
     */
    public Keyboard initialize(View view) {
        if (activity == null) return this;
        try {
            user = User.instance(activity);
            pais = user.getPais();
            // An empty or missing country from the user falls back to the string resource, so pais
            // is non-empty for key -11 and its label.
            if (pais == null || pais.isEmpty())
                pais = activity.getString(R.string.teclado_pais);
            keyboard = new android.inputmethodservice.Keyboard(activity, R.xml.hexkbd);
            // The given view's subtree is searched first; if there is no view, or no match in it,
            // the activity's layout is searched.
            if (view != null) mKeyboardView = view.findViewById(R.id.keyboardview);
            if (view == null || mKeyboardView == null)
                mKeyboardView = activity.findViewById(R.id.keyboardview);
            staticKeyboard = mKeyboardView;
            mKeyboardView.setKeyboard(keyboard);
            mKeyboardView.setPreviewEnabled(false);
            KeyboardView.OnKeyboardActionListener listener = new KeyboardView.OnKeyboardActionListener() {
                @Override
                public void onPress(int primaryCode) {}

                @Override
                public void onRelease(int primaryCode) {}

                @Override
                public void onKey(int primaryCode, int[] codes) {
                    // Keys act only on the EditText that currently has focus; with no focus, or
                    // another widget focused, the press is ignored.
                    if (activity == null) return;
                    View focusCurrent = activity.getCurrentFocus();
                    if (focusCurrent == null || !(focusCurrent instanceof EditText)) return;
                    EditText focus = (EditText) focusCurrent;
                    Editable editable = focus.getText();
                    int start = focus.getSelectionStart();
                    int end = focus.getSelectionEnd();
                    switch (primaryCode) {
                        case -16:
                            // With no selection, this deletes the character before the cursor:
                            // cursor 3 deletes range 2..3 and leaves the cursor at 2. At 0 the
                            // start is clamped to 0, so delete(0,0) changes nothing.
                            if (start == end) {
                                start--;
                                start = (start < 0 ? 0 : start);
                            }
                            editable.delete(start, end);
                            focus.setSelection(start);
                            break;
                        case -12:
                            // Switches to the system keyboard for the focused field; show() also
                            // hides this view through hideCustom.
                            show(focusCurrent);
                            break;
                        case -15:
                            // Inserts only the first character of "/" over the current selection.
                            editable.replace(start, end, "/", 0, 1);
                            break;
                        case -17:
                            editable.replace(start, end, " ");
                            break;
                        case -18:
                            // Always moves focus, regardless of the custom keyboard's jump
                            // setting.
                            saltarParaProximo(true);
                            break;
                        case -11:
                            // Inserts the country text resolved in initialize, the same value
                            // shown on the -11 key.
                            editable.replace(start, end, pais);
                            break;
                        case -14:
                            String m = activity.getString(R.string.sexo_m);
                            // Replaces the whole field content, not just the selection, with the
                            // resource text; -13 does the same with the other string.
                            editable.replace(0, editable.length(), m);
                            break;
                        case -13:
                            String f = activity.getString(R.string.sexo_f);
                            editable.replace(0, editable.length(), f);
                            break;
                        default:
                            // Any positive code emits text: each positive entry of codes becomes
                            // one char and they are joined. For example {97, 98} inserts "ab", and
                            // negative entries are skipped.
                            if (primaryCode > 0) {
                                String code = null;
                                for (int i = 0; i < codes.length; i++) {
                                    if (codes[i] > 0) {
                                        String caracter = String.valueOf((char) codes[i]);
                                        code = code != null && !code.isEmpty() ? (code + caracter) : caracter;
                                    }
                                }
                                if (code != null && !code.isEmpty()) {
                                    editable.replace(start, end, code);
                                    // After typing, focus advances only if the applied custom
                                    // keyboard asks for it.
                                    saltarParaProximo();
                                }
                            }
                            break;
                    }
                }

                public void saltarParaProximo() {
                    // Advances only when a custom Teclado is applied and its saltarParaSeguinte
                    // flag is set.
                    saltarParaProximo(tecladoPersonalizado != null && tecladoPersonalizado.saltarParaSeguinte);
                }

                public void saltarParaProximo(boolean tecladoProximo) {
                    // In a Formulario, the topmost fragment gets the move if it is a
                    // SubFormularioFragment; otherwise formularioCampos does, and only while it is
                    // visible.
                    if (tecladoProximo && activity != null) {
                        if (activity instanceof Formulario) {
                            Formulario formulario = (Formulario) activity;
                            Fragment fragment = formulario.fragmentsManager.getLast();
                            if (fragment != null && fragment instanceof SubFormularioFragment) {
                                ((SubFormularioFragment) fragment).nextFocus();
                            } else if (formulario.formularioCampos.isVisible()) {
                                formulario.formularioCampos.nextFocus();
                            }
                        } else {
                            // Outside Formulario, the focused view's next-focus-down id is
                            // followed; -1 means no next field is set.
                            int idProximo = activity.getCurrentFocus().getNextFocusDownId();
                            if (idProximo == -1) return;
                            View proximoCampo = activity.findViewById(idProximo);
                            if (proximoCampo != null) proximoCampo.requestFocus();
                        }
                    }
                }

                @Override
                public void onText(CharSequence text) {}

                @Override
                public void swipeLeft() {}

                @Override
                public void swipeRight() {}

                @Override
                public void swipeDown() {}

                @Override
                public void swipeUp() {}
            };
            mKeyboardView.setOnKeyboardActionListener(listener);
            List<android.inputmethodservice.Keyboard.Key> keys = keyboard.getKeys();
            for (int i = 0; i < keys.size(); i++) {
                android.inputmethodservice.Keyboard.Key key = keys.get(i);
                // The key whose first code is -11 is relabeled with the resolved country before it
                // is copied.
                if (key.codes[0] == -11) {
                    key.label = pais;
                }
                // Each key is copied into the master teclado at its own index, so index i in
                // teclado matches index i in keyboard.getKeys().
                Tecla tecla = new Tecla(
                        2,
                        key.label,
                        key.codes
                );
                teclado.add(i, tecla);
            }
        } catch (Exception ex) {
        }
        return this;
    }

    /**
     * A null view, a null Teclado or one not marked valido restores the master keys and then shows
     * the on-screen keyboard anyway.
     */
    public void mostrar(View view, Teclado teclado) {
        if (view == null ||
                teclado == null ||
                !teclado.valido) {
            reset();
            showCustom(view);
            return;
        }
        // Reapplying the same Teclado instance only shows the view again and skips rewriting the
        // keys.
        if (tecladoPersonalizado != null &&
                tecladoPersonalizado == teclado) {
            showCustom(view);
            return;
        }
        reset();
        tecladoPersonalizado = teclado;
        List<android.inputmethodservice.Keyboard.Key> keys = keyboard.getKeys();
        for (int i = 0; i < teclado.teclas.length; i++) {
            Tecla tecla = teclado.teclas[i];
            android.inputmethodservice.Keyboard.Key key = keys.get(i);
            // Keys of type 0 or 1 take their label and codes from the custom Teclado; any other
            // type keeps the master key at that index.
            if (tecla.type == 0 ||
                    tecla.type == 1) {
                key.label = tecla.label;
                key.codes = tecla.code;
            } else {
                Tecla teclaMestra = this.teclado.teclas[i];
                key.label = teclaMestra.label;
                key.codes = teclaMestra.code;
            }
        }
        mKeyboardView.invalidateAllKeys();
        showCustom(view);
    }

    public boolean isCustomVisible() {
        return mKeyboardView != null && mKeyboardView.getVisibility() == View.VISIBLE;
    }

    /**
     * The system keyboard is hidden first, using the given view's window, so the two never show
     * together; the view is remembered either way.
     */
    public void showCustom(View view) {
        this.view = view;
        hide(view);
        if (mKeyboardView == null) return;
        mKeyboardView.setVisibility(View.VISIBLE);
        mKeyboardView.setEnabled(true);
    }

    public void hideCustom() {
        reset();
        if (mKeyboardView == null) return;
        mKeyboardView.setVisibility(View.GONE);
        mKeyboardView.setEnabled(false);
    }

    /**
     * Hiding the custom view also resets any applied custom keys before the system keyboard is
     * requested for view.
     */
    public void show(View view) {
        this.view = view;
        hideCustom();
        if (view == null) return;
        InputMethodManager imm = getInputMethodManager(view.getContext());
        if (imm != null) imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public void hide() {
        hide(activity);
    }

    public static void hide(Activity activity) {
        if (activity == null) return;
        hide(activity.getCurrentFocus());
    }

    public static void hide(View view) {
        // Nothing happens if the view is not attached to a window (no token) or no
        // InputMethodManager is available.
        if (view == null) return;
        InputMethodManager imm = getInputMethodManager(view.getContext());
        IBinder token = view.getWindowToken();
        if (token != null) {
            if (imm != null) imm.hideSoftInputFromWindow(token, 0);
        }
    }

    /**
     * Hides the system keyboard via the focused view, then hides the custom one and restores its
     * master keys.
     */
    public void hideAll() {
        hide(activity);
        hideCustom();
    }

    /**
     * Adds a clear icon at the end of the field and clears the text when a touch is released over
     * it.
     */
    public static void addSimpleTextCleaner(TextView textView) {
        if (textView == null) return;
        textView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                0, 0,
                R.drawable.places_ic_clear, 0);

        textView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Index 2 of getCompoundDrawables() is the right-side drawable.
                    Drawable drawable = textView.getCompoundDrawables()[2];
                    if (drawable != null) {
                        // The hit area is the strip as wide as the icon at the right edge: width
                        // 300 with a 48-wide icon clears on release at x >= 252.
                        int rightEdgeOfButton = textView.getWidth() - drawable.getBounds().width();
                        if (event.getX() >= rightEdgeOfButton) {
                            textView.setText("");
                        }
                    }
                }
                // Returning false lets the normal touch handling, such as cursor placement and
                // focus, still run.
                return false;
            }
        });
    }
}
