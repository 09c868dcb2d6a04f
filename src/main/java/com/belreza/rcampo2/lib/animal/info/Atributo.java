/*
 * Holds one display cell made of a title, a value and a hint, filled in that order from up to
 * three strings. When no hint is given, the "---" default applies.
 */
package com.belreza.rcampo2.lib.animal.info;

public class Atributo {
    /**
     * The default is read when each instance is created, so reassigning it affects only cells
     * created afterwards.
     */
    public static String HINT = "---";
    private String titulo;
    private String valor;
    private String hint = HINT;

    Atributo(String... campos) {
        if (campos == null || campos.length == 0) return;
        if (campos.length >= 1) this.titulo = campos[0];
        if (campos.length >= 2) this.valor = campos[1];
        if (campos.length >= 3) this.hint = campos[2];
    }

    public String getTitulo() { return titulo; }

    public String getValor() { return valor; }

    public String getHint() { return hint; }
}
