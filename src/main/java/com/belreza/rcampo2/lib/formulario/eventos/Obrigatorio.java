/*
 * Makes the field required at validation, with conditions built from the argument deciding whether
 * the requirement applies.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;

public class Obrigatorio extends FormularioCampoParametro {
    private Condicoes condicoes;

    public Obrigatorio(FormularioCampo formularioCampo, String argumento, Record registo, Record registoParametros) {
        super(formularioCampo, argumento, registo, registoParametros);
    }

    @Override
    public void onInitialize() {
        condicoes = new Condicoes(this, argumento);
    }

    @Override
    public boolean onValidation() {
        // Checked in order: a field under review, a present value, a confirmed value or unmet
        // conditions each pass. Only after all of these fail is setError called, and its return
        // value becomes the result.
        return (
                formularioCampo.rever()
                ||
                formularioCampo.hasValue()
                ||
                isValorConfirmado()
                ||
                !(condicoes.isEmpty() || condicoes.validate()) // condicoes nao cumpridas dispensam o preenchimento
                ||
                setError(R.string.obrigatorio, R.string.preenchimento_orbigatorio)
        );
    }

}
