/*
 * Loads every species and its breeds from the racas table, sorted by species and then breed, into
 * a listing keyed by species id. An "unknown" species that holds one "unknown" breed, both with
 * empty ids, is added first. Each row then finds or creates its species through create and adds
 * the row's breed to it.
 */
package com.belreza.rcampo2.lib.animal;

import android.content.Context;
import android.database.Cursor;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.database.DatabaseCore;
import com.belreza.rcampo2.lib.util.listing.Listing;

public class Especies extends Listing<String, Especie> {
    public Especies(Context context, User user) {
        DatabaseCore database = user.getDatabase();
        String sql = "SELECT id, id_especie, especie, n_raca, raca FROM racas ORDER BY especie, raca";
        Cursor cursor = database.cursor(sql);
        if (cursor != null) {
            // This entry exists only when the query returns a cursor. Because create trims ids, a
            // row with a blank species id finds this entry and adds its breed here.
            Especie especie = new Especie("", context.getResources().getString(R.string.desconhecida));
            especie.add(new Raca(especie, "", context.getResources().getString(R.string.desconhecida)));
            add(especie.getId(), especie);

            for (int c = 0; c < cursor.getCount(); c++) {
                cursor.moveToPosition(c);
                String id_especie = cursor.getString(cursor.getColumnIndex("id_especie"));
                String nome_especie = cursor.getString(cursor.getColumnIndex("especie"));
                String id_raca = cursor.getString(cursor.getColumnIndex("n_raca"));
                String nome_raca = cursor.getString(cursor.getColumnIndex("raca"));

                // adiciona raça a uma espécie
                Especie esp = create(id_especie, nome_especie);
                if (esp != null) esp.add(new Raca(esp, id_raca, nome_raca));
            }
            cursor.close();
        }
    }

    public Especie create(String id, String nome) {
        id = id == null ? "" : id.trim();
        Especie especie = null;
        // A null or empty name returns null, so that row's breed is skipped. An id already present
        // keeps its first name: rows (1, Bovina) and then (1, Bovinos) give one species named
        // Bovina.
        if (nome == null || nome.isEmpty()) return especie;
        especie = get(id);
        if (especie == null)  especie = add(id, new Especie(id, nome));
        return especie;
    }

    @Override
    public String toString() {
        return size() + " espécies";
    }
}
