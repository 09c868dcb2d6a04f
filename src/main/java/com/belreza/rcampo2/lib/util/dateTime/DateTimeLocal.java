/*
 * Device-local variant: the static block reads the JVM default zone when the class loads, and
 * every instance uses it. DateTimeCustom, DateTimeStr and DateTimeBase.toLocal treat this static
 * zone as the reference local zone. plus and minus hand the value to Intervalo and return its
 * result, or this unchanged when the interval is null or reports nothing.
 */
package com.belreza.rcampo2.lib.util.dateTime;

import com.belreza.rcampo2.lib.util.Intervalo;

import java.util.TimeZone;

import org.joda.time.DateTimeZone;

public class DateTimeLocal extends DateTimeBase
{
    public static DateTimeZone dateTimeZone;

    public static String timeZoneId;

    static
    {
        /* limpa o TimeZone default para que seja lido de novo do sistema */
        TimeZone.setDefault(null);

        timeZoneId = TimeZone.getDefault().getID();
        dateTimeZone = DateTimeZone.forID(timeZoneId);
    }

    public DateTimeLocal()
    {
        super(dateTimeZone);
    }

    public static DateTimeLocal instance(Object dateTime)
    {
        DateTimeLocal dateTimeLocal = new DateTimeLocal();
        dateTimeLocal.setDateTime(dateTime);
        return dateTimeLocal;
    }

    public static DateTimeLocal instance()
    {
        DateTimeLocal dateTimeLocal = new DateTimeLocal();
        dateTimeLocal.now();
        return dateTimeLocal;
    }

    public DateTimeLocal plus(Intervalo intervalo)
    {
        if (intervalo != null && intervalo.has())
            return intervalo.plus(this);
        return this;
    }

    public DateTimeLocal newInstance()
    {
        return DateTimeLocal.instance(this);
    }


    public DateTimeLocal minus(Intervalo intervalo)
    {
        if (intervalo != null && intervalo.has())
            return intervalo.minus(this);
        return this;
    }

    /**
     * Returns the subclass type so local values can keep chaining after truncating to the date.
     */
    public DateTimeLocal onlyDate_2()
    {
        super.onlyDate();
        return this;
    }

    @Override
    public String toString()
    {
        // Unlike the sibling classes, this gives Joda's own ISO text, or null when unset.
        return dateTime != null ? dateTime.toString() : null;
    }
}
