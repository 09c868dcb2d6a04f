/*
 * Header line kind whose constructor sets tipoArtigo to -1, unlike Servico's 0.
 */
package com.belreza.rcampo2.lib.faturacao;

public class Cabecalho extends Linha{
    public Cabecalho() {
        super();
        tipoArtigo = -1;
    }
}
