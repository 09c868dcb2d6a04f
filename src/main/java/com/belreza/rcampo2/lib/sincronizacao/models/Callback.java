/*
 * Runs the closing step of a synchronisation: it groups criadores locally, sends the callback
 * request, and stores the server's last synchronisation time and talao code on the user. receive
 * replaces the normal step flow and drives the progress callbacks itself, reporting one unit of
 * work.
 */
package com.belreza.rcampo2.lib.sincronizacao.models;

import android.content.Context;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.lib.criadores.agrupar.Agrupar;
import com.belreza.rcampo2.lib.sincronizacao.SincronizacaoContador;
import com.belreza.rcampo2.lib.sincronizacao.util.SincronizacaoStepsHandler;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLisbon;

import org.json.JSONObject;

public class Callback extends SincronizacaoStepsHandler {

    public Callback(Context context, User user, SincronizacaoContador contador) {
        super(context, user, "callback", contador);
        setGroupKey("grupo_parametros", "callback");
        setStartMessage(R.string.a_preparar_conclusao_da_sincronizacao);

        setTimeout(1);
    }

    @Override
    public boolean receive() {
        setProgressMessage(R.string.a_agrupar_criadores);
        // Agrupar criadores
        Agrupar agrupar = new Agrupar(user);
        agrupar.agrupar();

        setProgressMessage(R.string.a_concluir_sincronizacao);
        onStart();
        onTotal(1);

        // enviar pedido ao servidor / timeout
        submit();

        // Any failure while reading or handling the callback response is swallowed and leaves
        // imported false, so the step reports failure instead of throwing.
        boolean imported = false;
        try {
            JSONObject object = toJSONObject("callback");
            imported = onReceive(object);
        } catch (Exception e) {
        }

        onProgress(1, imported ? 1 : 0, imported);
        onFinish(imported);
        return imported;
    }

    @Override
    public boolean onReceive(JSONObject object) throws Exception {
        if (object == null) {
            return false;
        }

        // Both user values are set even when the response lacks a usable date; only the return
        // value reflects that.
        DateTimeLisbon ultima_sincronizacao = DateTimeLisbon.instance(object.optString("0"));
        user.setUltimaSincronizacao(ultima_sincronizacao);

        String talao_codigo = object.optString("ia_talao_ultimo_codigo");
        user.setTalaoCodigo(talao_codigo);

        return ultima_sincronizacao.hasDateTime();
    }
}
