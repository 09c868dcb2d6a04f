/*
 * Loads the most recent pending or approved booking for a farm and action type into a Contraste.
 * The Contraste stays empty when an input is missing or no row matches. Calendario compares the
 * result with UltimoRegisto to choose the last contraste.
 */
package com.belreza.rcampo2.lib.agenda3;

import android.content.Context;

import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.agenda.Estado;
import com.belreza.rcampo2.lib.agenda.Evento;
import com.belreza.rcampo2.lib.agenda.TipoAccao;
import com.belreza.rcampo2.lib.criadores.Exploracao;

public class UltimoAgendamento {
    public Contraste contraste;

    public UltimoAgendamento(Context context, User user, Exploracao exploracao, TipoAccao tipoAccao, Evento evento) {
        this.contraste = new Contraste();
        // On a failed guard the empty Contraste created above is kept, so contraste is not null
        // after construction.
        if(context == null || user == null || exploracao == null || !exploracao.hasId() || tipoAccao == null) return;

        Database database = Database.instance(context);

        String evento_filtro = "";
        // When an event is being edited, only bookings dated before that event's day are
        // considered.
        if(evento != null) evento_filtro = " AND data_acont < '" + evento.getDia().strData() + "' ";

        // Text values are quoted with single quotes doubled, the SQL way to keep a quote inside a
        // literal. The newest data_acont comes first, and LIMIT 1 keeps only that row.
        Record ultimoAgendamento = database.simple("SELECT * " +
                "FROM agendamento " +
                "WHERE criador = '" + String.valueOf(exploracao.optNif()).replace("'", "''") + "' AND expl = '" + String.valueOf(exploracao.optMarca()).replace("'", "''") + "' AND tipo = " + tipoAccao.getId() + " AND estado IN (" + Estado.PEDIDO.id + ", " + Estado.APROVADO.id + ") " + evento_filtro + "" +
                "ORDER BY data_acont DESC " +
                "LIMIT 1");

        if(ultimoAgendamento != null && ultimoAgendamento.size() > 0) {
            this.contraste.dataAcontecimento = ultimoAgendamento.getAsDateTimeLocal("data_acont");
            this.contraste.dataContraste = ultimoAgendamento.getAsDateTimeLocal("data_contraste");
            this.contraste.momentoAmostra = ultimoAgendamento.getAsInt("momento_amostra");
            this.contraste.momentoProducao = ultimoAgendamento.getAsInt("momento_producao");
            this.contraste.tipoContraste = ultimoAgendamento.getTipoContraste("tipo_contraste");
            // tipoContrasteData is taken from data_acont, the booking date, not from
            // data_contraste.
            this.contraste.tipoContrasteData = ultimoAgendamento.getAsDateTimeLocal("data_acont");
        }
    }

    public boolean comDataContraste() {
        return this.contraste != null && this.contraste.dataContraste != null && this.contraste.dataContraste.hasDateTime();
    }

    public boolean comTipoContraste() {
        return this.contraste != null && this.contraste.tipoContraste != null && !this.contraste.tipoContraste.isEmpty();
    }
}
