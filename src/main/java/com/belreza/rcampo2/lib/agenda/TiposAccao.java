/*
 * Loads every action type except id 1000 from the parametros table. Types with a permite_agendar
 * permission row whose permitir is 1 are marked schedulable. IFNULL turns a missing row into 0, so
 * those types are not schedulable. Types are kept in a map by id and a list in title order, with
 * schedulable ones in a second list.
 */
package com.belreza.rcampo2.lib.agenda;

import android.content.Context;
import android.database.Cursor;

import com.belreza.rcampo2.account.User;

import java.util.HashMap;
import java.util.LinkedList;

public class TiposAccao {

    private final HashMap<Integer, TipoAccao> hashMapTiposAccao;
    private final LinkedList<TipoAccao> listTiposAccao;
    private final LinkedList<TipoAccao> tiposAccaoAgendaveis;

    public TiposAccao(Context context) {
        hashMapTiposAccao = new HashMap<>();
        listTiposAccao = new LinkedList<>();
        tiposAccaoAgendaveis = new LinkedList<>();

        User user = User.instance(context);

        Cursor cursor = user.getDatabase().cursor(
                "SELECT DISTINCT _id, titulo, IFNULL(pp.permitir, 0) AS permitir FROM parametros AS p " +
                        "LEFT JOIN parametros_permissoes AS pp ON pp.tipo = p._id AND pp.ref = 'permite_agendar' AND pp.permitir = 1 " +
                        "WHERE p._id <> 1000 " +
                        "ORDER BY titulo");
        if (cursor == null) return;

        for(int i=0; i<cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            String nome = cursor.getString(cursor.getColumnIndex("titulo"));
            boolean permiteAgendar = 1 == cursor.getInt(cursor.getColumnIndex("permitir"));
            TipoAccao tipoAccao = new TipoAccao(id, nome, permiteAgendar);
            this.add(tipoAccao);
        }

        cursor.close();
    }

    public TipoAccao get(int id) {
        if (id <= 0) return new TipoAccao();
        if (hashMapTiposAccao.containsKey(id)) return hashMapTiposAccao.get(id);
        return new TipoAccao();
    }

    /**
     * The map always takes the latest instance for an id. TipoAccao does not override equals, so
     * both list checks compare references, and a different instance with the same id is appended
     * again.
     */
    public void add(TipoAccao accao) {
        if (accao == null) return;
        if (!accao.isDefined()) return;

        hashMapTiposAccao.put(accao.getId(), accao);
        if (!listTiposAccao.contains(accao)) {
            listTiposAccao.add(accao);
            if (accao.permiteAgendar()) {
                if (!tiposAccaoAgendaveis.contains(accao)) {
                    tiposAccaoAgendaveis.add(accao);
                }
            }
        }
    }

    /**
     * Returns the internal list itself, so changes made by a caller alter this collection.
     */
    public LinkedList<TipoAccao> getTiposAccaoAgendaveis() {
        return tiposAccaoAgendaveis;
    }
}
