/*
 * Fills this field on touch, but only while it has no value, from another field named by the
 * second argument. The trailing digits of that field's value are passed through the user's toSIA.
 * The touch is never consumed.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;
import com.belreza.rcampo2.lib.util.TextUtil;

public class Kit extends FormularioCampoParametro {

    public Kit(FormularioCampo formularioCampo, String argumento, Record registo, Record registoParametros) {
        super(formularioCampo, argumento, registo, registoParametros);
    }

    @Override
    public boolean onTouchDown() {
        String nomeCampoAlfanumerico = argumentos.get(1);
        FormularioCampo formularioCampoAlfanumerico = formularioCampos.getCampo(nomeCampoAlfanumerico);
        if (formularioCampoAlfanumerico != null && !formularioCampoAlfanumerico.isEmpty() && !formularioCampo.hasValue()) {
            String avalor = formularioCampoAlfanumerico.optValue();
            // Keeps only the digit run that ends the value, matched with the pattern \d+$.
            avalor = TextUtil.regex(avalor, "\\d+$");
            String novoValor = formulario.user.toSIA(avalor);
            if (!formularioCampo.equals(novoValor)) {
                formularioCampo.set(novoValor);
            }
        }

        return false;
    }

}
