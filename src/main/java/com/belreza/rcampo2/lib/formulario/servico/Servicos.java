/*
 * Loads every ia_preco_servico row of one type into a map keyed by its campo column and answers
 * lookups of price, VAT and a multi-line display text for a key. An unknown, null or empty key
 * gives null from the object lookups and 0 from the numeric ones.
 */
package com.belreza.rcampo2.lib.formulario.servico;

import android.content.Context;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeBase;

import java.util.HashMap;

public class Servicos {

    /**
     * Keyed by campo; if two rows share a campo, the row read later replaces the earlier one.
     */
    private HashMap<String, Servico> servicos = new HashMap<>();

    public Servicos(Context context, int tipo) {
        User user = User.instance(context);
        Database db = user.getDatabase();
        Records records = db.query("SELECT * FROM ia_preco_servico WHERE tipo = " + tipo);
        if (Database.have(records)) {
            String key;
            for (Record record : records) {
                key = record.get("campo");
                // Rows with no campo cannot be looked up, so they are skipped.
                if (!TextUtil.have(key)) {
                    continue;
                }
                servicos.put(key, new Servico(record));
            }
        }
    }

    /**
     * Returns null when the key has no service; otherwise it returns description, price, VAT and
     * reference lines, followed by optional validity and modification lines.
     */
    public String getDescricao(Context context, String key) {
        String msg = null;
        Servico servico = getServico(key);
        if (servico != null) {
            msg = servico.getDescricao() + "\n"
                    + context.getString(R.string.preco) + ": " + servico.getStrPreco() + "\n"
                    + context.getString(R.string.iva) + ": " + servico.getStrIva() + "\n"
                    + context.getString(R.string.codigo_produto) + ": " + servico.getReferencia();

            // The start date comes from getDataInicio, which falls back to the data date.
            DateTimeBase dataInicio = servico.getDataInicio().toLocal();
            DateTimeBase dataFim = servico.getDataFim().toLocal();
            DateTimeBase data = servico.getData().toLocal();

            msg += "\n";
            // The validity line is added only when a start date exists, and the end date is
            // appended only when it also has a value.
            if (dataInicio.hasDateTime()) {
                msg += "\n" + context.getString(R.string.valido_a_partir_de, dataInicio.str().moment(context));
                if (dataFim.hasDateTime()) {
                    msg += " " + context.getString(R.string.ate) + " " + dataFim.str().moment(context);
                }
                msg += "\n";
            }

            // The modification line is the last line, added only when data holds a date-time.
            if (data.hasDateTime()) {
                msg += context.getString(R.string.modificado) + " " + data.str().moment(context);
            }
        }
        return msg;
    }

    public Servico getServico(String key) {
        // A null or empty key returns null without a map lookup.
        return key != null && !key.isEmpty() ? servicos.get(key) : null;
    }

    public float getPreco(String key) {
        Servico servico = getServico(key);
        // Unknown keys price at 0, the same result as a service with no price.
        return servico != null ? servico.getPreco() : 0f;
    }

    public float getIva(String key) {
        Servico servico = getServico(key);
        return servico != null ? servico.getIva() : 0f;
    }

    public int size() {
        return servicos.size();
    }
}
