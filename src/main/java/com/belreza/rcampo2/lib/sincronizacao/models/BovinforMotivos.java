/*
 * Replaces the local bovinfor_motivos list with the server's. Once the total is reported the table
 * is emptied. Each received object is then stored with its id, text and date through
 * databaseHandle.
 */
package com.belreza.rcampo2.lib.sincronizacao.models;

import android.content.ContentValues;
import android.content.Context;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.lib.sincronizacao.SincronizacaoContador;
import com.belreza.rcampo2.lib.sincronizacao.util.SincronizacaoStepsHandler;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLisbon;

import org.json.JSONObject;

public class BovinforMotivos extends SincronizacaoStepsHandler {

    public BovinforMotivos(Context context, User user, SincronizacaoContador contador) {
        super(context, user, "bovinfor_motivos", contador);
        setGroupKey("grupo_parametros", "receber_bovinfor_motivos");
        setStartMessage(R.string.a_preparar_lista_de_motivos_nao_contraste);
        setProgressMessage(R.string.a_atualizar_lista_de_motivos_nao_contraste);
    }

    @Override
    public void onTotal(int total) {
        super.onTotal(total);
        // Any non-negative total, including 0, clears the table, so an empty response leaves the
        // list empty; a negative total keeps the existing rows.
        if (total >= 0) {
            database.delete("bovinfor_motivos", null);
        }
    }

    @Override
    public boolean onReceive(JSONObject object) throws Exception {
        DateTimeLisbon data_sync = DateTimeLisbon.instance(object.optString("data"));

        ContentValues values = new ContentValues();
        values.put("id", object.optInt("id"));
        values.put("text", object.optString("text"));
        values.put("data", data_sync.str().dateTime());

        // Passes no where condition, unlike the agendamento step, which passes a servidor_id
        // condition.
        return databaseHandle(values, null, data_sync, null);
    }
}
