/*
 * Puts one coloured dot on each day whose events include at least one event in the given Estado,
 * with the dot colour and horizontal slot taken from that Estado.
 */
package com.belreza.rcampo2.lib.agenda.decorators;

import android.content.Context;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.belreza.rcampo2.lib.agenda.Controller;
import com.belreza.rcampo2.lib.agenda.Dia;
import com.belreza.rcampo2.lib.agenda.Estado;

public class EstadoDecorator implements DayViewDecorator {
    private Controller controller;
    private Estado estado;
    private EstadoDot estadoDot;

    public EstadoDecorator(Context context, Controller controller, Estado estado) {
        this.controller = controller;
        this.estado = estado;
        estadoDot = new EstadoDot(7, estado.getCor(context));
        // The slot is the Estado id minus one, floored at zero, so ids 0 and 1 share the first
        // slot and id 3 uses the third.
        estadoDot.setPosition(Math.max(0, estado.id - 1));
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        boolean check = false;
        // Days missing from the controller's calendar, or with no events, get no dot.
        Dia dia = controller.calendario.get(day);

        if (dia != null && dia.getEventos().size() > 0)
            check = dia.getEventos().getEstadoTotal(estado) > 0;

        return check;
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.addSpan(estadoDot);
    }
}
