/*
 * Receives the animal inventory of a single exploration (plan rows of tipo 1000) into the local
 * planos table and reports progress to an optional listener. The constructor reads the
 * exploration's efetivo date and sends it as request parameters. Each received record then goes
 * through onReceive, which validates it, normalises its fields and chooses update, delete or
 * insert, recording the change in a shared Planeado. onFinish walks that Planeado to refresh the
 * animal totals of each touched exploration and emits one final action. Without an exploration, no
 * request parameters are added and no listener callbacks are made.
 */
package com.belreza.rcampo2.lib.sincronizacao.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Handler;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.lib.criadores.Exploracao;
import com.belreza.rcampo2.lib.sincronizacao.Planeado;
import com.belreza.rcampo2.lib.sincronizacao.SincronizacaoContador;
import com.belreza.rcampo2.lib.sincronizacao.util.SincronizacaoStepsHandler;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeBase;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLisbon;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;
import com.belreza.rcampo2.lib.util.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Efetivo extends SincronizacaoStepsHandler {

    private final Exploracao exploracao;
    private final Listener listener;
    private final boolean getBack2Days;
    /**
     * Collects, per nif, marca and tipo, which animals onReceive updated, deleted or inserted;
     * onFinish reads it back to decide which explorations need their totals recomputed.
     */
    private final Planeado planeado;

    public Efetivo(Context context, User user, Exploracao exploracao, Handler handler, Listener listener) {
        super(context, user, "efetivo", "planos", new SincronizacaoContador(context, handler));
        this.exploracao = exploracao;
        this.listener = listener;
        this.planeado = new Planeado(user);
        // True only when an exploration and a listener are both given and the listener asks for
        // it; the listener is asked once, here.
        this.getBack2Days = exploracao != null && listener != null && listener.getBack2Days();
        setGroupKey("receber_efetivo", "receber_efetivo");

        // Without an exploration the handler sends no criador, expl or date parameters.
        if (exploracao == null) {
            return;
        }

        // The local variable and the inherited field point at the same object, so the date sent
        // below is also the one onFinish later checks with hasDateTime.
        DateTimeLisbon dataUltimaSincronizacao = this.dataUltimaSincronizacao = exploracao.getDataEfetivo();
        if (this.getBack2Days) {
            dataUltimaSincronizacao.minusDays(2);
        }
        // Both sync and ultima_sincronizacao carry the same date-time string.
        addParam("criador", exploracao.optNif());
        addParam("expl", exploracao.optMarca());
        addParam("sync", dataUltimaSincronizacao.str().dateTime());
        addParam("ultima_sincronizacao", dataUltimaSincronizacao.str().dateTime());
    }

    /**
     * Forwards the total to the listener only when there is both a listener and an exploration;
     * the base handler is called first in every case.
     */
    @Override
    public void onTotal(int total) {
        super.onTotal(total);
        if (listener != null && exploracao != null) {
            listener.onTotal(exploracao, total);
        }
    }

    @Override
    public void onProgress(int total, int current, boolean force) {
        super.onProgress(total, current, force);
        if (listener != null && exploracao != null) {
            // The listener receives current before total, the reverse of this method's parameter
            // order.
            listener.onCount(exploracao, current, total);
        }
    }

    @Override
    public void onFinish(boolean success) {
        super.onFinish(success);

        // Totals are recomputed only after a successful run that recorded at least one plan.
        if (success && planeado.size() > 0) {
            sincronizacaoContador.sendDescription(R.string.a_verificar_efetivos_recebidos);
            List<String> nifs = new ArrayList<>();
            String ultimaDescricao = "";
            for (Map.Entry<String, Planeado.Plano> entry : planeado.all().entrySet()) {
                Planeado.Plano plano = entry.getValue();
                // Plans for which comAlterados is false are skipped.
                if (!plano.comAlterados()) {
                    continue;
                }
                String nif = plano.getNif();
                String marca = plano.getMarca();
                String descricao = context.getString(R.string.a_verificar_efetivo_exploracao, nif + " " + marca);
                // Consecutive plans of the same exploration, compared case-insensitively, send the
                // progress description only once.
                if (ultimaDescricao.compareToIgnoreCase(descricao) != 0) {
                    sincronizacaoContador.sendDescription(descricao);
                    ultimaDescricao = descricao;
                }

                Exploracao expl;
                // The handler's own exploration object is reused when it matches; any other
                // exploration is built from user, nif and marca.
                if (exploracao != null && exploracao.is(nif, marca)) {
                    expl = exploracao;
                } else {
                    expl = new Exploracao(user, nif, marca);
                }

                // The plan's date is combined through setGreatest with the exploration's stored
                // efetivo date and the time of the last total request, and the result is used to
                // refresh the animal total.
                DateTimeLisbon dateTime = plano.getDateTimeLisbon();
                dateTime.setGreatest(expl.getDataEfetivo(), getDateTimeLisbonLastTotalRequest());
                expl.updateTotalAnimais(dateTime);

                if (!nifs.contains(nif)) {
                    nifs.add(nif);
                }
            }

            // Restores the general description after the per-exploration messages.
            sincronizacaoContador.sendDescription(R.string.a_verificar_efetivos_recebidos);
        }

        // Picks the final action. efetivo_atualizado is sent when every counted record was
        // processed, e.g. total 5 and current 5. efetivo_esta_atualizado is sent when nothing came
        // and an earlier sync date exists. error is sent otherwise, such as total 5 with current
        // 3, or total 0 with no earlier sync date.
        if (total > 0 && total == current) {
            sincronizacaoContador.sendAction("efetivo_atualizado");
        } else if (total == 0 && dataUltimaSincronizacao != null && dataUltimaSincronizacao.hasDateTime()) {
            sincronizacaoContador.sendAction("efetivo_esta_atualizado");
        } else {
            sincronizacaoContador.sendAction("error");
        }

        if (listener != null && exploracao != null) {
            listener.onFinish(exploracao, success);
        }
    }

    /**
     * Returns a DateTimeLisbon built from null instead of a stored date; the date this handler
     * sends is taken from the exploration in the constructor.
     */
    @Override
    public DateTimeLisbon getDataUltimaSincronizacao(String receive) {
        return DateTimeLisbon.instance(null);
    }

    /**
     * Stores nothing for this handler.
     */
    @Override
    public void setDataUltimaSincronizacao(String receive, DateTimeLisbon dateTimeLisbonLastTotalRequest) {

    }

    /**
     * Applies one received animal record to planos and returns true only when the database accepts
     * the change. Each rejected record is logged together with its full JSON and returns false.
     */
    @Override
    public boolean onReceive(JSONObject response) throws Exception {
        String nif = response.optString("criador");
        // An empty criador, or the value todas in any case, is rejected; the same rule applies to
        // expl below.
        if (nif.isEmpty() || nif.equalsIgnoreCase("todas")) {
            Logger.me(getClass(), "onReceive", "nif invalido");
            Logger.me(getClass(), "onReceive", response.toString());
            return false;
        }

        String marca = response.optString("expl");
        if (marca.isEmpty() || marca.equalsIgnoreCase("todas")) {
            Logger.me(getClass(), "onReceive", "marca de exploração invalida");
            Logger.me(getClass(), "onReceive", response.toString());
            return false;
        }

        int tipo = response.optInt("tipo");
        // Only tipo 1000 is accepted; a missing tipo reads as 0 and is rejected.
        if (tipo != 1000) {
            Logger.me(getClass(), "onReceive", "tipo invalido");
            Logger.me(getClass(), "onReceive", response.toString());
            return false;
        }

        String id_animal = response.optString("animal");
        if (id_animal.isEmpty()) {
            Logger.me(getClass(), "onReceive", "id animal invalido");
            Logger.me(getClass(), "onReceive", response.toString());
            return false;
        }

        // The delete date may be absent; only the record date must parse.
        DateTimeLisbon dateTime = DateTimeLisbon.instance(response.optString("data"));
        DateTimeLisbon dateTimeDelete = DateTimeLisbon.instance(response.optString("data_delete"));
        if (!dateTime.hasDateTime()) {
            Logger.me(getClass(), "onReceive", "data invalida");
            Logger.me(getClass(), "onReceive", response.toString());
            return false;
        }

        ContentValues values = new ContentValues();
        values.put("criador", nif);
        values.put("expl", marca);
        values.put("tipo", tipo);
        values.put("animal", id_animal);
        values.put("data_acont", response.optString("data_acont"));
        // Rows written here are marked as neither created on the device nor pending transfer.
        values.put("created_on_app", 0);
        values.put("transferido", 0);
        values.put("data", dateTime.str().dateTime());
        values.put("timezone", dateTime.toString());

        // Copies campo1 through FORMULARIO_MAXIMO_CAMPOS, trimmed; absent fields become empty
        // strings, as optString returns.
        for (int campo = 1; campo <= Formulario.FORMULARIO_MAXIMO_CAMPOS; campo++) {
            values.put("campo" + campo, response.optString("campo" + campo).trim());
        }
        // The exit date comes from campo78 for the ia project and from campo77 otherwise. Blank
        // values are stored as null, which the total_animais query in Exploracoes counts as
        // animals still present.
        String data_saida = response.optString(user.isProject("ia") ? "campo78" : "campo77");
        values.put("data_saida", data_saida == null || data_saida.trim().isEmpty() ? null : data_saida.trim());

        if (user.isProject("eexpl")) {
            String lote = values.getAsString("campo100");
            values.put("campo100", TextUtil.capitalizeFirstLetters(lote));
        }

        // campo7 and campo21 are replaced by their parsed forms; the species id is stored both as
        // id_especie and as its string in campo21.
        String sexo = TextUtil.parseSexo(response.optString("campo7"));
        values.put("campo7", sexo);
        int id_especie = TextUtil.parseIntIdEspecie(response.optString("campo21"));
        values.put("id_especie", id_especie);
        values.put("campo21", String.valueOf(id_especie));

        // Text values are escaped with sqlEscapeString; tipo is an int and is appended directly.
        String where = "criador = " + DatabaseUtils.sqlEscapeString(nif) + " AND expl = " + DatabaseUtils.sqlEscapeString(marca) + " AND tipo = " + tipo + " AND animal = " + DatabaseUtils.sqlEscapeString(id_animal);

        Planeado.Plano plano = planeado.get(nif, marca, tipo, null);
        Planeado.Elemento elemento = plano.get(id_animal);
        // The cut-off is the element's contrasteDataRegisto plus one day; when there is no
        // element, it is built from null.
        DateTimeBase dateTimeContraste = DateTimeLocal.instance(elemento != null ? elemento.contrasteDataRegisto : null);
        dateTimeContraste.plusDays(1);

        // An animal already in the plan is updated when it has no delete date, or a delete date no
        // later, by day, than that cut-off. A delete date one day after the contrast registration
        // still updates; two days after falls through to the delete branch.
        if (plano.exists(id_animal) && (!dateTimeDelete.hasDateTime() || dateTimeDelete.compareTo(dateTimeContraste, "day") <= 0)) {
            int change = database.update("planos", where, values);
            // Zero affected rows still counts as success; only a negative result fails.
            if (change >= 0) {
                plano.updated(id_animal, dateTime, dateTimeDelete);
            }
            return change >= 0;
        }

        if (dateTimeDelete.hasDateTime()) {
            // This delete omits tipo, so it removes the animal's rows of every tipo in the
            // exploration.
            int change = database.delete("planos", "criador = " + DatabaseUtils.sqlEscapeString(nif) + " AND expl = " + DatabaseUtils.sqlEscapeString(marca) + " AND animal = " + DatabaseUtils.sqlEscapeString(id_animal));
            if (change >= 0) {
                plano.deleted(id_animal, dateTime, dateTimeDelete);
            }
            return change >= 0;
        }

        // New animals without a delete date are inserted; a row id of zero or less counts as
        // failure.
        long id = database.insert("planos", values);
        if (id > 0) {
            plano.inserted(id_animal, dateTime, dateTimeDelete);
        }
        return id > 0;
    }

    /**
     * Callbacks about the caller's exploration; they are invoked only when an exploration was
     * given.
     */
    public interface Listener {
        boolean getBack2Days();

        void onTotal(Exploracao exploracao, int total);

        void onCount(Exploracao exploracao, int current, int total);

        void onFinish(Exploracao exploracao, boolean success);
    }
}
