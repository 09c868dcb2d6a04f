/*
 * Stand-in for the material-calendarview 2.x library (com.prolificinteractive.materialcalendarview):
 * the registry serves only 1.4.3, whose API differs. Written for this app from its callers.
 */
package com.prolificinteractive.materialcalendarview;

/**
 * What one page of the calendar shows: a month or a week.
 */
public enum CalendarMode {
    MONTHS,
    WEEKS
}
