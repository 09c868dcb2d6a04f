/*
 * Turns two yyyy-MM-dd date strings into a short text of whole years, months, weeks and days
 * between them. The constructor fixes both dates and the format, then computes the text at once.
 * calcular normalises the format with validarFormato and may cut it down with numeric thresholds.
 * It then builds a Periodo for the chosen units and renders each unit through PeriodoTextos. The
 * static helpers pull letters and numbers out of format tokens, order and parse dates in UTC, and
 * count units between two instants.
 */
package com.belreza.rcampo2.lib.util.periodo;

import android.content.Context;

import com.belreza.rcampo2.lib.util.StringUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.Months;
import org.joda.time.Weeks;
import org.joda.time.Years;

public class CalcularPeriodo {
    /**
     * Built inside calcular, so it stays null if calcular returns before that step; comporFormato
     * depends on it.
     */
    private PeriodoTextos textos = null;
    private Context context;
    /**
     * Computed once in the constructor; null when either date is missing, blank, a zero date or
     * unparseable.
     */
    private String periodo;
    private String strFromDate;
    private String strToDate;
    private String formato;

    public CalcularPeriodo(Context context, String fromDate, String toDate, String formato) {
        this.context = context;

        strFromDate = fromDate;

        // A null toDate or the word "now", in any case, measures up to the string from
        // DateTimeLocal instead.
        if(toDate != null && !toDate.equalsIgnoreCase("now"))
            strToDate = toDate;
        else
            strToDate = DateTimeLocal.instance().str().date();

        this.formato = formato;

        // Selects Joda's UTC-only zone provider through a process-wide system property before any
        // period is computed.
        System.setProperty("org.joda.time.DateTimeZone.Provider", "org.joda.time.tz.UTCProvider");
        this.periodo = calcular();
	}

    public CalcularPeriodo(Context context, String fromDate, String formato) {
        this(context, fromDate, null, formato);
    }

    public CalcularPeriodo(Context context, DateTimeLocal fromDate, DateTimeLocal toDate, String formato) {
        // DateTimeLocal inputs become date-time strings; string2Date later reads only their
        // leading yyyy-MM-dd part.
        this(context, (fromDate != null) ? fromDate.str().dateTime() : null, (toDate != null) ? toDate.str().dateTime() : null, formato);
    }

    private String calcular(){
        String ret = null;

        // Missing, empty or "0000-00-00" dates give null, which optPeriodo and toString turn into
        // "".
        if(strFromDate == null || strFromDate.isEmpty() || strFromDate.startsWith("0000-00-00") || strToDate == null || strToDate.isEmpty() || strToDate.startsWith("0000-00-00")) return ret;

        Date fromDate = string2Date(strFromDate);
        Date toDate = string2Date(strToDate);
        if(fromDate == null || toDate == null) return ret;

        String f = validarFormato(formato);
        // An invalid or empty format falls back to "24MA": months up to 24, then years and months.
        if(f == null || f.isEmpty()) f = "24MA";

        // Ordering the dates keeps every unit count non-negative whatever order the caller passed
        // them in.
        DateTime later = laterDate(fromDate, toDate);
        DateTime earlier = earlierDate(fromDate, toDate);

        // Tokens are either digits followed by one letter, like "24M", or a single word character,
        // like "A".
        StringUtil.Matcher matcher = new StringUtil.Matcher(f, "(\\d+[a-zA-Z])|(\\w)");
        int total = matcher.size();

        if(total <= 0) return "-";

        //def restricciones diamesano
        if(existeCondicao(f)){
            Map<String,Integer> mapa = new LinkedHashMap<String, Integer>();
            // Duplicate tokens collapse into one key; the LinkedHashMap keeps the DSMA order from
            // validarFormato.
            for(String key: matcher.all()){
                mapa.put(key, diffTempoSingle(earlier, later, key));
            }

            Iterator it = mapa.entrySet().iterator();
            Map.Entry pairs;
            f = "";

            while (it.hasNext()) {
                pairs = (Map.Entry)it.next();

                String key = (String)pairs.getKey();
                int value = (Integer)pairs.getValue();

                Integer num = getNumbers(key);
                String let = getLetters(key);

                if(let == null) continue;

                if(value > 0)
                    f +=  let;

                if(num != null){
                    if(value > num) continue;
                    break;
                }
            }
        }

        // Reversing DSMA order puts the largest unit first, e.g. "MA" becomes "AM"; f holds only
        // letters here, so no digits are reversed.
        f = new StringBuilder(f).reverse().toString(); //to calc years de primeiro para poder ordenar los separadores

        //INICIO FORMATO FINAL

        matcher = new StringUtil.Matcher(f, "(\\d+[a-zA-Z])|(\\w)");

        Periodo p = new Periodo(f, earlier, later);

        textos = new PeriodoTextos(context, p);

        ret = "";

        for(String str: matcher.all()){

            String parte = comporFormato(str);

            // Units with a zero count render as "" and are skipped, so no stray spaces appear.
            if(parte.equals("")) continue;

            if(!ret.equals("")) ret += " ";
            ret += parte;
        }

        if(ret != null && !ret.isEmpty()){
            // Every label is upper-cased, then each D is lowered again; if all counts were zero
            // ret stays "".
            ret = ret.toUpperCase();
            ret = ret.replace("D", "d");
        }

        return ret;
    }

	/**
	 * Upper-cases the format, strips all whitespace and returns one token per unit in D, S, M, A
	 * order, keeping the first token for each letter. Returns null when the input is blank or its
	 * first run of letters holds anything else. Example " a 12m " gives "12MA".
	 */
	public String validarFormato(String formato) {
		if(formato != null)
			formato = formato.trim();
		
		if(formato == null || formato.isEmpty()){
			return null;
		}else{
			formato = formato.toUpperCase();
			String validos = "DSMA";		
			String ret = "";

			formato = formato.replaceAll("\\s+","");
			
			Pattern special = Pattern.compile("[^"+validos+"]");
			
			boolean hasSpecial = special.matcher(getLetters(formato)).find();
			
			if(!hasSpecial){
				StringUtil.Matcher matcher = new StringUtil.Matcher(formato, "(\\d+[a-zA-Z])|(\\w)");
				List<String> array = matcher.all();

				matcher = new StringUtil.Matcher(validos, "(\\d+[a-zA-Z])|(\\w)");

				// Keep the format parts in "DSMA" order, one per letter
				for(String v: matcher.all()){
					for(String l: array){
						String a = getLetters(l);
						if(v.equals(getLetters(a)) && !ret.contains(a)){
							ret += l;
							break;
						}
					}			
				}
				
				return ret;
			}
			
			return null;
		}
		
	}
	
	/**
	 * Renders one unit letter as its count followed directly by the abbreviation, or "" for a zero
	 * count.
	 */
	public String comporFormato(String str){
        if(str == null) return "";
        return textos.get(str, true, "", false);
	}

    /**
     * Counts whole units named by the token's first letters (A years, D days, M months, S weeks)
     * with Joda; negative when fin precedes inicio, 0 for null dates or other letters.
     */
    public static int diffTempoSingle(DateTime inicio, DateTime fin, String str){
        String let = getLetters(str);

        if(inicio == null || fin == null || let == null) return 0;

        switch (let) {
            case "A": return Years.yearsBetween(inicio, fin).getYears();
            case "D": return Days.daysBetween(inicio, fin).getDays();
            case "M": return Months.monthsBetween(inicio, fin).getMonths();
            case "S": return Weeks.weeksBetween(inicio, fin).getWeeks();
        }

        return 0;
    }

	/**
	 * True when the token holds any digit, i.e. carries a threshold.
	 */
	public Boolean existeCondicao(String token){
        Pattern special = Pattern.compile ("\\d+");
        return special.matcher(token).find();
    }

    /**
     * First run of ASCII letters, e.g. "24M" gives "M"; null for null, empty or letterless input.
     */
    private static String getLetters(String str){
    	String resultado = null;
    	
    	if(str == null || str.equals("")) return resultado;
    	
        Matcher matcher = Pattern.compile("[a-zA-Z]+").matcher(str);
     
        if (matcher.find())
            resultado = matcher.group();
        
        return resultado;
    }
    
    /**
     * First run of non-digit characters after trimming, or "" when there is none.
     */
    public static String getOnlyString(String str) {
    	String resultado = ""; 
    	str = StringUtil.trim(str);
    	
    	if(str.isEmpty()) return resultado;
    	
    	Matcher matcher = Pattern.compile("\\D+").matcher(str);

    	if(matcher.find())   
    		resultado = matcher.group();
	  
    	return resultado;
	}

	/**
	 * First run of digits as an Integer; null when there are none or they exceed int range, since
	 * the parse exception is caught.
	 */
	public static Integer getNumbers(String str){
        Integer resultado = null;
        
        str = StringUtil.trim(str);
        
        if(str.isEmpty()) return resultado;
     
        Matcher matcher = Pattern.compile("\\d+").matcher(str);
        
        if (matcher.find()) {
            try{
                resultado = Integer.parseInt(matcher.group());
            }catch (Exception e) { return null; }
        }
        
        return resultado;
    }
    
    // Returns the later of the two dates
    public static DateTime laterDate(Date date1, Date date2) {
        if(date1 == null || date2 == null) return null;
        
        // For equal dates date2 is returned; laterDate and earlierDate both return null if either
        // date is null.
        return new DateTime((date1.after(date2)) ? date1 : date2, DateTimeZone.UTC);
    }
    
    // Returns the earlier of the two dates
    public static DateTime earlierDate(Date date1, Date date2) {
        if(date1 == null || date2 == null) return null;

        return new DateTime((date1.before(date2)) ? date1 : date2, DateTimeZone.UTC);
    }
    
    /**
     * Parses a leading yyyy-MM-dd as UTC midnight; DateFormat.parse stops after the pattern, so a
     * trailing time is ignored. Unparseable text gives null.
     */
    public static Date string2Date(String date) {
        Date resultado = null;

        try {
            TimeZone tz = TimeZone.getTimeZone("UTC");

            DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);

            df.setTimeZone(tz);

            if(date == null || date.isEmpty() || date.startsWith("0000-00-00")) return null;

            resultado = df.parse(date);
        } catch (ParseException e) {
            resultado = null;
        }
        
        return resultado;
    }

    public String optPeriodo(){
        // "0d" is shown when every counted unit is zero.
        return optPeriodo("0d");
    }

    public String optPeriodo(String vazio){
        // A null periodo (bad dates) gives "", an empty one (all counts zero) gives vazio.
        if(periodo == null) return "";
        return (periodo.isEmpty())? vazio : periodo;
    }

    @Override
    public String toString(){
        return optPeriodo("");
    }
}
