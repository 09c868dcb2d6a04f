/*
 * Ties a paged download to one local table. It builds the request parameters from the table's
 * stored last-sync time, forwards each progress hook to an optional listener, and applies received
 * rows to the database through databaseHandle. databaseHandle and greatest pass dates to
 * setGreatest on dataUltimaSincronizacao. onFinish saves that value under tableName after a
 * successful run with rows, so the next run sends it as its sync time.
 */
package com.belreza.rcampo2.lib.sincronizacao.core;

import android.content.ContentValues;
import android.content.Context;

import com.belreza.rcampo2.account.AccountGeneral;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.lib.sincronizacao.Sincronizacoes;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLisbon;

public class StepsHandler extends Steps {

    protected User user;
    protected String tableName;
    protected String functionName;

    protected Database database;
    protected Sincronizacoes sincronizacoes;
    protected DateTimeLisbon dataUltimaSincronizacao;

    protected SincronizacaoListener sincronizacaoListener;
    private OnDatabaseHandle onDatabaseHandle;
    /**
     * When true, databaseHandle inserts rows without first counting matching rows.
     */
    protected boolean primeiraSincronizacao;

    public StepsHandler(Context context, String url, User user, String functionName, String tableName) {
        this(context, url, user, functionName, tableName, null);
    }

    public StepsHandler(Context context, String url, User user, String functionName, String tableName, SincronizacaoListener sincronizacaoListener) {

        super(context, com.android.volley.Request.Method.POST, url);

        this.user = user;
        this.functionName = functionName;
        this.tableName = tableName;
        this.sincronizacaoListener = sincronizacaoListener;
        database = user.getDatabase();
        sincronizacoes = new Sincronizacoes(user);
        dataUltimaSincronizacao = getDataUltimaSincronizacao(tableName);

        addHeader("Authorization", user.getAuthenticationToken());
        // The server table name comes from functionName, while the stored sync time is keyed by
        // tableName.
        addParam("tabela", functionName);
        addParam("action", "get");
        // The same last-sync time is sent under three keys; ultima_sincronizacao is also what
        // requestTotal compares with the server's data field.
        addParam("sync", dataUltimaSincronizacao.str().dateTime());
        addParam(functionName + "_sync", dataUltimaSincronizacao.str().dateTime());
        addParam("ultima_sincronizacao", dataUltimaSincronizacao.str().dateTime());
        addParam("user_ultima_sincronizacao", user.getUltimaSincronizacao().str().dateTime());
        addParam("version", "6.32");

        addParam("unique_id", AccountGeneral.getUniqueId(context));
    }

    public DateTimeLisbon getDataUltimaSincronizacao(String tableName) {
        return sincronizacoes.get(tableName);
    }

    public void setSincronizacaoListener(SincronizacaoListener sincronizacaoListener) {
        this.sincronizacaoListener = sincronizacaoListener;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (sincronizacaoListener != null)
            sincronizacaoListener.onStart();
    }

    @Override
    public void onTotal(int total) {
        super.onTotal(total);
        if (sincronizacaoListener != null)
            sincronizacaoListener.onTotal(total);
    }

    @Override
    public void onProgress(int total, int current, boolean success) {
        super.onProgress(total, current, success);
        if (sincronizacaoListener != null)
            sincronizacaoListener.onProgress(total, current, success);
    }

    @Override
    public void onFinish(boolean success) {
        super.onFinish(success);
        // Only a successful run with a positive total stores the sync time, so an empty or skipped
        // run leaves the stored value as it was; the listener hears the result after the store.
        if (success && total > 0)
            setDataUltimaSincronizacao(tableName, dataUltimaSincronizacao);
        if (sincronizacaoListener != null)
            sincronizacaoListener.onFinish(success);
    }

    public void setDataUltimaSincronizacao(String tableName, DateTimeLisbon dataUltimaSincronizacao) {
        sincronizacoes.put(tableName, dataUltimaSincronizacao);
    }

    /**
     * Chooses one action per row: delete when dataExclusao has a time and where is non-empty;
     * otherwise insert when there are values and where is null, this is a first sync, or getTotal
     * reports 0; otherwise update. Each optional hook runs first, and a false from it skips the
     * database call. Example: values with a where and a dataExclusao holding a time delete the row
     * rather than update it.
     */
    public boolean databaseHandle(ContentValues contentValues, String where,
                                  DateTimeLisbon dataModificacao, DateTimeLisbon dataExclusao) {

        boolean success = false;

        if (dataExclusao != null && dataExclusao.hasDateTime() && where != null && !where.isEmpty())
            success = (onDatabaseHandle != null ? onDatabaseHandle.onDelete(tableName, where) : true)
                    && database.delete(tableName, where) >= 0;

        else if (contentValues != null && contentValues.size() > 0
                && (where == null || primeiraSincronizacao || database.getTotal(tableName, where) == 0))
            success = (onDatabaseHandle != null ? onDatabaseHandle.onInsert(tableName, contentValues) : true)
                    && database.insert(tableName, contentValues) > 0;

        else if (contentValues != null && contentValues.size() > 0)
            success = (onDatabaseHandle != null ? onDatabaseHandle.onUpdate(tableName, where, contentValues) : true)
                    && database.update(tableName, where, contentValues) >= 0;

        // Empty values with no deletion match no branch and leave success false; only a successful
        // change passes its dates to setGreatest.
        if (success) {
            dataUltimaSincronizacao.setGreatest(dataModificacao);
            dataUltimaSincronizacao.setGreatest(dataExclusao);
        }

        return success;
    }

    public void setOnDatabaseHandle(OnDatabaseHandle onDatabaseHandle) {
        this.onDatabaseHandle = onDatabaseHandle;
    }

    public void greatest(DateTimeLisbon dateTimeLisbon) {
        dataUltimaSincronizacao.setGreatest(dateTimeLisbon);
    }

    public interface OnDatabaseHandle {
        boolean onInsert(String tableName, ContentValues contentValues);
        boolean onUpdate(String tableName, String where, ContentValues contentValues);
        boolean onDelete(String tableName, String where);
    }
}
