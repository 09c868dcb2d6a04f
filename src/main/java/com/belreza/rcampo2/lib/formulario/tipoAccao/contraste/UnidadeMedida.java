/*
 * Maps a stored id to the unit production is measured in, kilos or litres, and resolves its
 * display name through Android string resources.
 */
package com.belreza.rcampo2.lib.formulario.tipoAccao.contraste;

import android.content.Context;

import com.belreza.rcampo2.R;

public enum UnidadeMedida {
    KILOS(0, R.string.quilogramas),
    LITROS(1, R.string.litros);

    private int id;
    private int resNome;

    UnidadeMedida(int id, int resNome){
        this.id=id;
        this.resNome=resNome;
    }

    /**
     * Needs a Context to turn the resource id into text for the current locale.
     */
    public String getNome(Context context) {
        return context.getString(resNome);
    }

    /**
     * Unknown ids fall back to KILOS, so id 0 and any unmatched id both give KILOS.
     */
    public static UnidadeMedida instance(int unidadeMedidaId){
        for (UnidadeMedida unidadeMedida: UnidadeMedida.values()){
            if (unidadeMedida.id==unidadeMedidaId){
                return unidadeMedida;
            }
        }
        return KILOS;
    }
}
