/*
 * Calendar decorator that paints a background on every day inside a repeating window of min to max
 * days after a base date. The first window is computed once in the constructor. For each day it is
 * asked about, shouldDecorate steps the window forward until the window reaches that day, then
 * checks whether the day falls inside.
 */
package com.belreza.rcampo2.activities.contrasteSalas;

import android.content.Context;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeBase;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

public class PeriodoDecorator implements DayViewDecorator {

    private Context context;
    private DateTimeLocal date;
    private int min;
    private int max;
    private DateTimeLocal dateMin;
    private DateTimeLocal dateMax;


    public PeriodoDecorator(Context context,
                            DateTimeLocal date,
                            int min,
                            int max) {
        this.context = context;
        this.date = date;
        this.min = min;
        this.max = max;

        // The base date is copied twice so the start and end of the first window move
        // independently of each other and of the caller's object.
        this.dateMin = DateTimeLocal.instance(date);
        this.dateMin.plusDays(min);
        this.dateMax = DateTimeLocal.instance(date);
        this.dateMax.plusDays(max);
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        DateTimeBase dateTemp = DateTimeLocal.instance(day);
        DateTimeBase start = DateTimeLocal.instance(this.dateMin);
        DateTimeBase end = DateTimeLocal.instance(this.dateMax);
        // Each step starts the next window min days after the current end and moves the end by max
        // days. With min 26 and max 33, the windows are D+26..D+33, then D+59..D+66. So D+40 is
        // not painted and D+62 is. The loop only advances when max is positive.
        while (end.compareTo(dateTemp) < 0) {
            start = DateTimeLocal.instance(end);
            start.plusDays(this.min);
            end.plusDays(this.max);
        }
        // E inside?
        return start.compareTo(dateTemp) <= 0 && dateTemp.compareTo(end) <= 0;
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.background_calendar_day_on_normal));
    }
}
