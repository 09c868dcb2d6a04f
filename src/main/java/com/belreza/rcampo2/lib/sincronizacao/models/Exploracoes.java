/*
 * Receives exploration records into the local criadores table, with a limit of 1000, and keeps
 * each new row's animal total consistent with planos. Each record is validated and mapped in
 * onReceive and written through databaseHandle. On insert, the OnDatabaseHandle hook fills
 * total_animais and the efetivo dates from planos. A record with a delete date also has its planos
 * rows removed. For the genpro project, receive first makes sure a temporary placeholder
 * exploration exists.
 */
package com.belreza.rcampo2.lib.sincronizacao.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.criadores.Exploracao;
import com.belreza.rcampo2.lib.sincronizacao.SincronizacaoContador;
import com.belreza.rcampo2.lib.sincronizacao.core.StepsHandler;
import com.belreza.rcampo2.lib.sincronizacao.util.SincronizacaoStepsHandler;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLisbon;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;
import com.belreza.rcampo2.lib.util.log.Logger;

import org.json.JSONObject;

public class Exploracoes extends SincronizacaoStepsHandler {

    /**
     * Counts the records that databaseHandle accepted during this run.
     */
    private int changed;

    public Exploracoes(Context context, User user, SincronizacaoContador sincronizacaoContador) {
        super(context, user, "criadores_user", "criadores", sincronizacaoContador);
        changed = 0;

        setGroupKey("grupo_criadores", "receber_criadores");
        setStartMessage(R.string.a_preparar_exploracoes);
        setProgressMessage(R.string.a_atualizar_exploracoes);
        setLimit(1000);

        setOnDatabaseHandle(new StepsHandler.OnDatabaseHandle() {
            @Override
            public boolean onInsert(String table, ContentValues values) {
                // Before a new exploration row is inserted, its totals are computed from planos:
                // tipo 1000 animals whose data_saida is null are summed, and the latest plan date
                // is taken.
                Record resultPlano = database.simple("SELECT SUM(data_saida IS NULL) AS total, MAX(data) AS data FROM planos WHERE criador = " + DatabaseUtils.sqlEscapeString(String.valueOf(values.getAsString("nif"))) + " AND expl = " + DatabaseUtils.sqlEscapeString(String.valueOf(values.getAsString("expl"))) + " AND tipo = 1000");
                // When the query yields no record, the row starts with 0 animals and the zero date
                // string in both efetivo_data columns.
                int total = resultPlano != null && resultPlano.size() > 0 ? resultPlano.getAsInt("total") : 0;
                String data = resultPlano != null && resultPlano.size() > 0 ? resultPlano.get("data") : "0000-00-00 00:00:00";
                values.put("total_animais", total);
                values.put("efetivo_data", data);
                values.put("efetivo_data_verificado", data);
                return true;
            }

            // Updates and deletes return true and leave the values untouched.
            @Override
            public boolean onUpdate(String table, String where, ContentValues values) {
                return true;
            }

            @Override
            public boolean onDelete(String table, String where) {
                return true;
            }
        });
    }

    @Override
    public boolean receive() {
        // For genpro, a placeholder exploration with a fixed nif and expl is created when absent,
        // stamped with the local time and the current username.
        if (user.isProject("genpro")) {
            Record registo = database.simple("SELECT * FROM criadores WHERE nif = 'SNIF-TEMP' AND expl = 'SEXPL-TEMP' LIMIT 1");
            // The placeholder is inserted only when the lookup returns an empty record, not when
            // it returns null.
            if (registo != null && registo.size() == 0) {
                DateTimeLocal dateTime = DateTimeLocal.instance();
                ContentValues values = new ContentValues();
                values.put("nif", "SNIF-TEMP");
                values.put("expl", "SEXPL-TEMP");
                values.put("nome", context.getString(R.string.temporaria));
                values.put("nome_normalizado", TextUtil.normalize(values.getAsString("nome")));
                values.put("user", user.getUsername());
                values.put("data", dateTime.str().dateTime());
                values.put("timezone", dateTime.toString());
                values.put("todas", 0);
                database.insert("criadores", values);
            }
        }
        // Normal receiving follows for every project.
        return super.receive();
    }

    @Override
    public void setDataUltimaSincronizacao(String receive, DateTimeLisbon dateTimeLisbonLastTotalRequest) {
        // Passes the handler's own dateTimeLisbonLastTotalRequest field to the base, not the
        // supplied argument.
        super.setDataUltimaSincronizacao(receive, this.dateTimeLisbonLastTotalRequest);
    }

    @Override
    public boolean onReceive(JSONObject response) throws Exception {
        String nif = response.optString("nif");
        String expl = response.optString("expl");
        // Records with an empty or todas nif or expl are rejected after logging only a message,
        // without the JSON.
        if (nif.isEmpty() || nif.equalsIgnoreCase("todas")) {
            Logger.me(getClass(), "onReceive", "nif invalido");
            return false;
        }

        if (expl.isEmpty() || expl.equalsIgnoreCase("todas")) {
            Logger.me(getClass(), "onReceive", "expl todas invalido");
            return false;
        }

        String nome = response.optString("nome");
        // A missing name is replaced by a label built from nif and expl.
        if (nome.isEmpty()) {
            nome = Exploracao.getNifMarcaExtras(context, nif, expl);
        }

        DateTimeLisbon dateTime = DateTimeLisbon.instance(response.optString("data"));
        DateTimeLisbon dateTimeDelete = DateTimeLisbon.instance(response.optString("data_delete"));

        String where = "nif = " + DatabaseUtils.sqlEscapeString(nif) + " AND expl = " + DatabaseUtils.sqlEscapeString(expl);

        ContentValues values = new ContentValues();
        values.put("nif", nif);
        values.put("expl", expl);
        values.put("nome", nome);
        values.put("nome_normalizado", TextUtil.normalize(nome));
        values.put("morada", response.optString("morada"));
        values.put("cod_postal", response.optString("cod_postal"));
        values.put("telm", response.optString("telm"));
        values.put("email", response.optString("email"));
        values.put("lat", response.optString("lat"));
        values.put("long", response.optString("long"));
        values.put("obs", response.optString("obs"));
        values.put("enti", response.optString("enti"));
        values.put("tipo_registo_producao", response.optInt("tipo_registo_producao"));
        values.put("tipo_registo_producao_momento", response.optInt("tipo_registo_producao_momento"));
        values.put("tipo_registo_amostra", response.optInt("tipo_registo_amostra"));
        values.put("data_contraste", response.optString("data_contraste"));
        values.put("tipo_contraste", response.optInt("tipo_contraste"));
        values.put("tipo_contraste_data", response.optString("tipo_contraste_data"));
        values.put("unidade_medida", response.optInt("unidade_medida"));
        values.put("iduser_contrastador", response.optInt("iduser_contrastador"));
        values.put("momentos_recolha", response.optInt("momentos_recolha"));
        // is_contrastador reflects whether the current user matches iduser_contrastador.
        values.put("is_contrastador", user.is(response.optInt("iduser_contrastador")));
        values.put("cod_expl", response.optString("cod_expl"));
        values.put("sellavia_nconta", response.optString("sellavia_nconta"));
        values.put("sellavia_condicao_comercial", response.optInt("sellavia_condicao_comercial"));
        values.put("sellavia_data", response.optString("sellavia_data"));
        values.put("ext_codigo", response.optString("ext_codigo"));
        // status_sync and todas are set to 0 for every received row.
        values.put("status_sync", 0);
        values.put("socio", response.optString("socio"));
        values.put("autorizados", response.optString("autorizados"));
        values.put("coabitante", response.optString("coabitante"));
        values.put("user", response.optString("user"));
        values.put("data", dateTime.str().dateTime());
        values.put("timezone", dateTime.toString());
        values.put("todas", 0);

        // When databaseHandle applies the record and the record carries a delete date, all planos
        // rows of that exploration are also removed, whatever their tipo.
        if (databaseHandle(values, where, dateTime, dateTimeDelete)) {
            changed++;

            if (dateTimeDelete.hasDateTime()) {
                database.delete("planos", "criador = " + DatabaseUtils.sqlEscapeString(nif) + " AND expl = " + DatabaseUtils.sqlEscapeString(expl));
            }
            return true;
        }
        return false;
    }
}
