/*
 * Converts between calendar widget days and Joda DateTime using only year, month and day.
 */
package com.belreza.rcampo2.lib.util.dateTime;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.threeten.bp.LocalDate;

public class DateUtil
{
    public static DateTime from(CalendarDay day)
    {
        if (day == null)
            return null;

        LocalDate javaDate = day.getDate();
        // The result is midnight of that date in UTC, whatever the device zone.
        return new DateTime(DateTimeZone.UTC)
                .withDate(javaDate.getYear(), javaDate.getMonthValue(), javaDate.getDayOfMonth())
                .withTimeAtStartOfDay();
    }

    public static CalendarDay from(DateTime dateTime)
    {
        if (dateTime == null)
            return null;

        try
        {
            // Fields are read in the DateTime's own zone, and any exception from building the
            // LocalDate yields null.
            return CalendarDay.from(LocalDate.of(dateTime.getYear(), dateTime.getMonthOfYear(), dateTime.getDayOfMonth()));
        } catch (Exception e)
        {
            return null;
        }
    }
}
