/*
 * Classifies a number against a scale of ranges stored in parametros_escala under one reference.
 * The rows are loaded on first use and cached until setReferencia changes the reference. calcular
 * returns the first row whose bounds accept the value, and getMessage lists every range with its
 * resultado1 text. Each bound is a short text such as ">=10", parsed by Comparador into an
 * operator and a number.
 */
package com.belreza.rcampo2.lib.formulario;

import android.content.Context;
import android.database.DatabaseUtils;

import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

public class ParametroEscala
{
    private Context context;
    private Database database;
    private String referencia;
    private List<Escala> escalas;
    private Float value;

    public ParametroEscala(Context context,String referencia)
    {
        this.context = context;
        this.database = Database.instance(context);
        setReferencia(referencia);
    }

    public boolean has()
    {
        escalas = getEscalas();
        return escalas != null && escalas.size() > 0;
    }

    public void setReferencia(String referencia)
    {
        this.referencia = referencia != null ? referencia.trim() : null;
        // Dropping the cache makes the next getEscalas query with the new reference.
        this.escalas = null;
    }

    private List<Escala> getEscalas()
    {
        if(escalas != null){
            return escalas;
        }

        escalas = new ArrayList<Escala>();

        // A blank reference caches an empty list, so has() is false and calcular returns null.
        if(referencia == null || referencia.isEmpty()){
            return escalas;
        }

        String sql = "SELECT * FROM parametros_escala WHERE ref=" + DatabaseUtils.sqlEscapeString(referencia);

        Records records = database.query(sql);

        // Rows keep database order, and calcular stops at the first match, so when ranges overlap
        // the earliest row wins.
        for(Record record: records){
            escalas.add(new Escala(record));
        }

        return escalas;
    }

    public Record calcular(Integer value){
        if(value == null){
            this.value = null;
        }
        else{
            this.value = value.floatValue();
        }
        return calcular(this.value);
    }

    public Record calcular(Float value)
    {
        // The value is stored even when null, so a null input also clears the last value.
        if((this.value = value) == null){
            return null;
        }

        escalas = getEscalas();

        for(Escala escala: escalas){

            if(escala.result(value)){
                return escala.getEscala();
            }
        }

        return null;
    }

    public String getMessage(boolean html)
    {
        escalas = getEscalas();

        String message = "";

        for(Escala escala: escalas){
            message += "\n" + escala.opt();
        }

        // Escapes the angle brackets of bounds such as <5 for HTML display; each line starts with
        // a newline.
        if(!message.isEmpty() && html){
            message = message.replaceAll(">","&gt;");
            message = message.replaceAll("<","&lt;");
        }

        return message;
    }

    class Escala
    {
        public Record escala;
        public Comparador inferior;
        public Comparador superior;

        public Escala(Record record)
        {
            escala = record;
            inferior = new Comparador(escala.get("inferior"));
            superior = new Comparador(escala.get("superior"));
        }

        public String opt()
        {
            String inf = escala.getOpt("inferior");
            String sup = escala.getOpt("superior");
            String msg = "";

            // Example: inferior ">=10", superior "<20" and resultado1 "Medio" give ">=10 e <20:
            // Medio".
            if(!inf.isEmpty() && !sup.isEmpty()){
                msg = inf + " e " + sup;
            }
            else if(!inf.isEmpty()){
                msg = inf;
            }
            else if(!sup.isEmpty()){
                msg = sup;
            }
            msg += ": " + escala.getOpt("resultado1");

            return msg;
        }

        public boolean result(float value)
        {
            // A bound that is empty or failed to parse counts as absent. A row matches when every
            // present bound accepts the value, and a row with no usable bound never matches.
            // Example: >=10 and <20 accept 15 but reject 20.
            Boolean comp1 = inferior.result(value);
            Boolean comp2 = superior.result(value);

            if(comp1 == null && comp2 != null && comp2){
                return true;
            }
            else if(comp1 != null && comp1 && comp2 != null && comp2){
                return true;
            }
            else if(comp1 != null && comp1 && comp2 == null){
                return true;
            }

            return false;
        }

        public Record getEscala(){
            return escala;
        }
    }

    class Comparador
    {
        public String comparador;
        public Float valor;

        public Comparador(String valor)
        {
            if(valor != null && !valor.isEmpty()){
                // The operator is the run of >, < and = characters. The number is an optional
                // minus, digits and an optional decimal part. If either one is missing, has() is
                // false.
                this.comparador = TextUtil.regex(valor,"[><=]+",null);
                this.valor = TextUtil.toFloat(TextUtil.regex(valor,"-{0,1}\\d+\\.*\\d*",null),null);
            }
        }

        public boolean has(){
            return comparador != null && valor != null;
        }

        public Boolean result(Float value)
        {
            if(!has()){
                return null;
            }
            int cmp = value.compareTo(valor);
            // Each operator character adds its own test, so >= accepts greater or equal and <>
            // accepts anything but equal.
            if((comparador.contains(">") && cmp > 0)
                || (comparador.contains("<") && cmp < 0)
                || (comparador.contains("=") && cmp == 0)){
                return true;
            }

            return false;
        }
    }
}
