/*
 * Rejects a filled-in field at validation with the 'must not be filled' error. This happens when
 * there are no conditions, or when the conditions built from this handler are true.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;

public class NaoPreencher extends FormularioCampoParametro {
    private Condicoes condicoes;

    public NaoPreencher(FormularioCampo formularioCampo, String argumento, Record registo, Record registoParametros) {
        super(formularioCampo, argumento, registo, registoParametros);
    }

    @Override
    public void onInitialize() {
        condicoes = new Condicoes(this);
    }

    @Override
    public boolean onValidation() {
        String el = formularioCampo.optValue();
        // A null or empty value always passes. The conditions only matter once something has been
        // entered.
        if (el != null && !el.isEmpty() && (condicoes.isEmpty() || condicoes.isTrue())) {
            formularioCampo.setError(R.string.nao_pode_estar_preenchido);
            return false;
        }
        return true;
    }

}
