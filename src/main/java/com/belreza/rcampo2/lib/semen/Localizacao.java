/*
 * Loads the ia_stock_localizacao table into memory grouped by sia and sexado, and changes the
 * stored quantidade of one row for a given sia and sexado. get only reads the in-memory map, so
 * fetch must run before it returns anything. retirarQuantidade and adicionarQuantidade write
 * straight to the database and leave that map as it was until the next fetch.
 */
package com.belreza.rcampo2.lib.semen;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class Localizacao {

    /**
     * Rows grouped under key(sia, sexado); LinkedHashMap keeps the groups in the query's sia,
     * sexado, stock_id order.
     */
    private LinkedHashMap<String, List<Record>> list;
    private Context context;
    private Database database;



    public Localizacao(Context context) {
        this.list = new LinkedHashMap<>();
        this.context = context;
        this.database = Database.instance(context);
    }

    public void fetch() {
        // Cleared first so a repeated fetch replaces the groups rather than appending to them.
        list.clear();
        Cursor cursor = database.cursor("SELECT * FROM ia_stock_localizacao ORDER BY sia, sexado, stock_id");
        if(cursor == null) return;
        for(int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            Record record = Database.toRecord(cursor);
            String key = key(record.getOpt("sia"), record.getAsInt("sexado"));
            if(!list.containsKey(key)) list.put(key, new ArrayList<Record>());
            list.get(key).add(record);
        }
        cursor.close();
    }

    public String key(String sia, int sexado) {
        // A null sia becomes empty, so sia "A1" with sexado 2 gives "A1-2", and null with 2 gives
        // "-2".
        return (sia == null ? "" : sia) + "-" + sexado;
    }

    public List<Record> get(String sia, int sexado) {
        String key = key(sia, sexado);
        // Unknown keys yield a fresh empty list, never null.
        return list.containsKey(key) ? list.get(key) : new ArrayList<Record>();
    }

    public void retirarQuantidade(String sia, int sexado, float quantidade) {
        // Takes from the oldest row (lowest stock_id) that still has quantidade above zero, or
        // from the last row when none does; the whole amount goes to that one row. Example: with
        // quantities 0, 3 and 5, removing 2 writes 1 to the second row.
        if(sia == null || sia.isEmpty() || quantidade <= 0) return;
        // escapar plicas para o literal SQL
        Records records = database.query("SELECT * FROM ia_stock_localizacao WHERE sia = '" + sia.replace("'", "''") + "' AND sexado = " + sexado + " ORDER BY stock_id ASC");
        for (int indice = 0; indice < records.size(); indice++) {
            Record record   = records.get(indice);
            int idRecord    = record.getAsInt("_id");
            float qtdRecord = record.getAsFloat("quantidade", 0f);
            if (qtdRecord > 0 || indice == records.size() - 1) {
                ContentValues values = new ContentValues();
                values.put("quantidade", (qtdRecord - quantidade));
                database.update("ia_stock_localizacao", "_id = " + idRecord, values);
                break;
            }
        }

    }

    /**
     * Adds to the newest row (highest stock_id) that can take the amount without passing
     * quantidade_inicial; if none can, the oldest row gets the sum capped at its
     * quantidade_inicial. Example: newest row 9 of 10, next 4 of 10; adding 2 skips the first (11)
     * and writes 6 to the second.
     */
    public void adicionarQuantidade(String sia, int sexado, float quantidade) {
        if (sia == null || sia.isEmpty() || quantidade <= 0) return;
        // escapar plicas para o literal SQL
        Records records = database.query("SELECT * FROM ia_stock_localizacao WHERE sia = '" + sia.replace("'", "''") + "' AND sexado = " + sexado + " ORDER BY stock_id DESC");
        for (int indice = 0; indice < records.size(); indice++) {
            Record record     = records.get(indice);
            int idRecord      = record.getAsInt("_id");
            float qtdInicial  = record.getAsFloat("quantidade_inicial", 0f);
            float qtdRecord   = record.getAsFloat("quantidade", 0f) + quantidade;
            if (qtdInicial >= qtdRecord || indice == records.size() - 1) {
                ContentValues values = new ContentValues();
                values.put("quantidade", Math.min(qtdInicial, qtdRecord));
                database.update("ia_stock_localizacao", "_id = " + idRecord, values);
                break;
            }
        }
    }

}
