/*
 * Marks days inside the period, those the Calendario knows and does not flag as outside, with the
 * normal-day background and keeps them enabled.
 */
package com.belreza.rcampo2.lib.agenda.decorators;

import android.content.Context;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.lib.agenda2.Dia;
import com.belreza.rcampo2.lib.agenda3.Calendario;

public class OnNormalPeriodoDecorator implements DayViewDecorator {
    private Context context;
    private Calendario calendario;

    public OnNormalPeriodoDecorator(Context context, Calendario calendario) {
        this.context = context;
        this.calendario = calendario;
    }

    @Override public boolean shouldDecorate(CalendarDay calendarDay) {
        boolean check = false;
        Dia dia = calendario.getDia(calendarDay);

        if (dia != null)
            check = !dia.fora;

        return check;
    }

    @Override public void decorate(DayViewFacade view) {
        view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.background_calendar_day_on_normal));
        // Sets these days enabled, the opposite of what the out-of-period decorator sets when
        // extra days are off.
        view.setDaysDisabled(false);
    }
}
