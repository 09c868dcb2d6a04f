/*
 * Downloads semen stock locations and rebuilds the local ia_stock_localizacao table from them. No
 * stored sync date is used. onTotal empties the table once a non-negative total is known.
 * onReceive then turns each JSON record into a row with trimmed location fields and hands it to
 * databaseHandle. The wipe in onTotal runs before any record is handled, so it never removes rows
 * written by onReceive during the same run.
 */
package com.belreza.rcampo2.lib.sincronizacao.models;

import android.content.ContentValues;
import android.content.Context;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.lib.formulario.ui.PickResult;
import com.belreza.rcampo2.lib.sincronizacao.SincronizacaoContador;
import com.belreza.rcampo2.lib.sincronizacao.util.SincronizacaoStepsHandler;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLisbon;

import org.json.JSONObject;

/**
 * Recebe a localização do stock de sêmen no centro de inseminação.
 *
 * A sincronização de localização do semen é sempre completa: apaga toda a tabela local e insere todos os registos recebidos.
 *
 */
public class StockSemenLocalizacao extends SincronizacaoStepsHandler {

    /**
     * @param context contexto.
     * @param user objeto user atual.
     * @param sincronizacaoContador instancia de acumula sincronizacoes
     */
    public StockSemenLocalizacao(final Context context, final User user, final SincronizacaoContador sincronizacaoContador) {
        // Binds this handler to ia_stock_localizacao, the same table onTotal empties.
        super(context, user, "ia_stock_localizacao", sincronizacaoContador);

        setGroupKey("grupo_parametros", "receber_stock_semen");
        setStartMessage(R.string.a_preparar_localizacao_do_semen);
        setProgressMessage(R.string.a_atualizar_localizacao_do_semen);

        setLimit(1000);
    }

    /**
     * The table argument is ignored and the date is built from null instead of a stored value, so
     * no previous sync date is applied.
     */
    @Override
    public DateTimeLisbon getDataUltimaSincronizacao(String tabela) {
        // sem receber desde
        return DateTimeLisbon.instance(null);
    }

    @Override
    public void onTotal(int total) {
        super.onTotal(total);

        // apagar todo o stock de localizacao porque a sincronizacao de localizacao do stock e sempre completa
        if (total >= 0) {
            // A negative total skips the wipe and keeps the current locations. A total of zero
            // still empties the table.
            database.delete("ia_stock_localizacao", null);
        }
    }

    @Override
    public boolean onReceive(JSONObject jsonObject) throws Exception {
        // When a key is missing, optInt yields 0 and optString an empty string, so absent
        // identifiers become 0 or empty in both the row and the filter.
        int stockId = jsonObject.optInt("stock_id");
        int touroId = jsonObject.optInt("touro_id");
        String sia = jsonObject.optString("sia");
        int sexado = jsonObject.optInt("sexado");
        String sexado_nome = PickResult.getSexadoNome(context, sexado);

        DateTimeLisbon data = DateTimeLisbon.instance(jsonObject.optString("data"));
        DateTimeLisbon delete = DateTimeLisbon.instance(jsonObject.optString("data_delete"));

        // Stock, SIA and sexado together identify the row. Single quotes in the SIA are doubled,
        // so O'B becomes the single literal 'O''B'. The two integers are concatenated as they are.
        String where = "stock_id = " + stockId + " AND sia = '" + sia.replace("'", "''") + "' AND sexado = " + sexado;

        ContentValues contentValues = new ContentValues();

        contentValues.put("stock_id", stockId);
        contentValues.put("touro_id", touroId);
        contentValues.put("sia", sia);
        contentValues.put("sexado", sexado);
        contentValues.put("sexado_nome", sexado_nome);
        contentValues.put("contentor", jsonObject.optString("contentor").trim());
        contentValues.put("andar", jsonObject.optString("andar").trim());
        contentValues.put("canister", jsonObject.optString("canister").trim());
        contentValues.put("cor", jsonObject.optString("cor").trim());
        contentValues.put("tamanho", jsonObject.optString("tamanho").trim());
        contentValues.put("visotubo", jsonObject.optString("visotubo").trim());
        // The received quantity is stored both as the current and as the initial quantity.
        contentValues.put("quantidade", jsonObject.optString("quantidade"));
        contentValues.put("quantidade_inicial", jsonObject.optString("quantidade"));
        contentValues.put("data", data.str().dateTime());
        contentValues.put("timezone", data.toString());

        // The row, its filter and both dates go to databaseHandle, and its boolean result is
        // returned for this record.
        return databaseHandle(contentValues, where, data, delete);
    }
}
