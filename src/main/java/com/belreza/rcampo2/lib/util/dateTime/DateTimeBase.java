/*
 * Wraps a mutable Joda DateTime together with the zone used to parse and create it, so subclasses
 * can fix the zone while callers chain setters, arithmetic and comparisons on one object.
 * setDateTime parses any input through DatetimeUtil in the held zone. setDate, setTime and
 * onlyDate then rewrite fields, logging bad values instead of throwing. Comparisons order by
 * instant, and an unset DateTime sorts before a set one. Text output goes through DateTimeStr,
 * which reads this object back.
 */
package com.belreza.rcampo2.lib.util.dateTime;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.belreza.rcampo2.lib.agenda.MesAno;
import com.belreza.rcampo2.lib.util.log.Logger;

import java.util.Calendar;

import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;
import org.joda.time.IllegalFieldValueException;
import org.joda.time.Interval;
import org.joda.time.Period;

/**
 * Uma classe para ser base para manipular datas, horas e Segundos
 */
public class DateTimeBase extends DatetimeUtil implements Comparable<DateTimeBase>
{
    /**
     * The TimeZone default a ser utilizado.
     */
    public DateTimeZone dateTimeZone;
    /**
     * The wrapped instant, where null means unset. hasDateTime also treats millis at or before the
     * epoch as unset, but the mutators below only test for null.
     */
    public DateTime dateTime;

    public DateTimeBase(DateTimeZone dateTimeZone)
    {
        this.dateTimeZone = dateTimeZone;
    }

    /**
     * Applies the single-argument form to each element in turn, so this ends up holding the latest
     * of itself and all arguments. A null or empty array leaves it unchanged.
     */
    public void setGreatest(DateTimeBase... dateTime0)
    {
        if (dateTime0 != null && dateTime0.length > 0)
            for (int i = 0; i < dateTime0.length; i++)
                setGreatest(dateTime0[i]);
    }

    /**
     * Copies both zone and instant only when the argument is strictly later, so a tie keeps this
     * value's zone. A null argument or one without a DateTime never compares later, so nothing is
     * copied.
     */
    public void setGreatest(DateTimeBase dateTime0)
    {
        if (compareTo(dateTime0) < 0)
        {
            this.dateTimeZone = dateTime0.dateTimeZone;
            this.dateTime = dateTime0.dateTime;
        }
    }

    public DateTimeStr str()
    {
        return new DateTimeStr(this);
    }

    public DateTimeZone getDateTimeZone()
    {
        return dateTimeZone;
    }

    /**
     * Compares raw offsets only, ignoring daylight saving, so zones sharing a standard offset
     * count as equal. A null zone on either side counts as offset 0, so null versus UTC returns
     * true.
     */
    public boolean isTimeZone(DateTimeZone dateTimeZone)
    {
        int offSet0 = this.dateTimeZone != null ? this.dateTimeZone.toTimeZone().getRawOffset() : 0;
        int offSet1 = dateTimeZone != null ? dateTimeZone.toTimeZone().getRawOffset() : 0;
        return offSet1 == offSet0;
    }

    /**
     * Whole hours truncated toward zero by integer division: UTC+5:30 is 19,800,000 ms, which
     * gives 5. A null zone throws NullPointerException.
     */
    public int getTimeZoneOffsetHours()
    {
        int offSet = dateTimeZone.toTimeZone().getRawOffset();
        if (offSet != 0) offSet = offSet / (3600 * 1000);
        return offSet;
    }

    public DateTimeBase setDateTime(Object object)
    {
        // Parsing uses the held zone, so the zone must already be set before this is called.
        this.dateTime = DatetimeUtil.parseDateTime(object, this.dateTimeZone);
        return this;
    }

    public DateTimeBase setDate(int year, int month, int day)
    {
        if (this.dateTime == null)
            return this;
        try
        {
            // Each field is set in turn and assigned only at the end. An impossible date, such as
            // day 31 with month 4, throws, is logged, and leaves the previous value in place.
            this.dateTime = dateTime.withYear(year).withMonthOfYear(month).withDayOfMonth(day);
        } catch (Exception e)
        {
            Logger.me(getClass(), "setDate", e);
        }
        return this;
    }

    public DateTimeBase onlyDate()
    {
        if (this.dateTime == null)
            return this;
        // Start of the day is the first valid instant of that date in the value's own zone.
        this.dateTime = this.dateTime.withTimeAtStartOfDay();
        return this;
    }

    public DateTimeBase setTime(int hourOfDay, int minuteOfHour, int secondOfMinute)
    {
        return setTime(hourOfDay, minuteOfHour, secondOfMinute, 0);
    }

    public DateTimeBase setTime(int hourOfDay, int minuteOfHour, int secondOfMinute, int millisOfSecond)
    {
        if (this.dateTime == null)
            return this;
        try
        {
            // If any field is out of range, the fallback keeps the start-of-day hour and applies
            // the rest, so hour 24 gives 00:mm:ss on the same date. An invalid minute or second
            // fails again and is logged, leaving the value unchanged.
            this.dateTime = dateTime.withHourOfDay(hourOfDay)
                    .withMinuteOfHour(minuteOfHour)
                    .withSecondOfMinute(secondOfMinute)
                    .withMillisOfSecond(millisOfSecond);
        } catch (IllegalFieldValueException e)
        {
            Logger.me(getClass(), "setTime", e);
            try
            {
                /* hora invalida (ex.: 24): usa o inicio do dia como hora */
                this.dateTime = dateTime.withTimeAtStartOfDay()
                        .withMinuteOfHour(minuteOfHour)
                        .withSecondOfMinute(secondOfMinute)
                        .withMillisOfSecond(millisOfSecond);
            } catch (Exception e0)
            {
                Logger.me(getClass(), "setTime", e0);
            }
        } catch (Exception e)
        {
            Logger.me(getClass(), "setTime", e);
        }
        return this;
    }

    public DateTime getDateTime()
    {
        return dateTime;
    }

    /**
     * --------------------------------------------------
     * MaterialCalendar
     * --------------------------------------------------
     */
    public CalendarDay toCalendarDay()
    {
        // Only year, month and day carry over. A null DateTime or a failed conversion yields null.
        return DateUtil.from(dateTime);
    }

    /**
     * --------------------------------------------------
     * AgendaMes
     * --------------------------------------------------
     */
    public MesAno getMesAno()
    {
        return new MesAno(dateTime);
    }

    public Interval getInterval(DateTimeBase dateTime0)
    {
        // Returns null unless both values are set. Joda's Interval throws if the argument is
        // earlier than this.
        if (hasDateTime() && dateTime0 != null && dateTime0.hasDateTime())
            return new Interval(getDateTime(), dateTime0.getDateTime());
        return null;
    }

    public Period getPeriod(DateTimeBase dateTime0)
    {
        // Runs from this to the argument, so fields are negative when the argument is earlier.
        if (hasDateTime() && dateTime0 != null && dateTime0.hasDateTime())
            return new Period(this.dateTime, dateTime0.dateTime);
        return null;
    }

    public boolean onTheSameDay(Object object)
    {
        // The argument gets its zone from DatetimeUtil, and each side's year, month and day are
        // read in its own zone. One instant can therefore fall on different days.
        DateTimeCustom dateTime0 = DateTimeCustom.instance(object);
        return hasDateTime()
                && dateTime0 != null && dateTime0.hasDateTime()
                && year() == dateTime0.year() && month() == dateTime0.month() && day() == dateTime0.day();
    }

    public int year()
    {
        return getPropertyValueOf(DateTimeFieldType.year());
    }

    public int month()
    {
        return getPropertyValueOf(DateTimeFieldType.monthOfYear());
    }

    public int day()
    {
        return getPropertyValueOf(DateTimeFieldType.dayOfMonth());
    }

    /**
     * clockhourOfDay runs from 1 to 24, so midnight reads as 24, not 0.
     */
    public int hour()
    {
        return getPropertyValueOf(DateTimeFieldType.clockhourOfDay());
    }

    public int minute()
    {
        return getPropertyValueOf(DateTimeFieldType.minuteOfHour());
    }

    public int seconds()
    {
        return getPropertyValueOf(DateTimeFieldType.secondOfMinute());
    }

    /**
     * Returns 0 when the value is unset or non-positive, so callers cannot tell this apart from a
     * real zero field.
     */
    private int getPropertyValueOf(DateTimeFieldType dateTimeFieldType)
    {
        int i = 0;
        if (hasDateTime() && dateTimeFieldType != null)
            i = getDateTime().property(dateTimeFieldType).get();
        return i;
    }

    /**
     * Keeps the last numero digits of the year. For 2024 and numero 2: pow is 100, 2024/100*100 is
     * 2000, and the result is 24. numero 0 always gives 0.
     */
    public int year(int numero)
    {
        int pow = (int) Math.pow(10, numero);
        int year = year();
        return year - (year / pow * pow);
    }

    public boolean hasDateTime()
    {
        // Instants at or before 1970-01-01T00:00Z count as absent, while isEmpty only treats
        // exactly 0 that way.
        return dateTime != null && dateTime.getMillis() > 0;
    }

    public void plusDays(int days)
    {
        if (this.dateTime != null)
            this.dateTime = dateTime.plusDays(days);
    }

    public void minusDays(int days)
    {
        if (this.dateTime != null)
            this.dateTime = dateTime.minusDays(days);
    }

    /**
     * Joda clamps the day to the target month, so 31 January plus one month becomes the last day
     * of February.
     */
    public void plusMonths(int months)
    {
        if (this.dateTime != null)
            this.dateTime = dateTime.plusMonths(months);
    }

    public void minusMonths(int months)
    {
        if (this.dateTime != null)
            this.dateTime = dateTime.minusMonths(months);
    }

    public void minusYears(int years)
    {
        if (this.dateTime != null)
            this.dateTime = dateTime.minusYears(years);
    }

    public void plusYears(int years)
    {
        if (this.dateTime != null)
            this.dateTime = dateTime.plusYears(years);
    }

    public boolean isDateToday()
    {
        // "Today" is judged in the value's own chronology zone, not the device zone.
        return this.dateTime != null
                && this.dateTime.toLocalDate().compareTo(new DateTime(this.dateTime.getChronology()).toLocalDate()) == 0;
    }

    public boolean isEmpty()
    {
        return this.dateTime == null || this.dateTime.getMillis() == 0;
    }

    public DateTimeBase now()
    {
        // Current instant in the held zone. Joda uses its default zone when the held zone is null.
        this.dateTime = new DateTime(this.dateTimeZone);
        return this;
    }

    public DateTimeLocal toLocal()
    {
        // Same instant viewed in the device zone held by DateTimeLocal.
        return DateTimeLocal.instance(this.dateTime != null ? this.dateTime.withZone(DateTimeLocal.dateTimeZone) : null);
    }

    public Calendar toCalendar()
    {
        if (!hasDateTime())
            return null;

        // Calendar.getInstance starts at the current time in the JVM default zone. Only year,
        // month and day are replaced, month being 0-based hence the -1, so the time of day is the
        // current clock time.
        Calendar calendar = Calendar.getInstance();
        calendar.set(dateTime.getYear(), dateTime.getMonthOfYear() - 1, dateTime.getDayOfMonth());
        return calendar;
    }

    /**
     * compareTo
     *
     * @param dateTimeBase
     * @param unid         "minute","minuto","second","segundo","year","ano","month","mes","day","dia","hour","hora"
     */
    public int compareTo(DateTimeBase dateTimeBase, String unid)
    {
        // Null handling matches compareTo(DateTimeBase): both null gives 0, and only one null
        // orders the set side higher.
        DateTime dateTime0 = this.dateTime;
        DateTime dateTime1 = dateTimeBase != null ? dateTimeBase.dateTime : null;
        if (dateTime0 == null && dateTime1 == null)
            return 0;
        else if (dateTime0 != null && dateTime1 == null)
            return 1;
        else if (dateTime0 == null && dateTime1 != null)
            return -1;

        dateTime0 = new DateTime(dateTime0);
        dateTime1 = new DateTime(dateTime1);

        // Both values are truncated to the unit in their own zones before comparing. A null or
        // unknown unit skips truncation and compares to the millisecond. For example, 10:15:40
        // against 10:15:05 gives 0 for "minute" and 1 for "second".
        switch (unid == null ? "" : unid.trim().toLowerCase())
        {
            case "segundo":
            case "second":
            {
                dateTime0 = dateTime0.withMillisOfSecond(0);
                dateTime1 = dateTime1.withMillisOfSecond(0);

                break;
            }
            case "minuto":
            case "minute":
            {
                dateTime0 = dateTime0.withMillisOfSecond(0).withSecondOfMinute(0);
                dateTime1 = dateTime1.withMillisOfSecond(0).withSecondOfMinute(0);

                break;
            }
            case "ano":
            case "year":
            {
                dateTime0 = dateTime0.withDayOfMonth(1).withMonthOfYear(1).withTimeAtStartOfDay();
                dateTime1 = dateTime1.withDayOfMonth(1).withMonthOfYear(1).withTimeAtStartOfDay();
                break;
            }
            case "mes":
            case "month":
            {
                dateTime0 = dateTime0.withDayOfMonth(1).withTimeAtStartOfDay();
                dateTime1 = dateTime1.withDayOfMonth(1).withTimeAtStartOfDay();
                break;
            }
            case "dia":
            case "day":
            {
                dateTime0 = dateTime0.withTimeAtStartOfDay();
                dateTime1 = dateTime1.withTimeAtStartOfDay();
                break;
            }
            case "hora":
            case "hour":
            {
                dateTime0 = dateTime0.withMillisOfSecond(0).withSecondOfMinute(0).withMinuteOfHour(0);
                dateTime1 = dateTime1.withMillisOfSecond(0).withSecondOfMinute(0).withMinuteOfHour(0);
                break;
            }
        }

        // Joda's DateTime.compareTo orders by instant. For day, month and year units, each side
        // was truncated at its own zone's midnight.
        return dateTime0.compareTo(dateTime1.withZone(dateTime0.getZone()));
    }

    public int compareDate(DateTimeBase dateTimeBase)
    {
        DateTime dateTime0 = this.dateTime;
        DateTime dateTime1 = dateTimeBase != null ? dateTimeBase.dateTime : null;
        if (dateTime0 == null && dateTime1 == null)
            return 0;
        else if (dateTime0 != null && dateTime1 == null)
            return 1;
        else if (dateTime0 == null && dateTime1 != null)
            return -1;

        dateTime0 = new DateTime(dateTime0);
        // The argument is moved into this zone first, so calendar dates are compared as seen here.
        // For example, an instant at 23:30 in UTC-3 and the same instant at 02:30 the next day in
        // UTC give 0 when this is the UTC-3 side.
        dateTime1 = new DateTime(dateTime1).withZone(this.dateTime.getZone());
        return dateTime0.toLocalDate().compareTo(dateTime1.toLocalDate());
    }

    public int compareDateTime(DateTimeBase dateTimeBase)
    {
        return compareTo(dateTimeBase);
    }

    @Override
    public int compareTo(DateTimeBase arg0)
    {
        DateTime dateTime0 = this.dateTime;
        DateTime dateTime1 = arg0 != null ? arg0.dateTime : null;
        if (dateTime0 == null && dateTime1 == null) return 0;
        else if (dateTime0 != null && dateTime1 == null) return 1;
        else if (dateTime0 == null && dateTime1 != null) return -1;

        dateTime0 = new DateTime(dateTime0);
        dateTime1 = new DateTime(dateTime1);
        // Ordering is by instant, so equal instants in different zones give 0.
        return dateTime0.compareTo(dateTime1.withZone(dateTime0.getZone()));
    }

    public String toString(String format)
    {
        // Passing false means no offset suffix is appended.
        return str().toString(format, false);
    }

    public String toString(String format, boolean readTimeZone)
    {
        return str().toString(format, readTimeZone);
    }
}
