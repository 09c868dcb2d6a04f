/*
 * Formats a DateTimeBase as text. toString(format, readTimeZone) is the core: it returns "" when
 * the value is unset or the pattern empty, and null when formatting throws. When asked, it appends
 * an "+Nh" suffix if the value's raw offset differs from the device zone. The moment methods build
 * relative labels, using resource strings for today, tomorrow and yesterday, "d MMM" for other
 * recent days and the ISO date for older ones, then add the time unless it is exactly midnight.
 */
package com.belreza.rcampo2.lib.util.dateTime;

import android.content.Context;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.lib.util.TextUtil;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class DateTimeStr
{
    private final DateTimeBase dateTimeBase;

    public DateTimeStr(DateTimeBase dateTimeBase)
    {
        this.dateTimeBase = dateTimeBase;
    }

    /**
     * Returns a suffix such as "+1h" or "-3h", otherwise null. This needs a set value whose raw
     * offset differs from the device zone and is nonzero in whole hours, text containing a colon,
     * and no existing offset per TextUtil.matches. With a UTC device and a UTC+1 value, "10:30"
     * gets "+1h".
     */
    private String addZoneOffsetIfItShould(String dateTime)
    {
        if (this.dateTimeBase != null && this.dateTimeBase.hasDateTime() && !this.dateTimeBase.isTimeZone(DateTimeLocal.dateTimeZone))
        {
            int offSet = this.dateTimeBase.getTimeZoneOffsetHours();
            if (offSet != 0)
            {
                boolean temZoneOffset = TextUtil.matches(dateTime, "[+-]\\d+:\\d+|\\d+h");
                boolean comHora = dateTime != null && !dateTime.isEmpty() && dateTime.contains(":");
                String varZoneOffset = offSet >= 0 ? "+" + offSet : String.valueOf(offSet);
                if (comHora && !temZoneOffset)
                    return varZoneOffset + "h";
            }
        }
        return null;
    }

    public String dateTime(boolean readTimeZone)
    {   return toString("yyyy-MM-dd HH:mm:ss", readTimeZone);   }

    public String dateTime()
    {   return dateTime(false);    }

    public String dateTimeZone()
    {   return dateTime(true);    }

    public String dateTimeShort(boolean readTimeZone)
    {   return toString("yyyy-MM-dd HH:mm", readTimeZone);   }

    /**
     * Unlike the other no-argument forms, this one defaults to appending the offset.
     */
    public String dateTimeShort()
    {   return dateTimeShort(true);    }

    public String date(boolean redeTimeZone)
    {   return toString("yyyy-MM-dd", redeTimeZone);   }

    public String date()
    {   return date(false);    }

    public String time(boolean hours, boolean minute, boolean seconds)
    {
        return time(false, hours, minute, seconds);
    }

    /**
     * Selected parts are joined by colons. All false gives an empty pattern, which toString
     * returns as "".
     */
    public String time(boolean readTimeZone, boolean hours, boolean minute, boolean seconds)
    {
        String pattern = "";
        if (hours)
            pattern += "HH";
        if (minute)
        {
            if (!pattern.isEmpty())
                pattern += ":";
            pattern += "mm";
        }
        if (seconds)
        {
            if (!pattern.isEmpty())
                pattern += ":";
            pattern += "ss";
        }
        return toString(pattern, readTimeZone);
    }

    public String time()
    {   return time(false, true, true, true);    }

    public String moment(Context context, boolean redeTimeZone, boolean minute)
    {
        // Parses the base object itself in its own zone. The error text is "", so an unset value
        // yields "".
        String text = moment(context, dateTimeBase, dateTimeBase.getDateTimeZone(), "", true, minute);
        if (text != null && !text.isEmpty() && redeTimeZone)
        {
            String zoneOffSet = addZoneOffsetIfItShould(text);
            if (zoneOffSet != null && !zoneOffSet.isEmpty())
                text += zoneOffSet;
        }

        return text;
    }

    public String moment(Context context, Object dateTime, DateTimeZone dateTimeZone, String errorText, boolean minute)
    {
        return moment(context, dateTime, dateTimeZone, errorText, true, minute);
    }

    public String moment(Context context, Object dateTime, DateTimeZone dateTimeZone, String errorText, boolean greaterInterval, boolean minute)
    {
        String momentStr = "";
        DateTime dateTime0 = DatetimeUtil.parseDateTime(dateTime, dateTimeZone);
        if (dateTime0 != null)
        {
            DateTime day0 = dateTime0.withTimeAtStartOfDay();
            // Midnight today in the value's zone, the reference for every relative label.
            DateTime dateTime1 = new DateTime(day0.getZone()).withTimeAtStartOfDay();
            // Dates more than a year in the past get the full ISO date. Future dates of any
            // distance fall through to "d MMM", without the year.
            if (day0.compareTo(dateTime1.minusYears(1).withTimeAtStartOfDay()) < 0)
                momentStr = day0.toString("yyyy-MM-dd");
            else
            {
                int compare = day0.compareTo(dateTime1);
                // Joda's compareTo returns exactly -1, 0 or 1, so the three cases cover every
                // result.
                switch (compare)
                {
                    case 0:
                        momentStr = context.getString(R.string.hoje);
                        break;
                    case 1:
                        if (day0.compareTo(dateTime1.plusDays(1).withTimeAtStartOfDay()) == 0)
                            momentStr = context.getString(R.string.amanha);
                        else
                            momentStr = day0.toString("d MMM");
                        break;
                    case -1:
                        if (day0.compareTo(dateTime1.minusDays(1).withTimeAtStartOfDay()) == 0)
                            momentStr = context.getString(R.string.ontem);
                        else
                            momentStr = day0.toString("d MMM");
                        break;
                }
            }

            // The time is appended when any time field is nonzero. The minute flag chooses
            // HH:mm:ss when true and HH:mm otherwise. Yesterday at 14:05 with the flag false gives
            // the yesterday label, the data_as_hora text and "14:05".
            if (greaterInterval && (dateTime0.getHourOfDay() != 0 || dateTime0.getMinuteOfHour() != 0 || dateTime0.getSecondOfMinute() != 0 || dateTime0.getMillisOfSecond() != 0))
                momentStr += " " + context.getString(R.string.data_as_hora) + " " +
                        dateTime0.toString(minute ? "HH:mm:ss" : "HH:mm");
        }
        // Unparseable input, or an empty label, returns the caller's errorText.
        return momentStr == null || momentStr.isEmpty() ? errorText : momentStr;
    }

    public String moment(Context context)
    {
        return moment(context, true, false);
    }

    public String moment(Context context, boolean minute)
    {
        return moment(context, true, minute);
    }

    /**
     * toString
     *
     * @param format
     * @param readTimeZone
     */
    public String toString(String format, boolean readTimeZone)
    {
        if (this.dateTimeBase == null || !this.dateTimeBase.hasDateTime() || format == null || format.isEmpty())
            return "";
        String str = "";
        try
        {
            str = this.dateTimeBase.getDateTime().toString(format);
            if (str != null && !str.isEmpty() && readTimeZone)
            {
                String zoneOffSet = addZoneOffsetIfItShould(str);
                if (zoneOffSet != null && !zoneOffSet.isEmpty())
                    str += zoneOffSet;
            }
        }
        catch (Exception e)
        {
            // A pattern error gives null, while unset input gives "", so callers face two distinct
            // empty results.
            str = null;
        }
        return str;
    }

    @Override
    public String toString()
    {
        // Default form: ISO date-time with milliseconds, offset, and the zone id in brackets.
        return toString("yyyy-MM-dd'T'HH:mm:ss.SSSZZ[ZZZ]", false);
    }
}
