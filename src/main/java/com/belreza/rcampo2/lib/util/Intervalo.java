/*
 * Parses interval text made of a count and a unit letter (A years, M months, D days) into three
 * counters, then uses them to shift a DateTimeLocal forward or back or to describe the interval
 * with localized unit words. The constructor first normalizes the text with formato and then reads
 * each counter from that normalized value with parse, so the counters are fixed once construction
 * ends.
 */
package com.belreza.rcampo2.lib.util;

import android.content.Context;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

public class Intervalo  {

    /**
     * Normalized text from formato; null when the input could not be read, which leaves all three
     * counters at 0.
     */
    private String value;
    private int anos;
    private int meses;
    private int dias;

    public Intervalo(){}
    public Intervalo(String intervalo){
        this(intervalo, null);
    }
    public Intervalo(String intervalo, String default_unit_time){
        this.value = formato(intervalo , default_unit_time);

        anos = parse("A");
        meses = parse("M");
        dias = parse("D");

    }

    /**
     * Returns the trimmed, uppercased input unchanged when it already holds a unit token.
     * Otherwise it joins the input's digits with the unit letter found in default_unit_time, so
     * "100" with "a" gives "100A". It returns null when either the digits or the unit is missing.
     */
    public String formato(String intervalo, String default_unit_time)
    {
        // código regex
        // \d+[AMD]{1} -- aceita valores 1A 2M 56D
        // [AMD]{1}    -- aceita só as unidades

        // 1. Preenche os nulos
        if(intervalo==null) intervalo = "";
        else intervalo = intervalo.trim().toUpperCase();

        if(default_unit_time==null) default_unit_time="";
        else default_unit_time = default_unit_time.trim().toUpperCase();

        // 2. Prioriza validar si já está no padrão correto
        String v = TextUtil.regex(intervalo , "\\d+A|A|\\d+M|M|\\d+D|D");
        if(v!=null && !v.isEmpty()) return intervalo;

        // 3. Valida para complementar
        // Quando for informado o valor e a unidade : 100 , A  -- e será definido 100A  (anos)
        // Quando faltar o valor ou a unidade, o intervalo é descartado.
        String v1 = TextUtil.regex(intervalo , "\\d+");
        if(v1==null || v1.isEmpty()){
            return null;
        }else{
            // Pega a unidade caso tenha sido informada
            String v2 = TextUtil.regex(default_unit_time , "[AMD]");
            if(v2==null || v2.isEmpty()){
                return null;
            }else{
                // Unidade válida informada como parâmetro
                return v1+v2;
            }
        }
    }

    public boolean has()
    {
        return anos>0 || meses>0 || dias>0;
    }

    private int parse(String modo)
    {
        return parse(this.value, modo);
    }
    private int parse(String texto, String modo)
    {
        if(texto==null || texto.isEmpty()) return 0;
        if(modo  ==null || modo.isEmpty()) return 0;

        // Matches a count followed by the unit, or the bare unit: with "2M", parse("M") returns 2
        // and parse("A") finds nothing and returns 0. A bare unit leaves an empty number part,
        // which goes to toInt with 1 as its second argument.
        String res = TextUtil.regex(texto, "\\d+"+modo+"|"+modo);
        if(res!=null && !res.isEmpty()) return TextUtil.toInt(res.replace(modo , ""),1);
        return  0;
    }

    public DateTimeLocal plus(DateTimeLocal data)
    {
        DateTimeLocal temp = DateTimeLocal.instance(data);

        // A null or empty date comes back as it is; otherwise years, then months, then days are
        // added to the instance from DateTimeLocal.instance.
        if(temp==null || !temp.hasDateTime()) return temp;

        if(anos>0)  temp.plusYears(anos);
        if(meses>0) temp.plusMonths(meses);
        if(dias>0)  temp.plusDays(dias);

        return temp;
    }
    public DateTimeLocal minus(DateTimeLocal data)
    {
        DateTimeLocal temp = DateTimeLocal.instance(data);

        if(temp==null || !temp.hasDateTime()) return temp;

        if(anos>0)  temp.minusYears(anos);
        if(meses>0) temp.minusMonths(meses);
        if(dias>0)  temp.minusDays(dias);

        return temp;
    }

    public String descricao(Context context)
    {
        String strAno  ="";
        String strMes  ="";
        String strDia  ="";

        if(context==null) return  "";

        // Each non-zero counter adds its count and the singular or plural word plus a space,
        // trimmed at the end: anos 1 and dias 3 give "1 <ano> 3 <dias>".
        if(anos==1)     strAno = anos + " " + context.getResources().getString(R.string.ano) + " ";
        else if(anos>1) strAno = anos + " " + context.getResources().getString(R.string.anos) + " ";

        if(meses==1)     strMes = meses + " " + context.getResources().getString(R.string.mes) + " ";
        else if(meses>1) strMes = meses + " " + context.getResources().getString(R.string.meses) + " ";

        if(dias==1)     strDia = dias + " " + context.getResources().getString(R.string.dia) + " ";
        else if(dias>1) strDia = dias + " " + context.getResources().getString(R.string.dias) + " ";

        return (strAno+strMes+strDia).trim();
    }
}
