/*
 * Downloads the latest contraste summary for each breeder and holding pair and stores it locally.
 * Each JSON record becomes one row keyed by criador and expl. The schedule and date fields are
 * copied as the received strings, without trimming or parsing. Records go to databaseHandle with
 * their date but no deletion date, so nothing in this handler marks a summary for removal.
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

/**
 * Recebe a informação do ultimo contraste das explorações com contraste. */
public class SumariosContraste extends SincronizacaoStepsHandler {

    /**
     * @param context contexto.
     * @param user objeto user atual.
     * @param sincronizacaoContador instancia de acumula sincronizacoes
     */
    public SumariosContraste(final Context context, final User user, final SincronizacaoContador sincronizacaoContador) {
        // Uses the criadores_ultimo_contraste and criador_ultimo_contraste names and, unlike the
        // stock handlers, sets no limit.
        super(context, user, "criadores_ultimo_contraste", "criador_ultimo_contraste", sincronizacaoContador);

        // Belongs to the breeders group rather than the parameters group used by the stock and
        // action type handlers.
        setGroupKey("grupo_criadores", "criadores_ultimo_contraste");
        setStartMessage(R.string.a_preparar_relatorios_de_contraste);
        setProgressMessage(R.string.a_atualizar_relatorios_de_contraste);
    }

    @Override
    public boolean onReceive(JSONObject jsonObject) throws Exception {
        String criador = jsonObject.optString("criador");
        String expl = jsonObject.optString("expl");
        // Only this date is parsed; data_acont, data_contraste, ultima_data and the other values
        // below are stored exactly as sent.
        DateTimeLisbon data = DateTimeLisbon.instance(jsonObject.optString("data"));

        ContentValues contentValues = new ContentValues();

        contentValues.put("criador", criador);
        contentValues.put("expl", expl);
        contentValues.put("data_acont", jsonObject.optString("data_acont"));
        contentValues.put("tipo_contraste", jsonObject.optString("tipo_contraste"));
        contentValues.put("amostra_momento", jsonObject.optString("amostra_momento"));
        contentValues.put("producao_momento", jsonObject.optString("producao_momento"));
        contentValues.put("data_contraste", jsonObject.optString("data_contraste"));
        contentValues.put("manha", jsonObject.optString("manha"));
        contentValues.put("manha_fim", jsonObject.optString("manha_fim"));
        contentValues.put("intermedio", jsonObject.optString("intermedio"));
        contentValues.put("intermedio_fim", jsonObject.optString("intermedio_fim"));
        contentValues.put("tarde", jsonObject.optString("tarde"));
        contentValues.put("tarde_fim", jsonObject.optString("tarde_fim"));
        contentValues.put("dia", jsonObject.optString("dia"));
        contentValues.put("dia_fim", jsonObject.optString("dia_fim"));
        contentValues.put("ultima_data", jsonObject.optString("ultima_data"));
        contentValues.put("proximo_momento", jsonObject.optString("proximo_momento"));
        contentValues.put("proxima_amostra", jsonObject.optString("proxima_amostra"));
        contentValues.put("data", data.str().dateTime());
        contentValues.put("timezone", data.toString());

        // A breeder and holding pair identifies the row. Quotes are doubled in both values, so
        // criador X'Y with expl 01 gives criador = 'X''Y' AND expl = '01'.
        String where = "criador = '" + criador.replace("'", "''") + "' AND expl = '" + expl.replace("'", "''") + "'";

        // null is passed as the deletion date, while the stock handlers read data_delete from each
        // record.
        return databaseHandle(contentValues, where, data, null);
    }
}
