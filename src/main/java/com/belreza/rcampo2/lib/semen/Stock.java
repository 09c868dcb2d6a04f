/*
 * Loads the inseminator's semen stock with quantity above zero into a list of Semen ordered by
 * nick, with breed data from a LEFT JOIN on racas, and refreshes the Localizacao at the same time.
 * pesquisar filters that list into a new Stock built from the same Semen objects. Each Semen keeps
 * pointing to the Stock that fetched it, so its location data stays reachable from the filtered
 * result.
 */
package com.belreza.rcampo2.lib.semen;

import android.content.Context;
import android.database.Cursor;

import com.belreza.rcampo2.account.User;

import java.util.ArrayList;
import java.util.List;

public class Stock {

    private Context context;
    public  Localizacao localizacao;
    private List<Semen> list;

    public Stock(Context context){
        this.context = context;
        this.list = new ArrayList<>();

        this.localizacao = new Localizacao(context);
    }

    public Stock fetch() {
        // A new list is assigned rather than the old one cleared, so lists already returned by
        // all() keep their earlier contents.
        this.list = new ArrayList<>();
        Cursor cursor = User.instance(context).getDatabase().cursor("SELECT s.sia, s.n_raca, r.raca, s.nome, s.nick, s.quantidade, s.timezone, s.sexado, s.sexado_nome, r.especie, s.preco, s.iva FROM ia_stock AS s LEFT JOIN racas AS r ON s.id_especie = r.id_especie AND s.n_raca = r.n_raca WHERE s.do_inseminador = 1 AND s.quantidade > 0 ORDER BY s.nick");
        if (cursor != null) {
            for (int i = 0; i < cursor.getCount(); i++) {
                // mover cursor para linha [i]
                cursor.moveToPosition(i);
                // adicionar a lista
                Semen semen = new Semen(this);
                // Column indexes follow the SELECT order; raca (2) and especie (9) come from racas
                // and can be null when the LEFT JOIN finds no matching row.
                semen.setSia(cursor.getString(0));
                semen.setnRaca(cursor.getString(1));
                semen.setRaca(cursor.getString(2));
                semen.setNome(cursor.getString(3));
                semen.setNick(cursor.getString(4));
                semen.setQuantidade(cursor.getString(5));
                semen.setDateTimeLocal(cursor.getString(6));
                semen.setSexado(context, cursor.getInt(7));
                semen.setEspecie(cursor.getString(9));
                semen.setPreco(cursor.getFloat(10));
                semen.setIva(cursor.getFloat(11));
                list.add(semen);
            }
            cursor.close();
        }
        this.localizacao.fetch();
        return this;
    }

    public Stock pesquisar(String pesquisa) {
        // With nothing to search or nothing loaded, the same instance is returned rather than a
        // copy.
        if(pesquisa == null || pesquisa.isEmpty() || count() == 0) return this;
        // separar pesquisa
        String[] pesquisas = pesquisa.split("\\s+");
        // lista com o semen correspondente neste objecto
        Stock stock = new Stock(context);
        for(Semen semen: list){
            if(semen == null) continue;
            // verificar se este semen corresponde a pesquisa
            if(semen.corresponde(pesquisas)) stock.list.add(semen);
        }
        // retornar a lista obtida
        return stock;
    }

    public int count() {
        return list != null ? list.size() : 0;
    }

    public Semen get(int position) {
        // Out-of-range positions return null instead of throwing.
        return position >= 0 && position < count() ? list.get(position) : null;
    }

    public List<Semen> all() {
        return list;
    }

}
