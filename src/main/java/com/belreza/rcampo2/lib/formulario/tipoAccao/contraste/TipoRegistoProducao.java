/*
 * Maps a stored id to how production is recorded, at the milking or deferred, with a string
 * resource for its name.
 */
package com.belreza.rcampo2.lib.formulario.tipoAccao.contraste;

import com.belreza.rcampo2.R;

public enum  TipoRegistoProducao {

    ORDENHA(0, R.string.na_ordenha),
    DIFERIDO(1, R.string.diferido_ficheiro);

    private int id;
    private int resNome;

    TipoRegistoProducao(int id, int resNome){
        this.id=id;
        this.resNome=resNome;
    }

    /**
     * Any unknown id falls back to ORDENHA.
     */
    public static TipoRegistoProducao instance(int tipoRegistoProducaoId){
        for (TipoRegistoProducao tipoRegistoProducao: TipoRegistoProducao.values()){
            if (tipoRegistoProducao.id==tipoRegistoProducaoId){
                return tipoRegistoProducao;
            }
        }
        return ORDENHA;
    }
}
