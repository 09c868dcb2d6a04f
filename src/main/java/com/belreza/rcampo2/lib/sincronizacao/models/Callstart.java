/*
 * Opens a synchronisation by sending the callstart request and checking the server's confirmation;
 * receive drives the progress callbacks itself as one unit of work.
 */
package com.belreza.rcampo2.lib.sincronizacao.models;

import android.content.Context;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.lib.sincronizacao.SincronizacaoContador;
import com.belreza.rcampo2.lib.sincronizacao.util.SincronizacaoStepsHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public class Callstart extends SincronizacaoStepsHandler {

    public Callstart(Context context, User user, SincronizacaoContador contador) {
        super(context, user, "callstart", contador);
        setGroupKey("grupo_enviar_dados", "callstart");
        setStartMessage(R.string.a_iniciar_sincronizacao);
        setProgressMessage(R.string.a_preparar_sincronizacao);

        setTimeout(1);
    }

    @Override
    public boolean receive() {
        onStart();

        onTotal(1);
        submit();

        // A missing or empty callstart array, or any other exception, leaves ok false.
        boolean ok = false;
        try {
            JSONArray array = toJSONArray("callstart");
            ok = onReceive(array.getJSONObject(0));
        } catch (Exception e) {
        }

        onProgress(1, ok ? 1 : 0, ok);
        onFinish(ok);

        return ok;
    }

    @Override
    public boolean onReceive(JSONObject object) throws Exception {
        // Succeeds only when the first array element has callstart set to true; a missing key
        // counts as false.
        return object != null && object.optBoolean("callstart", false);
    }
}
