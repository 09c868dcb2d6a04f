/*
 * Holds one key of an on-screen keypad: its type, display label and int codes; all constructors
 * end in the three-argument set, which turns invalid keys into blank ones.
 */
package com.belreza.rcampo2.lib.formulario.ui.teclado;

import com.belreza.rcampo2.lib.util.StringUtil;

public class Tecla {
    public CharSequence label;
    public int[] code;
    public int type = 0;

    public Tecla(int type) {
        set(type, null);
    }

    public Tecla(int type, String label) {
        set(type, label);
    }

    public Tecla(int type, CharSequence label, int[] code) {
        set(type, label, code);
    }

    private void set(int type, CharSequence label) {
        // When only a label is given, the codes come from StringUtil.stringToUnicode applied to
        // it.
        int[] c = StringUtil.stringToUnicode(label);
        set(type, label, c);
    }

    private void set(int type, CharSequence label, int[] code) {
        // A type of 0, or a null or empty code array, makes a blank key: code becomes {0} and the
        // label becomes "", whatever label was passed.
        if (type == 0 || code == null || code.length == 0) {
            code = new int[]{0};
            label = "";
        }
        this.type = type;
        this.label = label;
        this.code = code;
    }
}
