/*
 * Uploads the rows of a local SQL query, one request per row, sending each row's columns as post
 * parameters to the tabelas endpoint. A caller sets the query with setQuery and calls sent. sent
 * reports start, row count, per-row progress and the final result through the inherited callbacks,
 * and hands each accepted reply to onSuccess.
 */
package com.belreza.rcampo2.lib.sincronizacao.core;

import android.content.Context;
import android.database.Cursor;

import com.belreza.rcampo2.account.Configuracao;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.lib.sincronizacao.SincronizacaoContador;
import com.belreza.rcampo2.lib.sincronizacao.util.SincronizacaoStepsHandler;
import com.belreza.rcampo2.lib.util.log.Logger;

import java.util.Map;

import org.json.JSONObject;

public class SentHandler extends SincronizacaoStepsHandler {

    private String query;

    public SentHandler(Context context, User user, String functionName, String tableName, SincronizacaoContador sincronizacaoContador) {
        super(context, user, Configuracao.getWebServiceAddress(context) + "/tabelas", functionName, tableName, sincronizacaoContador);
        params.put("action", "post");
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void prepare(String key, Object value) {
        addParam(key, value);
    }

    /**
     * Returns false unless overridden, so without a subclass every row counts as failed.
     */
    public boolean onSuccess(JSONObject jsonObject, Map<String, String> sentParams) {
        return false;
    }

    public boolean sent() {

        onStart();

        boolean success = true;

        Cursor cursor = user.getDatabase().cursor(query);

        onTotal(cursor != null ? cursor.getCount() : 0);

        if (cursor != null) {

            for (int row = 0; row < cursor.getCount(); ++row) {

                ++current;

                cursor.moveToPosition(row);

                // Each column is added under its own name, overwriting the previous row's value
                // for that column.
                for (int column = 0; column < cursor.getColumnCount(); column++)
                    prepare(cursor.getColumnName(column), cursor.getString(column));

                try {

                    submit();

                    JSONObject jsonObject = toJSONObject(null);

                    // A reply counts only if it parses as an object whose error flag is present
                    // and false, since optBoolean defaults to true here. Once success turns false
                    // it stays false, but later rows are still sent.
                    success &= jsonObject != null && !jsonObject.optBoolean("error", true) ?
                            onSuccess(jsonObject, params): false;

                    onProgress(total, current, success);

                } catch (Exception e) {
                    Logger.me(getClass(), "sent", e);
                    success = false;
                    break;
                }
            }

            cursor.close();
        }

        onFinish(success);

        return success;
    }
}
