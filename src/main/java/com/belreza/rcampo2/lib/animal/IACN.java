/*
 * Holds one insemination or mating record as raw public fields and formats them for display. The
 * title and male label depend on whether sistema_cobricao is "ia".
 */
package com.belreza.rcampo2.lib.animal;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeCustom;

public class IACN {

    public String data;
    public String semen_sia;
    public String semen_nome;
    public String sistema_cobricao;

    public String getData() {
        return DateTimeCustom.instance(data).str().date();
    }

    public boolean isIA() {
        return sistema_cobricao != null && sistema_cobricao.equalsIgnoreCase("ia");
    }

    public int getTitulo() {
        return this.isIA() ? R.string.semen : R.string.macho;
    }

    public String getMacho() {
        String macho =  sistema_cobricao != null ? "(" + sistema_cobricao + ") " : "";
        macho = semen_sia != null ? macho + semen_sia.toUpperCase() : macho;
        // For example, sistema_cobricao "IA" with semen_sia "ab1" gives "(IA) AB1". When both are
        // null the result is null, not an empty string.
        return macho.trim().isEmpty() ? null : macho.trim();
    }

    public String getNome() {
        return semen_nome;
    }
}
