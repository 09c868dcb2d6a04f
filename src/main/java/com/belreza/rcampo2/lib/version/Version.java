/*
 * Holds one app version: a float number, an optional minimum number that forces an update, a beta
 * flag and two text labels. Values come from setters or, for remote data, from Gson filling fields
 * from JSON keys of the same names. Ordering and the outdated and mandatory checks use only the
 * numbers, never the labels.
 */
package com.belreza.rcampo2.lib.version;

public class Version implements Comparable<Version>{

    private int beta;
    private float numero;
    private float minima;
    private String dataHora;
    private String data;

    public Version(){
    }

    public boolean isBeta() {
        return beta != 0;
    }

    public void setNumero(float numero) {
        this.numero = numero;
    }

    public float getNumero(){
        return this.numero;
    }

    public String strNumero() {
        return String.valueOf(this.numero);
    }

    public void setData(String data){
        this.data = data;
    }

    public String getData(){
        return this.data == null ? "" : this.data;
    }

    @Override
    public String toString() {

        String sep = " ";
        StringBuilder sb = new StringBuilder();

        if(numero > 0){
            sb.append(numero);
            if(dataHora != null && data != null){
                sb.append(sep).append(dataHora).append(sep).append("at").append(sep).append(data);
            } else {
                return "";
            }

        }

        return sb.toString();
    }

    public boolean isOutdated(Version other){
        // Only a strictly smaller number counts. A null other compares as 1, so a null version is
        // never treated as newer.
        return compareTo(other) == -1;
    }

    public boolean mandatoryUpdate(Version other){
        // A minima of 0 or below never forces an update. For example, number 6.0 against minima
        // 6.2 forces one, while 6.2 against 6.2 does not.
        if(other != null && other != null && other.minima > 0 && this.numero < other.minima){
            return true;
        }
        return false;
    }

    @Override
    public int compareTo(Version other) {

        if(other != null && this.numero < other.numero){
            return -1;
        } else if(other != null && this.numero == other.numero){
            return 0;
        } else {
            return 1;
        }
    }
}
