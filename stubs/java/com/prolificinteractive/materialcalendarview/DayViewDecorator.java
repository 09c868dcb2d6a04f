/*
 * Stand-in for the material-calendarview 2.x library (com.prolificinteractive.materialcalendarview):
 * the registry serves only 1.4.3, whose API differs. Written for this app from its callers.
 */
package com.prolificinteractive.materialcalendarview;

/**
 * Decorates the days it chooses.
 */
public interface DayViewDecorator {
    boolean shouldDecorate(CalendarDay day);

    void decorate(DayViewFacade view);
}
