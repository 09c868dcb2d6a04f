/*
 * Mirrors the inseminator's semen stock from the server into ia_stock. Each row is matched by bull
 * id or by sia depending on the user's project, always limited to rows flagged as not from the
 * market and belonging to the inseminator. It is then written or deleted through databaseHandle
 * using its data and data_delete dates. Every sync cycle of this step reads one shared mark.
 */
package com.belreza.rcampo2.lib.sincronizacao.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.lib.formulario.ui.PickResult;
import com.belreza.rcampo2.lib.sincronizacao.SincronizacaoContador;
import com.belreza.rcampo2.lib.sincronizacao.util.SincronizacaoStepsHandler;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLisbon;

import org.json.JSONObject;

public class StockSemenInseminador extends SincronizacaoStepsHandler {

    public StockSemenInseminador(Context context, User user, SincronizacaoContador sincronizacaoContador) {
        super(context, user, "ia_stock", sincronizacaoContador);
        setGroupKey("grupo_parametros", "receber_stock_semen");
        setStartMessage(R.string.a_preparar_semen_do_subcentro);
        setProgressMessage(R.string.a_atualizar_semen_do_subcentro);
        setLimit(1000);
    }

    @Override
    public DateTimeLisbon getDataUltimaSincronizacao(String cycle) {
        //as várias verificações usam o mesmo valor
        return super.getDataUltimaSincronizacao("ia_stock");
    }

    @Override
    public boolean onReceive(JSONObject json) throws Exception {
        // optInt gives 0 for a missing touro_id, which fails the > 0 test below.
        int touro_id = json.optInt("touro_id");
        String sia = json.optString("sia");
        int sexado = json.optInt("sexado");
        String where;
        // Project ia matches by touro_id and project genpro by a non-empty sia, with ia tried
        // first; a row usable by neither, e.g. an ia user with touro_id 0, is rejected with false.
        // sexado is quoted and compared as text.
        if (user.isProject("ia") && touro_id > 0) {
            where = "touro_id = " + touro_id + " AND sexado = '" + sexado + "' AND do_mercado = 0 AND do_inseminador = 1";
        } else if (user.isProject("genpro") && sia != null && !sia.isEmpty()) {
            where = "sia = " + DatabaseUtils.sqlEscapeString(sia) + " AND sexado = '" + sexado + "' AND do_mercado = 0 AND do_inseminador = 1";
        } else {
            return false;
        }
        // The readable name for the sexado code is resolved here and stored next to the code.
        String sexadoNome = PickResult.getSexadoNome(context, sexado);
        DateTimeLisbon data = DateTimeLisbon.instance(json.optString("data"));
        DateTimeLisbon dataEliminado = DateTimeLisbon.instance(json.optString("data_delete"));
        ContentValues values = new ContentValues();
        // do_mercado 0 and do_inseminador 1 are written so that inserted rows satisfy the same
        // filter used to find them again.
        values.put("do_mercado", 0);
        values.put("do_inseminador", 1);
        values.put("touro_id", touro_id);
        values.put("sia", sia);
        values.put("sexado", sexado);
        values.put("sexado_nome", sexadoNome);
        // id_especie defaults to 1 when absent.
        values.put("id_especie", json.optInt("id_especie", 1));
        values.put("n_raca", json.optString("n_raca"));
        values.put("nome", json.optString("nome"));
        values.put("nome_normalizado", TextUtil.normalize(json.optString("nome")));
        values.put("nick", json.optString("nick"));
        values.put("nick_normalizado", TextUtil.normalize(json.optString("nick")));
        values.put("quantidade", json.optString("quantidade"));
        values.put("preco", json.optString("preco"));
        values.put("iva", json.optString("iva"));
        values.put("data_inicio", json.optString("data_inicio"));
        values.put("data_fim", json.optString("data_fim"));
        values.put("data", data.str().dateTime());
        values.put("timezone", data.toString());
        values.put("sellavia_nartigo", json.optString("sellavia_nartigo"));
        // ativo defaults to -1, so a missing field stores true and only an explicit 0 stores
        // false; semen_lusogenes defaults to 0 instead, storing false when missing.
        values.put("ativo", json.optInt("ativo", -1) != 0);
        values.put("empresa", json.optInt("empresa", 0));
        values.put("semen_lusogenes", json.optInt("semen_lusogenes", 0) != 0);

        return databaseHandle(values, where, data, dataEliminado);
    }
}
