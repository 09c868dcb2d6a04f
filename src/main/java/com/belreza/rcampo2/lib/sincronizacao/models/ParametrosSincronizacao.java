/*
 * Keeps the server's synchronisation settings in parametros_sinc. onTotal clears the table when a
 * total is reported, and onReceive converts each JSON object into column values for
 * databaseHandle.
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

public class ParametrosSincronizacao extends SincronizacaoStepsHandler {

    public ParametrosSincronizacao(Context context, User user, SincronizacaoContador contador){
        super(context, user, "parametros_sinc", contador);
        setGroupKey("grupo_parametros", "receber_parametros_sincronizacao");
        setStartMessage(R.string.a_preparar_definicoes_de_sincronizacao);
        setProgressMessage(R.string.a_atualizar_definicoes_de_sincronizacao);
    }

    @Override
    public void onTotal(int total){
        super.onTotal(total);

        // A total of zero or more deletes every row with no condition; a negative total leaves the
        // table untouched.
        if(total >= 0)
            database.delete("parametros_sinc", null);
    }

    @Override
    public boolean onReceive(JSONObject jsonObject) throws Exception {
        DateTimeLisbon d = DateTimeLisbon.instance(jsonObject.optString("data"));

        ContentValues map = new ContentValues();
        // proj, enti, title, ordem and label are trimmed, so " A1 " stores "A1", while nome and
        // tipo are stored exactly as sent.
        map.put("proj", jsonObject.optString("proj").trim());
        map.put("enti", jsonObject.optString("enti").trim());
        map.put("title", jsonObject.optString("title").trim());
        map.put("ordem", jsonObject.optString("ordem").trim());
        map.put("label", jsonObject.optString("label").trim());
        map.put("nome", jsonObject.optString("nome"));
        map.put("tipo", jsonObject.optString("tipo"));
        map.put("data", d.str().dateTime());
        map.put("timezone", d.toString());

        // No match condition and no deletion date are passed, and data_delete is never read for
        // these records.
        return databaseHandle(map, null, d, null);
    }

}
