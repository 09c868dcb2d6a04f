/*
 * Decides whether a loosely typed value holds a date, finds the time zone it carries, and turns it
 * into a Joda DateTime. The value may be a String, Joda DateTime, java.util.Date, DateTimeBase,
 * Long, Calendar, CalendarDay or Dia, and each method branches on the runtime type. isEmpty, have
 * and haveDateTime test for a usable date or date-time. parseDateTime(Object) gets the zone from
 * getDateTimeZone and hands it to the two-argument overload, so a value with no derivable zone
 * parses to null.
 */
package com.belreza.rcampo2.lib.util.dateTime;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.belreza.rcampo2.lib.agenda.Dia;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.log.Logger;

import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;
import org.joda.time.Instant;
import org.joda.time.LocalDateTime;
import org.joda.time.base.BaseDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DatetimeUtil {
  /**
   * The '[' and ']' are not pattern letters, so they are matched as literal text. The zone id
   * between them sets the zone, as in "2021-03-05T14:30:00.000-03:00[America/Sao_Paulo]".
   */
  public final static DateTimeFormatter dateTimeFormat = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZZ[ZZZ]");

	/**
	 * True for null, for a zero epoch value, and for any type not listed here (Long, Calendar,
	 * CalendarDay, Dia). Negative millis do not count as empty.
	 */
	public static boolean isEmpty(Object obj){
		boolean isEmpty = true;
	  if(obj != null){
	    isEmpty = false;
	    if(obj instanceof String){
	      String date = String.valueOf(obj);
        // Keeps only the date-looking part, with dashes or slashes, as in "2021-03-05" or
        // "05/03/2021". The time and zone text is dropped.
        date = TextUtil.regex(date, "\\d+\\/\\d+\\/\\d+|\\d+\\-\\d+\\-\\d+");
        if(date == null
            || date.isEmpty()
            || date.equalsIgnoreCase("0000-00-00")
            || date.equalsIgnoreCase("0000/00/00")
        ){
          isEmpty = true;
        }
      }else if(obj instanceof DateTime){
	      DateTime dateTime = (DateTime)obj;
        if(dateTime.getMillis() == 0){
          isEmpty = true;
        }
      }else if(obj instanceof Date){
	      Date date = (Date)obj;
        if(date.getTime() == 0){
          isEmpty = true;
        }
      }else if(obj instanceof DateTimeBase){
	      DateTimeBase dateTimeBase = (DateTimeBase)obj;
        BaseDateTime dateTime = dateTimeBase.getDateTime();
        // A DateTimeBase with no DateTime counts as zero, so it is empty.
        if((dateTime != null ? dateTime.getMillis() : 0) == 0){
          isEmpty = true;
        }
      }else{
        isEmpty = true;
      }
    }
		return isEmpty;
	}

	public static boolean have(Object obj){
	  return !DatetimeUtil.isEmpty(obj);
	}

	/**
	 * Stricter than have for strings, which need both a date part and a time (HH:mm:ss or HH:mm).
	 * So "2021-03-05 14:30" is true and "2021-03-05" is false. Other types need millis strictly
	 * above zero, so any instant before 1970 gives false.
	 */
	public static boolean haveDateTime(Object obj){
	  boolean haveDateTime = false;
	  if(obj != null){
      if(obj instanceof String){
        String dateTime = String.valueOf(obj);
        String date = TextUtil.regex(dateTime, "\\d+\\/\\d+\\/\\d+|\\d+\\-\\d+\\-\\d+");
        String time = TextUtil.regex(dateTime, "\\d+\\:\\d+\\:\\d+|\\d+\\:\\d+");
        if(date != null && !date.isEmpty()){
          if(time != null && !time.isEmpty()){
            haveDateTime = true;
          }
        }
      }else if(obj instanceof DateTime){
        DateTime dateTime = (DateTime)obj;
        if(dateTime.getMillis() > 0){
          haveDateTime = true;
        }
      }else if(obj instanceof Date){
        Date date = (Date)obj;
        if(date.getTime() > 0){
          haveDateTime = true;
        }
      }else if(obj instanceof DateTimeBase){
        DateTimeBase dateTimeBase = (DateTimeBase)obj;
        BaseDateTime dateTime = dateTimeBase.getDateTime();
        if(dateTime != null && dateTime.getMillis() > 0){
          haveDateTime = true;
        }
      }
    }
	  return haveDateTime;
  }

  /**
   * Returns null for null, unknown types, a Date at or before the epoch, a string without a date
   * part, or an invalid zone id. A dated string with neither an offset nor "[zone]" falls back to
   * UTC.
   */
  public static DateTimeZone getDateTimeZone(Object o){
    if(o != null){
      if(o instanceof String){
        String dateTime = String.valueOf(o);
        try{
          // First attempt: the full pattern with a bracketed zone id, whose zone is returned.
          DateTime dt = dateTimeFormat.parseDateTime(dateTime);
          return dt.getZone();
        }catch (Exception e){
          try{
            // Second attempt without brackets. withOffsetParsed keeps the offset from the text, so
            // "-03:00" yields a fixed -03:00 zone instead of the default zone.
            DateTime dtOffset = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZZ").withOffsetParsed().parseDateTime(dateTime);
            return dtOffset.getZone();
          }catch (Exception e1){
            // segue para a extração por regex
          }
          // Last resort when neither pattern matches, for example "2021-03-05 14:30": a date part
          // is still needed, and the zone comes only from text in brackets.
          String date = TextUtil.regex(dateTime, "\\d+\\/\\d+\\/\\d+|\\d+\\-\\d+\\-\\d+");
          String timeZoneId = TextUtil.regex(dateTime, "\\[.+\\]", "").replace("[", "").replace("]", "");

          if(date != null && !date.isEmpty()){
            if(timeZoneId != null && !timeZoneId.isEmpty()){
              try{
                // forID throws on an unknown id; this is logged and the method falls through to
                // null.
                return DateTimeZone.forID(timeZoneId);
              }catch (Exception e2){
                Logger.me(DatetimeUtil.class, "getDateTimeZone", e2);
              }
            }else{
              return DateTimeZone.UTC;
            }
          }
        }
      }else if(o instanceof DateTime){
        DateTime dateTime = (DateTime)o;
        return dateTime.getZone();
      }else if(o instanceof Date){
        Date date = (Date)o;
        if(date.getTime() > 0){
          return DateTimeZone.UTC;
        }
      }else if(o instanceof DateTimeBase){
        DateTimeBase subd = (DateTimeBase)o;
        return subd.getDateTimeZone();
      }else if(o instanceof Long){
        // Every Long maps to UTC, whatever its value, including zero or negative.
        return DateTimeZone.UTC;
      }else if(o instanceof CalendarDay){
        return DateTimeLocal.dateTimeZone;
      }else if(o instanceof Dia){
        Dia dia = (Dia)o;
        org.joda.time.DateTime dateTime = dia.getDateTime();
        if(dateTime != null){
          return dateTime.getZone();
        }
      }else if(o instanceof Calendar){
        Calendar calendar = (Calendar)o;
        // Maps the java.util zone id to Joda. Ids Joda does not know are logged and give null.
        String timeZone = calendar.getTimeZone().getID();
        try{
          return  DateTimeZone.forID(timeZone);
        }catch (Exception e){
          Logger.me(DatetimeUtil.class, "getDateTimeZone", e);
        }
      }
    }
    return null;
  }

	public static DateTime parseDateTime(Object o){
    DateTimeZone dateTimeZone = getDateTimeZone(o);
    return DatetimeUtil.parseDateTime(o, dateTimeZone);
  }

  /**
   * A null value or a null zone gives null. Strings keep their written wall-clock fields in the
   * target zone. Most other types keep their local fields through withZoneRetainFields, so the
   * instant moves while the clock reading stays.
   */
  public static DateTime parseDateTime(Object o, DateTimeZone dateTimeZone){
    if(o != null && dateTimeZone != null){
      if(o instanceof String){
        String dateTime = String.valueOf(o);

        // Empty text parses to null.
        if(dateTime.isEmpty()){return null;}
        String date = TextUtil.regex(dateTime, "\\d+\\/\\d+\\/\\d+|\\d+\\-\\d+\\-\\d+");
        String time = TextUtil.regex(dateTime, "\\d+\\:\\d+\\:\\d+");
        if(time == null || time.isEmpty()){
          time = TextUtil.regex(dateTime, "\\d+\\:\\d+");
        }
        if(time == null || time.isEmpty()){
          // Falls back from seconds, to minutes only, to midnight. Fractions and offset text are
          // not carried into the rebuilt ISO string.
          time = "00:00:00";
        }


        if(date != null && !date.isEmpty()){
          LocalDateTime dateTimeLocalReal = null;
          org.joda.time.DateTime dateTimeReal = null;
          try{
            // The zone written in the text is read again to build the first instant, defaulting to
            // UTC.
            DateTimeZone dateTimeZoneOriginal = DatetimeUtil.getDateTimeZone(o);
            if(dateTimeZoneOriginal == null){
              dateTimeZoneOriginal = DateTimeZone.UTC;
            }
            // Only year-first dash dates survive this ISO parse. A slash date such as 05/03/2021
            // fails here and in the UTC retry, so null is returned.
            dateTimeReal = new org.joda.time.DateTime(date + "T" + time, dateTimeZoneOriginal);
            dateTimeLocalReal = dateTimeReal.toLocalDateTime();
          }catch (Exception e){
            try{
              dateTimeReal = new org.joda.time.DateTime(date + "T" + time, DateTimeZone.UTC);
              dateTimeLocalReal = dateTimeReal.toLocalDateTime();
            }catch (Exception e2){
              return null;
            }
          }
          if(dateTimeLocalReal != null){
            org.joda.time.DateTime dateTimeWithZone = dateTimeReal.withZone(dateTimeZone);
            LocalDateTime dateTimeLocalWithZone = dateTimeWithZone.toLocalDateTime();
            // Desfaz o deslocamento do fuso para manter os campos locais do texto original
            if(dateTimeLocalWithZone.isBefore(dateTimeLocalReal)){
              int offsetZone = (dateTimeZone.getOffset(dateTimeReal) - dateTimeReal.getZone().getOffset(dateTimeReal))*-1;
              dateTimeWithZone = dateTimeWithZone.plusMillis(offsetZone);
            }else if(dateTimeLocalWithZone.isAfter(dateTimeLocalReal)){
              int offsetZone = dateTimeZone.getOffset(dateTimeReal) - dateTimeReal.getZone().getOffset(dateTimeReal);
              dateTimeWithZone = dateTimeWithZone.minusMillis(offsetZone);
            }
            return dateTimeWithZone;
          }
        }else{
          return null;
        }
      }else if(o instanceof DateTimeBase){
        DateTimeBase subd = (DateTimeBase)o;
        org.joda.time.DateTime dateTime = subd.getDateTime();
        if(dateTime != null){
          return dateTime.withZoneRetainFields(dateTimeZone);
        }
      }else if(o instanceof DateTime){
        DateTime dateTime = (DateTime)o;
        return dateTime.withZoneRetainFields(dateTimeZone);
      }else if(o instanceof Date){
        org.joda.time.DateTime calendar;
        Date date = (Date)o;
        // Instant.toDateTime uses the default zone, so the retained fields are the device's local
        // clock reading for that instant.
        calendar = Instant.ofEpochMilli(date.getTime()).toDateTime();
        return calendar.withZoneRetainFields(dateTimeZone);
      }else if(o instanceof Long){
        long _long = (long)o;
        // Zero or negative epoch values give null.
        if(_long > 0){
          org.joda.time.DateTime calendar;
          calendar = Instant.ofEpochMilli(_long).toDateTime();
          return calendar.withZoneRetainFields(dateTimeZone);
        }
      }else if(o instanceof Calendar){
        Calendar calendar = (Calendar)o;
        long calendarMilli = calendar.getTimeInMillis();

        if(calendarMilli > 0){
          DateTime dateTime;
          Instant instant = Instant.ofEpochMilli(calendarMilli);
          // Instant.get reads fields in UTC, not in the Calendar's own zone, and drops the time of
          // day. Example: 22:00 on 5 March at -03:00 is 01:00 on 6 March UTC, so day 6 is used.
          int year = instant.get(DateTimeFieldType.year());
          int month = instant.get(DateTimeFieldType.monthOfYear());
          int day = instant.get(DateTimeFieldType.dayOfMonth());

          // Starts from now in the target zone only to carry the zone. Date and time are then
          // replaced, giving the start of that day.
          dateTime = new DateTime(dateTimeZone);
          dateTime = dateTime.withDate(year, month, day);
          dateTime = dateTime.withTimeAtStartOfDay();
          return dateTime;
        }
      }else if(o instanceof CalendarDay){
        CalendarDay calendarDay = (CalendarDay)o;
        DateTime dateTime = new DateTime(dateTimeZone);
        // Year, month and day are used exactly as CalendarDay reports them.
        dateTime = dateTime.withDate(calendarDay.getYear(), calendarDay.getMonth(), calendarDay.getDay());
        dateTime = dateTime.withTimeAtStartOfDay();
        return dateTime;
      }else if(o instanceof Dia){
        Dia dia = (Dia)o;
        org.joda.time.DateTime dateTime = dia.getDateTime();
        if(dateTime != null){
          return dateTime.withZoneRetainFields(dateTimeZone);
        }
      }
    }
    return null;
	}

}
