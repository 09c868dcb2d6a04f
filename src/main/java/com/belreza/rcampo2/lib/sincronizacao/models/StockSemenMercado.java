/*
 * Downloads market semen records and stores them marked as market stock and not inseminator stock.
 * The last sync date is always read and written under the ia_stock_mercado key, whatever table
 * name the base class passes. Each record is matched by bull id for users of the ia project and by
 * SIA for everyone else; records lacking that key are skipped. The quantity is never taken from
 * the server.
 */
package com.belreza.rcampo2.lib.sincronizacao.models;

import android.content.ContentValues;
import android.content.Context;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.lib.sincronizacao.SincronizacaoContador;
import com.belreza.rcampo2.lib.sincronizacao.util.SincronizacaoStepsHandler;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLisbon;

import org.json.JSONObject;

/**
 * Recebe semen do mercado desde uma specifica data de sincronizacao.
 *
 * A sincronização é feita incluindo o id do touro ou o sia do touro.
 */
public class StockSemenMercado extends SincronizacaoStepsHandler {

    /**
     * @param context              contexto.
     * @param user                 objeto user atual.
     * @param sincronizacaoContador instancia de acumula sincronizacoes
     */
    public StockSemenMercado(final Context context, final User user, final SincronizacaoContador sincronizacaoContador) {
        super(context, user, "ia_stock_mercado", "ia_stock", sincronizacaoContador);

        setGroupKey("grupo_parametros", "receber_stock_semen");
        setStartMessage(R.string.a_preparar_semen_do_mercado);
        setProgressMessage(R.string.a_atualizar_semen_do_mercado);

        setLimit(1000);
    }

    /**
     * The requested table is ignored so this date is kept under ia_stock_mercado. The setter below
     * uses the same key, so the date read is the one previously written here.
     */
    @Override
    public DateTimeLisbon getDataUltimaSincronizacao(String tabela) {
        // usar sempre o nome da tabela de sincronizacao ia_stock_mercado
        return super.getDataUltimaSincronizacao("ia_stock_mercado");
    }

    @Override
    public void setDataUltimaSincronizacao(String tabela, DateTimeLisbon data) {
        // usar sempre o nome da tabela de sincronizacao ia_stock_mercado
        super.setDataUltimaSincronizacao("ia_stock_mercado", data);
    }

    @Override
    public boolean onReceive(JSONObject jsonObject) throws Exception {
        int touroId = jsonObject.optInt("touro_id");
        String sia = jsonObject.optString("sia");
        String where;

        // For example, an ia user receiving touro_id 12 filters on touro_id = 12, and a non-ia
        // user receiving SIA PT1'A filters on sia = 'PT1''A'. An ia user with touro_id 0, or a
        // non-ia user with an empty SIA, falls to the else branch even when the other key is
        // present.
        if (user.isProject("ia") && touroId > 0) {
            where = "touro_id = " + touroId + " AND do_mercado = 1 AND do_inseminador = 0";
        } else if (!user.isProject("ia") && sia != null && !sia.isEmpty()) {
            where = "sia = '" + sia.replace("'", "''") + "' AND do_mercado = 1 AND do_inseminador = 0";
        } else {
            // Returning false here writes nothing for this record.
            return false;
        }

        DateTimeLisbon data = DateTimeLisbon.instance(jsonObject.optString("data"));
        DateTimeLisbon delete = DateTimeLisbon.instance(jsonObject.optString("data_delete"));

        ContentValues contentValues = new ContentValues();

        // These flags match the filter above, so a matched row keeps do_mercado 1 and
        // do_inseminador 0. Inseminator rows for the same bull or SIA are never selected by the
        // filter.
        contentValues.put("do_inseminador", 0);
        contentValues.put("do_mercado", 1);
        contentValues.put("touro_id", touroId);
        contentValues.put("sia", sia);
        // A missing species defaults to 1.
        contentValues.put("id_especie", jsonObject.optInt("id_especie", 1));
        contentValues.put("n_raca", jsonObject.optString("n_raca"));
        contentValues.put("nick", jsonObject.optString("nick"));
        contentValues.put("nick_normalizado", TextUtil.normalize(jsonObject.optString("nick")));
        contentValues.put("nome", jsonObject.optString("nome"));
        contentValues.put("nome_normalizado", TextUtil.normalize(jsonObject.optString("nome")));
        // The quantity is always 0, whatever the server sends.
        contentValues.put("quantidade", 0); // nao guardar a quantidade disponivel no stock
        contentValues.put("data", data.str().dateTime());
        contentValues.put("timezone", data.toString());
        contentValues.put("sellavia_nartigo", jsonObject.optString("sellavia_nartigo"));
        // A missing ativo gives -1, which is not 0, so the record counts as active; only an
        // explicit 0 makes it inactive. semen_lusogenes instead defaults to 0 and so to false.
        contentValues.put("ativo", jsonObject.optInt("ativo", -1) != 0);
        contentValues.put("empresa", jsonObject.optInt("empresa", 0));
        contentValues.put("semen_lusogenes", jsonObject.optInt("semen_lusogenes", 0) != 0);

        // Unlike the location sync, this handler has no table wipe. Each record goes through
        // databaseHandle with its own filter and deletion date.
        return databaseHandle(contentValues, where, data, delete);
    }
}
