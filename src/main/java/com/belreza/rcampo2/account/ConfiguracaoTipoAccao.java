/*
 * Holds one action type's automatic synchronisation setting and persists it to the configuracao
 * table. The settings dialog reads the permission and active flags, attaches its Switch to
 * switchAtivar and changes ativo through setAtivo. gravar then writes the type, the flag, the
 * local date and the time zone, updating the existing row for that type or inserting a new one.
 */
package com.belreza.rcampo2.account;

import android.content.ContentValues;
import android.widget.Switch;

import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

public class ConfiguracaoTipoAccao {

    private User user;
    private int idTipoAccao;
    private String titulo;
    private boolean permiteAutomatico;
    private boolean ativo;
    private int idConfiguracao;
    /**
     * Package-private so the settings dialog can attach this action's switch and later enable or
     * disable it.
     */
    Switch switchAtivar;

    public ConfiguracaoTipoAccao(User user, int idTipoAccao, String titulo, boolean permiteAutomatico, boolean ativo, int idConfiguracao) {
        this.user = user;
        this.idTipoAccao = idTipoAccao;
        this.titulo = titulo;
        this.permiteAutomatico = permiteAutomatico;
        this.idConfiguracao = idConfiguracao;
        // A positive idConfiguracao means a stored row exists: its flag is used, but forced to
        // false when automatic is not permitted. Without a row, the default is on whenever
        // automatic is permitted.
        if (idConfiguracao > 0) {
            this.ativo = permiteAutomatico && ativo;
        } else {
            this.ativo = permiteAutomatico;
        }
    }

    public boolean gravar() {
        // Nothing is written, and false is returned, for a non-positive type id or for a missing
        // or unauthenticated user.
        if (this.idTipoAccao > 0
                && this.user != null
                && this.user.isAuthenticated()) {
            Database database = user.getDatabase();
            DateTimeLocal d = DateTimeLocal.instance();
            String date = d.str().dateTime();
            String timeZone = d.toString();
            ContentValues values = new ContentValues();
            values.put("tipo", this.idTipoAccao);
            values.put("sinc_auto", this.ativo);
            values.put("data", date);
            values.put("timezone", timeZone);
            // The lookup is by type, not by idConfiguracao, so each type keeps one row; a
            // non-positive result counts as no row.
            int n = database.singleAsInt("SELECT _id FROM configuracao WHERE tipo = " + this.idTipoAccao);
            if (n > 0) {
                n = database.update("configuracao", "_id = " + n, values);
                // Success means at least one row changed.
                return n > 0;
            } else {
                return database.insert("configuracao", values) > 0;
            }
        }
        return false;
    }

    public String getTitle() {
        // A null or empty title becomes "", so callers such as the dialog's toLowerCase never
        // receive null.
        return titulo == null || titulo.isEmpty() ? "" : titulo;
    }

    public boolean permiteAutomatico() {
        return this.permiteAutomatico;
    }

    public boolean isAtivo() {
        return this.ativo;
    }

    public void setAtivo(boolean ativo) {
        this.ativo = ativo;
    }
}
