/*
 * Holds one semen stock line as loaded by Stock.fetch, trimming text fields as they are set and
 * formatting them for lists, search and printing. It keeps the Stock that created it, so its
 * location rows can be looked up by its sia and sexado. Price, VAT and final price show "-" when
 * the value is not above zero.
 */
package com.belreza.rcampo2.lib.semen;

import android.content.Context;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.ui.PickResult;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeCustom;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

import java.util.ArrayList;
import java.util.List;

public class Semen {

    /**
     * The creating Stock; its localizacao map supplies localizacao().
     */
    private Stock stock;
    private String  sia;
    private String  nRaca;
    private String  raca;
    private String  especie;
    private String  nome;
    private String  nick;
    private float   quantidade;
    private DateTimeLocal dateTimeLocal;
    private int     sexado;
    private String  sexadoNome;
    private Float   preco;
    private Float   iva;



    public Semen(Stock stock){
        this.stock  = stock;
    }

    public List<Record> localizacao() {
        // Without a Stock the result is an empty list rather than null.
        return stock != null ? stock.localizacao.get(sia, sexado) : new ArrayList<Record>();
    }

    /**
     * Matches when any non-empty term hits: sia must end with the term, while nick or nome only
     * need to contain it, all compared in lower case. For example, term "123" matches sia
     * "PT00123", but "PT" matches only through nick or nome. A null or empty array never matches.
     */
    public boolean corresponde(String[] pesquisa) {
        if(pesquisa == null || pesquisa.length <= 0) return false;

        String sia   = this.sia != null ? this.sia.toLowerCase() : "";
        String nick  = this.nick  != null ? this.nick.toLowerCase() : "";
        String nome  = this.nome  != null ? this.nome.toLowerCase() : "";

        for (int i = 0; i < pesquisa.length; i++) {
            String text = pesquisa[i];

            if (text == null || text.isEmpty()) continue;
            else text   = text.toLowerCase();

            if (sia.endsWith(text))   return true;
            if (nick.contains(text))  return true;
            if (nome.contains(text))  return true;
        }

        return false;
    }

    public void setPreco(Float preco){
        this.preco = preco;
    }

    public String strPrecoUnitario() {
        if (preco.compareTo(0f) <= 0) {
            return "-";
        } else {
            return TextUtil.toEuro(preco);
        }
    }

    public String strIva() {
        if (iva.compareTo(0f) <= 0) {
            return "-";
        } else {
            return TextUtil.toPercentage(iva);
        }
    }

    public String strPrecoFinal() {
        Float precoFinal = null;
        if (iva.compareTo(0f) > 0 && preco.compareTo(0f) > 0) {
            // iva is a percentage: preco 10 and iva 23 give 10 + 10 × 0.23 = 12.3. With no
            // positive iva the net preco is used, and with no positive preco the result is "-".
            precoFinal = preco + (preco * (iva / 100));
        } else if (preco.compareTo(0f) > 0) {
            precoFinal = preco;
        }

        if (precoFinal == null) {
            return "-";
        } else {
            return TextUtil.toEuro(precoFinal);
        }

    }

    public void setIva(Float iva){
        this.iva = iva;
    }

    public void setSexado(Context context, int id) {
        this.sexado = id;
        // The display name is resolved here, so sexado and sexadoNome stay in step only when both
        // are set through this method.
        this.sexadoNome = PickResult.getSexadoNome(context, id);
    }


    public String getSexadoNome() {
        return sexadoNome;
    }

    public String getSia() {
        return sia;
    }

    public void setSia(String sia) {
        this.sia = sia != null ? sia.trim() : null;
    }

    public void setEspecie(String especie) {
        this.especie = especie != null ? especie.trim() : null;
    }

    public void setnRaca(String nRaca) {
        this.nRaca = nRaca != null ? nRaca.trim() : null;
    }

    public String getRaca() {
        return raca;
    }

    public void setRaca(String raca) {
        this.raca = raca != null ? raca.trim() : null;
    }

    public String getEspecieRaca() {
        // Joins as "especie / raca" only when both are non-empty; otherwise raca alone is
        // returned, which may be null or empty.
        return especie == null || especie.isEmpty() || raca == null || raca.isEmpty() ? raca : especie + " / " + raca;
    }

    public void setNome(String nome) {
        this.nome = nome != null ? nome.trim() : null;
    }

    public String getNick() {
        return nick;
    }

    /**
     * Prefers nick, then nome, then appends sia after a space: nick "Rex" with sia "X1" gives "Rex
     * X1", and with all of them empty the result is "".
     */
    public String getNickSia() {
        String result = "";

        if(nick != null && !nick.isEmpty()) result = nick;
        else if(nome != null && !nome.isEmpty()) result = nome;

        if(sia != null && !sia.isEmpty()) {
            if(!result.isEmpty()) result += " ";
            result += sia;
        }

        return result;
    }

    public void setNick(String nick) {
        this.nick = nick != null ? nick.trim() : null;
    }

    public float getQuantidade() {
        return quantidade;
    }

    public String getStrQuantidade() {
        return String.valueOf(quantidade);
    }

    public void setQuantidade(String strQuantidade) {
        // Missing or unparsable text leaves quantidade at 0.
        this.quantidade = TextUtil.toFloat(strQuantidade, 0f);
    }

    public void setDateTimeLocal(Object moment) {
        this.dateTimeLocal = DateTimeCustom.instance(moment).toLocal();
    }

    public String getData(Context context, String format) {
        // A missing or empty date shows the desconhecida string resource instead of a formatted
        // date.
        return dateTimeLocal == null || dateTimeLocal.isEmpty() ? context.getString(R.string.desconhecida) : dateTimeLocal.toString(format);
    }

}
