/*
 * Background task that gathers the photos for one record: local rows in dados_fotografias not yet
 * online, plus those returned by SincronizacaoFunctions.getFotografias for the same parameters.
 * The constructor normalises the parameters, doInBackground fills records, merging both sources
 * newest first by fotografia_data when both have rows, and onPostExecute sends records to the
 * handler as msg.obj. records stays null when neither source returns rows.
 */
package com.belreza.rcampo2.lib.sincronizacao;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

import java.util.Comparator;

public class RequestFotografias extends AsyncTask<String, String, Boolean> {

    private Context context;
    private User user;
    private Database database;
    private Record parametros;
    private Handler handler;

    /**
     * Null unless at least one source returned rows.
     */
    protected Records records;

    public RequestFotografias(Context context, User user, Record parametros, Handler handler) {
        this.context = context;
        this.user = user;
        this.database = user.getDatabase();
        this.parametros = parametros;
        this.handler = handler;
        // o acompanhamento das fotografias é efectuado por animal
        int tipo = parametros.getAsInt("tipo");
        String ref = this.parametros.getOpt("ref");
        if (tipo == 1000 || (ref != null && ref.equalsIgnoreCase("animal"))) {
            this.parametros.set("tipo", 1000);
            this.parametros.set("ref", "animal");
        }
    }

    // duplica as plicas para que o valor não altere a instrução SQL
    private static String escape(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // Returns early with records null, so onPostExecute still sends a message whose obj is
        // null.
        if (this.user == null || !this.user.isAuthenticated() || this.database == null)
            return Boolean.TRUE;

        // obter as fotografias pendentes de upload
        String criador = escape(this.parametros.getOpt("criador"));
        String expl = escape(this.parametros.getOpt("expl"));
        int tipo = this.parametros.getAsInt("tipo");
        String animal = escape(this.parametros.getOpt("animal"));
        String ref = escape(this.parametros.getOpt("ref"));
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ");
        sb.append("   *");
        sb.append(" FROM ");
        sb.append("   ").append("dados_fotografias");
        sb.append(" WHERE ");
        sb.append("   ").append("criador").append(" = '").append(criador).append("'");
        sb.append(" AND ").append("expl").append(" = '").append(expl).append("'");
        // tipo is an int, so it goes in unquoted.
        sb.append(" AND ").append("tipo").append(" = ").append(tipo);
        sb.append(" AND ").append("animal").append(" = '").append(animal).append("'");
        sb.append(" AND ").append("is_online").append(" = 0");
        sb.append(" AND ").append("ref").append(" = '").append(ref).append("'");
        sb.append(" ORDER BY ");
        sb.append("   ").append("data").append(" DESC");
        Records recordsDados = this.database.query(sb.toString());

        // obter as restantes fotografias
        SincronizacaoFunctions sincronizacaoFunctions = new SincronizacaoFunctions(this.context, this.user, this.handler);
        Records recordsAPI = sincronizacaoFunctions.getFotografias(this.parametros);

        // ordenar
        if (recordsDados != null && recordsDados.size() > 0 && recordsAPI != null && recordsAPI.size() > 0) {
            this.records = new Records();
            this.records.add(recordsDados);
            this.records.add(recordsAPI);
            this.records.sort(new Comparator<Record>() {
                public int compare(Record r1, Record r2) {
                    DateTimeLocal dt1 = r1.getAsDateTimeLocal("fotografia_data");
                    DateTimeLocal dt2 = r2.getAsDateTimeLocal("fotografia_data");
                    return dt2.compareTo(dt1);
                }
            });
        } else if (recordsDados != null && recordsDados.size() > 0) {
            this.records = recordsDados;
        } else if (recordsAPI != null && recordsAPI.size() > 0) {
            this.records = recordsAPI;
        }

        return Boolean.TRUE;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // onPostExecute runs on the UI thread, so the handler receives the result after the
        // background work ends.
        if (this.handler != null) {
            Message msg = this.handler.obtainMessage();
            msg.obj = this.records;
            this.handler.sendMessage(msg);
        }
    }
}
