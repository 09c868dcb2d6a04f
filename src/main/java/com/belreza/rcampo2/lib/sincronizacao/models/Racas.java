/*
 * Replaces the local racas table with the server's breed list and then refreshes the user's
 * species and default breed. The table is cleared once a total is reported, and each row is stored
 * with normalized species and breed names next to the originals.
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

public class Racas extends SincronizacaoStepsHandler {

    public Racas(Context context, User user, SincronizacaoContador sincronizacaoContador) {
        super(context, user, "racas", sincronizacaoContador);
        setGroupKey("grupo_parametros", "receber_racas");
        setStartMessage(R.string.a_preparar_lista_de_racas);
        setProgressMessage(R.string.a_atualizar_lista_de_racas);
    }

    @Override
    public void onTotal(int total) {
        super.onTotal(total);
        // A total of zero also clears the table, leaving an empty breed list; a negative total
        // keeps it.
        if (total >= 0) {
            database.delete("racas", null);
        }
    }

    @Override
    public boolean onReceive(JSONObject json) throws Exception {
        DateTimeLisbon data = DateTimeLisbon.instance(json.optString("data"));
        ContentValues values = new ContentValues();
        values.put("id", json.optInt("id"));
        values.put("id_especie", json.optInt("id_especie"));
        values.put("especie", json.optString("especie"));
        // TextUtil.normalize copies are stored beside the original text so lookups can match on
        // the normalized form.
        values.put("especie_normalizado", TextUtil.normalize(json.optString("especie")));
        values.put("n_raca", json.optString("n_raca"));
        values.put("raca", json.optString("raca"));
        values.put("raca_normalizado", TextUtil.normalize(json.optString("raca")));
        // entidade_default is true only when the field is exactly 1; a missing field reads as 0
        // and stores false.
        values.put("entidade_default", json.optInt("entidade_default") == 1);
        values.put("data", data.str().dateTime());
        values.put("timezone", data.toString());
        return databaseHandle(values, null, data, null);
    }

    @Override
    public void onFinish(boolean transferred) {
        super.onFinish(transferred);
        // getEspecies(true) runs after the base finish and before setEspecieRacaDefault, so the
        // default is set once the species are reloaded.
        user.getEspecies(true);
        user.setEspecieRacaDefault();
    }
}
