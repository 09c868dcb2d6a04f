/*
 * Normalizes a SIA identifier into a country-prefixed string. The country comes from letters in
 * the value or, if there are none, from the user's country, which defaults to PT. The setters
 * clear the cached result, and getSia rebuilds it lazily through build. build picks the country,
 * strips whitespace, uppercases, then hands off to the PT, ES or fallback builder. The space flag
 * affects only the PT form.
 */
package com.belreza.rcampo2.lib.util;

import com.belreza.rcampo2.account.User;

import java.util.LinkedHashMap;

public class BuildSia {

    private String sia;
    private final String pais;
    private boolean adicionarEspaco;
    private String value;

    public BuildSia(User user, String value) {
        this(user.getPais(), user.isSIAComEspacos(), value);
    }

    public BuildSia(User user, boolean siaComEspacos, String value) {
        this(user.getPais(), siaComEspacos, value);
    }

    /**
     * getPais reduces the user's country to its letters, uppercased, with PT when it has none;
     * build uses this as the default for values without letters.
     */
    private BuildSia(String paisRaiz, boolean siaComEspacos, String siaVazio) {
        String paisDefault = "PT";
        this.pais = getPais(paisRaiz, paisDefault);
        this.adicionarEspaco(siaComEspacos);
        this.setValue(siaVazio);
    }

    public void adicionarEspaco(boolean adicionarEspaco) {
        this.adicionarEspaco = adicionarEspaco;
        this.sia = null;
    }

    public BuildSia setValue(String value) {
        this.value = value;
        this.sia = null;
        return this;
    }

    @Override
    public String toString() {
        return this.getSia();
    }

    public String getSia() {
        if (this.sia == null) {
            this.sia = this.build();
        }

        return this.sia;
    }

    private String removeSpaceAndUppercase(String sia) {
        String regexWhitespace = "\\s+"; // Remove todo o tipo de espaçamentos
        if (sia == null || sia.isEmpty()) {
            return ""; // Vazio
        }

        return sia.replaceAll(regexWhitespace, "").toUpperCase();
    }

    /**
     * The letters P and T on their own are read as PT, so "pp", "tt" or "tp" all give PT. Other
     * letter runs are only uppercased: "es" gives ES and "ao" gives AO. A lone "p" stays P and
     * falls to the default builder.
     */
    private String getPais(String sia, String paisDefault) {

        String pais = paisDefault;
        String regexPais = "[a-zA-Z]+"; // Letras consecutivas
        String paisRaiz = StringUtil.regex(sia, regexPais);

        if (paisRaiz == null || paisRaiz.isEmpty()) {
            return pais;
        }

        pais = paisRaiz.toUpperCase();
        LinkedHashMap<String, Integer> cartesPT = StringUtil.getAllOccurrences(pais);
        int quantidadeDePais = cartesPT.size();
        int quantidadePT = cartesPT.containsKey("P") ? cartesPT.get("P") : 0;
        int quantidadeTT = cartesPT.containsKey("T") ? cartesPT.get("T") : 0;
        if (quantidadeDePais == 1 && (quantidadePT > 1 || quantidadeTT > 1)) {
            // Uma só letra, P ou T repetido (ex.: PP ou TT), assume-se PT
            pais = "PT";
        }
        else if (quantidadeDePais == 2 && quantidadePT >= 1 && quantidadeTT >= 1) {
            // Apenas as letras P e T, assume-se PT
            pais = "PT";
        }

        return pais;
    }

    private String buildPT(String SIA) {
        if (SIA == null || SIA.isEmpty()) {
            return "";
        }

        // Limpa a sia, deixa somente o número
        String regexRemoveNaoNumeros = "\\D+"; // Remove o que não for número
        // Example with the space flag on: "PT 123 456 789" is uppercased, reduced to "123456789"
        // and returned as "PT 123456789".
        SIA = SIA.replaceAll(regexRemoveNaoNumeros, "");

        // Valida como se fosse um SIA de Portugal
        String regexMax9Numeros = "\\d{1,9}$"; // 1 até 9 numeros
        SIA = TextUtil.regex(SIA, regexMax9Numeros, "");
        if (SIA == null || SIA.isEmpty()) {
            return "";
        }

        SIA = "PT" + (adicionarEspaco ? " " : "") + SIA;
        return SIA;
    }

    private String buildES(String SIA) {
        if (SIA == null || SIA.isEmpty()) {
            return "";
        }

        // Limpa a sia, deixa somente o número
        String regexRemoveNaoNumeros = "\\D+"; // Remove o que não for número
        // Spain keeps up to twelve trailing digits and never inserts a space: "es 12 34" gives
        // "ES1234".
        SIA = SIA.replaceAll(regexRemoveNaoNumeros, "");

        // Valida como se fosse um SIA de Espanha
        String regexMax12Numeros = "\\d{1,12}$"; // 1 até 12 numeros
        SIA = TextUtil.regex(SIA, regexMax12Numeros, "");
        if (SIA == null || SIA.isEmpty()) {
            return "";
        }

        SIA = "ES" + SIA;
        return SIA;
    }

    private String buildAO(String SIA) {
        if (SIA == null || SIA.isEmpty()) {
            return "";
        }

        // A value starting with letters, including an unrecognized country code, is returned as
        // is. A purely numeric value gets the AO prefix, so "123" becomes "AO123" when the default
        // country is neither PT nor ES.
        String regexComecaComLetras = "^[a-zA-Z]+"; // Começa com letras
        String letrasIniciais = StringUtil.regex(SIA, regexComecaComLetras);

        return (letrasIniciais != null && !letrasIniciais.isEmpty())? SIA : "AO" + SIA;
    }

    public String build() {

        this.sia = "";
        // Letters in the value override the user's country; a value with no letters uses the
        // country set in the constructor.
        String pais = getPais(this.value, this.pais);
        String sia = this.removeSpaceAndUppercase(this.value);

        // Valida o SIA conforme o país
        switch (pais) {
            case "PT" :
                this.sia = this.buildPT(sia);
                break;

            case "ES":
                this.sia = this.buildES(sia);
                break;

            default:
                this.sia = this.buildAO(sia);
                break;
        }

        return this.sia;
    }
}
