/*
 * Saves each agendamento sent by the server into the local agendamento table. When the record
 * names a consequent agendamento through id_conseq, it then relinks local dados and planos rows
 * from this agendamento to that one. onReceive builds one ContentValues row from the JSON object
 * and hands it to databaseHandle with a servidor_id condition. The relinking runs only when that
 * save succeeded.
 */
package com.belreza.rcampo2.lib.sincronizacao.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.sincronizacao.SincronizacaoContador;
import com.belreza.rcampo2.lib.sincronizacao.util.SincronizacaoStepsHandler;
import com.belreza.rcampo2.lib.util.TipoAccaoPermissoes;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLisbon;

import org.json.JSONObject;

public class Agendamentos extends SincronizacaoStepsHandler {

    public Agendamentos(Context context, User user, SincronizacaoContador contador) {
        super(context, user, "planos_agenda", "agendamento", contador);
        setGroupKey("grupo_planos", "receber_agenda_eventos");
        setStartMessage(R.string.a_verificar_agendamentos);
        setProgressMessage(R.string.a_atualizar_agendamentos);
    }

    @Override
    public boolean onReceive(JSONObject object) throws Exception {
        // optInt and optString return 0 and an empty string when a key is missing, so absent
        // fields are stored as those values instead of failing the row.
        int servidor_id = object.optInt("id");
        int id_conseq = object.optInt("id_conseq");

        String criador = object.optString("criador");
        String expl = object.optString("expl");
        int tipo = object.optInt("tipo");

        String data_acont = object.optString("data_acont");

        DateTimeLisbon data_sync = DateTimeLisbon.instance(object.optString("data"));

        int iduser = object.optInt("iduser");

        ContentValues values = new ContentValues();

        values.put("iduser", iduser);

        // marcações
        values.put("criador", criador);
        values.put("expl", expl);
        values.put("tipo", tipo);
        values.put("data_acont", data_acont);
        values.put("agenda_momento", object.optString("momento"));
        values.put("agenda_momentos", object.optString("momentos"));

        // agendamento
        values.put("data_hora_inicio", object.optString("data_hora_inicio"));
        values.put("data_hora_fim", object.optString("data_hora_fim"));

        values.put("estado", object.optInt("estado"));
        values.put("estado_data", object.optString("estado_data"));
        values.put("estado_user_nome", object.optString("estado_user_nome"));

        values.put("fora_do_intervalo", object.optInt("fora_do_intervalo"));

        values.put("observacoes", object.optString("observacoes"));

        values.put("tipo_contraste", object.optInt("tipo_contraste"));
        values.put("data_contraste", object.optString("data_contraste"));

        values.put("momento_amostra", object.optInt("momento_amostra"));
        values.put("momento_producao", object.optInt("momento_producao"));

        values.put("tipo_evento", object.optInt("tipo_evento"));

        values.put("total_planeado", object.optString("total_planeado"));
        values.put("data_planeado", object.optString("data_planeado"));

        values.put("total_registos", object.optString("total_registos"));
        values.put("data_registos", object.optString("data_registos"));

        // Rows from the server are flagged as synchronised and carry the server id, which is also
        // the condition passed to databaseHandle below.
        values.put("sincronizado", true);
        values.put("servidor_id", servidor_id);
        values.put("id_conseq", id_conseq);

        values.put("user_nome_pedido", object.optString("user_nome_pedido"));

        values.put("data", data_sync.str().dateTime());
        values.put("timezone", data_sync.toString());

        values.put("user_plano_parcial", object.optInt("user_plano_parcial", 0));
        values.put("plano_parcial", object.optInt("plano_parcial", 0));
        values.put("intervalo_antes", object.optString("intervalo_antes"));
        values.put("intervalo_depois", object.optString("intervalo_depois"));

        // Motivo para não poder realizar contraste oficial
        values.put("bovinfor_motivo", object.optInt("bovinfor_motivo"));

        boolean saved = databaseHandle(values, "servidor_id = " + servidor_id, data_sync, null);

        // Relinking needs a saved row that names a consequent agendamento; id_conseq is 0 when the
        // key is absent, which skips it.
        if (saved && id_conseq > 0) {
            // Escapar aspas para uso em SQL
            String criadorSql = criador.replace("'", "''");
            String explSql = expl.replace("'", "''");

            // Finds the local agendamento whose server id equals id_conseq and that has the same
            // criador, expl and tipo as the received one.
            String where = "SELECT * FROM agendamento WHERE servidor_id = " + id_conseq +
                    " AND criador = '" + criadorSql + "'"
                    + " AND expl = '" + explSql + "'"
                    + " AND tipo = " + tipo;

            Record agendamento = database.simple(where);

            int database_iduser = agendamento.getAsInt("iduser");

            // Returns saved, which is true here, when no such agendamento exists or when either
            // the received or the stored iduser is not the current user.
            if (!Database.have(agendamento) || !user.is(iduser) || !user.is(database_iduser)) {
                return saved;
            }

            // Atualizar registo de origem
            TipoAccaoPermissoes tipo_registo_permissao = new TipoAccaoPermissoes(user, tipo);

            // Relinking also requires the current user to hold the alterar_registo permission for
            // this tipo.
            if (!tipo_registo_permissao.get("alterar_registo").permite()) {
                return saved;
            }

            where = "criador = '" + criadorSql + "' AND expl = '" + explSql + "' AND tipo = " + tipo + "" +
                    " AND idagenda = " + servidor_id;

            // Only when tipo is 710 are the contraste date and type of the consequent agendamento
            // also copied, into campo99 and campo9; otherwise the fragment is empty and adds
            // nothing to the SET lists.
            String campo99 = "";
            if (tipo == 710) {
                campo99 = ",campo99 = " + DatabaseUtils.sqlEscapeString(String.valueOf(agendamento.getOpt("data_contraste"))) + ",campo9 = " + agendamento.getAsInt("tipo_contraste");
            }

            // The new data_acont is read from the stored consequent agendamento and quoted by
            // sqlEscapeString before concatenation.
            String dataAcontSql = DatabaseUtils.sqlEscapeString(String.valueOf(agendamento.getOpt("data_acont")));

            // Moves matching rows to the consequent agendamento: with servidor_id 50 and id_conseq
            // 42, rows with idagenda 50 get idagenda 42, and dados rows also get status_sync 1.
            database.execute("UPDATE dados SET data_acont = " + dataAcontSql + ",idagenda = " + id_conseq + ",status_sync = 1 " + campo99 + " " +
                    "WHERE " + where);

            // Planos rows get the same change without status_sync, and only those with
            // adicionado_pelo_utilizador = 1.
            database.execute("UPDATE planos SET data_acont = " + dataAcontSql + ",idagenda = " + id_conseq + " " + campo99 + " " +
                    "WHERE " + where + " AND adicionado_pelo_utilizador = 1");
        }

        return saved;
    }
}
