/*
 * Holds one priced service built from a database record: description, reference, price, VAT rate
 * and three Lisbon-time dates, with getters that format these values for display.
 */
package com.belreza.rcampo2.lib.formulario.servico;

import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLisbon;

public class Servico {
    private String referencia;
    private String descricao;
    private String campo;
    private float preco;
    private float iva;

    private DateTimeLisbon dataInicio;
    private DateTimeLisbon dataFim;
    private DateTimeLisbon data;


    public Servico(Record record) {
        // A null or empty record leaves every field at its default: null strings and dates, and
        // zero price and iva.
        if (record == null || record.size() == 0) {
            return;
        }
        this.descricao = record.getOpt("descricao");
        this.descricao = this.descricao.trim();
        this.campo = record.get("campo");
        this.preco = record.getAsFloat("preco");
        this.iva = record.getAsFloat("iva");
        this.dataInicio = record.getAsDateTimeLisbon("data_inicio");
        this.dataFim = record.getAsDateTimeLisbon("data_fim");
        this.data = record.getAsDateTimeLisbon("data");
        this.referencia = record.getOpt("ref");
    }

    public String getReferencia() {
        // Semicolons are replaced with spaces, so "A;B" comes back as "A B".
        return TextUtil.opt(referencia).replace(";", " ");
    }

    public String getDescricao() {
        return TextUtil.opt(descricao).replace(";", " ");
    }

    public String getStrPreco() {
        return TextUtil.toEuro(preco);
    }

    public DateTimeLisbon getData() {
        return data;
    }

    public float getPreco() {
        return preco;
    }

    public float getIva() {
        return iva;
    }

    public String getStrIva() {
        // The "0.##" pattern keeps at most two decimals, so 23.0 gives "23%" and 6.5 gives "6.5%";
        // "0" is passed as the fallback for the formatted text.
        return TextUtil.opt(TextUtil.toFormat(iva, "0.##"), "0") + "%";
    }

    public DateTimeLisbon getDataInicio() {
        // When there is no usable start date, the record's data date is returned in its place.
        return dataInicio != null && dataInicio.hasDateTime() ? dataInicio : data;
    }

    public DateTimeLisbon getDataFim() {
        return dataFim;
    }

    public boolean hasDescricao() {
        return TextUtil.have(descricao);
    }
}
