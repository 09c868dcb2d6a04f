/*
 * Adds a parent check to the inherited identification form, run as validarProgenitores.
 * initialize() must run first, because it takes the father field from campo13 and the two calf
 * fields from campo21 and campo31. The check compares each calf value with the mother
 * identification read from formularioTp1000 "campo1" and with the SIA of the father's pick result.
 * The first clash marks that field invalid and returns a message; otherwise it returns null.
 */
package com.belreza.rcampo2.lib.formulario.tipoAccao.identificacaoBovinos;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.lib.formulario.tipoAccao.identificacao.FormularioIdentificacao;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;

public class FormularioIdentificacaoBovinos extends FormularioIdentificacao {

    private FormularioCampo formularioCampoPai;
    private FormularioCampo formularioCampoVitelo1;
    private FormularioCampo formularioCampoVitelo2;

    public FormularioIdentificacaoBovinos(Formulario formulario) {
        super(formulario);
    }

    @Override
    public void initialize() {
        super.initialize();
        formularioCampoPai      = formulario.formularioCampos.getCampo("campo13");
        formularioCampoVitelo1  = formulario.formularioCampos.getCampo("campo21");
        formularioCampoVitelo2  = formulario.formularioCampos.getCampo("campo31");
    }

    @Override
    public String validarProgenitores() {

        String identificacaoMae = formulario.formularioTp1000.get("campo1","");

        String siaPai = formularioCampoPai.getPickResult().getSia();

        // Checks Vitelo1 before Vitelo2 and skips a field that is null or empty, so only the first
        // clash found is reported.
        for (FormularioCampo formularioCampo : new FormularioCampo[]{formularioCampoVitelo1, formularioCampoVitelo2}) {
            if (formularioCampo != null) {
                String identificacaoCampo = formularioCampo.optValue();
                if (!identificacaoCampo.isEmpty()) {
                    // The comparison ignores case, so a mother value "pt123" rejects a calf value
                    // "PT123".
                    if (identificacaoMae != null && !identificacaoMae.isEmpty() && identificacaoMae.equalsIgnoreCase(identificacaoCampo)) {
                        formularioCampo.setError(R.string.invalido);
                        return formulario.getString(R.string.auricular_igual_ao_da_mae);
                    }
                    if (siaPai != null && !siaPai.isEmpty() && siaPai.equalsIgnoreCase(identificacaoCampo)) {
                        formularioCampo.setError(R.string.invalido);
                        return formulario.getString(R.string.auricular_igual_ao_do_pai);
                    }
                }
            }
        }
        // A null result means no clash, including when both calf fields are absent or empty.
        return null;
    }
}
