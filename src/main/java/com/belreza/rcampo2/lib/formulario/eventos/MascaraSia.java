/*
 * Rewrites a field's value into the format produced by BuildSia, using the form's user and a
 * with-spaces flag fixed at initialization. The conversion runs when focus is lost, with an
 * optional long toast showing the old and new values. It also runs on callbacks, without the
 * toast. getResult holds the shared conversion and returns an empty string for an empty value.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;
import com.belreza.rcampo2.lib.util.BuildSia;

public class MascaraSia extends FormularioCampoParametro {
    /**
     * Set once in onInitialize and passed to every BuildSia call.
     */
    private boolean comEspaco;

    public MascaraSia(final FormularioCampo formularioCampo, String argumento, Record registo, Record registoParametros) {
        super(formularioCampo, argumento, registo, registoParametros);
    }

    @Override
    public void onInitialize() {
        String argumentoLowerCase = argumentos.getOpt(0).trim().toLowerCase();
        // True when the trimmed first argument still contains a space or is "1" or "true", or when
        // the user's setting asks for spaces. For example, " 1 " trims to "1" and turns it on.
        comEspaco = (
                argumentoLowerCase.contains(" ") ||
                        argumentoLowerCase.equalsIgnoreCase("1") ||
                        argumentoLowerCase.equalsIgnoreCase("true") ||
                        formulario.user.isSIAComEspacos()
        );
    }

    @Override
    public void onLoseFocus() {
        String valor = formularioCampo.optValue();
        if (valor != null && !valor.isEmpty()) {
            String SIA = getResult();
            if (!formularioCampo.equals(SIA)) {
                formularioCampo.set(SIA);
                formularioCampo.setSelectionAtTheEnd();
                if (showToast)
                    formulario.toastLong(
                            formulario.getString(R.string.convertido_para, valor, "\n" + SIA)
                    );
            }
        }
    }

    @Override
    public void onCallback(boolean somaCampos) {
        String valor = formularioCampo.optValue();
        if (valor != null && !valor.isEmpty()) {
            String SIA = getResult();
            if (!formularioCampo.equals(SIA)) {
                formularioCampo.set(SIA);
                formularioCampo.setSelectionAtTheEnd();
            }
        }
    }

    @Override
    public String getResult() {
        String valor = formularioCampo.optValue();
        if (valor != null && !valor.isEmpty())
            return new BuildSia(formulario.user, comEspaco, valor).build();
        return "";
    }

}
