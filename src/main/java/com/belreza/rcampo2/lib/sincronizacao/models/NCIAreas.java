/*
 * Receives per-exploration areas into nci_areas. The whole table is emptied whenever a
 * non-negative total arrives, and each record is handed to databaseHandle without a where clause
 * or a delete date.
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

public class NCIAreas extends SincronizacaoStepsHandler {

    public NCIAreas(Context context, User user, SincronizacaoContador sincronizacaoContador) {
        super(context, user, "nci_areas", sincronizacaoContador);
        setGroupKey("grupo_parametros", "receber_parametros_nci_areas");
        setStartMessage(R.string.a_preparar_contagem_de_areas);
        setProgressMessage(R.string.a_atualizar_contagem_de_areas);
    }

    @Override
    public void onTotal(int total) {
        super.onTotal(total);

        // A zero total also clears the table; only a negative total keeps the existing rows.
        if (total >= 0) {
            database.delete("nci_areas", null);
        }
    }

    @Override
    public boolean onReceive(JSONObject response) throws Exception {
        DateTimeLisbon dateTime = DateTimeLisbon.instance(response.optString("data"));

        ContentValues values = new ContentValues();
        values.put("criador", response.optString("criador"));
        values.put("expl", response.optString("expl"));
        values.put("id", response.optInt("id"));
        // Missing or non-numeric areas fall back to 0 instead of the NaN that optDouble returns
        // without a fallback.
        values.put("area_inicial", response.optDouble("area_inicial", 0f));
        values.put("area", response.optDouble("area", 0f));
        values.put("data", dateTime.str().dateTime());

        // Only the record date goes to databaseHandle; no where clause or delete date is supplied.
        return databaseHandle(values, null, dateTime, null);
    }
}
