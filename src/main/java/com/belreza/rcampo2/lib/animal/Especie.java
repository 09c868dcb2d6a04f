/*
 * Holds one species with its id, its name (trimmed, or empty when null) and its own keyed list of
 * breeds.
 */
package com.belreza.rcampo2.lib.animal;

public class Especie {
    private String id;
    private String nome;
    private Racas racas = new Racas();

    Especie(String id, String nome) {
        this.id = id;
        this.nome = nome == null ? "" : nome.trim();
    }

    public String getId() {
        return id;
    }

    public String getNome() {
        return nome;
    }

    public Raca add(Raca raca) {
        // The breed is filed under its own id, so it must not be null; the result is whatever
        // Racas.add returns for that key.
        return racas.add(raca.getId(), raca);
    }

    public Racas getRacas() {
        return this.racas;
    }

    @Override
    public String toString() {
        return (id != null ? id : "") + " " + (nome != null ? nome : "");
    }
}
