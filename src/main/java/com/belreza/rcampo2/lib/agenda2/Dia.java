/*
 * Holds one calendar day of an agenda: its date, a day count, a period record, the events touching
 * it and flags. momentoOcupado reports whether a momento on that date is taken by a requested or
 * approved event, and keeps each answer in the momentoOcupado map so later queries skip the event
 * scan.
 */
package com.belreza.rcampo2.lib.agenda2;

import com.belreza.rcampo2.lib.agenda.Estado;
import com.belreza.rcampo2.lib.agenda.Evento;
import com.belreza.rcampo2.lib.agenda.Eventos;
import com.belreza.rcampo2.lib.agenda.Momento;

import java.util.LinkedHashMap;

import org.joda.time.DateTime;

public class Dia {

    public DateTime data;
    public int dias;
    public DiaPeriodo periodo;
    public Eventos eventos;
    public boolean fora;
    public boolean ativo = true;
    public LinkedHashMap<Momento, Boolean> momentoOcupado;


    public Dia() {
        periodo = new DiaPeriodo();
        eventos = new Eventos();
        momentoOcupado = new LinkedHashMap<>();
    }

    public String strAnoMesDia() {
        if (data != null) return data.toString("yyyy-MM-dd");
        else return "";
    }

    public String strIntervalo() {
        return String.valueOf(dias);
    }

    /**
     * Returns false without caching when the date is unset, the momento is null or EMPTY, or there
     * are no events. Otherwise the first query stores false, then scans the events in order and
     * switches to true at the first PEDIDO or APROVADO event listing this momento under the day's
     * yyyy-MM-dd key.
     */
    public boolean momentoOcupado(Momento momento) {
        String strAnoMesDia = strAnoMesDia();
        if (strAnoMesDia == null || strAnoMesDia.isEmpty() || momento == null || momento == Momento.EMPTY || eventos.size() <= 0)
            return false;
        // result is cached per momento
        if (!momentoOcupado.containsKey(momento)) {
            momentoOcupado.put(momento, false);
            for (int p = 0; p < eventos.size(); p++) {
                Evento evento = eventos.getPosition(p);
                if (evento.is(Estado.PEDIDO) || evento.is(Estado.APROVADO)) {
                    if (evento.diaMomentos().get(strAnoMesDia).contains(momento)) {
                        momentoOcupado.put(momento, true);
                        break;
                    }
                }
            }
        }
        return momentoOcupado.get(momento);
    }

}
