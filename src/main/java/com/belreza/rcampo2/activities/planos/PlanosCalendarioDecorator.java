/*
 * Puts a colored dot on calendar days that have plans in a given state. shouldDecorate looks up
 * the plan states for each day and checks the list chosen by tipo. decorate then adds the dot span
 * built once in the constructor.
 */
package com.belreza.rcampo2.activities.planos;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.belreza.rcampo2.lib.agenda.decorators.EstadoDot;
import com.belreza.rcampo2.lib.planos.Planos;

public class PlanosCalendarioDecorator
        implements DayViewDecorator {

    private Planos planos;
    private int tipo;
    private EstadoDot estadoDot;

    public PlanosCalendarioDecorator(Planos planos, int tipo, int estado, int color) {
        this.planos = planos;
        this.tipo = tipo;

        estadoDot = new EstadoDot(7, color);
        // estado sets the dot's position, so dots for different states can appear side by side on
        // the same day.
        estadoDot.setPosition(estado);
    }

    //  Ask if a given day should be decorated in some way.
    @Override
    public boolean shouldDecorate(CalendarDay day) {
        Planos.Estados planosEstados = planos.getEstados(day);
        if (planosEstados == null) {
            // Days without any plan state are never decorated.
            return false;
        }
        // tipo 0 checks plans still to do and tipo 1 checks completed plans; any other tipo
        // decorates no day.
        if ((tipo == 0) && (planosEstados.porFazer.size() > 0)) {
            return true;
        }
        if ((tipo == 1) && (planosEstados.concluidos.size() > 0)) {
            return true;
        }
        return false;
    }

    // Apply styles to this view facade
    @Override
    public void decorate(DayViewFacade view) {
        view.addSpan(estadoDot);
    }
}
