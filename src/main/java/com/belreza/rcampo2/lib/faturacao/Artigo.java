/*
 * Concrete Linha kind that Documento counts when checking for chosen or available articles.
 */
package com.belreza.rcampo2.lib.faturacao;

public class Artigo extends Linha{
    public Artigo() {
        super();
    }
}
