/*
 * Reuses the Frisia contraste form, replacing idadeMinimaParaPartoDefault and
 * intervaloEntrePartosDefault with freshly constructed Intervalo objects right after the parent
 * constructor runs.
 */
package com.belreza.rcampo2.lib.formulario.tipoAccao.contraste;

import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contrasteFrisia.FormularioContrastesFrisia;
import com.belreza.rcampo2.lib.util.Intervalo;

public class FormularioContrastes extends FormularioContrastesFrisia {

    public FormularioContrastes(Formulario formulario) {
        super(formulario);
        idadeMinimaParaPartoDefault = new Intervalo();
        intervaloEntrePartosDefault = new Intervalo();
    }
}
