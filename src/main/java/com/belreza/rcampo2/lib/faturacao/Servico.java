/*
 * Concrete Linha whose constructor sets tipoArtigo to 0, unlike Cabecalho's -1.
 */
package com.belreza.rcampo2.lib.faturacao;

public class Servico extends Linha {
    public Servico() {
        super();
        tipoArtigo = 0;
    }
}
