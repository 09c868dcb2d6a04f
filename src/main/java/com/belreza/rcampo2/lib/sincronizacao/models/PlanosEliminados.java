/*
 * Sends the keys of locally deleted plans to the server and, once the server accepts them, removes
 * those keys from planos_eliminados. prepare collects key and value pairs into one shared JSON
 * object, submit sends it as a one-element array under dados, and onSuccess builds its delete
 * filter from that same object, so the three must run in that order on one record.
 */
package com.belreza.rcampo2.lib.sincronizacao.models;

import android.content.Context;
import android.database.DatabaseUtils;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.lib.sincronizacao.SincronizacaoContador;
import com.belreza.rcampo2.lib.sincronizacao.core.SentHandler;
import com.belreza.rcampo2.lib.util.log.Logger;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlanosEliminados extends SentHandler {

    /**
     * Reused across calls; put replaces a key already present instead of adding a second one.
     */
    private JSONObject jsonObject;

    public PlanosEliminados(Context context, User user, SincronizacaoContador sincronizacaoContador) {
        super(context, user, "planos_eliminados", "planos_eliminados", sincronizacaoContador);
        setGroupKey("grupo_enviar_dados", "enviar_planos_eliminados");
        setStartMessage(R.string.a_verificar_planos_eliminados);
        setProgressMessage(R.string.a_eliminar_no_servidor_planos_eliminados);
        setQuery("SELECT DISTINCT data_acont, criador, expl, tipo, data_plano FROM planos_eliminados");
        jsonObject = new JSONObject();
    }

    @Override
    public void prepare(String key, Object value) {
        try {
            jsonObject.put(key, value);
        } catch (Exception e) {
            Logger.me(getClass(), "prepare", e);
        }
    }

    @Override
    public String submit() {
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(jsonObject);
        addParam("dados", jsonArray.toString());
        return super.submit();
    }

    @Override
    public boolean onSuccess(JSONObject jsonResponse, Map<String, String> params) {
        // data_plano is not in the filter, so every row with this creator, holding, event date and
        // tipo is removed; zero rows deleted still counts as success.
        String where = "criador = " + DatabaseUtils.sqlEscapeString(jsonObject.optString("criador")) + " AND expl = " + DatabaseUtils.sqlEscapeString(jsonObject.optString("expl")) + " AND data_acont = " + DatabaseUtils.sqlEscapeString(jsonObject.optString("data_acont")) + " AND tipo = " + jsonObject.optInt("tipo");
        int deleted = database.delete("planos_eliminados", where);
        Logger.me(getClass(), "onSuccess", where + " DELETED " + deleted);
        return (deleted >= 0);
    }
}
