/*
 * List entry built from a database Record, holding an identifier, the insertion time with
 * preformatted date-time and hour strings, signature ids and a sent timestamp.
 */
package com.belreza.rcampo2.activities.assinatura;

import androidx.annotation.Nullable;

import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

public class Registo extends Item {
    public String sia;
    public String dataHora;
    public String hora;
    public DateTimeLocal dateTimeLocal = DateTimeLocal.instance(null);
    public int assinaturaId;
    public int assinaturaServidorId;
    public DateTimeLocal assinaturaEnviada = DateTimeLocal.instance(null);

    public Registo() {
        super();
        this.type = TYPE_REGISTO;
    }

    public Registo(@Nullable Record record) {
        super();
        this.type = TYPE_REGISTO;
        if (record != null && record.size() > 0) {
            this.sia = record.getOpt("sia");
            // Falls back to the animal column when sia is missing or empty.
            if (this.sia == null || this.sia.isEmpty()) this.sia = record.getOpt("animal");
            this.dateTimeLocal = record.getAsDateTimeLocal("data_insert");
            // Both strings come from the same dateTimeLocal, so hora equals the last five
            // characters of dataHora, e.g. 14:05.
            this.dataHora = dateTimeLocal.toString("yyyy-MM-dd HH:mm", false);
            this.hora = dateTimeLocal.toString("HH:mm", false);
            this.assinaturaId = record.getAsInt("assinatura_id");
            this.assinaturaServidorId = record.getAsInt("assinatura_servidor_id");
            this.assinaturaEnviada = record.getAsDateTimeLocal("assinatura_enviada");
        }
    }

    /**
     * True only when a sent timestamp exists and holds a date-time.
     */
    public boolean assinaturaEnviada() {
        return this.assinaturaEnviada != null && this.assinaturaEnviada.hasDateTime();
    }
}
