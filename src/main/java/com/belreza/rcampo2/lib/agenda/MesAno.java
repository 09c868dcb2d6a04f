/*
 * Represents a calendar month as a DateTime moved to the first day at the start of that day, so
 * values in the same month compare equal. A null argument leaves it undefined, and getAno and
 * getMes then return 0.
 */
package com.belreza.rcampo2.lib.agenda;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;
import com.belreza.rcampo2.lib.util.dateTime.DateUtil;

import org.joda.time.DateTime;

public class MesAno implements Comparable<MesAno>{
    private DateTime dateTime;

    public MesAno() {
        this(DateTime.now());
    }

    public MesAno(Object obj) {
        if (obj == null)
            return;

        dateTime = DateTimeLocal.instance(obj).getDateTime();

        if (dateTime != null)
            dateTime = dateTime.withDayOfMonth(1).withTimeAtStartOfDay();
    }

    public boolean isDefined() {
        return dateTime != null;
    }

    /**
     * Needs a defined instance; the result is normalised again by the constructor.
     */
    public MesAno plusMonth(int month) {
        return new MesAno(dateTime.plusMonths(month));
    }

    public MesAno minusMonth(int month) {
        return new MesAno(dateTime.minusMonths(month));
    }

    public CalendarDay getCalendarDay() {
        return DateUtil.from(dateTime);
    }

    public int getAno() {
        return dateTime != null ? dateTime.getYear() : 0;
    }

    public int getMes() {
        return dateTime != null ? dateTime.getMonthOfYear() : 0;
    }

    /**
     * True only for months earlier than the current one; the current month gives false.
     */
    public boolean isBeforeNow() {
        return this.compareTo(new MesAno()) < 0;
    }

    public String getStrDate() {
        return dateTime != null ? dateTime.toString("yyyy-MM-dd") : null;
    }

    public String toString() {
        return dateTime != null ? dateTime.toString("MMMM yyyy") : null;
    }

    /**
     * Compares the year first, then the month, ignoring day and time. An undefined value counts as
     * year 0, so it sorts before any month of a positive year. Example: month 11 against month 2
     * of the next year returns -1 from the year check.
     */
    @Override
    public int compareTo(MesAno outro) {
        if (this.getAno() > outro.getAno()) {
            return 1;
        }
        else if (this.getAno() == outro.getAno() && this.getMes() > outro.getMes()) {
            return 1;
        }
        else if (this.getAno() < outro.getAno()) {
            return -1;
        }
        else if (this.getAno() == outro.getAno() && this.getMes() < outro.getMes()) {
            return -1;
        }
        return 0;
    }
}
