/*
 * Stores server search definitions in parametros_pesquisa. onReceive maps each JSON object to
 * typed columns and passes them to the superclass's databaseHandle, with an id condition and both
 * dates.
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

public class ParametrosPesquisa extends SincronizacaoStepsHandler {

    public ParametrosPesquisa(Context context, User user, SincronizacaoContador contador){
        super(context, user, "parametros_pesquisa", contador);
        setGroupKey("grupo_parametros", "receber_parametros_pesquisa");
        setStartMessage(R.string.a_preparar_definicoes_de_pesquisa);
        setProgressMessage(R.string.a_atualizar_definicoes_de_pesquisa);
    }

    @Override
    public boolean onReceive(JSONObject jsonObject) throws Exception {
        int id = jsonObject.optInt("id");
        // optInt returns 0 for a missing id, so every such record shares the condition "id = 0".
        String w    = "id = " + id;
        DateTimeLisbon d  = DateTimeLisbon.instance(jsonObject.optString("data"));
        DateTimeLisbon dd = DateTimeLisbon.instance(jsonObject.optString("data_delete"));

        ContentValues map = new ContentValues();
        map.put("id", id);
        // Numeric fields use optInt and default to 0 when absent or not convertible. tipo_campo,
        // campo and tamanho stay as text and are empty when absent.
        map.put("tipo",        jsonObject.optInt("tipo"));
        map.put("tipo_campo",  jsonObject.optString("tipo_campo"));
        map.put("campo",       jsonObject.optString("campo"));
        map.put("id_tipo_dado",jsonObject.optInt("id_tipo_dado"));
        map.put("tamanho",     jsonObject.optString("tamanho"));
        map.put("direita",     jsonObject.optInt("direita"));
        map.put("esquerda",    jsonObject.optInt("esquerda"));
        // The date is stored formatted in data and in its own string form in timezone; the
        // deletion date is not stored.
        map.put("data", d.str().dateTime());
        map.put("timezone", d.toString());

        return databaseHandle(map, w, d, dd);
    }

}
