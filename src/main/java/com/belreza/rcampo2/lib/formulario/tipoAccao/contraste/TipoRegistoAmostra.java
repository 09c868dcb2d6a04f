/*
 * Lists the ways a sample moment is chosen, each with a stored id and a string resource for its
 * name: PRIMEIRA and ROTATIVO let TipoContraste rotate through its sample moments, while MANHA to
 * DIA name a fixed moment.
 */
package com.belreza.rcampo2.lib.formulario.tipoAccao.contraste;

import com.belreza.rcampo2.R;

public enum  TipoRegistoAmostra {
    PRIMEIRA(-1, R.string.primeira_ordenha),
    ROTATIVO(0, R.string.rotativo),
    MANHA(1, R.string.manha),
    INTERMEDIO(2, R.string.intermedia),
    TARDE(3, R.string.tarde),
    DIA(4, R.string.dia);

    private int id;
    private int resNome;

    TipoRegistoAmostra(int id, int resNome){
        this.id=id;
        this.resNome=resNome;
    }

    public int getId() {
        return id;
    }

    /**
     * Ids below -1, or without a match, fall back to ROTATIVO.
     */
    public static TipoRegistoAmostra instance(int tipoRegistoAmostraId){
        if (tipoRegistoAmostraId>=-1){
            for (TipoRegistoAmostra tipoRegistoAmostra: TipoRegistoAmostra.values()){
                if (tipoRegistoAmostra.id==tipoRegistoAmostraId){
                    return tipoRegistoAmostra;
                }
            }
        }
        return ROTATIVO;
    }

    /**
     * Converts by the numeric id, not the ordinal, so MANHA passes 1 and PRIMEIRA passes -1.
     */
    public ContrasteMomento getContrasteMomento(){
        return ContrasteMomento.instance(id);
    }
}
