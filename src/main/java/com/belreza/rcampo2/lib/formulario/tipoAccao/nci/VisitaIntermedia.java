package com.belreza.rcampo2.lib.formulario.tipoAccao.nci;

import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.lib.formulario.ParametroTempos;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;

/**
 * Action type 633, the intermediate visit of the montanheira NCI flow (report AGC287). All the
 * behaviour is NCICore's: start hour/GPS required, the question about closing the act without an
 * end hour, the minimum-duration check against the "agc287-tempos" scale and pode_enviar. This
 * class only names the fields: the start hour is campo3, as in every sibling (630, 631, 634); the
 * end hour is campo71, as in the exit visit (634), the other act run over the lots of nci_animais.
 * The reminder separators are the ones holding those two fields.
 */
public class VisitaIntermedia extends NCICore {

    public VisitaIntermedia(Formulario formulario) {
        super(formulario);
    }

    @Override
    public void initialize() {
        super.initialize();

        formularioCampoHoraInicio = formulario.formularioCampos.getCampo("campo3");
        formularioCampoHoraFinal = formulario.formularioCampos.getCampo("campo71");

        separadorInicio = getSeparador(formularioCampoHoraInicio);
        separadorFinal = getSeparador(formularioCampoHoraFinal);

        tempos = new ParametroTempos(formulario, "agc287-tempos");
    }

    /**
     * Separator n holds the field slots n*10 to n*10+9, so slot 23 is in separator 2.
     */
    private int getSeparador(FormularioCampo formularioCampo) {
        return formularioCampo.getPosition() / Formulario.FORMULARIO_MAXIMO_CAMPOS_POR_SEPARADOR;
    }
}
