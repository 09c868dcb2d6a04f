/*
 * Replaces the local action types with those received from the server. onTotal empties the table
 * once a non-negative total is known. onReceive then builds one row per JSON record, keyed by the
 * server id in _id, with a trimmed title, an upper-cased type, optional age limits and every
 * custom field slot up to Formulario.FORMULARIO_MAXIMO_CAMPOS.
 */
package com.belreza.rcampo2.lib.sincronizacao.models;

import android.content.ContentValues;
import android.content.Context;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.lib.sincronizacao.SincronizacaoContador;
import com.belreza.rcampo2.lib.sincronizacao.util.SincronizacaoStepsHandler;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLisbon;

import org.json.JSONObject;

/**
 * Recebe os tipos de acão para este user.
 *
 * */
public class TiposAccao extends SincronizacaoStepsHandler {

    /**
     * @param context contexto.
     * @param user objeto user atual.
     * @param sincronizacaoContador instancia de acumula sincronizacoes
     */
    public TiposAccao(final Context context, final User user, final SincronizacaoContador sincronizacaoContador) {
        // Passes the parametros_user and parametros names. The tableName emptied in onTotal comes
        // from the base class.
        super(context, user, "parametros_user", "parametros", sincronizacaoContador);

        setGroupKey("grupo_parametros", "receber_tipo_parametros");
        setStartMessage(R.string.a_preparar_tipos_de_acao);
        setProgressMessage(R.string.a_atualizar_tipos_de_acao);
    }

    @Override
    public void onTotal(int total) {
        super.onTotal(total);

        // apaga a tabela de tipos de acao
        if (total >= 0) {
            // Only a total of zero or more clears the table. A negative total leaves the existing
            // action types in place.
            database.delete(tableName, null);
        }
    }

    @Override
    public boolean onReceive(JSONObject jsonObject) throws Exception {
        DateTimeLisbon data = DateTimeLisbon.instance(jsonObject.optString("data"));

        // TextUtil.toInteger gets null as its fallback, so an absent or unconverted age limit can
        // be stored as NULL rather than 0.
        Integer idadeMinima = TextUtil.toInteger(jsonObject.optString("idade_min"), null);
        Integer idadeMaxima = TextUtil.toInteger(jsonObject.optString("idade_max"), null);

        ContentValues contentValues = new ContentValues();

        // A missing id becomes 0 through optInt.
        contentValues.put("_id", jsonObject.optInt("id"));
        contentValues.put("titulo", jsonObject.optString("titulo").trim());
        // The type is upper-cased and then trimmed, so " ia " is stored as "IA".
        contentValues.put("tipo", jsonObject.optString("tipo").toUpperCase().trim());
        contentValues.put("tabs", jsonObject.optString("tabs"));
        contentValues.put("pode_eliminar", jsonObject.optString("pode_eliminar"));
        contentValues.put("tab_inicial", jsonObject.optString("tab_inicial"));
        contentValues.put("animal_sexo", jsonObject.optString("animal_sexo"));
        // Missing intervals default to 0 days before and 1 day after.
        contentValues.put("intervalo_dias_antes", jsonObject.optInt("intervalo_dias_antes", 0));
        contentValues.put("intervalo_dias_depois", jsonObject.optInt("intervalo_dias_depois", 1));
        contentValues.put("idade_campo", jsonObject.optString("idade_campo"));
        contentValues.put("idade_min", idadeMinima);
        contentValues.put("idade_max", idadeMaxima);
        contentValues.put("user", jsonObject.optString("user"));
        contentValues.put("data", data.str().dateTime());
        contentValues.put("timezone", data.toString());
        contentValues.put("especies", jsonObject.optString("especies"));

        // todos os campos personalizados
        for (int i=1; i<= Formulario.FORMULARIO_MAXIMO_CAMPOS; i++) {
            // Server keys tcampo1, tcampo2 and so on map to columns campo1, campo2. A slot the
            // server omits is stored as an empty string.
            contentValues.put("campo" + i, jsonObject.optString("tcampo" + i));
        }

        // No filter and no deletion date are given; the row carries its own _id.
        return databaseHandle(contentValues, null, data, null);
    }
}
