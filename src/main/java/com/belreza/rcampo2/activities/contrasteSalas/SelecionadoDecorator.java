/*
 * Decorator that applies one selection drawable to every calendar day, so selected days use this
 * look.
 */
package com.belreza.rcampo2.activities.contrasteSalas;

import android.content.Context;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.belreza.rcampo2.R;

public class SelecionadoDecorator implements DayViewDecorator {

    private Context context;

    public SelecionadoDecorator(Context context) {
        this.context = context;
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        // Every day qualifies, so the drawable covers all days rather than a range.
        return true;
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.setSelectionDrawable(context.getResources().getDrawable(R.drawable.calendario_dia_decor));
    }
}
