/*
 * Extends the criadores Exploracao with its own Eventos collection and one event chosen for
 * display. Exploracoes.pesquisa sets the displayed event, and remove clears it when the removed
 * event is that one.
 */
package com.belreza.rcampo2.lib.agenda;

import android.database.Cursor;

import com.belreza.rcampo2.account.User;

public class Exploracao extends com.belreza.rcampo2.lib.criadores.Exploracao implements Comparable<Exploracao> {

    private Eventos eventos;
    private Evento eventoExibido;

    public Exploracao() {
        super();
        this.eventos = new Eventos();
    }
    public Exploracao(User user, Cursor cursor) {
        super(user);
        this.eventos = new Eventos();
        super.fetch(cursor);
    }

    public Eventos getEventos() {
        return this.eventos;
    }

    public Calendario toCalendario() {
        Calendario calendario = new Calendario();
        for (int i=0; i<eventos.size(); i++) {
            calendario.add(eventos.getPosition(i));
        }
        return calendario;
    }

    public void add(Evento evento) {
        if (evento == null) return;

        eventos.add(evento);
    }

    public void setEventoExibido(Evento evento) {
        eventoExibido = evento;
    }

    public Evento getEventoExibido() {
        if (eventoExibido == null) {
            return new Evento();
        }
        return eventoExibido;
    }

    /**
     * After a successful removal the remaining events are re-sorted descending. The displayed
     * event becomes an empty Evento when it was unset or matches the argument by reference or id,
     * even if the removal returned false.
     */
    public boolean remove(Evento evento) {
        boolean yes = eventos.remove(evento);
        if (yes) {
            eventos.sortDescendent();
        }
        if (evento != null) {
            if (eventoExibido == null ||
                    evento == eventoExibido ||
                    evento.getId() == eventoExibido.getId()) {
                eventoExibido = new Evento();
            }
        }
        return yes;
    }

    /**
     * Case-insensitive substring match on toString(); undefined explorations, null text and empty
     * text never match.
     */
    public boolean containsText(String text) {
        if (!isDefined()) return false;
        if (text == null) return false;
        if (text.isEmpty()) return false;
        return this.toString().toLowerCase().contains(text.toLowerCase());
    }

    @Override
    public int compareTo(Exploracao outra) {
        return this.getNome().compareToIgnoreCase(outra.getNome());
    }
}
