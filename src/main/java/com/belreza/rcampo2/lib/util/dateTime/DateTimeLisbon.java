/*
 * Fixes the zone to Europe/Lisbon for every instance. instance(Object) parses the input in that
 * zone, and instance() takes the current time there.
 */
package com.belreza.rcampo2.lib.util.dateTime;

import org.joda.time.DateTimeZone;

public class DateTimeLisbon extends DateTimeBase
{
    /**
     * This static field hides the inherited instance field, but the constructor passes it up, so
     * base methods see the same zone.
     */
    public final static DateTimeZone dateTimeZone = DateTimeZone.forID("Europe/Lisbon");

    public DateTimeLisbon()
    {
        super(dateTimeZone);
    }

    public static DateTimeLisbon instance(Object dateTime)
    {
        DateTimeLisbon dateTimeBase = new DateTimeLisbon();
        dateTimeBase.setDateTime(dateTime);
        return dateTimeBase;
    }

    public static DateTimeLisbon instance()
    {
        DateTimeLisbon dateTimeBase = new DateTimeLisbon();
        dateTimeBase.now();
        return dateTimeBase;
    }

    @Override
    public String toString()
    {
        return str().toString();
    }
}
