/*
 * Extends DatabaseCore with helpers used across the app. It resolves a Database from a form,
 * context, user or the database itself. It reads a scalar from the first column of a query's first
 * row as int, Integer, Long, Boolean or String, each with a fallback. It also parses table and
 * alias names from SQL text, and wraps update, insert and delete with logging. Those write methods
 * reset the inherited error field on entry and store any exception in it, returning -1. Counting
 * queries and an erase that first removes photo data complete it.
 */
package com.belreza.rcampo2.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.activities.galeria.Galeria;
import com.belreza.rcampo2.lib.sincronizacao.SincronizacaoFunctions;
import com.belreza.rcampo2.lib.util.StringUtil;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.log.Logger;

public class Database extends DatabaseCore {

    public Database(Context context, String databaseFileName, User user) {
        super(context, databaseFileName, user);
    }

    /**
     * Resolution order: a Formulario uses its own database field, falling back to its base
     * context; a Context or User goes through the User's database; any other type gives null.
     */
    public static Database instance(Object o) {
        if(o==null) return null;

        if(o instanceof Formulario) {
            Formulario formulario = (Formulario) o;
            Database database = formulario.database;
            return (database == null ? instance( formulario.getBaseContext() ) : database);
        }
        else if(o instanceof Database) {
            return (Database) o;
        }
        else if(o instanceof Context) {
            User user = User.instance( (Context) o);
            return user.getDatabase();
        }
        else if(o instanceof User) {
            User user = (User) o;
            return user.getDatabase();
        }

        return null;
    }

    /**
     * These helpers accept null and count it as size 0, so have and isEmpty never need a separate
     * null check.
     */
    public static boolean have(Records records) { return size(records) > 0; }
    public static boolean have(Record record) { return size(record) > 0; }
    public static boolean isEmpty(Records records) { return !have(records); }
    public static int size(Records records) { return records!=null ? records.size() : 0; }
    public static int size(Record record) { return record!=null ? record.size() : 0; }

    /**
     * When the query yields null or no rows, the result is a new empty Record rather than null, so
     * callers can test size instead.
     */
    public Record simple(String sql) {
        Records records = this.query( sql );
        if(records!=null && records.size() > 0) {
            return records.getFirst();
        }
        return new Record();
    }

    /**
     * Copies each column of the cursor's current row as a string keyed by column name; the cursor
     * must already be positioned on a row. If reading fails, the error is logged and the partly
     * filled record is returned.
     */
    public static Record toRecord(Cursor cursor) {
        Record record = new Record();

        if(cursor!=null) {
            try {
                if(cursor.getColumnCount() > 0) {
                    for(int p=0; p<cursor.getColumnCount(); p++) {
                        record.add( cursor.getColumnName(p), cursor.getString(p) );
                    }
                }
            }
            catch (Exception e) {
                Logger.me(Database.class, "toRecord", e);
            }
        }

        return record;
    }

    public int getInt(String sql) {
        return optInt( sql, 0);
    }

    /**
     * Only the first value of the first row is used; a missing, null or empty value gives
     * defaultValue, so getInt returns 0 for an empty result.
     */
    public int optInt(String sql, int defaultValue) {
        Record record = this.simple( sql );
        if(record!=null && record.size() > 0) {
            String value = record.get(0);
            if(value!=null && !value.isEmpty()) {
                return TextUtil.toInt( value);
            }
        }
        return defaultValue;
    }

    public int singleAsInt(String sql) {
        return singleAsInteger( sql, 0);
    }

    /**
     * Unlike optBoolean, a null or empty first value is still passed to TextUtil.toBoolean; only
     * an empty result gives false directly.
     */
    public boolean singleAsBoolean(String sql) {
        Record record = this.simple( sql );
        if(record!=null && record.size() > 0) {
            String value = record.get(0);
            return TextUtil.toBoolean(value);
        }
        return false;
    }

    /**
     * The two wrappers differ only in the fallback: getBoolean returns null when there is no
     * value, while the one-argument optBoolean returns false.
     */
    public Boolean getBoolean(String sql) { return optBoolean( sql, null); }
    public Boolean optBoolean(String sql) { return optBoolean( sql, false); }

    public Boolean optBoolean(String sql, Boolean defaultValue) {
        Record record = this.simple( sql );
        if(record!=null && record.size() > 0) {
            String value = record.get(0);
            if(value!=null && !value.isEmpty()) {
                return TextUtil.toBoolean(value);
            }
        }
        return defaultValue;
    }

    public Integer singleAsInteger(String sql) {
        return singleAsInteger(sql,null);
    }

    /**
     * The value is parsed with a null fallback, so a value that cannot be parsed also ends in
     * defaultValue, as does an empty result.
     */
    public Integer singleAsInteger(String sql, Integer defaultValue) {
        Record record = this.simple( sql );
        if(record!=null && record.size() > 0) {
            Integer value = TextUtil.toInteger( record.get(0), null );
            if(value!=null) return value;
        }
        return defaultValue;
    }

    public Long singleAsLong(String sql, Long defaultValue) {
        Record record = this.simple( sql );
        if(record!=null && record.size() > 0) {
            Long value = TextUtil.toLong( record.get(0), null );
            if(value!=null) return value;
        }
        return defaultValue;
    }

    /**
     * An empty result gives "" rather than null.
     */
    public String single(String sql) {
        Record record = this.simple(sql);
        if(record !=null && record.size()>0) {
            return record.getFirst();
        }
        return "";
    }

    /**
     * The search for " from " is case-insensitive, but the name is cut from the original-case
     * string. For example, "select * FROM Dados where id=1" gives "Dados", and "SELECT * FROM
     * dados" runs to the end of the string and gives "dados". Only the first " from " counts, and
     * SQL without one gives "".
     */
    public String getFromTableName(String sql) {
        String table = "";

        sql = StringUtil.trim( sql );
        if(!sql.isEmpty()) {
            String _sql = sql.toLowerCase();
            String strFrom = " from ";
            int ini = _sql.indexOf(strFrom);
            if (ini > -1) {
                ini = ini + strFrom.length();
                int end = sql.indexOf(" ", ini);
                // table name may be the last word of the statement
                if (end < 0) end = sql.length();
                table = sql.substring(ini, end);
                table = StringUtil.trim(table, "");
            }
        }

        return table;
    }

    /**
     * The match on " <tabela> as " is case-sensitive. For tabela "dados" and "SELECT d.id FROM
     * dados as d WHERE ...", the result is "d". Without such a clause the table name itself is
     * returned, and an empty trimmed table name gives "".
     */
    public String getTableAliasName(String tabela, String sql) {
        String aliasNome = "";

        tabela = StringUtil.trim( tabela, "");
        if(!tabela.isEmpty()) {
            aliasNome = tabela;

            String strAs = " " + tabela + " as ";
            int ini1 = sql.indexOf(strAs);
            if (ini1 > -1) {
                ini1 = ini1 + strAs.length();
                int end1 = sql.indexOf(" ", ini1);
                // alias may be the last word of the statement
                if (end1 < 0) end1 = sql.length();
                aliasNome = sql.substring(ini1, end1);
                aliasNome = StringUtil.trim(aliasNome, "");
            }
        }

        return aliasNome;
    }

    /**
     * The where text is passed with no bind arguments, so it must be complete SQL. The result is
     * the number of rows changed, or -1 after an exception, which is then kept in error.
     */
    public int update(String table, String where, ContentValues values) {
        this.error = null;

        // The start timestamp tags both log lines, so the request and its result can be paired in
        // the log.
        long timeTrack = System.currentTimeMillis();

        if(this.shouldLog()) this.user.log(this.getClass(), "update "+timeTrack, table+" -> "+where+" -> "+values);

        int recordsAffected = -1;

        try {
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            recordsAffected = sqLiteDatabase.update(table, values, where, null);
        }
        catch (Exception e) {
            this.user.error(this.getClass(), "update "+timeTrack, e);
            this.error = e;
        }

        if(this.shouldLog()) {
            this.benchTime(timeTrack);
            this.user.log(this.getClass(), "update "+timeTrack, "return "+recordsAffected);
        }

        return recordsAffected;
    }

    public long insert(String table, ContentValues values) {
        this.error = null;

        long id = -1;

        long timeTrack = System.currentTimeMillis();

        if(this.shouldLog()) this.user.log(this.getClass(), "insert "+timeTrack, table+" -> "+values);

        try {
            SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
            // CONFLICT_REPLACE makes a row that clashes on a unique or primary key replace the old
            // one, so this also works as an upsert. It returns the new row id, or -1 on failure.
            id = sqLiteDatabase.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
        catch (Exception e) {
            this.error = e;
            this.user.error(this.getClass(), "insert "+timeTrack, e);
        }

        if(this.shouldLog()) {
            this.benchTime(timeTrack);
            this.user.log(this.getClass(), "insert "+timeTrack, "return "+id);
        }

        return id;
    }

    public int delete(String table, String where) {
        this.error = null;

        long timeTrack = System.currentTimeMillis();

        if(this.shouldLog()) this.user.log(this.getClass(), "delete "+timeTrack, table+" -> "+where);

        int recordsAffected = -1;

        try {
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            // Like update, the where clause carries no bind arguments. The result is the number of
            // rows deleted, or -1 with the exception kept in error.
            recordsAffected = sqLiteDatabase.delete(table, where, null);
        }
        catch (Exception e) {
            this.error = e;
            this.user.error(this.getClass(), "delete "+timeTrack, e);
        }

        if(this.shouldLog()) {
            this.benchTime(timeTrack);
            this.user.log(this.getClass(), "delete "+timeTrack, "return "+recordsAffected);
        }

        return recordsAffected;
    }

    public Integer getTotal(String table) {
        return getTotal(table,null);
    }
    /**
     * A where not starting with "where" gets one added: "status_sync = 1" becomes " WHERE
     * status_sync = 1", while "where id=2" is appended as written. A null or empty table leaves
     * sql null.
     */
    public Integer getTotal(String table, String where) {
        String sql;
        if(table==null || table.isEmpty()) sql = null;
        else {
            sql = "SELECT COUNT(*) AS total FROM "+table;
            if(where!=null && !where.isEmpty()) {
                if(!where.trim().toLowerCase().startsWith("where")) {
                    sql += " WHERE "+where;
                }
                else sql += " "+where;
            }
        }

        return singleAsInt( sql );
    }

    /**
     * Counts distinct (tipo, data_acont) pairs among planos rows whose tipo is not 1000, not the
     * rows themselves.
     */
    public Integer getTotalPlanos() {
        String sql = "SELECT COUNT(*) AS total FROM (" +
                         "SELECT tipo, data_acont FROM planos WHERE tipo <> 1000 " +
                         "GROUP BY tipo, data_acont" +
                     ") AS p";
        return singleAsInt( sql);
    }

    /**
     * Runtime.gc only suggests a collection to the VM; any exception is ignored.
     */
    public static void cleanGarbageInMemory() {
        try { Runtime.getRuntime().gc(); }
        catch (Exception ignored) {}
    }

    /**
     * Counts dados rows with status_sync = 1; a null from singleAsInt is mapped to 0.
     */
    public int getTotalDadosPorEnviar() {
        String sql = "SELECT COUNT(*) AS total FROM dados WHERE status_sync = 1";
        Integer integer = singleAsInt(sql);
        return (integer==null ? 0 : integer);
    }

    public void deleteFotografias() {
        String sql = "SELECT * FROM dados_fotografias";
        Galeria.apagar( this, query(sql) );
    }

    /**
     * Photo rows are read from dados_fotografias and passed to Galeria.apagar, and the photo cache
     * is cleared, before super.erase, because that query needs the database still in place.
     */
    @Override
    public boolean erase() {
        this.deleteFotografias();
        SincronizacaoFunctions.limparCacheFotografias( this.user );
        return super.erase();
    }

    @Override public String toString() {
        return this.getDatabaseName();
    }
}
