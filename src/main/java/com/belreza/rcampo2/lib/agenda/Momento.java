/*
 * Names the parts of the day used for scheduling, each with an hour range and a string resource.
 * The id is the ordinal, and instance, is, isDefined, compare and the ContrasteMomento and
 * ViewMomento mappings all rely on it, so reordering the constants changes every id.
 * dataHoraInicio and dataHoraFim put a range's bounds onto a given date.
 */
package com.belreza.rcampo2.lib.agenda;

import android.content.Context;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.agenda.agendar.ViewMomento;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contraste.ContrasteMomento;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contraste.FormularioSeparadorOrdenha;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLisbon;

import java.util.Comparator;

import org.joda.time.DateTime;

public enum Momento implements Comparator<Momento> {

    /**
     * Ids follow declaration order: EMPTY 0, MANHA 1, INTERMEDIO 2, TARDE 3, DIA 4. Times are
     * {hour, minute, second}, and DIA spans from MANHA's start to TARDE's end. The leading zeros
     * make octal literals, which would not compile as 08 or 09.
     */
    EMPTY(R.string.vazio, new int[]{}, new int[]{}),
    MANHA(R.string.manha, new int[]{04, 00, 00}, new int[]{10, 59, 59}),
    INTERMEDIO(R.string.intermedio, new int[]{11, 00, 00}, new int[]{15, 59, 59}),
    TARDE(R.string.tarde, new int[]{16, 00, 00}, new int[]{23, 59, 59}),
    DIA(R.string.dia, new int[]{04, 00, 00}, new int[]{23, 59, 59});

    /**
     * Unknown ids, including negative ones, fall back to EMPTY.
     */
    public static Momento instance(int id) {
        for (Momento momento : Momento.values()) {
            if (momento.is(id)) {
                return momento;
            }
        }
        return EMPTY;
    }

    public int resNome;
    public int[] horaInicio;
    public int[] horaFim;

    Momento(int resNome, int[] horaInicio, int[] horaFim) {
        this.resNome = resNome;
        this.horaInicio = horaInicio;
        this.horaFim = horaFim;
    }

    public FormularioSeparadorOrdenha getFormularioSeparadorOrdenha() {
        switch (this) {
            case MANHA:
                return FormularioSeparadorOrdenha.MANHA;
            case INTERMEDIO:
                return FormularioSeparadorOrdenha.INTERMEDIO;
            case TARDE:
                return FormularioSeparadorOrdenha.TARDE;
            case DIA:
                return FormularioSeparadorOrdenha.DIA;
            default:
                return FormularioSeparadorOrdenha.EMPTY;
        }
    }

    public int getId() {
        return this.ordinal();
    }

    public String getNome(Context context) {
        return context.getString(resNome);
    }

    public boolean is(int id) {
        return this.getId() == id;
    }

    public boolean isDefined() {
        return this.getId() > 0;
    }

    public ContrasteMomento contrasteMomento() {
        return ContrasteMomento.instance(getId());
    }

    public ViewMomento viewMomento() {
        return ViewMomento.instance(getId());
    }

    /**
     * Requires a defined constant when the date is not null, since EMPTY's arrays are empty. MANHA
     * keeps the date and sets 4, 0, 0 and 0 ms, while TARDE's end sets 23, 59, 59. A null date
     * gives DateTimeLisbon.instance(null).
     */
    public DateTimeLisbon dataHoraInicio(DateTime datetime) {
        if (datetime != null) {
            DateTimeLisbon dateTime = DateTimeLisbon.instance(datetime);
            dateTime.setTime(horaInicio[0], horaInicio[1], horaInicio[2], 0);
            return dateTime;
        }
        return DateTimeLisbon.instance(null);
    }

    public DateTimeLisbon dataHoraFim(DateTime datetime) {
        if (datetime != null) {
            DateTimeLisbon dateTime = DateTimeLisbon.instance(datetime);
            dateTime.setTime(horaFim[0], horaFim[1], horaFim[2], 0);
            return dateTime;
        }
        return DateTimeLisbon.instance(null);
    }

    @Override
    public int compare(Momento m1, Momento m2) {
        return Integer.valueOf(m1.getId()).compareTo(m2.getId());
    }

}
