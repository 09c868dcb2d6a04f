/*
 * Decorates exactly one calendar day, the date of the given Dia, by adding a DiaSpan for it.
 */
package com.belreza.rcampo2.lib.agenda.decorators;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.belreza.rcampo2.lib.agenda2.Dia;
import com.belreza.rcampo2.lib.util.dateTime.DateUtil;

public class DiaDecorator implements DayViewDecorator {
    private Dia dia;
    private CalendarDay calendarDay;

    public DiaDecorator(Dia dia) {
        this.dia = dia;
        this.calendarDay = DateUtil.from(dia.data);
    }

    @Override public boolean shouldDecorate(CalendarDay calendarDay) {
        // Matches only the single date converted from dia.data in the constructor; every other day
        // is left undecorated.
        return (dia != null && this.calendarDay != null) && this.calendarDay.equals(calendarDay);
    }

    @Override public void decorate(DayViewFacade view) {
        view.addSpan(new DiaSpan(dia));
    }
}
