/*
 * Splits the span between two UTC instants into counts of years, months, weeks and days, filling
 * only the units named in a letter format. Formats not led by A count units one at a time from the
 * largest, stepping the end back after each. A-led formats start from a Joda Period and fold
 * uncounted units into smaller ones. getDiff reads one count back by its letter.
 */
package com.belreza.rcampo2.lib.util.periodo;

import com.belreza.rcampo2.lib.util.StringUtil;

import org.joda.time.DateTime;
import org.joda.time.Period;

public class Periodo {
    private String formato;
    private int anos = 0;
    private int meses = 0;
    private int semanas = 0;
    private int dias = 0;
    
    public Periodo(String formato, DateTime inicio, DateTime fin) {
        this.formato = StringUtil.trim(formato);
        
        Period period;
        
        if(this.formato.length() < 1) return;

        // Example "MSD" from 2024-01-01 to 2024-03-20: M=2 moves fin to 01-20, S=2 moves it to
        // 01-06, D=5. D does not move fin, so units after it would still see those days.
        if(!this.formato.substring(0, 1).equals("A")){
            StringUtil.Matcher matcher = new StringUtil.Matcher(this.formato, "(\\d+[a-zA-Z])|(\\w)");
            int diff = 0;

            for(String s: matcher.all()){
                diff = CalcularPeriodo.diffTempoSingle(inicio, fin, s);

                switch (s) {
                    case "S":
                    case "W":
                        this.semanas = diff;
                        fin = fin.minusWeeks(diff);
                        break;
                    case "D":
                        this.dias = diff;
                        break;
                    case "M":
                        this.meses = diff;
                        fin = fin.minusMonths(diff);
                        break;
                }
            }
        }else{
            // Joda's default Period splits into years, months, weeks and days, so each field is
            // only the remainder after the larger ones.
            period = new Period(inicio, fin);

            this.anos = period.getYears();

            if(this.formato.contains("M"))
                this.meses = period.getMonths();

            if(this.formato.contains("S")){
                if(this.formato.contains("M"))
                    this.semanas = period.getWeeks();
                else{
                    this.semanas = CalcularPeriodo.diffTempoSingle(inicio, fin, "S");
                }
            }

            if(this.formato.contains("D")){
                this.dias = period.getDays();

                // Without S the weeks would be lost, so they are added as 7 days each.
                if(!this.formato.contains("S"))
                    this.dias += (period.getWeeks() * 7);

                // Without M the month remainder is recovered as days: fin steps back by the
                // counted days and years, and the days left from inicio are added. Example "AD"
                // 2021-01-01 to 2023-03-11: Period 2y 2m 1w 3d, dias 10, fin becomes 2021-03-01,
                // plus 59 gives 69.
                if(!this.formato.contains("M")){
                    fin = fin.minusDays(this.dias);
                    fin = fin.minusYears(this.anos);

                    this.dias += CalcularPeriodo.diffTempoSingle(inicio, fin, "D");
                }
            }
        }
    }
    

    public int getDays() {
        return dias;
    }

    public int getWeeks() {
    return semanas;
    }

    public int getMonths() {
        return meses;
    }

    public int getYears() {
        return anos;
    }
    
    public int getDiff(){
        return getDiff(this.formato);
    }
    
    /**
     * Uses only the first letter, case-insensitively; -1 for null, empty or an unknown letter.
     */
    public int getDiff(String formato){
        if(formato == null || formato.isEmpty()) return -1;
        
        formato = formato.substring(0, 1).toUpperCase();
        int ret = -1;
        
        switch(formato){
            case "D": ret = getDays(); break;
            case "S":
            case "W": ret = getWeeks(); break;
            case "M": ret = getMonths(); break;
            case "A": ret = getYears(); break;
        }
        
        return ret;
    }
}
