/*
 * Handles the sql_query synchronization step. Each received JSON carries an SQL statement, which
 * is run against the local writable database. The outcome is written back into the same object and
 * sent to the server through a SentHandler. When the keyword taken by TextUtil.regex is select,
 * every row becomes a JSON object of column name to string value, serialized as a JSON array.
 * Other statements run through execSQL and report an empty result, and any failure turns the
 * result into the exception text, marked unsuccessful.
 */
package com.belreza.rcampo2.lib.sincronizacao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.lib.sincronizacao.core.SentHandler;
import com.belreza.rcampo2.lib.sincronizacao.util.SincronizacaoStepsHandler;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;
import com.belreza.rcampo2.lib.util.log.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

class SqlQuery extends SincronizacaoStepsHandler
{
    private SentHandler sentHandler;

    public SqlQuery(Context contexto, User usuario, SincronizacaoContador contador)
    {
        super(contexto, usuario, "sql_query", contador);

        setGroupKey("grupo_enviar_dados", "receber_sql_query");

        setStartMessage(R.string.a_verificar_instrucoes_sql);
        setProgressMessage(R.string.a_processar_instrucoes_sql);

        // One SentHandler is built here and reused for every reply, using the functionName and
        // tableName held by the base class.
        sentHandler = new SentHandler(contexto, usuario, functionName, tableName, null);
    }

    @Override
    public boolean onReceive(JSONObject jsonObject) throws Exception
    {
        String sqlResult = "";
        boolean sucesso = true;

        // The time is taken before the statement runs, so the data field marks when the request
        // was handled.
        DateTimeLocal timeLocal = DateTimeLocal.instance();

        Logger.me(getClass(), "onReceive", String.valueOf(jsonObject));

        try
        {
            String sql = jsonObject.optString("sql").trim();
            // The lowercased keyword picks the path: empty is rejected, select is read back, and
            // anything else is executed with no result set.
            String instrucao = TextUtil.regex(sql, "\\w+", "").toLowerCase();

            SQLiteDatabase db = database.getWritableDatabase();

            if ( instrucao.isEmpty() )
            {
                throw new Exception("sql query invalido!");
            }
            else if ( instrucao.equalsIgnoreCase("select") )
            {
                // executar e retornar o resultado ao servidor
                Cursor cursor = db.rawQuery(sql, null);

                if ( cursor == null )
                {
                    throw new Exception("cursor is null");
                }

                JSONArray jsonArray = new JSONArray();
                try
                {

                // Every column is read with getString, so numbers come back as text and SQL NULL
                // as null. Columns with no name are skipped.
                for ( int linha = 0; linha < cursor.getCount(); linha++ )
                {
                    cursor.moveToPosition(linha);

                    JSONObject jsonObjectResponse = new JSONObject();
                    for ( int coluna = 0; coluna < cursor.getColumnCount(); coluna++ )
                    {
                        String nomeColuna = cursor.getColumnName(coluna);
                        String conteudo = cursor.getString(coluna);
                        if ( nomeColuna != null && !nomeColuna.isEmpty() )
                        {
                            jsonObjectResponse.put(nomeColuna, conteudo);
                        }
                    }
                    jsonArray.put(jsonObjectResponse);
                }
                // converter para json no sqlResult
                sqlResult = jsonArray.toString();
                }
                finally
                {
                    // The cursor closes even if building the JSON fails; that failure then reaches
                    // the outer catch.
                    cursor.close();
                }
            }
            else
            {
                // executar e retornar executado
                db.execSQL(sql);
            }
        }
        catch (Exception exception)
        {
            // For example, a statement on an unknown table leaves the exception's toString in
            // sql_resultado, with resultado 0.
            sqlResult = exception.toString();
            sucesso = false;
        }

        // A null input has already failed inside the try, on optString, and been caught. This
        // check then returns false without sending anything.
        if ( jsonObject != null )
        {
            jsonObject.put("sql_resultado", sqlResult);
            jsonObject.put("resultado", sucesso ? "1" : "0");
            jsonObject.put("data", timeLocal.str().dateTime());
            jsonObject.put("timezone", timeLocal.toString());
            // Returns whether the server acknowledged the reply.
            return sent(jsonObject);
        }

        return false;
    }

    private boolean sent(JSONObject jsonObject)
    {
        // adicionar o jsonobject aos parametros
        if ( jsonObject != null && jsonObject.length() != 0 )
        {
            // An empty or null object is never sent, and the result is false.
            sentHandler.addParam("dados", jsonObject.toString());
            sentHandler.submit();

            JSONObject jsonResponse = sentHandler.toJSONObject(null);

            // A missing response, one without an error key, or error true all count as failure;
            // only error false gives true.
            return jsonResponse != null && !jsonResponse.optBoolean("error", true);
        }

        return false;
    }
}
