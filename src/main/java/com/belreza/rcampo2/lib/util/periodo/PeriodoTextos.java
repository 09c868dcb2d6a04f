/*
 * Maps unit letters D, S, M and A to their localized labels from Android string resources and the
 * matching count from a Periodo, and renders one unit as its count plus a label.
 */
package com.belreza.rcampo2.lib.util.periodo;

import android.content.Context;

import com.belreza.rcampo2.R;

import java.util.HashMap;
import java.util.Map;

public class PeriodoTextos {
    private Map<String, PeriodoTexto> textos;

    public PeriodoTextos(Context context, Periodo periodo) {
        textos = new HashMap<>();

        textos.put("D", new PeriodoTexto(context.getString(R.string.dia), context.getString(R.string.dias), "d", periodo.getDays()));
        textos.put("S", new PeriodoTexto(context.getString(R.string.semana), context.getString(R.string.semanas), "s", periodo.getWeeks()));
        textos.put("M", new PeriodoTexto(context.getString(R.string.mes), context.getString(R.string.meses), "m", periodo.getMonths()));
        textos.put("A", new PeriodoTexto(context.getString(R.string.ano), context.getString(R.string.anos), "a", periodo.getYears()));
    }

    /**
     * The key is case-insensitive; unknown keys and counts of zero or less give "". With abreviado
     * the abbreviation is used, otherwise the singular for 1 and the plural above. Example key
     * "m", count 3, separator "", abreviado: "3" followed by the month label's first character.
     */
    public String get(String key, boolean abreviado, String separador, boolean capitalizado){
        if(key == null || key.isEmpty()) return "";

        String ret = "";

        key = key.toUpperCase();

        if(!textos.containsKey(key)) return "";

        PeriodoTexto texto = textos.get(key);

        if(texto.value <= 0) return "";

        if(abreviado)
            ret = texto.abbreviated;
        else if(texto.value == 1)
            ret = texto.single;
        else if(texto.value > 1)
            ret = texto.plural;


        if(capitalizado){
            if(ret.length() > 1)
                ret = ret.substring(0, 1).toUpperCase() + ret.substring(1);
            else
                ret = ret.toUpperCase();
        }

        return texto.value + separador + ret;
    }
}
