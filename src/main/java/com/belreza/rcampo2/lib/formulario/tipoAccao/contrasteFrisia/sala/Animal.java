/*
 * Holds one animal's records for each milking, keyed by milking, and the first occurrence flag
 * found on its occurrence record. Momento.put registers each MomentoAnimal here. Momento and
 * MomentoAnimal read comOcorrencia to count a flagged animal as complete and to keep it out of the
 * missing-production list.
 */
package com.belreza.rcampo2.lib.formulario.tipoAccao.contrasteFrisia.sala;

import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.util.TextUtil;

import java.util.LinkedHashMap;

class Animal {
    private String ocorrenciaCampo;
    private String ocorrenciaValor;
    private String rever;
    /**
     * Keyed by Momento object, so a second put for the same milking replaces the earlier entry.
     */
    private LinkedHashMap<Momento, MomentoAnimal> momentos = new LinkedHashMap<>();
    private String animalId;

    public Animal(String animalId) {
        this.animalId = animalId;
    }

    public Animal(String animalId, Record ocorrencia) {
        this(animalId);
        setOcorrencia(ocorrencia);
    }

    public String getAnimalId() {
        return animalId;
    }

    public boolean comOcorrencia() {
        return ocorrenciaCampo != null && !ocorrenciaCampo.isEmpty();
    }

    public void put(MomentoAnimal momentoAnimal) {
        momentos.put(momentoAnimal.getMomento(), momentoAnimal);
    }

    public void setOcorrencia(Record ocorrencia) {
        // All three fields are reset first, so a null or empty record leaves nothing from an
        // earlier call and comOcorrencia then returns false.
        rever = ocorrenciaCampo = ocorrenciaValor = "";

        if (ocorrencia == null || ocorrencia.size() == 0) {
            return;
        }

        rever = ocorrencia.getOpt("rever_campos");
        // Fields are checked in this fixed order and only the first whose value TextUtil.toBoolean
        // treats as true is kept; if campo42 and campo41 are both true, campo42 wins.
        for (String campo : new String[]{"campo44", "campo42", "campo43", "campo41", "campo50"}) {
            String valor = ocorrencia.getOpt(campo);
            if (TextUtil.toBoolean(valor)) {
                ocorrenciaCampo = campo;
                ocorrenciaValor = valor;
                break;
            }
        }
    }
}
