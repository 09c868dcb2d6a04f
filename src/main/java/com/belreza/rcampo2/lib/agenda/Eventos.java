/*
 * Holds a user's agenda events keyed by id and in a list, and keeps a running count of events per
 * Estado. The context constructor reads rows from the agendamento table and builds an Evento for
 * each one. It gives each event to the controller's exploracoes and calendario and also to this
 * collection. add and remove keep the map, the list and the counts in step. pesquisa scans the
 * list to pick one event for a month and action, and the sort methods reorder the list and record
 * the direction in order.
 */
package com.belreza.rcampo2.lib.agenda;

import android.content.Context;
import android.database.Cursor;

import com.belreza.rcampo2.account.User;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;

public class Eventos {

    public static int DESCENDENT  = 1;
    public static int ASCENDENT = 0;
    /**
     * Set to ASCENDENT or DESCENDENT only by the sort methods; before any sort it holds 0, the
     * same value as ASCENDENT.
     */
    public int order;

    private HashMap<Integer, Evento> hashMapEventos;
    private LinkedList<Evento> listEventos;
    private HashMap<Estado, Integer> hashMapQuantidadePorEstado;

    public Eventos() {
        hashMapEventos = new HashMap<>();
        listEventos = new LinkedList<>();
        hashMapQuantidadePorEstado = new HashMap<>();
    }

    public Eventos(Context context, Controller controller) {
        this();
        if (context == null) return;
        if (controller == null) return;
        // The query keeps the current user's rows dated from the first day of the month two months
        // back, so on any day of a month it loads that month, the two before it and anything
        // later, oldest first. The bovinfor_motivos join key is -1 unless tipo_evento is 2, then 1
        // when bovinfor_motivo is null or not positive, else bovinfor_motivo itself.
        User user = User.instance(context);

        //Acontecimentos
        String sql = "SELECT a.*, c._id AS exploracaoId, bvm.text AS bovinfor_motivo_text FROM agendamento AS a" +
                " INNER JOIN criadores AS c ON a.criador = c.nif AND a.expl = c.expl" +
                " LEFT JOIN bovinfor_motivos AS bvm ON bvm.id = CASE WHEN a.tipo_evento<> 2 THEN -1 WHEN a.bovinfor_motivo IS NULL OR a.bovinfor_motivo <= 0 THEN 1 ELSE a.bovinfor_motivo END" +
                " WHERE a.iduser = "+user.getId()+" AND DATE('now', 'start of month', '-2 month') <= a.data_acont" +
                " ORDER BY a.data_acont ASC";
        Cursor cursor = user.getDatabase().cursor(sql);

        if (cursor == null) return;

        // The same Evento instance is passed to all three adds, so every holder works on one
        // shared object.
        for(int i=0; i<cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            Evento evento = new Evento(cursor, controller);
            controller.exploracoes.add(evento);
            controller.calendario.add(evento);
            this.add(evento);
        }

        cursor.close();
    }

    /**
     * Returns a placeholder Evento when the criteria are missing or invalid, or when nothing
     * matches. A match in the month and action replaces the current result when the result is in
     * SEM_ESTADO or the match is AGENDADO. Example, starting from a SEM_ESTADO placeholder with
     * matches X (not AGENDADO), Y (AGENDADO), Z (not AGENDADO): X is taken, Y replaces it, Z is
     * skipped, giving Y.
     */
    public Evento pesquisa(ExploracaoCriteriosPesquisa criterios) {
        Evento evento = new Evento();
        if (criterios == null) return evento;
        if (!criterios.valido()) return evento;

        TipoAccao tipoAccao = criterios.tipoAccao;
        MesAno mesAno = criterios.mesAno;
        for (Evento eventoAtual : this.listEventos) {
            if (eventoAtual.is(mesAno)) {
                if (eventoAtual.is(tipoAccao)) {
                    if (evento.is(Estado.SEM_ESTADO) || eventoAtual.is(Estado.AGENDADO)) {
                        evento = eventoAtual;
                    }
                }
            }
        }
        return evento;
    }

    /**
     * Never returns null: an unknown or non-positive id yields a fresh Evento carrying that id,
     * which is not stored.
     */
    public Evento getId(int id) {
        if (id > 0) {
            if (hashMapEventos.containsKey(id)) {
                return hashMapEventos.get(id);
            }
        }
        Evento evento = new Evento();
        evento.setId(id);
        return evento;
    }

    public Evento getPosition(int position) {
        if (position >= 0) {
            if (position < this.size()) {
                return listEventos.get(position);
            }
        }
        return null;
    }

    /**
     * Ignores null and undefined events and any id already present, so the first instance added
     * for an id stays and only a new id updates the count.
     */
    public void add(Evento evento) {
        if (evento == null) return;
        if (!evento.isDefined()) return;

        if (!hashMapEventos.containsKey(evento.getId())) {
            hashMapEventos.put(evento.getId(), evento);

            listEventos.add(evento);
            this.addEstadosCount(evento);
        }
    }

    /**
     * Uses the Estado returned at the moment of the call, so an event whose state changes after
     * add stays counted under the old one.
     */
    private void addEstadosCount(Evento evento) {
        if (evento == null) return;
        if (evento.getEstado() == null) return;

        Estado estado = evento.getEstado();
        Integer count = 0;
        if (hashMapQuantidadePorEstado.containsKey(estado)) {
            count = hashMapQuantidadePorEstado.get(estado);
        }
        count++;
        hashMapQuantidadePorEstado.put(estado, count);
    }

    /**
     * Clamped at zero, so removing from an empty or missing state records 0 rather than a negative
     * count.
     */
    private void removeEstadosCount(Evento evento) {
        if (evento == null) return;
        if (evento.getEstado() == null) return;

        Estado estado = evento.getEstado();
        Integer count = 0;
        if (hashMapQuantidadePorEstado.containsKey(estado)) {
            count = hashMapQuantidadePorEstado.get(estado);
        }
        count--;
        count = Math.max(count, 0);
        hashMapQuantidadePorEstado.put(estado, count);
    }

    public int getEstadoTotal(Estado estado) {
        if (hashMapQuantidadePorEstado.containsKey(estado)) {
            return hashMapQuantidadePorEstado.get(estado);
        }
        return 0;
    }

    /**
     * Removes the stored instance found by id, not necessarily the argument, so the count drops
     * for the stored event's state. Returns false for null, non-positive or unknown ids.
     */
    public boolean remove(Evento evento) {
        if (evento == null ||
                evento.getId() <= 0 ||
                !hashMapEventos.containsKey(evento.getId())) {
            return false;
        }

        Evento removeEvento = hashMapEventos.get(evento.getId());

        hashMapEventos.remove(removeEvento.getId());
        listEventos.remove(removeEvento);
        this.removeEstadosCount(removeEvento);

        return true;
    }

    /**
     * Collections.sort is stable, so events that compare equal keep their relative order.
     */
    public void sortAscendent() {
        Collections.sort(listEventos, new Comparator<Evento>() {
            @Override
            public int compare(Evento e1, Evento e2) {
                return e1.compareTo(e2);
            }
        });

        order = ASCENDENT;
    }

    /**
     * Same comparison with the arguments swapped, giving the reverse order.
     */
    public void sortDescendent() {
        Collections.sort(listEventos, new Comparator<Evento>() {
            @Override
            public int compare(Evento e1, Evento e2) {
                return e2.compareTo(e1);
            }
        });

        order = DESCENDENT;
    }

    public int size() {
        return listEventos.size();
    }

    public String toString() {
        return String.valueOf(this.size());
    }
}
