/*
 * Mirrors server scale settings into the local parametros_escala table. The constructor registers
 * names and progress messages with the synchronisation superclass, onTotal may clear the table,
 * and onReceive turns each JSON object into column values for databaseHandle.
 */
package com.belreza.rcampo2.lib.sincronizacao.models;

import android.content.ContentValues;
import android.content.Context;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.lib.sincronizacao.SincronizacaoContador;
import com.belreza.rcampo2.lib.sincronizacao.util.SincronizacaoStepsHandler;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLisbon;

import java.util.Iterator;

import org.json.JSONObject;

public class ParametrosEscala extends SincronizacaoStepsHandler {

    public ParametrosEscala(Context context, User user, SincronizacaoContador contador){
        super(context, user, "parametros_escala", contador);
        setGroupKey("grupo_parametros", "receber_parametros_escala");
        setStartMessage(R.string.a_preparar_definicoes_de_escalas);
        setProgressMessage(R.string.a_atualizar_definicoes_de_escalas);
    }

    @Override
    public void onTotal(int total){
        super.onTotal(total);

        // A total of zero or more deletes every row without a condition; a negative total keeps
        // the existing rows.
        if(total >= 0)
            database.delete("parametros_escala", null);
    }

    @Override
    public boolean onReceive(JSONObject jsonObject) throws Exception {
        String w    = "id = " + jsonObject.optInt("id");
        DateTimeLisbon d  = DateTimeLisbon.instance(jsonObject.optString("data"));
        DateTimeLisbon dd = DateTimeLisbon.instance(jsonObject.optString("data_delete"));

        ContentValues cv = new ContentValues();
        // Every key is copied as text through optString, so the columns written are exactly the
        // keys the server sends, id and both dates included.
        Iterator i = jsonObject.keys();
        while(i.hasNext()){
            String key = (String)i.next();
            cv.put(key, jsonObject.optString(key));
        }

        return databaseHandle(cv, w, d, dd);
    }

}
