/*
 * A DateTimeBase whose zone is chosen per value. instance(Object) asks DatetimeUtil for the zone
 * carried by the input and then parses in that zone. instance() takes the current time in the
 * device zone from DateTimeLocal.
 */
package com.belreza.rcampo2.lib.util.dateTime;

import org.joda.time.DateTimeZone;

public class DateTimeCustom extends DateTimeBase
{
    public DateTimeCustom(DateTimeZone dateTimeZone)
    {
        super(dateTimeZone);
    }

    public static DateTimeCustom instance(Object dateTime)
    {
        DateTimeZone dateTimeZone = DatetimeUtil.getDateTimeZone(dateTime);
        DateTimeCustom dateTimeCustom = new DateTimeCustom(dateTimeZone);
        dateTimeCustom.setDateTime(dateTime);
        return dateTimeCustom;
    }

    public static DateTimeCustom instance()
    {
        DateTimeCustom dateTimeLocal = new DateTimeCustom(DateTimeLocal.dateTimeZone);
        dateTimeLocal.now();
        return dateTimeLocal;
    }

    @Override
    public String toString()
    {
        // Uses DateTimeStr's default ISO pattern with offset and zone id.
        return str().toString();
    }
}
