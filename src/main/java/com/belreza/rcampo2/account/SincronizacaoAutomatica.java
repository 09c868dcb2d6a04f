/*
 * Holds the user's automatic synchronisation flag and a ConfiguracaoTipoAccao for each action
 * type, both read from the user and the database. load, which the constructor also runs, fills the
 * flag and a map keyed by type id. Callers may change them through setEnable or the map's entries,
 * then gravar writes the flag back to the user and saves every entry. With no user or an
 * unauthenticated one, the object stays disabled with a null map.
 */
package com.belreza.rcampo2.account;

import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SincronizacaoAutomatica {
    private User user;
    private boolean enable;
    /**
     * Null unless loaded for an authenticated user; otherwise keyed by parametros _id.
     */
    private HashMap<Integer, ConfiguracaoTipoAccao> tiposAccoes;

    public SincronizacaoAutomatica(User user) {
        this.user = user;
        load();
    }

    public boolean gravar() {
        if (this.user == null || !this.user.isAuthenticated()) return false;

        this.user.setSincronizacaoAutomaticaEnable(this.enable);

        boolean okAll = true;

        if (this.tiposAccoes != null && this.tiposAccoes.size() != 0) {
            // &= does not short-circuit, so every entry's gravar still runs after one fails, and
            // the result is true only if all succeed.
            for (ConfiguracaoTipoAccao configuracaoTipoAccao : this.tiposAccoes.values())
                okAll &= configuracaoTipoAccao.gravar();
        }

        return okAll;
    }

    public ArrayList<Integer> getTiposAccoesAutomaticos() {
        // Returns null rather than an empty list when disabled. Otherwise it returns the type ids
        // whose type allows automatic sync and whose configuration has it switched on.
        if (!this.enable) return null;

        ArrayList<Integer> tipos = new ArrayList<>();

        for (Map.Entry<Integer, ConfiguracaoTipoAccao> entry : this.tiposAccoes.entrySet()) {
            if (entry.getValue().permiteAutomatico() && entry.getValue().isAtivo())
                tipos.add(entry.getKey());
        }

        return tipos;
    }

    public boolean isEnable() {
        return this.enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean hasTiposAccoes() {
        return this.tiposAccoes != null && this.tiposAccoes.size() > 0;
    }

    public HashMap<Integer, ConfiguracaoTipoAccao> getTiposAccoes() {
        return this.tiposAccoes;
    }

    public SincronizacaoAutomatica load() {
        // Cleared first so that reloading for an unauthenticated user leaves no previous values
        // behind.
        this.enable = false;
        this.tiposAccoes = null;

        if (this.user == null || !this.user.isAuthenticated()) return this;

        this.enable = this.user.isSincronizacaoAutomaticaEnable();
        this.tiposAccoes = new HashMap<>();

        // Lists every parametros row except _id 1000. IFNULL makes a type with no permission row
        // or no configuracao row read as false. The ORDER BY titulo order is lost once rows go
        // into the HashMap.
        Records records = this.user.getDatabase().query(
                "SELECT p._id AS tipo, p.titulo, IFNULL(pp.permitir, 0) AS tipoPermiteAuto, IFNULL(c.sinc_auto, 0) AS tipoAutoEnable, c._id AS configuracaoId FROM parametros AS p" +
                        " LEFT JOIN parametros_permissoes AS pp ON p._id = pp.tipo AND pp.ref = 'permitir_sincronizacao_automatica' " +
                        "LEFT JOIN configuracao AS c ON c.tipo = p._id " +
                        "WHERE p._id <> 1000 " +
                        "ORDER BY p.titulo");

        if (Database.have(records)) {
            for (Record record : records) {
                int tipo = record.getAsInt("tipo");
                String titulo = record.get("titulo");
                boolean tipoPermiteAuto = record.getAsBoolean("tipoPermiteAuto");
                boolean tipoAutoEnable = record.getAsBoolean("tipoAutoEnable");
                int configuracaoId = record.getAsInt("configuracaoId");
                ConfiguracaoTipoAccao configuracaoTipoAccao = new ConfiguracaoTipoAccao(this.user, tipo, titulo, tipoPermiteAuto, tipoAutoEnable, configuracaoId);
                // If a type matches several configuracao rows, each put replaces the previous one,
                // so the last row returned wins.
                this.tiposAccoes.put(tipo, configuracaoTipoAccao);
            }
        }

        return this;
    }

}
