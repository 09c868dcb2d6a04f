/*
 * Stores the server's mappings between animal fields through the synchronisation superclass.
 * onReceive copies tipo, campo_origem and campo_destino together with the record date, and hands
 * them to databaseHandle, matched by id.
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

public class ParametrosMapeamentoAnimal extends SincronizacaoStepsHandler {

    public ParametrosMapeamentoAnimal(Context context, User user, SincronizacaoContador contador){
        super(context, user, "parametros_mapeamento_animal", "parametros_map_animal", contador);
        setGroupKey("grupo_parametros",
            "receber_parametros_mapeamento_animal");
        setStartMessage(R.string.a_preparar_mapeamento_com_o_animal);
        setProgressMessage(R.string.a_atualizar_mapeamento_com_o_animal);
    }

    @Override
    public boolean onReceive(JSONObject jsonObject) throws Exception {
        int id = jsonObject.optInt("id");
        // A missing id reads as 0 through optInt, so the record is matched by "id = 0". The
        // deletion date dd is passed to databaseHandle separately and is not stored as a column.
        String w    = "id = " + id;
        DateTimeLisbon d  = DateTimeLisbon.instance(jsonObject.optString("data"));
        DateTimeLisbon dd = DateTimeLisbon.instance(jsonObject.optString("data_delete"));

        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("tipo", jsonObject.optString("tipo"));
        cv.put("campo_origem", jsonObject.optString("campo_origem"));
        cv.put("campo_destino", jsonObject.optString("campo_destino"));
        // data holds the date formatted by str().dateTime(), and timezone holds the
        // DateTimeLisbon's own string form.
        cv.put("data", d.str().dateTime());
        cv.put("timezone", d.toString());

        return databaseHandle(cv, w, d, dd);
    }

}
