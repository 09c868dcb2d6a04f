/*
 * Stores the server's animal identification formats in parametros_formulario_animal. onReceive
 * normalises each JSON object into fixed columns and passes them to the superclass's
 * databaseHandle, together with an id-based condition and the record and deletion dates.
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

public class ParametrosIdentificacaoAnimal extends SincronizacaoStepsHandler {

    public ParametrosIdentificacaoAnimal(Context context, User user, SincronizacaoContador contador){
        super(context, user, "parametros_formulario_animal", contador);
        setGroupKey("grupo_parametros", "receber_parametros_formulario_animal");
        setStartMessage(R.string.a_preparar_formatos_de_identificacao_animal);
        setProgressMessage(R.string.a_atualizar_formatos_de_identificacao_animal);
    }

    @Override
    public boolean onReceive(JSONObject jsonObject) throws Exception {
        int id = jsonObject.optInt("id");
        // optInt yields 0 when id is missing, so the condition becomes "id = 0".
        String w    = "id = " + id;
        DateTimeLisbon d  = DateTimeLisbon.instance(jsonObject.optString("data"));
        DateTimeLisbon dd = DateTimeLisbon.instance(jsonObject.optString("data_delete"));

        String enti  = jsonObject.optString("enti");
        String proj  = jsonObject.optString("proj");
        String tipoc = jsonObject.optString("tipo_campo");

        ContentValues cv = new ContentValues();
        cv.put("id", id);
        // A blank entity or project falls back to "t", and other values are trimmed; for example,
        // enti "  " stores "t" while proj " 12 " stores "12". A blank tipo_campo stores an empty
        // string instead.
        cv.put("enti", enti == null || enti.trim().isEmpty() ? "t" : enti.trim());
        cv.put("proj", proj == null || proj.trim().isEmpty() ? "t" : proj.trim());
        cv.put("tipo", jsonObject.optString("tipo"));
        cv.put("tipo_campo", tipoc == null || tipoc.trim().isEmpty() ? "" : tipoc.trim());
        cv.put("value", jsonObject.optString("value"));
        // The record date is kept twice: formatted by str().dateTime() in data, and as the
        // DateTimeLisbon's own string form in timezone.
        cv.put("data", d.str().dateTime());
        cv.put("timezone", d.toString());

        return databaseHandle(cv, w, d, dd);
    }

}
