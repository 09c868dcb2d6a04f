/*
 * Groups the occurrence fields of a sampling form and answers whether any are set or need review.
 * At construction it binds each field to its column in the form (campo41 to campo46, campo50,
 * campo74). It then keeps five of them in an array, and the counting and checking methods walk
 * only that array.
 */
package com.belreza.rcampo2.lib.formulario.tipoAccao.contrasteFrisia;

import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;

public class FormularioContrasteFrisiaOcorrencia {

    private Formulario formulario;
    private FormularioContrastesFrisia formularioContrastesFrisia;

    // formulario objectos
    private FormularioCampo dataAborto;
    private FormularioCampo doente;
    private FormularioCampo morte;
    private FormularioCampo dataNovoParto;
    private FormularioCampo dataVenda;
    private FormularioCampo dataSeca;
    private FormularioCampo naoContrastar;
    private FormularioCampo sumario;
    private FormularioCampo[] formularioCampos;

    /**
     * The parent must already hold a form with its field set; getCampo results may be null, which
     * the loops below tolerate.
     */
    public FormularioContrasteFrisiaOcorrencia(FormularioContrastesFrisia formularioContrastesFrisia) {
        this.formularioContrastesFrisia = formularioContrastesFrisia;
        this.formulario = formularioContrastesFrisia.formulario;
        // definindo formulario objectos
        dataAborto = formulario.formularioCampos.getCampo("campo46");
        doente = formulario.formularioCampos.getCampo("campo44");
        morte = formulario.formularioCampos.getCampo("campo42");
        dataNovoParto = formulario.formularioCampos.getCampo("campo45");
        dataVenda = formulario.formularioCampos.getCampo("campo43");
        dataSeca = formulario.formularioCampos.getCampo("campo41");
        naoContrastar = formulario.formularioCampos.getCampo("campo50");
        sumario = formulario.formularioCampos.getCampo("campo74");
        // For type 24 the abortion field is a new FormularioCampo not bound to campo46; other
        // types keep the campo46 field fetched above.
        switch (formulario.tipo) {
            case 710:
                dataAborto = formulario.formularioCampos.getCampo("campo46");
                break;
            case 24:
                dataAborto = new FormularioCampo(formulario);
                break;
        }
        // Abortion and new calving are left out, so getTotal, comOcorrencia and comRever ignore
        // them; with morte and naoContrastar true, getTotal returns 2.
        formularioCampos = new FormularioCampo[]{dataSeca, morte, dataVenda, doente, naoContrastar};

    }

    // getters
    public FormularioCampo getDataAborto() {
        return dataAborto;
    }

    public FormularioCampo getDataNovoParto() {
        return dataNovoParto;
    }

    public FormularioCampo getNaoContrastar() {
        return naoContrastar;
    }

    /**
     * campo74 is the same column ContrasteFrisia sets to 1 when an animal is marked not to be
     * sampled.
     */
    public FormularioCampo getSumario() {
        return sumario;
    }

    // conta as ocorrências
    public int getTotal() {
        int total = 0;
        for (FormularioCampo formularioCampo : formularioCampos) {
            if (formularioCampo != null && formularioCampo.getAsBoolean()) {
                total++;
            }
        }
        return total;
    }

    // verifica se tem ocorrências
    public boolean comOcorrencia() {
        for (FormularioCampo formularioCampo : formularioCampos) {
            if (formularioCampo != null && formularioCampo.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    // verifica se algum campo de ocorrência tem de ser revisto
    public boolean comRever() {
        for (FormularioCampo formularioCampo : formularioCampos) {
            // Unlike the other two checks, this one uses rever() rather than the field's boolean
            // value.
            if (formularioCampo != null && formularioCampo.rever()) {
                return true;
            }
        }
        return false;
    }
}
