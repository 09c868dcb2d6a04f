/*
 * Carries search criteria for Exploracoes.pesquisa: month, state and action are all required by
 * valido, while text is an optional filter.
 */
package com.belreza.rcampo2.lib.agenda;

public class ExploracaoCriteriosPesquisa {

    public MesAno mesAno;
    public Estado estado;
    public TipoAccao tipoAccao;
    public String text;

    public boolean valido() {
        return mesAno != null && estado != null && tipoAccao != null;
    }

    public boolean comTexto() {
        return (text != null && !text.isEmpty());
    }
}
