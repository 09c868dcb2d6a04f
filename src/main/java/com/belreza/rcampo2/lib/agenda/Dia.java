/*
 * Represents one calendar day as a DateTimeLisbon owning its own Eventos list, which Calendario
 * fills with each event spanning the day. getOrdemMomentos turns those events into day, momento
 * and event entries, deciding which of an event's momentos apply on this day, and sorts them by
 * momento and then event id. getMomentosEventos groups those entries into MANHA, INTERMEDIO and
 * TARDE buckets. strData gives the date string Calendario uses as the key.
 */
package com.belreza.rcampo2.lib.agenda;

import com.belreza.rcampo2.lib.util.dateTime.DateTimeLisbon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

import org.joda.time.DateTime;

public class Dia extends DateTimeLisbon
{
    /**
     * Built with the no-argument Eventos constructor, unlike the context-bound list the Controller
     * uses.
     */
    private final Eventos eventos;

    public Dia()
    {
        super();
        eventos = new Eventos();
    }

    public Dia(Object dateTime)
    {
        this();
        setDateTime(dateTime);
    }

    /**
     * Returns true for any non-null event, whether or not this day held it.
     */
    public boolean remove(Evento evento)
    {
        if (evento != null)
        {
            eventos.remove(evento);
            return true;
        } else
        {
            return false;
        }
    }

    public void add(Evento evento)
    {
        if (evento != null)
        {
            eventos.add(evento);
        }
    }

    public Eventos getEventos()
    {
        return eventos;
    }

    /**
     * The map always has all three keys in this fixed order, possibly with empty lists; entries
     * whose momento is none of the three are dropped.
     */
    public LinkedHashMap<Momento, List<Evento>> getMomentosEventos()
    {
        LinkedHashMap<Momento, List<Evento>> momentosEventos = new LinkedHashMap<>();
        List<DiaMomentoEvento> ordemMomentos = getOrdemMomentos();
        for (Momento momento : new Momento[]{Momento.MANHA, Momento.INTERMEDIO, Momento.TARDE})
        {
            List<Evento> listEventos = new ArrayList<>();
            for (DiaMomentoEvento diaMomentoEvento : ordemMomentos)
            {
                if (diaMomentoEvento.momento == momento)
                {
                    listEventos.add(diaMomentoEvento.evento);
                }
            }
            momentosEventos.put(momento, listEventos);
        }
        return momentosEventos;
    }

    public List<DiaMomentoEvento> getOrdemMomentos()
    {
        List<DiaMomentoEvento> ordemMomentos = new ArrayList<>();
        for (int pos = 0; pos < eventos.size(); pos++)
        {
            Evento evento = eventos.getPosition(pos);
            List<Momento> momentos = evento.getMomentos();
            // True when the event starts on this day; it decides which momentos belong here.
            boolean primeiroDia = evento.getDataHoraInicio().onTheSameDay(this);
            if (momentos.size() > 0)
            {
                // momento0 tracks the highest momento seen so far, starting from EMPTY. One that
                // rises above it is kept only on the start day, one that falls below it only on
                // later days, and one equal to it is never kept. With momentos [TARDE, MANHA],
                // where TARDE's ordinal is above both EMPTY's and MANHA's, the start day keeps
                // TARDE and the next day keeps MANHA.
                Momento momento0 = Momento.EMPTY;
                for (int pos2 = 0; pos2 < momentos.size(); pos2++)
                {
                    Momento momento = momentos.get(pos2);
                    boolean guarda = false;
                    if (momento0.ordinal() < momento.ordinal())
                    {
                        momento0 = momento;
                        guarda = primeiroDia;
                    } else if (momento0.ordinal() > momento.ordinal())
                    {
                        guarda = !primeiroDia;
                    }
                    if (guarda)
                    {
                        DiaMomentoEvento diaMomentoEvento = new DiaMomentoEvento();
                        diaMomentoEvento.dia = this;
                        diaMomentoEvento.momento = momento;
                        diaMomentoEvento.evento = evento;
                        ordemMomentos.add(diaMomentoEvento);
                    }
                }
            } else
            {
                // An event with no momentos list is placed by its single getMomento on every day
                // it spans.
                DiaMomentoEvento diaMomentoEvento = new DiaMomentoEvento();
                diaMomentoEvento.dia = this;
                diaMomentoEvento.momento = evento.getMomento();
                diaMomentoEvento.evento = evento;
                ordemMomentos.add(diaMomentoEvento);
            }
        }
        // Sorts by momento ordinal, then by event id; Collections.sort is stable, so entries equal
        // in both keep their order.
        Collections.sort(ordemMomentos, new Comparator<DiaMomentoEvento>()
        {
            @Override
            public int compare(DiaMomentoEvento dme1, DiaMomentoEvento dme2)
            {
                int compareTo = Integer.valueOf(dme1.momento.ordinal()).compareTo(dme2.momento.ordinal());
                if (compareTo == 0)
                {
                    compareTo = Integer.valueOf(dme1.evento.getId()).compareTo(dme2.evento.getId());
                }
                return compareTo;
            }
        });
        return ordemMomentos;
    }

    public String strData()
    {
        return str().date();
    }

    @Override
    public DateTime getDateTime()
    {
        return dateTime;
    }

    public boolean isDefined()
    {
        return hasDateTime();
    }

    /**
     * True only for a defined day whose year and month both match.
     */
    public boolean is(MesAno mesAno)
    {
        return (isDefined() && (mesAno != null))
                && (mesAno.getAno() == year())
                && (mesAno.getMes() == month());
    }

    /**
     * Same day when compareDate returns 0.
     */
    public boolean is(Dia dia)
    {
        return compareDate(dia) == 0;
    }

    @Override
    public String toString()
    {
        // Printing a day shows only its date string.
        return strData();
    }
}
