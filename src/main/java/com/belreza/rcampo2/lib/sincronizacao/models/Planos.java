/*
 * Receives plans from the server and mirrors them into the local planos table. Rows of tipo 1000
 * go to an embedded Efetivo handler, so one request also carries herd data, and onTotal and
 * onFinish are passed on to that handler too. Each plan row is checked, then deleted, updated or
 * inserted depending on its deletion date and on whether Planeado already knows the animal for
 * that plan, and Planeado records each change. After a transfer, onFinish walks the plans Planeado
 * tracks and may clear the dados rows of tipo 710 plans that gained or changed animals.
 */
package com.belreza.rcampo2.lib.sincronizacao.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.sincronizacao.Planeado;
import com.belreza.rcampo2.lib.sincronizacao.RequestExploracoes;
import com.belreza.rcampo2.lib.sincronizacao.SincronizacaoContador;
import com.belreza.rcampo2.lib.sincronizacao.util.SincronizacaoStepsHandler;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLisbon;
import com.belreza.rcampo2.lib.util.log.Logger;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class Planos extends SincronizacaoStepsHandler {

    /**
     * Bookkeeping per plan, keyed by creator, holding, tipo and event date; onReceive reports each
     * animal's insert, update or delete to it, and onFinish reads the totals back.
     */
    private Planeado planeado;
    /**
     * Cache from tipo to a lower-cased action title, filled on the first call to getDescricao;
     * onFinish reads it to label the plans it checks.
     */
    private LinkedHashMap<Integer, String> tipoAccoes;
    /**
     * Handler for tipo 1000 rows; it shares this run's counter handler and gets the same total,
     * receive and finish calls, so it is fed from this step's own request.
     */
    private Efetivo efetivo;

    public Planos(Context context, User user, SincronizacaoContador sincronizacaoContador, RequestExploracoes requestExploracoes) {
        super (context, user, "planos_user", "planos", sincronizacaoContador);
        setGroupKey("grupo_planos", "receber_planos");
        addParam("efetivos_sync", sincronizacoes.getJSONEfetivos(requestExploracoes).toString());
        // efetivos_sync_all is "1" when the user syncs every herd or when specific holdings were
        // requested, and "0" otherwise; only the first case also changes the progress messages.
        if (user.sincronizarTodosOsEfetivos()) {
            setStartMessage(R.string.a_preparar_planos_e_efetivos);
            setProgressMessage(R.string.a_atualizar_planos_e_efetivos);
            addParam("efetivos_sync_all", "1");
        } else if (requestExploracoes != null && requestExploracoes.size() > 0) {
            setStartMessage(R.string.a_preparar_planos);
            setProgressMessage(R.string.a_atualizar_planos);
            addParam("efetivos_sync_all", "1");
        } else {
            setStartMessage(R.string.a_preparar_planos);
            setProgressMessage(R.string.a_atualizar_planos);
            addParam("efetivos_sync_all", "0");
        }
        // planos_sync carries this step's own last sync mark, while sync carries the user's
        // general last sync.
        addParam("planos_sync", dataUltimaSincronizacao.str().dateTime());
        addParam("sync", user.getUltimaSincronizacao().str().dateTime());

        planeado = new Planeado(user);
        efetivo = new Efetivo(context, user, null, sincronizacaoContador.getHandler(), null);
    }

    @Override
    public void onTotal(int total) {
        super.onTotal(total);
        // Efetivo gets the same total-request moment, so both handlers measure their sync marks
        // against one reference.
        efetivo.setDateTimeLisbonLastTotalRequest(getDateTimeLisbonLastTotalRequest());
    }

    @Override
    public boolean onReceive(JSONObject json) throws Exception {
        // optInt yields 0 for a missing or non-numeric tipo, so such rows fall into the tipo <= 0
        // rejection below.
        int tipo = json.optInt("tipo");
        if (tipo == 1000) {
            return efetivo.onReceive(json);
        } else if (tipo <= 0) {
            Logger.me(getClass(), "onReceive", "tipo invalido");
            Logger.me(getClass(), "onReceive", json.toString());
            return false;
        }
        // "(todas)" in any letter case becomes "todas", e.g. "(TODAS)" is stored as "todas";
        // creator, holding and animal must still be non-empty afterwards or the row is logged and
        // rejected.
        String nif = json.optString("criador");
        if (nif.equalsIgnoreCase("(todas)")) {
            nif = "todas";
        }
        if (nif.isEmpty()) {
            Logger.me(getClass(), "onReceive", "nif invalido");
            Logger.me(getClass(), "onReceive", json.toString());
            return false;
        }
        String marca = json.optString("expl");
        if (marca.equalsIgnoreCase("(todas)")) {
            marca = "todas";
        }
        if (marca.isEmpty()) {
            Logger.me(getClass(), "onReceive", "marca de exploração invalida");
            Logger.me(getClass(), "onReceive", json.toString());
            return false;
        }
        String animal = json.optString("animal");
        if (animal.isEmpty()) {
            Logger.me(getClass(), "onReceive", "id animal invalido");
            Logger.me(getClass(), "onReceive", json.toString());
            return false;
        }
        // The description is sent before the date checks, so a row later rejected for its dates
        // still shows in the progress text.
        String descricao = getDescricao(nif, marca, tipo);
        sincronizacaoContador.sendDescription(descricao);

        DateTimeLisbon dataPlano = DateTimeLisbon.instance(json.optString("data"));
        if (!dataPlano.hasDateTime()) {
            Logger.me(getClass(), "onReceive", "data invalida");
            Logger.me(getClass(), "onReceive", json.toString());
            return false;
        }
        String dataAcontecimento = json.optString("data_acont");
        // The raw data_acont string is what gets stored and matched; the parsed value only checks
        // that it holds a date.
        DateTimeLisbon dataAcont = DateTimeLisbon.instance(dataAcontecimento);
        if (!dataAcont.hasDateTime()) {
            Logger.me(getClass(), "onReceive", "data de acontecimento invalido");
            Logger.me(getClass(), "onReceive", json.toString());
            return false;
        }
        // A valid data_delete marks the row as deleted on the server; an absent or unparsable one
        // means the row is live.
        DateTimeLisbon dataEliminado = DateTimeLisbon.instance(json.optString("data_delete"));

        ContentValues values = new ContentValues();
        values.put("criador", nif);
        values.put("expl", marca);
        values.put("tipo", tipo);
        values.put("data_acont", dataAcontecimento);
        values.put("animal", animal);
        values.put("iduser", json.optInt("iduser"));
        values.put("idagenda", json.optInt("idagenda"));
        // Rows from the server are flagged as not created on the app and not yet transferred.
        values.put("created_on_app", 0);
        values.put("transferido", 0);
        values.put("tabs", json.optString("tabs"));
        values.put("user", json.optString("user"));
        values.put("data", dataPlano.str().dateTime());
        values.put("timezone", dataPlano.toString());
        values.put("agenda_iduser", json.optInt("agenda_iduser", 0));
        // agenda_propria defaults to 1, so a missing field stores true and only an explicit 0
        // stores false.
        values.put("agenda_propria", json.optInt("agenda_propria", 1) != 0);
        for (int i = 1; i <= Formulario.FORMULARIO_MAXIMO_CAMPOS; i++) {
            String campo = "campo" + i;
            values.put(campo, json.optString(campo));
        }

        // Every text value goes through sqlEscapeString, which quotes it and doubles inner quotes;
        // this filter picks one animal within one plan.
        String where = "criador = " + DatabaseUtils.sqlEscapeString(nif) + " AND expl = " + DatabaseUtils.sqlEscapeString(marca) + " AND tipo = " + tipo + " AND data_acont = " + DatabaseUtils.sqlEscapeString(dataAcontecimento) + " AND animal = " + DatabaseUtils.sqlEscapeString(animal);
        Planeado.Plano plano = planeado.get(nif, marca, tipo, dataAcontecimento);
        // Deletion is checked before existence: affected >= 0 counts as success even when no local
        // row matched, so a deletion for a plan not held locally still advances the sync mark.
        if (dataEliminado.hasDateTime()) {
            int affected = database.delete("planos", where);
            if (affected >= 0) {
                plano.deleted(animal, dataPlano, dataEliminado);
                dataUltimaSincronizacao.setGreatest(dataPlano, dataEliminado);
            }
            return (affected >= 0);
        }
        // exists(animal) chooses update over insert from Planeado's view of the plan, not by
        // querying the table.
        if (plano.exists(animal)) {
            int affected = database.update("planos", where, values);
            if (affected >= 0) {
                plano.updated(animal, dataPlano, dataEliminado);
                dataUltimaSincronizacao.setGreatest(dataPlano, dataEliminado);
            }
            return (affected >= 0);
        }
        long inserted = database.insert("planos", values);
        // Only a positive row id counts as inserted; in all three branches Planeado and the sync
        // mark are touched only after a successful write, so a failed row does not move the mark.
        if (inserted > 0) {
            plano.inserted(animal, dataPlano, dataEliminado);
            dataUltimaSincronizacao.setGreatest(dataPlano, dataEliminado);
        }
        return (inserted > 0);
    }

    @Override
    public void setDataUltimaSincronizacao(String cycle, DateTimeLisbon dataUltimaSincronizacao) {
        // When the given mark is older than the last total request, the base setter first receives
        // the request moment and then the given mark; a null mark skips that first call.
        DateTimeLisbon dataLastTotalRequest = getDateTimeLisbonLastTotalRequest();
        if (dataUltimaSincronizacao != null && dataUltimaSincronizacao.compareTo(dataLastTotalRequest) < 0) {
            super.setDataUltimaSincronizacao(cycle, dataLastTotalRequest);
        }
        super.setDataUltimaSincronizacao(cycle, dataUltimaSincronizacao);
    }

    @Override
    public void onFinish(boolean transferred) {
        super.onFinish(transferred);
        // Efetivo is finished right after the base handler, before any plan is checked.
        efetivo.onFinish(transferred);
        if (transferred && planeado != null && planeado.size() > 0) {
            sincronizacaoContador.sendDescription(R.string.a_verificar_planos_recebidos);
            for (Map.Entry<String, Planeado.Plano> entry : planeado.all().entrySet()) {
                Planeado.Plano plano = entry.getValue();
                String nif = plano.getNif();
                String marca = plano.getMarca();
                int tipo = plano.getTipo();
                String e = nif + " " + marca + " " + plano.getDataAcontecimento();
                String accao = tipoAccoes.get(tipo);
                if (accao != null && !accao.isEmpty()) {
                    sincronizacaoContador.sendDescription(context.getString(R.string.a_verificar_plano_exploracao, accao + " " + e));
                } else {
                    sincronizacaoContador.sendDescription(context.getString(R.string.a_verificar_plano_exploracao, e));
                }
                // Only tipo 710 plans that gained or changed animals in this run are checked; this
                // filter has no animal term, so it spans the whole plan.
                if (tipo == 710 && (plano.totalNovos() > 0 || plano.totalAlterados() > 0)) {
                    String where = "criador = " + DatabaseUtils.sqlEscapeString(nif) + " AND expl = " + DatabaseUtils.sqlEscapeString(marca) + " AND tipo = " + tipo + " AND data_acont = " + DatabaseUtils.sqlEscapeString(String.valueOf(plano.getDataAcontecimento()));
                    //apaga os dados do plano quando todos os registos estão marcados para não contrastar
                    int total = database.singleAsInt("SELECT COUNT(DISTINCT _id) FROM planos WHERE " + where);
                    // SUM(campo50 = '1') counts the dados rows marked '1'; e.g. 3 plan rows, 3
                    // registered and 3 marked deletes them, while 2 marked keeps all three. A plan
                    // with no planos rows left (total 0) also qualifies when all its registered
                    // rows are marked.
                    Record record = database.simple("SELECT COUNT(_id) AS registados, SUM(campo50 = '1') AS total_nao_contrastar FROM dados WHERE " + where);
                    int registados = record.getAsInt("registados");
                    int naoContrastar = record.getAsInt("total_nao_contrastar");
                    if (registados > 0 && (total <= 0 || total == registados) && naoContrastar >= registados) {
                        int deleted = database.delete("dados", where);
                        Logger.me(getClass(), "onFinish", where + " deleted " + deleted);
                    }
                }
            }
        }
    }

    /**
     * Builds the progress text for one plan. The tipo table is read once from parametros, with
     * 1000 fixed to "efetivo" and rows for 1000 or with empty titles skipped. E.g. title "
     * Vacinação " for tipo 5 gives "vacinação nif marca" inside a_atualizar_texto, and an unknown
     * tipo gives "nif marca".
     */
    private String getDescricao(String nif, String marca, int tipo) {
        if (tipoAccoes == null) {
            tipoAccoes = new LinkedHashMap<>();
            tipoAccoes.put(1000, "efetivo");
            // If the cursor is null the map keeps only the 1000 entry and is not reloaded later,
            // since it is no longer null.
            Cursor cursor = database.cursor("SELECT _id, titulo FROM parametros");
            if (cursor != null) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    int id = cursor.getInt(0);
                    String accao = cursor.getString(1);
                    if (id == 1000 || accao == null || accao.isEmpty()) {
                        continue;
                    }
                    tipoAccoes.put(id, accao.toLowerCase().trim());
                }
                cursor.close();
            }
        }
        String accao = null;
        if (tipoAccoes.containsKey(tipo)) {
            accao = tipoAccoes.get(tipo);
        }
        if (accao == null || accao.isEmpty()) {
            return context.getString(R.string.a_atualizar_texto, nif + " " + marca);
        }
        return context.getString(R.string.a_atualizar_texto, accao + " " + nif + " " + marca);
    }

}
