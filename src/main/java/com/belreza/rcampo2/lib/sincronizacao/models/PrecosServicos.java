/*
 * Replaces the local ia_preco_servico price list with what the server sends. Once the server
 * reports a total, the whole table is cleared, and each received row is then stored through
 * databaseHandle with no filter and no deletion date.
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

public class PrecosServicos extends SincronizacaoStepsHandler {

    public PrecosServicos(Context context, User user, SincronizacaoContador sincronizacaoContador) {
        super(context, user, "ia_preco_servico", sincronizacaoContador);
        setGroupKey("grupo_parametros", "receber_preco_servicos");
        setStartMessage(R.string.a_preparar_precos_de_servicos);
        setProgressMessage(R.string.a_atualizar_precos_de_servicos);
    }

    @Override
    public void onTotal(int total) {
        super.onTotal(total);
        // Any non-negative total, zero included, clears the table, so an empty server list leaves
        // no local prices; a negative total leaves the table as it was.
        if (total >= 0) {
            database.delete("ia_preco_servico", null);
        }
    }

    @Override
    public boolean onReceive(JSONObject json) throws Exception {
        DateTimeLisbon data = DateTimeLisbon.instance(json.optString("data"));
        ContentValues values = new ContentValues();
        values.put("tipo", json.optInt("tipo"));
        values.put("campo", json.optString("campo"));
        values.put("descricao", json.optString("descricao"));
        values.put("preco", json.optString("preco"));
        // A missing iva stores "0".
        values.put("iva", json.optString("iva", "0"));
        values.put("data1", json.optString("data1"));
        values.put("data2", json.optString("data2"));
        values.put("data", data.str().dateTime());
        values.put("timezone", data.toString());
        values.put("ref", json.optString("ref"));
        return databaseHandle(values, null, data, null);
    }
}
