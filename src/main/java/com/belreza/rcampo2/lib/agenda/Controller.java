/*
 * Coordinates the agenda's in-memory collections with the agendamento database table. fetch must
 * run before add, remove, delete or deleteFuturos, since it creates the collections they use;
 * eventos is built last and receives this controller. add and remove update exploracoes,
 * calendario and eventos together. delete removes a database row, then the in-memory event, then
 * later pending unsynchronised occurrences of the same action through deleteFuturos.
 */
package com.belreza.rcampo2.lib.agenda;

import android.content.Context;
import android.database.Cursor;

import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.agenda.Agenda;
import com.belreza.rcampo2.database.Database;

public class Controller
{
    /**
     * These four stay null until fetch runs, and each fetch replaces them with fresh instances.
     */
    public Exploracoes exploracoes;
    public Eventos eventos;
    public TiposAccao tiposAccao;
    public Calendario calendario;
    private final Agenda.AgendaListener listener;
    private Context context;
    private Database database;

    public Controller(Context context, Agenda.AgendaListener listener)
    {
        this.listener = listener;
        setContext(context);
    }

    /**
     * Also swaps the Database instance for the new context; the collections built by fetch are
     * left as they are.
     */
    public void setContext(Context context)
    {
        this.context = context;
        this.database = Database.instance(context);
    }

    public void fetch()
    {
        exploracoes = new Exploracoes(context);
        tiposAccao = new TiposAccao(context);
        calendario = new Calendario();
        eventos = new Eventos(context, this);
    }

    public Agenda.AgendaListener getListener()
    {
        return listener;
    }

    public Context getContext()
    {
        return context;
    }

    public void add(Evento evento)
    {
        if ((evento != null) && evento.isDefined())
        {
            exploracoes.add(evento);
            calendario.add(evento);
            eventos.add(evento);
        }
    }

    /**
     * Removes twice: first the given object, then whatever instance eventos holds under the same
     * id, so both a copy and the stored instance leave all three collections. Returns true for any
     * non-null event.
     */
    public boolean remove(Evento evento)
    {
        if (evento != null)
        {
            exploracoes.remove(evento);
            calendario.remove(evento);
            eventos.remove(evento);
            int idEvento = evento.getId();
            evento = eventos.getId(idEvento);
            exploracoes.remove(evento);
            calendario.remove(evento);
            eventos.remove(evento);
            return true;
        }
        return false;
    }

    public int delete(Evento evento)
    {
        if ((evento != null) && evento.hasId())
        {
            int idEvento = evento.getId();
            // Only a negative result from database.delete is treated as failure; deleting zero
            // rows still proceeds.
            if (database.delete("agendamento", "id = " + idEvento) >= 0)
            {
                remove(evento);
                // Counts this event plus the later ones; an event with two matching future
                // occurrences returns 3.
                return 1 + deleteFuturos(evento);
            }
        }
        return 0;
    }

    public int deleteFuturos(Evento evento)
    {
        int n = 0;
        if ((evento != null) && evento.hasId())
        {
            User user = User.instance(context);
            com.belreza.rcampo2.lib.criadores.Exploracao exploracao = evento.getExploracao();
            TipoAccao tipoAccao = evento.getTipoAccao();
            String strDataAcon = evento.getDia().strData();
            // Quotes are doubled so text values cannot break out of the SQL literal
            String nif = String.valueOf(exploracao.getNif()).replace("'", "''");
            String marca = String.valueOf(exploracao.getMarca()).replace("'", "''");
            // Selects this user's other pending, unsynchronised events for the same producer,
            // exploration and action type dated on or after this day; data_acont is compared as
            // text, so it relies on strData producing the same sortable format.
            String query = "SELECT id FROM agendamento"
                    + " WHERE iduser = " + user.getId()
                    + " AND criador = '" + nif + "'"
                    + " AND expl = '" + marca + "'"
                    + " AND tipo = " + tipoAccao.getId()
                    + " AND estado = " + Estado.PEDIDO.id
                    + " AND data_acont >= '" + strDataAcon + "'"
                    + " AND id <> " + evento.getId()
                    + " AND sincronizado = 0"
                    + " ORDER BY data_acont ASC";
            Cursor cursor = database.cursor(query);
            if (cursor != null)
            {
                // Each row is deleted and its in-memory event removed; n counts only the deletes
                // that did not report failure.
                for (int pos = 0; pos < cursor.getCount(); pos++)
                {
                    cursor.moveToPosition(pos);
                    int idEvento = cursor.getInt(0);
                    if (database.delete("agendamento", "id = " + idEvento) >= 0)
                    {
                        // getId may find no loaded event, in which case remove receives null and
                        // does nothing.
                        evento = eventos.getId(idEvento);
                        remove(evento);
                        n++;
                    }
                }
                cursor.close();
            }
        }
        return n;
    }
}
