/*
 * Stores server permission parameters in parametros_permissoes. onReceive builds column values
 * from each JSON object and lets databaseHandle apply them under a condition on tipo and ref.
 */
package com.belreza.rcampo2.lib.sincronizacao.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.lib.sincronizacao.SincronizacaoContador;
import com.belreza.rcampo2.lib.sincronizacao.util.SincronizacaoStepsHandler;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLisbon;

import org.json.JSONObject;

public class ParametrosPermissoes extends SincronizacaoStepsHandler {

    public ParametrosPermissoes(Context context, User user, SincronizacaoContador contador){
        super(context, user, "parametros_permissoes", contador);
        setGroupKey("grupo_parametros", "receber_parametros_permissoes");
        setStartMessage(R.string.a_preparar_permissoes);
        setProgressMessage(R.string.a_atualizar_permissoes);
    }

    @Override
    public boolean onReceive(JSONObject jsonObject) throws Exception {
        int tipo    = jsonObject.optInt("tipo");
        String ref  = jsonObject.optString("ref");
        DateTimeLisbon d  = DateTimeLisbon.instance(jsonObject.optString("data"));
        DateTimeLisbon dd = DateTimeLisbon.instance(jsonObject.optString("data_delete"));
        // Rows are matched by tipo and ref rather than by id, which is stored but never compared.
        // ref is quoted with sqlEscapeString, so tipo 2 and ref a'b give "tipo = 2 AND ref =
        // 'a''b'".
        String w    = "tipo = "+tipo+" AND ref = "+DatabaseUtils.sqlEscapeString(ref);

        ContentValues map = new ContentValues();
        map.put("id", jsonObject.optInt("id"));
        map.put("tipo", tipo);
        map.put("ref", ref);
        // permitir and valor are kept as text, and a missing tipo or id becomes 0 through optInt.
        map.put("permitir", jsonObject.optString("permitir"));
        map.put("valor", jsonObject.optString("valor"));
        map.put("data", d.str().dateTime());
        map.put("timezone", d.toString());

        return databaseHandle(map, w, d, dd);
    }

}
