/*
 * Keeps explorations by id and in load order, and filters them for the agenda. The context
 * constructor loads criadores rows with a positive tipo_contraste, sorted by nome_normalizado.
 * search filters by action and text. pesquisa also asks each exploration's Eventos for one event
 * and keeps the explorations whose event has the requested state. Events live in each Exploracao,
 * not here.
 */
package com.belreza.rcampo2.lib.agenda;

import android.content.Context;
import android.database.Cursor;

import com.belreza.rcampo2.account.User;

import java.util.HashMap;
import java.util.LinkedList;

public class Exploracoes {

    private HashMap<Integer, Exploracao> hashMapExploracoes;
    private LinkedList<Exploracao> listExploracoes;

    public Exploracoes() {
        hashMapExploracoes = new HashMap<>();
        listExploracoes = new LinkedList<>();
    }

    public Exploracoes(Context context) {
        this();
        User user = User.instance(context);
                String sql = "SELECT * FROM criadores WHERE IFNULL(tipo_contraste, 0) > 0 ORDER BY nome_normalizado";

        Cursor cursor = user.getDatabase().cursor(sql);
        if (cursor == null) return;
        for(int i=0; i<cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            this.add(new Exploracao(user, cursor));
        }
        cursor.close();
    }

    /**
     * Delegates to the event's own Exploracao and returns true whenever that exploration exists,
     * whatever the inner removal returned.
     */
    public boolean remove(Evento evento) {
        if (evento == null) return false;
        if (evento.getExploracao() == null) return false;

        evento.getExploracao().remove(evento);
        return true;
    }

    /**
     * Never returns null: non-positive or unknown ids, or an empty collection, give a new
     * Exploracao that is not stored.
     */
    public Exploracao get(int exploracaoId) {
        if (exploracaoId <= 0) return new Exploracao();
        if (hashMapExploracoes.size() <= 0) return new Exploracao();
        if (hashMapExploracoes.containsKey(exploracaoId)) {
            return hashMapExploracoes.get(exploracaoId);
        }
        return new Exploracao();
    }

    public Exploracao getPosition(int position) {
        if (position >= 0) {
            if (position < this.size()) {
                return listExploracoes.get(position);
            }
        }
        return null;
    }

    public int size() {
        return listExploracoes.size();
    }

    public void add(Evento evento) {
        if (evento == null) return;
        if (!evento.isDefined()) return;

        Exploracao exploracao = evento.getExploracao();
        exploracao.add(evento);
    }

    /**
     * The first instance for an id is kept; later ones with that id, and undefined ones, are
     * ignored.
     */
    public void add(Exploracao exploracao) {
        if (exploracao == null) return;
        if (!exploracao.isDefined()) return;

        if (!hashMapExploracoes.containsKey(exploracao.getId())) {
            hashMapExploracoes.put(exploracao.getId(), exploracao);
            listExploracoes.add(exploracao);
        }
    }

    /**
     * Returns this same instance, not a copy, when empty or when no action is given. A null text
     * becomes empty, and every string contains the empty string, so it then filters only by
     * action.
     */
    public Exploracoes search(TipoAccao accao, String text) {
        if (text == null) text = "";
        if (this.size() == 0 || accao == null) {
            return this;
        }

        Exploracoes exploracoes = new Exploracoes();
        for (Exploracao exploracao : listExploracoes) {
            // O tipo de acção 710 só se aplica a explorações contrastadoras
            if (accao.getId() == 710) {
                if (!exploracao.isContrastador()) continue;
            }
            if (exploracao.toString().toLowerCase().contains(text.toLowerCase())) {
                exploracoes.add(exploracao);
            }
        }
        return exploracoes;
    }

    public Exploracoes pesquisa(ExploracaoCriteriosPesquisa criterios) {
        Exploracoes exploracoesComEvento = new Exploracoes();
        if (criterios == null) return exploracoesComEvento;
        if (!criterios.valido()) return exploracoesComEvento;

        for (int p=0; p<this.size(); p++) {
            Exploracao exploracaoAtual = this.getPosition(p);

            if (criterios.tipoAccao.getId() == 710) {
                if (!exploracaoAtual.isContrastador()) continue;
            }

            // containsText rejects empty text, so the text filter runs only when comTexto is true;
            // otherwise every exploration passes this step.
            if (criterios.comTexto()) {
                if (!exploracaoAtual.containsText(criterios.text)) continue;
            }

            Evento eventoNaoExibido = exploracaoAtual.getEventos().pesquisa(criterios);
            // Only a matching exploration gets its displayed event set. It is the same object held
            // by this collection, and rejected ones keep whatever was set before.
            if (eventoNaoExibido.is(criterios.estado)) {
                exploracaoAtual.setEventoExibido(eventoNaoExibido);
                exploracoesComEvento.add(exploracaoAtual);
            }
        }
        return exploracoesComEvento;
    }


    @Override
    public String toString() {
        return "Total " + this.size();
    }

}
