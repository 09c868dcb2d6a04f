/*
 * Builds a 20-key keypad from a Record, either from a comma-separated list of values or from a
 * numeric range given as start, end and step. Both paths end in set(List), which places the values
 * on the keys. It also adds type 2 filler keys and type 0 blank keys. valido turns true only once
 * a non-empty list has been laid out; otherwise teclas keeps its null entries.
 */
package com.belreza.rcampo2.lib.formulario.ui.teclado;

import com.belreza.rcampo2.database.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Teclado {
    public boolean valido;

    public boolean saltarParaSeguinte;
    public Tecla[] teclas = new Tecla[20];

    public Teclado() {

    }

    /**
     * A record of one or two fields is read as a value string (index 0) plus the jump flag (index
     * 1). Three or four fields are read as start, end, step and flag. Larger records are ignored,
     * so teclas stays all null.
     */
    public Teclado(Record prop) {
        if (prop == null || prop.size() == 0) {
            return;
        }
        if (prop.size() <= 2) {
            set(prop.getOpt(0), prop.getAsBoolean(1));
        } else if (prop.size() <= 4) {
            setMultiplo(prop.getAsInteger(0), prop.getAsInteger(1), prop.getAsInteger(2), prop.getAsBoolean(3));
        }
    }

    /**
     * Out-of-range indexes are ignored without error.
     */
    public void add(int index, Tecla tecla) {
        if (index >= 0 && index < teclas.length) {
            teclas[index] = tecla;
        }
    }

    private void set(String values, boolean saltarParaSeguinte) {
        // A null or empty string leaves the keypad unchanged; "7,8,9" becomes three values.
        if (values != null && !values.isEmpty()) {
            set(Arrays.asList(values.split(",")), saltarParaSeguinte);
        }
    }

    private void setMultiplo(Integer inicio, Integer fim, Integer incremento, boolean saltarParaSeguinte) {
        if (inicio == null) {
            inicio = 0;
        }
        if (fim == null) {
            fim = 0;
        }
        // A null, zero or negative step builds nothing, which also avoids a loop that never ends.
        if (incremento != null && incremento.compareTo(0) > 0) {
            List<String> list = new ArrayList<>();
            // At most one of the two loops runs: this one counts up when start < end, the next
            // counts down when start > end, and equal bounds produce an empty list. Example:
            // 1,10,3 gives 1,4,7,10; 5,0,2 gives 5,3,1.
            for (int i = inicio; inicio < fim && i <= fim; i += incremento) {
                list.add(String.valueOf(i));
            }
            for (int i = inicio; inicio > fim && i >= fim; i -= incremento) {
                list.add(String.valueOf(i));
            }
            set(list, saltarParaSeguinte);
        }
    }

    private void set(List<String> values, boolean saltarParaSeguinte) {
        if (values == null || values.size() == 0) {
            return;
        }
        valido = true;
        this.saltarParaSeguinte = saltarParaSeguinte;
        // With more than 12 values both bounds stay at 20, so no index falls in the filler range.
        // Values fill keys 0..19 in order, extra values are dropped, and unused keys become type
        // 0.
        int menos = teclas.length, mais = teclas.length;

        // Com até 12 valores, as duas últimas teclas de cada linha ficam vazias
        if (values.size() <= 12) {
            menos = 3;
            mais = 4;
        }
        int ivalues = 0;
        for (int i = 0; i < teclas.length; i++) {
            // Treats the 20 keys as four rows of five: blocks 3-4, 8-9, 13-14 and 18-19 become
            // type 2. For example, with 12 values, values 1-3 go to keys 0-2, then at i=5 the
            // block moves to 8-9, and so on, so every row carries three values.
            if (values.size() <= 12 && mais < i) {
                menos += 5;
                mais = menos + 1;
            }
            if (menos <= i && i <= mais) {
                teclas[i] = new Tecla(2);
            } else if (ivalues < values.size()) {
                String value = values.get(ivalues);
                teclas[i] = new Tecla(1, value);
                ivalues++;
            } else {
                teclas[i] = new Tecla(0);
            }
        }
    }
}
