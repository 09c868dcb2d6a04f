/*
 * Holds one breed with its species, its id and its name, which becomes empty when null. toString
 * joins the id and the name with a space.
 */
package com.belreza.rcampo2.lib.animal;

public class Raca {
    private Especie especie;
    private String id;
    private String nome;

    Raca(Especie especie, String id, String nome) {
        this.especie = especie;
        this.id = id;
        this.nome = nome == null ? "" : nome.trim();
    }

    public String getId() {
        return id;
    }

    public String getNome() {
        return nome;
    }

    @Override
    public String toString() {
        return (id != null ? id : "") + " " + (nome != null ? nome : "");
    }
}
