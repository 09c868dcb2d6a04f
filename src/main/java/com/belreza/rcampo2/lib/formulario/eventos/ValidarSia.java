/*
 * Normalizes and validates a SIA form field. Before validation and on losing focus, the value is
 * converted with the user's toSIA unless the field has a mask parameter. The value is then checked
 * through the util ValidarSia class, and a failed check reports sia_not_valid.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;

/**
 * Descrição : Validar um sia
 */
public class ValidarSia extends FormularioCampoParametro {
    public ValidarSia(FormularioCampo formularioCampo, String tipo, Record argumentos, Record parametro) {
        super(formularioCampo, tipo, argumentos, parametro);
    }

    @Override
    public void onPreValidation() {

        String value = formularioCampo.optValue();
        //Com máscara o valor não é convertido
        if (formularioCampo.getParametro("mask") != null) return;
        // Conversion runs on every pre-validation pass. When the result differs, the field is
        // rewritten and the cursor moved to the end so typing continues after the converted text.
        String sia = formulario.user.toSIA(value);
        if (!formularioCampo.equals(sia)) {
            formularioCampo.set(sia);
            formularioCampo.setSelectionAtTheEnd();
        }
    }

    @Override
    public boolean onValidation() {
      // setError is only reached when validate fails, and its result becomes the return value.
      return validate() || setError(R.string.sia_not_valid);
    }

    @Override
    public void onLoseFocus() {

        if (formularioCampo.isEmpty()) return;
        // Unlike onPreValidation, this path upper-cases the value before converting it.
        String value = formularioCampo.optValue().toUpperCase();
        //Com máscara o valor não é convertido
        if (formularioCampo.getParametro("mask") == null) {
            final String sia = formulario.user.toSIA(value);
            if (!formularioCampo.equals(sia)) formularioCampo.set(sia);
        }
        // The check runs after any rewrite, so it reads the converted value.
        if (!validate()) formularioCampo.setError(R.string.sia_not_valid);
    }
    @Override
    public boolean validate() {

        // Fields under review, empty fields or fields with a confirmed value pass without the SIA
        // check.
        if (formularioCampo.rever() ||formularioCampo.isEmpty()|| isValorConfirmado()) return true;
        final String value = formularioCampo.optValue();
        return com.belreza.rcampo2.lib.util.ValidarSia.Instance(formulario.user, value).valido();
    }
}
