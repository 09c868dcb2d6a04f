/*
 * Fills an empty field with the next simple sequence value just before validation, and hands the
 * computation to a SequenciaSimples built with the same field and arguments.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;

public class SequenciaAoGravar extends FormularioCampoParametro {

    private SequenciaSimples sequenciaSimples;

    public SequenciaAoGravar(FormularioCampo formularioCampo, String tipo, Record argumentos, Record parametro) {
        super(formularioCampo, tipo, argumentos, parametro);
    }

    @Override
    public void onInitialize() {
        sequenciaSimples = new SequenciaSimples(formularioCampo, tipo, argumentos, parametro);
        // Without a "seq" parameter, the tap-to-sequence hint is removed.
        if (!formularioCampo.hasParametro("seq")) {
            formularioCampo.setCampoHint(null);
        }
    }

    @Override
    public void onPreValidation() {
        // A value already in the field is kept, and nothing is generated over it.
        if (argumentos.size() == 0 || formularioCampo.hasValue()) {
            //se nao tem argumentos, ou se já tem valor
            return ;
        }

        //obtemos o resultado
        String result = sequenciaSimples.getResult();

        if (result == null || result.isEmpty()) {
            return ;
        }

        formularioCampo.set(result);
    }
}
