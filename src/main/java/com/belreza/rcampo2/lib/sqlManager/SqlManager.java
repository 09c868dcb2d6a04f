/*
 * Runs ad hoc SQL against the current user's database and keeps a history of the statements in the
 * sql_manager table. execute() first asks the Listener whether to run a statement, then stores it,
 * runs it and reports either the records with a short description or the database error. fetch()
 * replays the stored history in ascending order of the data column through onAdd. add() uses the
 * same callback for each newly saved statement, so a listener handles old and new entries the same
 * way.
 */
package com.belreza.rcampo2.lib.sqlManager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.database.DatabaseCore;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeCustom;

public class SqlManager {

    private Context context;

    private Listener listener;

    /**
     * shouldExecute can veto a statement before it is saved or run.
     */
    public interface Listener {
        boolean shouldExecute(String sql);
        void onResult(Records records, String resultado);
        void onFail(Exception exception);
        void onSelect(SqlManagerQuery query);
        void onAdd(SqlManagerQuery query);
    }

    /**
     * The stored queries are not read here: the caller loads them with fetch() once its adapter
     * exists.
     */
    public SqlManager(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void fetch() {
        // Each row becomes a SqlManagerQuery rebuilt from the query text and the stored timezone
        // string; a null cursor reports nothing.
        Cursor cursor = User.instance(context).getDatabase().cursor("SELECT * FROM sql_manager ORDER BY data");
        if (cursor != null) {
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                String query = cursor.getString(cursor.getColumnIndex("query"));
                String timezone = cursor.getString(cursor.getColumnIndex("timezone"));
                SqlManagerQuery sqlManagerQuery = new SqlManagerQuery(query, timezone);
                if (listener != null) listener.onAdd(sqlManagerQuery);
            }
            cursor.close();
        }
    }

    private void add(String query) {
        // Null or empty statements are neither saved nor reported.
        if (query != null && !query.isEmpty()) {
            SqlManagerQuery sqlManagerQuery = new SqlManagerQuery(query, DateTimeCustom.instance());
            ContentValues values = new ContentValues();
            values.put("query", sqlManagerQuery.query);
            // data holds the formatted date-time that fetch() orders by, and timezone holds the
            // toString() form that fetch() hands back to SqlManagerQuery.
            values.put("data", sqlManagerQuery.dateTime.str().dateTime());
            values.put("timezone", sqlManagerQuery.dateTime.toString());
            // onAdd fires only when the insert returns a positive row id.
            if (User.instance(context).getDatabase().insert("sql_manager", values) > 0) {
                if (listener != null) listener.onAdd(sqlManagerQuery);
            }
        }
    }

    public void execute(String query) {
        DatabaseCore db = User.instance(context).getDatabase();
        // With no listener every statement runs; with one, a false from shouldExecute skips both
        // saving and running.
        if (listener == null || listener.shouldExecute(query) == true) {
            // The statement is saved before it runs, so failing statements also appear in the
            // history.
            add(query);
            Records records = db.query(query);
            String resultado = "returned " + records.contentDescription();
            // The outcome is read from db.getError() after the query: null means success and sends
            // the records to onResult.
            Exception exception = db.getError();
            if (listener != null) {
                if (exception == null) {
                    listener.onResult(records, resultado);
                } else {
                    listener.onFail(exception);
                }
            }
        }
    }

}
