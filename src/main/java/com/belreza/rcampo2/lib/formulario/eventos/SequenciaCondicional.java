/*
 * Fills an empty field before validation with one more than the highest integer already saved in
 * its column for the same criador, expl, tipo and data_acont. When no such value exists it uses 1.
 * The fill happens only when every field named from argument 1 onward that exists on the form has
 * a value.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;

public class SequenciaCondicional extends FormularioCampoParametro {

    public SequenciaCondicional(FormularioCampo formularioCampo, String tipo, Record argumentos, Record parametro) {
        super(formularioCampo, tipo, argumentos, parametro);
    }

    @Override
    public void onPreValidation() {
        if (formularioCampo.hasValue()) {
            return ;
        }

        for(int i = 1; i < argumentos.size() ; ++i) {
            String campo2Name = argumentos.get(i);
            FormularioCampo campo2 = formularioCampos.getCampo(campo2Name);
            // Names not found on the form are ignored, and a single empty existing field stops the
            // fill.
            if (campo2 == null || !campo2.isEmpty()) {
                continue;
            }
            return ;
        }
        Integer max = formulario.database.singleAsInteger("SELECT MAX(CAST(" + formularioCampo.getCampoName() + " AS INTEGER)) FROM dados WHERE criador = '"
                + formulario.exploracao.getNif() + "' AND expl = '"
                + formulario.exploracao.getMarca() + "' AND tipo = " + formulario.tipo + " AND data_acont = '" + formulario.dataAcontecimento + "'");

        // For example, saved values 3 and 7 give 8.
        Integer last = max != null ? (max + 1) : 1;
        formularioCampo.set(last);
    }
}
