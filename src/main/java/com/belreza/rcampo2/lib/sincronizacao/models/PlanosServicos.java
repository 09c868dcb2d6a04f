/*
 * Keeps the planos_servico table in step with the server, one row per server id. On construction,
 * tipo 619 rows whose event date falls in an earlier year than the current one are purged. Each
 * received row is then either written in full or, when it carries a deletion date, passed on with
 * no values so databaseHandle can act on the id alone.
 */
package com.belreza.rcampo2.lib.sincronizacao.models;

import android.content.ContentValues;
import android.content.Context;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.lib.sincronizacao.SincronizacaoContador;
import com.belreza.rcampo2.lib.sincronizacao.util.SincronizacaoStepsHandler;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLisbon;

import org.json.JSONObject;

public class PlanosServicos extends SincronizacaoStepsHandler {

    public PlanosServicos(Context context, User user, SincronizacaoContador sincronizacaoContador) {
        super(context, user, "planos_servico", sincronizacaoContador);
        setGroupKey("grupo_parametros", "receber_planos_servicos");
        setStartMessage(R.string.a_verificar_servicos);
        setProgressMessage(R.string.a_atualizar_servicos);
        int ano = DateTimeLisbon.instance().year();
        // STRFTIME gives the year of data_acont as text, cast to a number for comparison with the
        // current year; a value SQLite cannot parse yields NULL, so the comparison is not true and
        // that row is kept.
        database.query("DELETE FROM planos_servico WHERE tipo = 619 AND CAST(STRFTIME('%Y', data_acont) AS INTEGER) < " + ano);
    }

    @Override
    public boolean onReceive(JSONObject json) throws Exception {
        // The server id is the match key; optInt yields 0 when it is absent, so every row without
        // an id shares id 0.
        String where = "id = " + json.optInt("id");
        DateTimeLisbon dataAtualizado = DateTimeLisbon.instance(json.optString("data"));
        DateTimeLisbon dataEliminado = DateTimeLisbon.instance(json.optString("data_delete"));
        if (dataEliminado == null || !dataEliminado.hasDateTime()) {
            ContentValues values = new ContentValues();
            values.put("id", json.optInt("id"));
            values.put("criador", json.optString("criador"));
            values.put("expl", json.optString("expl"));
            values.put("tipo", json.optInt("tipo"));
            values.put("data_acont", json.optString("data_acont"));
            for (int i = 1; i <= Formulario.FORMULARIO_MAXIMO_CAMPOS; i++) {
                String campo = "campo" + i;
                values.put(campo, json.optString(campo));
            }
            values.put("user", json.optString("user"));
            values.put("data", json.optString("data"));
            // timezone comes from parsing data again, the same source as dataAtualizado.
            values.put("timezone", DateTimeLisbon.instance(json.optString("data")).toString());
            return databaseHandle(values, where, dataAtualizado, dataEliminado);
        }
        return databaseHandle(null, where, dataAtualizado, dataEliminado);
    }
}
