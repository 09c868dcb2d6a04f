/*
 * Loads the latest recorded contraste for a farm from criador_ultimo_contraste into a Contraste,
 * which is left empty when an input is missing or nothing matches. Rows are ranked by whichever of
 * their event date and contraste date is later.
 */
package com.belreza.rcampo2.lib.agenda3;

import android.content.Context;

import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.agenda.Evento;
import com.belreza.rcampo2.lib.agenda.TipoAccao;
import com.belreza.rcampo2.lib.criadores.Exploracao;

public class UltimoRegisto {
    public Contraste contraste;

    public UltimoRegisto(Context context, User user, Exploracao exploracao, TipoAccao tipoAccao, Evento evento) {
        this.contraste = new Contraste();
        if(context == null || user == null || exploracao == null || !exploracao.hasId() || tipoAccao == null) return;

        Database database = Database.instance(context);

        String criadores = " criador = '" + String.valueOf(exploracao.optNif()).replace("'", "''") + "' AND expl = '" + String.valueOf(exploracao.optMarca()).replace("'", "''") + "' ";
        // For NIFs beginning with UN in any letter case, rows whose expl appears in the farm name
        // also match, and each apostrophe in the name becomes a list separator. Because AND binds
        // tighter than OR, the clause reads (criador and expl) or expl in the list.
        if(exploracao.optNif().toUpperCase().startsWith("UN")) {
            criadores += " OR expl IN ('" +  exploracao.getNome().replace("'", "','") + "') ";
        }

        Record ultimoAgendamento = database.simple("SELECT CASE WHEN data_acont > data_contraste THEN data_acont ELSE data_contraste END AS data1, * " +
                "FROM criador_ultimo_contraste " +
                "WHERE " + criadores + " " +
                "ORDER BY data1 DESC " +
                "LIMIT 1 ");

        if(ultimoAgendamento != null && ultimoAgendamento.size() > 0) {
            this.contraste.dataAcontecimento = ultimoAgendamento.getAsDateTimeLocal("data_acont");
            this.contraste.dataContraste = ultimoAgendamento.getAsDateTimeLocal("data_contraste");
            // These column names differ from the agendamento table: amostra_momento and
            // producao_momento instead of momento_amostra and momento_producao.
            this.contraste.momentoAmostra = ultimoAgendamento.getAsInt("amostra_momento");
            this.contraste.momentoProducao = ultimoAgendamento.getAsInt("producao_momento");
            this.contraste.tipoContraste = ultimoAgendamento.getTipoContraste("tipo_contraste");
            this.contraste.tipoContrasteData = ultimoAgendamento.getAsDateTimeLocal("data_acont");
        }
    }
}
