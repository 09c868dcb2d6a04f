/*
 * Lists the moments of day a contraste can refer to. Each has a numeric id, string resources for
 * abbreviation, name and description, and start and end times as {hour, minute, second}. MANHA,
 * INTERMEDIO and TARDE split the span from 04:00 to 23:59:59, while DIA covers the whole day and
 * EMPTY has no resources and no times. setHoraInicio and setHoraFim stamp those times onto a given
 * date, and the id links each constant to its ViewMomento and Momento.
 */
package com.belreza.rcampo2.lib.formulario.tipoAccao.contraste;

import android.content.Context;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.agenda.agendar.ViewMomento;
import com.belreza.rcampo2.lib.agenda.Momento;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public enum ContrasteMomento implements Comparator<ContrasteMomento> {
    EMPTY(0, 0, 0, 0, new int[]{}, new int[]{}),
    MANHA(1, R.string.M, R.string.manha, R.string.ordenha_da_manha, new int[]{4, 0, 0}, new int[]{10, 59, 59}),
    INTERMEDIO(2, R.string.I, R.string.intermedio, R.string.ordenha_intermedia, new int[]{11, 0, 0}, new int[]{15, 59, 59}),
    TARDE(3, R.string.T, R.string.tarde, R.string.ordenha_da_tarde, new int[]{16, 0, 0}, new int[]{23, 59, 59}),
    DIA(4, R.string.D, R.string.dia, R.string.ordenha_do_dia, new int[]{0, 0, 0}, new int[]{23, 59, 59});

    /**
     * Any unknown id falls back to EMPTY rather than null.
     */
    public static ContrasteMomento instance(int id) {
        for(ContrasteMomento contrasteMomento : ContrasteMomento.values()) {
            if(contrasteMomento.id == id) {
                return contrasteMomento;
            }
        }
        return EMPTY;
    }

    private final List<String> dadoIds = new ArrayList<>();
    private final int id;
    private final int abreviatura;
    private final int resNome;
    private final int resDescricao;
    public int[] horaInicio, horaFim;

    ContrasteMomento(int id, int abreviatura, int resNome, int resDescricao, int[] horaInicio, int[] horaFim) {
        this.id = id;
        this.abreviatura = abreviatura;
        this.resNome = resNome;
        this.resDescricao = resDescricao;
        this.horaInicio = horaInicio;
        this.horaFim = horaFim;
    }

    public DateTimeLocal setHoraInicio(Object base){
        return setHora(base, this.horaInicio);
    }
    public DateTimeLocal setHoraFim(Object base){
        return setHora(base, this.horaFim);
    }
    /**
     * A horario with fewer than three entries, as EMPTY has, returns the converted base untouched.
     * Otherwise a null or empty conversion is replaced by DateTimeLocal.instance(), then set to
     * the given hour, minute and second with zero milliseconds. For example, TARDE.setHoraFim
     * gives 23:59:59.0 on the base date.
     */
    public DateTimeLocal setHora(Object base, int[] horario){
        DateTimeLocal dataHoraLocal = DateTimeLocal.instance(base);
        if(horario != null && horario.length >= 3) {
            if(dataHoraLocal == null || dataHoraLocal.isEmpty()) {
                dataHoraLocal = DateTimeLocal.instance();
            }
            dataHoraLocal.setTime(horario[0], horario[1], horario[2], 0);
            dataHoraLocal = DateTimeLocal.instance(dataHoraLocal);
        }
        return dataHoraLocal;
    }
    public ViewMomento viewMomento() {
        return ViewMomento.instance(this.id);
    }

    public int getId() {
        return this.id;
    }

    /**
     * A zero resource id, as EMPTY holds, yields an empty string instead of a resource lookup.
     */
    public String getNome(Context context) {
        return resNome == 0 ?  "" :context.getString(resNome);
    }
    public String getDescricao(Context context) {
        return resDescricao == 0 ?  "" :context.getString(resDescricao);
    }
    public String getAbreviatura(Context context) {
        return abreviatura == 0 ?  "" :context.getString(abreviatura);
    }

    public Momento momento() {
        return Momento.instance(id);
    }

    /**
     * Orders by id and ignores the constant it is called on, so any constant can serve as the
     * comparator; e.g. MANHA sorts before DIA.
     */
    @Override
    public int compare(ContrasteMomento a, ContrasteMomento b) {
        return Integer.valueOf(a.id).compareTo(b.id);
    }
}
