/*
 * Marks days that the Calendario flags as outside the period, disabling them unless extra days are
 * enabled.
 */
package com.belreza.rcampo2.lib.agenda.decorators;

import android.content.Context;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.belreza.rcampo2.lib.agenda2.Dia;
import com.belreza.rcampo2.lib.agenda3.Calendario;

public class OnExtraPeriodoDecorator implements DayViewDecorator {
    private boolean enableExtra;
    private Calendario calendario;

    public OnExtraPeriodoDecorator(Context context, Calendario calendario, boolean enableExtra) {
        this.calendario = calendario;
        this.enableExtra = enableExtra;
    }

    /**
     * The new flag only shows up the next time decorate runs for a matching day.
     */
    public void setEnableExtra(boolean enableExtra) {
        this.enableExtra = enableExtra;
    }

    @Override public boolean shouldDecorate(CalendarDay calendarDay) {
        boolean check = false;
        Dia dia = calendario.getDia(calendarDay);

        // Days the Calendario does not know are not decorated at all.
        if (dia != null)
            check = dia.fora;

        return check;
    }

    @Override public void decorate(DayViewFacade view) {
        // With enableExtra false, out-of-period days are greyed out and cannot be picked; with
        // true, they stay selectable.
        view.setDaysDisabled(!enableExtra);
    }
}
