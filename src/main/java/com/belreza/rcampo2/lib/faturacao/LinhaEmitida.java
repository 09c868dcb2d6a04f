package com.belreza.rcampo2.lib.faturacao;

/**
 * tipoArtigo keeps Java's default of 0, the same value Servico sets.
 */
public class LinhaEmitida extends Linha {

    public LinhaEmitida() {
        super();
    }

}
