/*
 * Holds one unit's singular and plural labels, its abbreviation and its count; a non-empty
 * singular label replaces the given abbreviation with its first character.
 */
package com.belreza.rcampo2.lib.util.periodo;

public class PeriodoTexto {
    public String single;
    public String plural;
    public String abbreviated;
    public int value;

    public PeriodoTexto(String single, String plural, String abreviation, int value) {
        this.single = single;
        this.plural = plural;
        this.abbreviated = abreviation;
        this.value = value;

        if(single == null || single.isEmpty()) return;

        this.abbreviated = single.substring(0, 1);
    }
}
