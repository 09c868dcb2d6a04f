/*
 * One timed momento of the last contrast, with an id, a display name and start and end date-times.
 * realizado checks that all of these are set, and getDescricao turns a complete momento into a
 * localized sentence chosen by how far the end lies from the start.
 */
package com.belreza.rcampo2.lib.agenda2;

import android.content.Context;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLisbon;

import org.joda.time.Period;

public class UltimoContrasteMomento {

    public int id;
    public String nome;
    public DateTimeLisbon inicio;
    public DateTimeLisbon fim;

    public UltimoContrasteMomento() {
    }

    public boolean realizado() {
        if (this.id > 0 && this.nome != null && !this.nome.isEmpty() && this.inicio != null && this.inicio.hasDateTime() && this.fim != null && this.fim.hasDateTime()) {
            return true;
        }
        return false;
    }

    /**
     * Picks one of six string resources using the years and days fields of the start-to-end
     * period. The year is printed only when years is at least one. Days below one, exactly one or
     * above one each choose a different string, and only the last prints the end's day and month.
     * Example: 3 May 08:00 to 3 May 10:30 gives years 0 and days 0, so the no-year string gets 3,
     * the month name, 08:00 and 10:30. Returns null when not realizado.
     */
    public String getDescricao(Context context) {
        if (realizado()) {
            Period period = this.inicio.getPeriod(this.fim);
            int years = period.getYears();
            int days = period.getDays();

            if (years >= 1) {
                if (days < 1)
                    return context.getString(R.string.momento_em_dia_de_mes_de_ano_entre_as_e_as, nome, inicio.toString("d"), inicio.toString("MMMM"), inicio.toString("YYYY"), inicio.toString("HH:mm"), fim.toString("HH:mm"));
                else if (days == 1)
                    return context.getString(R.string.momento_em_dia_de_mes_de_ano_entre_as_e_as_1dia, nome, inicio.toString("d"), inicio.toString("MMMM"), inicio.toString("YYYY"), inicio.toString("HH:mm"), fim.toString("HH:mm"));
                else if (days > 1)
                    return context.getString(R.string.momento_em_dia_mes_ano_ate_dia_mes_hora, nome, inicio.toString("d"), inicio.toString("MMMM"), inicio.toString("YYYY"), inicio.toString("HH:mm"), fim.toString("d"), fim.toString("MMMM"), fim.toString("HH:mm"));
            } else {
                if (days < 1)
                    return context.getString(R.string.momento_em_dia_de_mes_entre_as_e_as, nome, inicio.toString("d"), inicio.toString("MMMM"), inicio.toString("HH:mm"), fim.toString("HH:mm"));
                else if (days == 1)
                    return context.getString(R.string.momento_em_dia_de_mes_entre_as_e_as_1dia, nome, inicio.toString("d"), inicio.toString("MMMM"), inicio.toString("HH:mm"), fim.toString("HH:mm"));
                else if (days > 1)
                    return context.getString(R.string.momento_em_dia_de_mes_as_ate_dia_mes_as, nome, inicio.toString("d"), inicio.toString("MMMM"), inicio.toString("HH:mm"), fim.toString("d"), fim.toString("MMMM"), fim.toString("HH:mm"));
            }
        }
        return null;
    }

}
