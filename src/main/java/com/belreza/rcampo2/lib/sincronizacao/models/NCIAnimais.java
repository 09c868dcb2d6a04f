/*
 * Receives per-lot animal counts into nci_animais. The whole table is emptied whenever a
 * non-negative total is reported. Each record is handed to databaseHandle with no where clause and
 * no delete date.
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

public class NCIAnimais extends SincronizacaoStepsHandler {

    public NCIAnimais(Context context, User user, SincronizacaoContador sincronizacaoContador) {
        super(context, user, "nci_animais", sincronizacaoContador);
        setGroupKey("grupo_parametros", "receber_parametros_nci_animais");
        setStartMessage(R.string.a_preparar_contagem_de_animais);
        setProgressMessage(R.string.a_atualizar_contagem_de_animais);
    }

    @Override
    public void onTotal(int total) {
        super.onTotal(total);

        // Any total of zero or more clears every row, so a zero total leaves the table empty; a
        // negative total leaves it untouched.
        if (total >= 0) {
            database.delete("nci_animais", null);
        }
    }

    @Override
    public boolean onReceive(JSONObject response) throws Exception {
        DateTimeLisbon dateTime = DateTimeLisbon.instance(response.optString("data"));

        ContentValues values = new ContentValues();
        values.put("criador", response.optString("criador"));
        values.put("expl", response.optString("expl"));
        values.put("id", response.optInt("id"));
        values.put("lote", response.optString("lote"));
        values.put("total_animais_inicio", response.optInt("total_animais_inicio"));
        values.put("total_animais", response.optInt("total_animais"));
        // optDouble without a fallback yields NaN when peso_entrada is missing or not numeric.
        values.put("peso_entrada", response.optDouble("peso_entrada"));
        values.put("data", dateTime.str().dateTime());

        // Passed with a null where clause and a null delete date.
        return databaseHandle(values, null, dateTime, null);
    }
}
