/*
 * Maps each ContrasteMomento to a separador number and the names of five form campos: amostra,
 * kilos, litros, data-hora and sumario. Callers look up an entry from a moment, then resolve those
 * names against a form's formularioCampos through the getter methods.
 */
package com.belreza.rcampo2.lib.formulario.tipoAccao.contraste;

import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;

public enum FormularioSeparadorOrdenha {
    EMPTY(null, -1, null, null, null, null, null),
    /**
     * Separador numbers do not follow moment ids: INTERMEDIO has 3, TARDE 2 and DIA 5. The kilos
     * and litros names are not adjacent either; e.g. MANHA uses campo12 for kilos and campo14 for
     * litros.
     */
    MANHA(ContrasteMomento.MANHA, 1, "campo11", "campo12", "campo14", "campo13", "campo71"),
    INTERMEDIO(ContrasteMomento.INTERMEDIO, 3, "campo31", "campo32", "campo35", "campo33", "campo73"),
    TARDE(ContrasteMomento.TARDE, 2, "campo21", "campo22", "campo25", "campo23", "campo72"),
    DIA(ContrasteMomento.DIA, 5, "campo51", "campo52", "campo54", "campo53", "campo75")
    ;

    /**
     * EMPTY is checked first and holds a null moment, so a null argument returns EMPTY; any moment
     * without an entry also ends at EMPTY.
     */
    public static FormularioSeparadorOrdenha instance(ContrasteMomento contrasteMomento) {
        for(FormularioSeparadorOrdenha formularioSeparadorOrdenha : FormularioSeparadorOrdenha.values()) {
            if(formularioSeparadorOrdenha.contrasteMomento == contrasteMomento) {
                return formularioSeparadorOrdenha;
            }
        }
        return EMPTY;
    }

    public ContrasteMomento contrasteMomento;
    public int separador;
    public String campoAmostra, campoProducaoKilos, campoProducaoLitros, campoDataHora, campoSumario;

    FormularioSeparadorOrdenha(ContrasteMomento contrasteMomento, int separador, String campoAmostra, String campoProducaoKilos, String campoProducaoLitros, String campoDataHora, String campoSumario) {
        this.contrasteMomento = contrasteMomento;
        this.separador = separador;
        this.campoAmostra = campoAmostra;
        this.campoProducaoKilos = campoProducaoKilos;
        this.campoProducaoLitros = campoProducaoLitros;
        this.campoDataHora = campoDataHora;
        this.campoSumario = campoSumario;
    }

    /**
     * Always two names, kilos first then litros; for EMPTY both are null.
     */
    public String[] getCamposProducoes() {
        return new String[]{this.campoProducaoKilos, this.campoProducaoLitros};
    }

    public FormularioCampo getFormularioCampoAmostra(Formulario formulario) {
        return getCampo(formulario, this.campoAmostra);
    }

    public FormularioCampo getFormularioCampoKilos(Formulario formulario) {
        return getCampo(formulario, this.campoProducaoKilos);
    }

    public FormularioCampo getFormularioCampoLitros(Formulario formulario) {
        return getCampo(formulario, this.campoProducaoLitros);
    }

    public FormularioCampo getFormularioCampoDataHora(Formulario formulario) {
        return getCampo(formulario, this.campoDataHora);
    }

    public FormularioCampo getFormularioCampoSumario(Formulario formulario) {
        return getCampo(formulario, this.campoSumario);
    }

    /**
     * Looks the name up on every call instead of caching it, so the result follows the form passed
     * in.
     */
    public FormularioCampo getCampo(Formulario formulario, String campoName) {
        return formulario.formularioCampos.getCampo(campoName);
    }
}
