/*
 * Collects display-column settings in a Record pre-filled with defaults (estilo "N", titulo_estilo
 * "B", ordem "0", ascending vertical sort); set overwrites one key, and build hands the record out
 * and starts a new one, so two builds never share a Record.
 */
package com.belreza.rcampo2.lib.ui.display;

import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.util.StringUtil;

class Parametro {
    private Record parametro;

    public Parametro() {
        super();

        this.parametro = new Record();
        setDefaultValues();
    }

    public void setDefaultValues() {
        this.parametro = new Record();
        parametro.add("campo", "");
        parametro.add("n_campo", "0");
        parametro.add("tamanho", "");
        parametro.add("estilo", "N");
        parametro.add("titulo", "");

        parametro.add("titulo_estilo", "B");
        parametro.add("ordem", "0");

        parametro.add("ordem_vertical", "");
        parametro.add("ordem_vertical_sort", "ASC");
    }


    public void set(String field, String value) {
        field = StringUtil.trim(field);
        // Field names that are blank after trimming are ignored.
        if (!field.isEmpty()) {
            this.parametro.set(field, value);
        }
    }

    public Record build() {
        Record build = this.parametro;
        setDefaultValues();

        return build;
    }
}
