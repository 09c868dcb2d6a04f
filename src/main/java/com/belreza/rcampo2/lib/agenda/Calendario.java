/*
 * Keeps the calendar's Dia objects keyed by date string, with a map for lookup and a list for
 * ordering and positions. Events are added to or removed from every day from their start date to
 * their end date inclusive. get creates and registers a missing day, so the map and list always
 * hold the same days. sortDescendent reorders only the list, so positions returned by getPosition
 * and findPostion depend on whether it ran after the last add.
 */
package com.belreza.rcampo2.lib.agenda;

import com.belreza.rcampo2.lib.util.dateTime.DateTimeLisbon;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;

import org.joda.time.DateTime;

public class Calendario
{
    /**
     * Date string to day; used by get for lookup and by add(Dia) to reject duplicate dates.
     */
    private final HashMap<String, Dia> hashMapDias;
    /**
     * Same days as the map, in insertion order or latest-first after sortDescendent; indexed by
     * getPosition and findPostion.
     */
    private final LinkedList<Dia> listDias;

    public Calendario()
    {
        hashMapDias = new HashMap<>();
        listDias = new LinkedList<>();
    }

    /**
     * Looking up any day of the event creates that day if it is not yet in the calendar.
     */
    public boolean remove(Evento evento)
    {
        if ((evento != null) && evento.isDefined())
        {
            DateTimeLisbon dia1 = evento.getDataHoraInicio();
            DateTimeLisbon dia2 = evento.getDataHoraFim();
            DateTime inicio = dia1.getDateTime().withTimeAtStartOfDay();
            DateTime fim = dia2.getDateTime().withTimeAtStartOfDay();
            // Both ends are cut to midnight and stepped one day at a time, so an event from the
            // 10th at 22:00 to the 12th at 01:00 is removed from the 10th, 11th and 12th.
            for (; inicio.compareTo(fim) <= 0; inicio = inicio.plusDays(1).withTimeAtStartOfDay())
            {
                get(inicio).remove(evento);
            }
            // True for any defined event, whether or not the days actually held it.
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Converts any supported object to a date string through DateTimeLocal; an empty or null date
     * yields null instead of a day.
     */
    public Dia get(Object object)
    {
        String date = DateTimeLocal.instance(object).str().date();
        if ((date == null) || date.isEmpty())
        {
            return null;
        } else
        {
            Dia dia;
            if (hashMapDias.containsKey(date))
            {
                dia = hashMapDias.get(date);
                return dia;
            } else
            {
                dia = new Dia(date);
                add(dia);
                return dia;
            }
        }
    }

    /**
     * Out-of-range positions, including any position on an empty calendar, return null rather than
     * throwing.
     */
    public Dia getPosition(int pos)
    {
        if ((pos < 0) || (pos >= listDias.size()))
        {
            return null;
        } else
        {
            return listDias.get(pos);
        }
    }

    public void add(Evento evento)
    {
        if ((evento != null) && evento.isDefined())
        {
            DateTime dataHoraInicio = evento.getDataHoraInicio().getDateTime().withTimeAtStartOfDay();
            DateTime dataHoraFim = evento.getDataHoraFim().getDateTime().withTimeAtStartOfDay();
            // Same inclusive day-by-day walk as remove, so a multi-day event appears in every day
            // it touches.
            for (; dataHoraInicio.compareTo(dataHoraFim) <= 0;
                 dataHoraInicio = dataHoraInicio.plusDays(1).withTimeAtStartOfDay())
            {
                get(dataHoraInicio).add(evento);
            }
        }
    }

    /**
     * Null days, days without a date string, and second days for an already known date are
     * ignored, so the first Dia registered for a date is kept.
     */
    public void add(Dia dia)
    {
        if (dia != null
                && (dia.strData() != null)
                && !hashMapDias.containsKey(dia.strData()))
        {
            hashMapDias.put(dia.strData(), dia);
            listDias.add(dia);
        }
    }

    public int size()
    {
        return listDias.size();
    }

    /**
     * Reverses Dia's own ordering so the latest day comes first; the map is not touched.
     */
    public void sortDescendent()
    {
        Collections.sort(listDias, new Comparator<Dia>()
        {
            @Override
            public int compare(Dia d1, Dia d2)
            {
                return d2.compareTo(d1);
            }
        });
    }

    /**
     * Returns -1 for null or undated days and when indexOf finds no match.
     */
    public int findPostion(Dia dia)
    {
        if ((dia != null) && dia.isDefined())
        {
            return listDias.indexOf(dia);
        } else
        {
            return -1;
        }
    }
}
