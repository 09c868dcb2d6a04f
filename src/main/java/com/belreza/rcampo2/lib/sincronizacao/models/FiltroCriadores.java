/*
 * Receives the user's exploration restriction list into user_filtro_criadores, with one row per
 * criador and expl pair. Each record is mapped to id, criador, expl, date and timezone columns and
 * passed to databaseHandle with its data and data_delete dates, which decides how it is applied.
 * No field is validated here, so an empty criador or expl reaches databaseHandle unchanged.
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

public class FiltroCriadores extends SincronizacaoStepsHandler {

    public FiltroCriadores(Context context, User user, SincronizacaoContador sincronizacaoContador) {
        super(context, user, "user_filtro_criadores", sincronizacaoContador);
        setGroupKey("grupo_parametros", "receber_filtro_criadores");
        setStartMessage(R.string.a_preparar_restricao_de_exploracoes);
        setProgressMessage(R.string.a_atualizar_restricao_de_exploracoes);
    }

    @Override
    public boolean onReceive(JSONObject response) throws Exception {
        int id = response.optInt("id");
        String nif = response.optString("criador");
        String expl = response.optString("expl");

        DateTimeLisbon dateTime = DateTimeLisbon.instance(response.optString("data"));
        DateTimeLisbon dateTimeDelete = DateTimeLisbon.instance(response.optString("data_delete"));

        // Rows are matched by criador and expl only; the received id is written but plays no part
        // in finding the row.
        String where = "criador = " + DatabaseUtils.sqlEscapeString(nif) + " AND expl = " + DatabaseUtils.sqlEscapeString(expl);

        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("criador", nif);
        values.put("expl", expl);
        // The timezone column stores the full string form of the parsed date, next to the plain
        // date-time text.
        values.put("data", dateTime.str().dateTime());
        values.put("timezone", dateTime.toString());

        return databaseHandle(values, where, dateTime, dateTimeDelete);
    }
}
