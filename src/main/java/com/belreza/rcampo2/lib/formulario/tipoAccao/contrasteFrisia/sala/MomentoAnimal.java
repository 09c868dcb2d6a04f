/*
 * Reads one animal's record for one milking: the row id, the production in kilos and the sample
 * value, using column names from the milking's separator form. Momento builds one per animal and
 * files it by comAmostra, comProducao and completo.
 */
package com.belreza.rcampo2.lib.formulario.tipoAccao.contrasteFrisia.sala;

import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contraste.FormularioSeparadorOrdenha;

public class MomentoAnimal {
    /**
     * Kept as Float so that null, unlike 0, marks no production; a stored 0 still counts as
     * production.
     */
    private Float producao;
    private String amostra;
    private Momento momento;
    private Animal animal;
    private int dadoId;

    public MomentoAnimal(Momento momento, Animal animal, Record dado) {
        this.momento = momento;
        this.animal = animal;

        // A null or empty record leaves dadoId at 0 and producao and amostra null, so the animal
        // has neither sample nor production.
        if (dado == null || dado.size() == 0) {
            return;
        }

        FormularioSeparadorOrdenha ordenha = momento.getFormularioSeparadorOrdenha();

        dadoId = dado.getAsInt("_id");
        producao = dado.getAsFloat(ordenha.campoProducaoKilos);
        amostra = dado.get(ordenha.campoAmostra);
    }

    public boolean comAmostra() {
        return amostra != null && !amostra.isEmpty();
    }

    public boolean comProducao() {
        return producao != null;
    }

    /**
     * Com ocorrencia o animal esta sempre completo; caso contrario depende da amostra
     * e/ou da producao exigidas neste momento.
     */
    public boolean completo() {
        if (animal.comOcorrencia()) {
            return true;
        }

        Sala sala = momento.getSala();
        boolean registaProducao = sala.registaProducao();
        // A sampling milking is found by comparing the ContrasteMomento objects by identity. For
        // example, when the room records production and this is not the sampling milking, only a
        // production makes the animal complete.
        boolean momentoAmostra = sala.getContrasteMomentoAmostra() == momento.getContrasteMomento();
        boolean amostra = comAmostra();
        boolean producao = comProducao();

        if (momentoAmostra && registaProducao) {
            return amostra && producao;
        } else if (momentoAmostra) {
            return amostra;
        } else if (registaProducao) {
            return producao;
        }

        return true;
    }

    public Momento getMomento() {
        return momento;
    }

    public int getDadoId() {
        return dadoId;
    }
}
