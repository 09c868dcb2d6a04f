package com.belreza.rcampo2.lib.util;

import com.belreza.rcampo2.lib.animal.Animal;

/**
 * Holds a reference, a permit flag and a raw value string; the value is parsed anew on each typed
 * read.
 */
public class TipoAccaoPermissao {

    private String referencia;
    private String valor;
    private boolean permitir;

    TipoAccaoPermissao(String referencia, boolean permitir) {
        this.fetch(referencia, permitir, null);
    }

    /**
     * The int is stored as its decimal string, so getInteger returns the same number.
     */
    TipoAccaoPermissao(String referencia, boolean permitir, int operacao) {
        this.fetch(referencia, permitir, String.valueOf(operacao));
    }

    TipoAccaoPermissao(String referencia, boolean permitir, String operacao) {
        this.fetch(referencia, permitir, operacao);
    }

    /**
     * Fetch da referencia
     * @param referencia
     * @param permitir
     * @param operacao
     */
    public void fetch(String referencia, boolean permitir, String operacao) {
        // All three fields are overwritten, so a null operacao clears any previous value.
        this.referencia = referencia;
        this.permitir = permitir;
        this.valor = operacao;
    }

    /**
     * Definir manualmente se permite
     * @param permitir
     */
    public void permitir(boolean permitir) {
        this.permitir = permitir;
    }

    /**
     * Retorna se a acao e permitida de acordo com as permissoes
     * @return
     */
    public boolean permite() {
        return this.permitir;
    }

    /**
     * Retorna um inteiro do valor, ou 0 em caso de erro
     * @return
     */
    public int getInt() {
        return getInt(0);
    }

    /**
     * Retorna um inteiro do valor, ou valueIfIsEmpty em caso de erro
     * @return
     */
    public int getInt(int valueIfIsEmpty) {
        // The fallback is a primitive, so unboxing the result never meets null.
        return getInteger(valueIfIsEmpty);
    }

    /**
     * Retorna um inteiro do valor, ou null em caso de erro
     * @return
     */
    public Integer getInteger() {
        return getInteger(null);
    }

    /**
     * Retorna um inteiro do valor, ou valueIfIsEmpty em caso de erro
     * @return
     */
    public Integer getInteger(Integer valueIfIsEmpty) {
        Integer operacao = null;
        if (valor != null && !valor.isEmpty()) {
            try { operacao = Integer.parseInt(valor); } catch (Exception ignored) { }
        }

        // An empty or non-numeric value gives the fallback. Example: "12" gives 12, "a" gives
        // valueIfIsEmpty.
        return (operacao != null ? operacao : valueIfIsEmpty);
    }

    /**
     * Retorna a string do valor
     * @return
     */
    public String getString() {
        return this.valor;
    }

    /**
     * Obtem do valor o intervalo, ou um em branco
     * @return
     */
    public Intervalo intervalo(String formato) {
        return intervalo(formato, null);
    }

    /**
     * Obtem do valor o intervalo, ou um em branco
     * @return
     */
    public Intervalo intervalo(String formato, Intervalo valueIfIsEmpty) {
        Intervalo interval = new Intervalo(valor, formato);
        // The fallback is used only when the parsed interval is empty and the fallback is not;
        // otherwise the parsed one is returned, even if empty.
        if (!interval.has() && valueIfIsEmpty != null && valueIfIsEmpty.has())
            return valueIfIsEmpty;
        return interval;
    }

    public String sqlFilterAnimalSexo(String campo, String clausula) {
        // The raw value string is passed as is.
        return Animal.sqlFilterSexo(campo, clausula, valor);
    }

}
