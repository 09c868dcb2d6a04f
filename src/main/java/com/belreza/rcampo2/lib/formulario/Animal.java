/*
 * Holds the display data for one animal row: identifiers, optional descriptive strings, a count of
 * registos, a sequence day and an attached Record. The opt getters let callers supply a fallback
 * for null or empty values, which the list adapter uses for sex, age and birth date.
 */
package com.belreza.rcampo2.lib.formulario;

import com.belreza.rcampo2.database.Record;

public class Animal extends Node {
    /**
     * Only animalId and identificacao are set by the constructor; every other string stays null
     * until its setter runs.
     */
    private String idade, dataNascimento, sexo, identificacao, raca, strDescricaoRegisto, animalId;
    private Record tp1000;
    /**
     * Both default to 0, and with totalRegistos at 0 comRegisto is false.
     */
    private int totalRegistos, ultimoDiaSequencia;

    public Animal(String animalId, String identificacao) {
        this.animalId = animalId;
        this.identificacao = identificacao;
    }

    public void setTotalRegistos(int t) {
        totalRegistos = t;
    }

    public void setUltimoDiaSequencia(int n) { this.ultimoDiaSequencia = n; }

    public int getUltimoDiaSequencia() { return ultimoDiaSequencia; }

    public String getAnimalId() {
        return animalId;
    }

    public void setIdade(String idade) {
        this.idade = idade;
    }

    /**
     * Treats null and the empty string alike: optIdade("-") gives "-" both before any setIdade and
     * after setIdade("").
     */
    public String optIdade(String def) {
        if(idade == null || idade.isEmpty()) {
            return def;
        }

        return idade;
    }

    public void setDataNascimento(String dataNascimento) {
        this.dataNascimento = dataNascimento;
    }

    public String optDataNascimento(String def)  {
        if(dataNascimento == null || dataNascimento.isEmpty()) {
            return def;
        }

        return dataNascimento;
    }

    public String optSexo(String def) {
        if(sexo == null || sexo.isEmpty()) {
            return def;
        }

        return sexo;
    }

    public void setSexo(String sexo) {
        this.sexo = sexo;
    }

    public String getIdentificacao() { return this.identificacao; }

    public void setRaca(String raca) {
        this.raca = raca;
    }

    public String getRaca() {
        return this.raca;
    }

    public void setDescricaoRegisto(String strDescricao) {
        this.strDescricaoRegisto = strDescricao;
    }

    public String getStrDescricaoRegisto() {
        return strDescricaoRegisto;
    }

    /**
     * True only for a positive count, so a never-set or negative total means no registo.
     */
    public boolean comRegisto() {
        return this.totalRegistos > 0;
    }

    public void setTp1000(Record r) {
        tp1000 = r;
    }

    public Record getTp1000() {
        return tp1000;
    }

    @Override
    public String toString() {
        // Includes every field; tp1000 is printed through its own toString.
        return "Animal{" +
            "animalId='" + animalId + '\'' +
            ", idade='" + idade + '\'' +
            ", dataNascimento='" + dataNascimento + '\'' +
            ", sexo='" + sexo + '\'' +
            ", identificacao='" + identificacao + '\'' +
            ", raca='" + raca + '\'' +
            ", strDescricaoRegisto='" + strDescricaoRegisto + '\'' +
            ", tp1000=" + tp1000 +
            ", totalRegistos=" + totalRegistos +
            ", ultimoDiaSequencia=" + ultimoDiaSequencia +
            '}';
    }
}
