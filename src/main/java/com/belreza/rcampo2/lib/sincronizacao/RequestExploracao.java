/*
 * Holds a nif and marca pair, treats null as an empty string, and builds their "nif-marca" key.
 */
package com.belreza.rcampo2.lib.sincronizacao;

public class RequestExploracao {

    private String nif;
    private String marca;

    public RequestExploracao(String nif, String marca) {
        this.nif = nif;
        this.marca = marca;
    }

    public String getNif() {
        return nif == null ? "" : nif;
    }

    public String getMarca() {
        return marca == null ? "" : marca;
    }

    /**
     * For example, nif null and marca "AB" give "-AB".
     */
    public String getKey() {
        return getNif() + "-" + getMarca();
    }
}
