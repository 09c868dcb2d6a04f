/*
 * Handles one milking moment of a sampling form. It works out a summary state (0 none, 1 complete,
 * 2 partial) from the room's settings and the entered sample and production, and writes it to the
 * moment's summary field. The constructor picks the moment's fields through
 * FormularioSeparadorOrdenha and fills the summary once. comOcorrencia overrides it with 0.
 */
package com.belreza.rcampo2.lib.formulario.tipoAccao.contrasteFrisia;

import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contraste.ContrasteMomento;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contraste.FormularioSeparadorOrdenha;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contrasteFrisia.sala.Momento;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contrasteFrisia.sala.Sala;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;

public class FormularioContrasteFrisiaOrdenha {

    private Formulario formulario;
    private FormularioContrastesFrisia formularioContrastesFrisia;
    private Sala sala;
    private ContrasteMomento contrasteMomento;
    private FormularioSeparadorOrdenha formularioSeparadorOrdenha;

    // formulario objectos
    private FormularioCampo amostra;
    private FormularioCampo kilos;
    private FormularioCampo litros;
    private FormularioCampo sumario;
    private FormularioCampo dataHora;

    public FormularioContrasteFrisiaOrdenha(FormularioContrastesFrisia formularioContrastesFrisia, ContrasteMomento contrasteMomento) {
        this.formularioContrastesFrisia = formularioContrastesFrisia;
        this.formulario = formularioContrastesFrisia.formulario;
        this.sala = formularioContrastesFrisia.getSala();
        this.contrasteMomento = contrasteMomento;

        // validando campos
        if (contrasteMomento != null && contrasteMomento != ContrasteMomento.EMPTY) {
            formularioSeparadorOrdenha = FormularioSeparadorOrdenha.instance(contrasteMomento);
            amostra = formularioSeparadorOrdenha.getFormularioCampoAmostra(formulario);
            kilos = formularioSeparadorOrdenha.getFormularioCampoKilos(formulario);
            litros = formularioSeparadorOrdenha.getFormularioCampoLitros(formulario);
            sumario = formularioSeparadorOrdenha.getFormularioCampoSumario(formulario);
            dataHora = formularioSeparadorOrdenha.getFormularioCampoDataHora(formulario);
            // preenchendo o sumario
            verificarEstado();
        }

    }

    /**
     * Returns 0 when there is no room, no moment, the moment is not to be done, or it needs
     * neither production nor a sample.
     */
    public int verificarEstado() {
        // momento da sala para este contraste
        final Momento momento = sala != null && contrasteMomento != null && contrasteMomento != ContrasteMomento.EMPTY ? sala.getMomento(contrasteMomento) : null;
        int estado = 0;
        // o momento é para fazer
        if (sala != null && momento != null && momento.fazer()) {
            boolean registaProducao = sala.registaProducao();
            boolean hasProducao = hasProducao();
            boolean momentoAmostra = momento.isMomentoAmostra();
            boolean hasAmostra = hasAmostra();
            if (registaProducao || momentoAmostra) {
                // State 1 needs every required item: production when the room records it and a
                // sample when it is a sample moment. With production recorded, a sample moment and
                // production present but no sample, this fails and the next branch gives 2.
                if ((!registaProducao && momentoAmostra && hasAmostra) || registaProducao && hasProducao && !momentoAmostra || registaProducao && hasProducao && momentoAmostra && hasAmostra) {
                    estado = 1;
                } else if ((registaProducao && hasProducao) || (momentoAmostra && hasAmostra)) {
                    estado = 2;
                }
            }
        }
        if (sumario != null) {
            sumario.set(estado);
        }
        return estado;
    }

    public void comOcorrencia() {
        if (sumario == null) {
            return;
        }
        // com ocorrência o sumário fica a 0, não contrastado
        sumario.set(0);
    }

    public boolean hasProducao() {
        // Kilos take precedence, and litres are read only when kilos are absent or empty; any
        // non-null value, including 0, counts as production.
        Float valor = kilos != null ? kilos.getAsFloat() : null;
        if (litros != null && valor == null) {
            valor = litros.getAsFloat();
        }
        final boolean tem = valor != null;
        return tem;
    }

    public boolean hasAmostra() {
        return amostra != null && amostra.getAsBoolean();
    }
}
