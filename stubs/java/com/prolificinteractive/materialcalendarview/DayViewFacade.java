/*
 * Stand-in for the material-calendarview 2.x library (com.prolificinteractive.materialcalendarview):
 * the registry serves only 1.4.3, whose API differs. Written for this app from its callers.
 */
package com.prolificinteractive.materialcalendarview;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * What decorators set on a day: spans on its label, a background, the drawable shown while it is
 * selected, and whether it can be chosen. Later decorators add spans and override the rest.
 */
public class DayViewFacade {
    final List<Object> spans = new ArrayList<>();
    Drawable background;
    Drawable selection;
    Boolean disabled;

    DayViewFacade() {
    }

    public void addSpan(Object span) {
        spans.add(span);
    }

    public void setBackgroundDrawable(Drawable drawable) {
        background = drawable;
    }

    public void setSelectionDrawable(Drawable drawable) {
        selection = drawable;
    }

    public void setDaysDisabled(boolean daysDisabled) {
        disabled = daysDisabled;
    }
}
