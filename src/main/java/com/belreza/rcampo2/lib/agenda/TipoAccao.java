/*
 * Action type with an id, a name and a flag for whether it may be scheduled; the no-argument
 * constructor gives id 0, which isDefined treats as undefined.
 */
package com.belreza.rcampo2.lib.agenda;

public class TipoAccao implements Comparable<TipoAccao> {

    private int id;
    private String nome;
    private boolean permiteAgendar;

    public TipoAccao() {
    }

    public TipoAccao(int id, String nome, boolean permiteAgendar) {
        this.id = id;
        this.nome = nome;
        this.permiteAgendar = permiteAgendar;
    }

    public boolean permiteAgendar() {
        return permiteAgendar;
    }

    public int getId() {
        return id;
    }

    public String getNome() {
        return this.nome == null ? "" : this.nome;
    }

    public boolean isDefined() {
        return this.id > 0;
    }

    /**
     * Matches by id only, not by name or identity.
     */
    public boolean is(TipoAccao accao) {
        return accao != null && accao.id == id;
    }

    @Override
    public String toString() {
        return getNome();
    }

    /**
     * Orders by name, case-sensitive; a null name counts as empty.
     */
    @Override
    public int compareTo(TipoAccao accao) {
        return this.getNome().compareTo(accao.getNome());
    }

}
