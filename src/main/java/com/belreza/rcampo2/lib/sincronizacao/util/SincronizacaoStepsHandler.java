/*
 * Adapts StepsHandler to a SincronizacaoContador, turning step events into counter updates and
 * status messages for one table's synchronisation. The constructors fill in defaults in a chain:
 * the layout defaults to the table name, and the address to the configured web service address
 * plus /tabelas. When a counter is given, a listener is installed that starts it under the group
 * and key, sends the start message, sets the total, increments on each possible step and concludes
 * on finish. group, key and the messages are read when the events fire, so they must be set before
 * the steps run.
 */
package com.belreza.rcampo2.lib.sincronizacao.util;

import android.content.Context;

import com.belreza.rcampo2.account.Configuracao;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.lib.sincronizacao.SincronizacaoContador;
import com.belreza.rcampo2.lib.sincronizacao.core.SincronizacaoListener;
import com.belreza.rcampo2.lib.sincronizacao.core.StepsHandler;

public class SincronizacaoStepsHandler extends StepsHandler {

    protected SincronizacaoContador sincronizacaoContador;
    private String group, key, startMessage, progressMessage;

    public SincronizacaoStepsHandler(Context context, User user, String table, String layout, SincronizacaoContador sincronizacaoContador) {
        this(context, user, Configuracao.getWebServiceAddress(context) + "/tabelas", table, layout, sincronizacaoContador);
    }

    public SincronizacaoStepsHandler(Context context, User user, String table, SincronizacaoContador sincronizacaoContador) {
        this(context, user, table, table, sincronizacaoContador);
    }

    public SincronizacaoStepsHandler(Context context, User user, String address, String table, String layout, SincronizacaoContador sincronizacaoContador) {
        super(context, address, user, table, layout);
        this.sincronizacaoContador = sincronizacaoContador;
        if (sincronizacaoContador != null) {
            setSincronizacaoListener(new SincronizacaoListener() {
                @Override
                public void onTotal(int total) {
                    // A total of 0 sends no progress message.
                    SincronizacaoStepsHandler.this.sincronizacaoContador.setTotal(total);
                    if (total > 0 && progressMessage != null) {
                        SincronizacaoStepsHandler.this.sincronizacaoContador.sendDescription(progressMessage);
                    }
                }
                @Override
                public void onStart() {
                    // The counter is started only when both group and key were given through
                    // setGroupKey.
                    if (group != null && key != null) SincronizacaoStepsHandler.this.sincronizacaoContador.start(group, key);
                    if (startMessage != null) SincronizacaoStepsHandler.this.sincronizacaoContador.sendDescription(startMessage);
                }
                @Override
                public void onProgress(int acc, int total, boolean possivel) {
                    // Steps not flagged as possible pass without moving the counter.
                    if (possivel == true) SincronizacaoStepsHandler.this.sincronizacaoContador.increment();
                }
                @Override
                public void onFinish(boolean success) {
                    // conclude() runs whether or not the run succeeded.
                    SincronizacaoStepsHandler.this.sincronizacaoContador.conclude();
                }
            });
        }
    }

    public void setGroupKey(String group, String key) {
        this.group = group;
        this.key = key;
    }

    /**
     * The resource id is resolved through user.getString right away, so the text is fixed at call
     * time.
     */
    public void setStartMessage(int idString) {
        this.startMessage = user.getString(context, idString);
    }

    public void setProgressMessage(int idString) {
        this.progressMessage = user.getString(context, idString);
    }

}
