/*
 * Collects the animal records of one milking of a room and files them into maps by state: with
 * sample, with production, missing production, complete and incomplete. Each instance is built
 * from a Sala and a milking index, put is called once per animal to fill the maps, and clear
 * empties them before a refill. The start dialog reads the counts, and colocarProducaoZero writes
 * zero production for every animal in the missing map of the room's current milking.
 */
package com.belreza.rcampo2.lib.formulario.tipoAccao.contrasteFrisia.sala;

import android.content.ContentValues;

import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contraste.ContrasteMomento;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contraste.FormularioSeparadorOrdenha;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contrasteFrisia.FormularioContrastesFrisia;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

import java.util.LinkedHashMap;

public class Momento implements Comparable<Momento> {
    /**
     * All maps are keyed by animal id. Putting the same id again replaces its entry in the maps it
     * lands in, but leaves it in any map the earlier put added it to.
     */
    private LinkedHashMap<String, MomentoAnimal> animais = new LinkedHashMap<>();
    private LinkedHashMap<String, MomentoAnimal> completos = new LinkedHashMap<>();
    private LinkedHashMap<String, MomentoAnimal> incompletos = new LinkedHashMap<>();
    private LinkedHashMap<String, MomentoAnimal> amostras = new LinkedHashMap<>();
    private LinkedHashMap<String, MomentoAnimal> producoes = new LinkedHashMap<>();
    private LinkedHashMap<String, MomentoAnimal> faltaProducoes = new LinkedHashMap<>();

    private Sala sala;
    private boolean completo;
    private FormularioSeparadorOrdenha contrasteSeparadorOrdenha;
    private boolean fazer;
    private DateTimeLocal dataHoraInicio;
    private DateTimeLocal dataHoraFim;

    public Momento(Sala sala, int momento, boolean fazer) {
        this.sala = sala;
        // Takes the separator form of this milking index from the room's contrast type; its field
        // names give the dados columns for kilos, litres, summary and sample.
        this.contrasteSeparadorOrdenha = sala.getTipoContraste().getMomento(momento).getFormularioSeparadorOrdenha();
        this.fazer = fazer;
    }

    public void clear() {
        animais.clear();
        completos.clear();
        incompletos.clear();
        amostras.clear();
        producoes.clear();
        faltaProducoes.clear();

        completo = false;
    }

    /**
     * Se nao foi introduzida no campo a informacao de um animal entao coloca a producao e o sumario a zero.
     */
    static public void colocarProducaoZero(FormularioContrastesFrisia formContrastesFrisia) {
        if (formContrastesFrisia == null) {
            return;
        }

        Database database = formContrastesFrisia.formulario.database;
        Sala sala = formContrastesFrisia.getSala();
        Momento momento = sala.getMomentoAtual();
        // Nothing is written when the room does not record production, there is no current
        // milking, the milking is not to be done, or no animal is missing production.
        if (!sala.registaProducao() || momento == null || !momento.fazer() || momento.totalProducoesEmFalta() == 0) {
            return;
        }

        boolean momentoAmostra = momento.isMomentoAmostra();
        ContentValues values;
        DateTimeLocal now = DateTimeLocal.instance();
        // Only reads the map; faltaProducoes keeps its entries until the next clear and refill.
        for (MomentoAnimal momentoAnimal : momento.faltaProducoes.values()) {
            values = new ContentValues();
            values.put(momento.contrasteSeparadorOrdenha.campoProducaoKilos, "0");
            values.put(momento.contrasteSeparadorOrdenha.campoProducaoLitros, "0");
            // On a sampling milking, an animal without a sample gets summary 0. Every other
            // animal, and every animal on a milking without sampling, gets 1.
            if (momentoAmostra && !momentoAnimal.comAmostra()) {
                values.put(momento.contrasteSeparadorOrdenha.campoSumario, "0");// animal faltou
            } else {
                values.put(momento.contrasteSeparadorOrdenha.campoSumario, "1");// completo
            }
            values.put("data", now.str().dateTime());
            values.put("timezone", now.toString());

            // The row id is the one MomentoAnimal read from the animal's record.
            database.update("dados", "_id = " + momentoAnimal.getDadoId(), values);
        }
        // Notifies the form once, after all rows are written.
        formContrastesFrisia.onAnimalChange(true);
    }

    public boolean isMomentoAmostra() {
        return sala.isMomentoAmostra(this);
    }

    public boolean fazer() {
        return fazer;
    }

    public FormularioSeparadorOrdenha getFormularioSeparadorOrdenha() {
        return contrasteSeparadorOrdenha;
    }

    public Sala getSala() {
        return sala;
    }

    public DateTimeLocal getDataHoraInicio() {
        return dataHoraInicio;
    }

    public DateTimeLocal getDataHoraFim() {
        return dataHoraFim;
    }

    /**
     * Accepts any value DateTimeLocal.instance takes and stores what
     * ContrasteMomento.setHoraInicio returns, not the raw input.
     */
    public void setDataHoraInicio(Object dataHora) {
        DateTimeLocal localDataHora = DateTimeLocal.instance(dataHora);
        this.dataHoraInicio = getContrasteMomento().setHoraInicio(localDataHora);
    }

    public void setDataHoraFim(Object dataHora) {
        DateTimeLocal localDataHora = DateTimeLocal.instance(dataHora);
        this.dataHoraFim = getContrasteMomento().setHoraFim(localDataHora);
    }

    /**
     * Todos os animais deste momento completos
     */
    public boolean isCompleto() {
        return completo;
    }

    public void put(Animal animal, Record record) {
        // A milking not to be done collects no animals, so its counts stay 0, iniciado is false
        // and isCompleto stays false.
        if (!fazer) {
            return;
        }

        // The first put into an empty milking sets completo to true; later puts leave it unchanged
        // unless an incomplete animal clears it. It only becomes true again after clear. For
        // example, complete then incomplete then complete gives true, then false, then false.
        completo |= animais.size() == 0;

        String animalId = animal.getAnimalId();
        MomentoAnimal momentoAnimal = new MomentoAnimal(this, animal, record);
        animais.put(animalId, momentoAnimal);
        animal.put(momentoAnimal);
        if (momentoAnimal.comAmostra()) {
            amostras.put(animalId, momentoAnimal);
        }
        // An animal without production is listed as missing only when the room records production
        // and the animal has no occurrence. A flagged animal without production is in neither map.
        if (momentoAnimal.comProducao()) {
            producoes.put(animalId, momentoAnimal);
        } else if (sala.registaProducao() && !animal.comOcorrencia()) {
            faltaProducoes.put(animalId, momentoAnimal);
        }

        if (momentoAnimal.completo()) {
            completos.put(animalId, momentoAnimal);
        } else {
            completo = false;
            incompletos.put(animalId, momentoAnimal);
        }
    }

    public int totalAmostras() {
        return amostras.size();
    }

    public int totalProducoes() {
        return producoes.size();
    }

    /**
     * Started means the milking is to be done and at least one animal has a production or a
     * sample.
     */
    public boolean iniciado() {
        return fazer && (producoes.size() > 0 || amostras.size() > 0);
    }

    public int totalIncompletos() {
        return incompletos.size();
    }

    public int totalProducoesEmFalta() {
        return faltaProducoes.size();
    }

    public ContrasteMomento getContrasteMomento() {
        return contrasteSeparadorOrdenha.contrasteMomento;
    }


    /**
     * Milkings are ordered by the ordinal of their separator form; two milkings with the same form
     * compare equal.
     */
    @Override
    public int compareTo(Momento o) {
        if (this.contrasteSeparadorOrdenha.ordinal() < o.contrasteSeparadorOrdenha.ordinal()) {
            return -1;
        } else if (this.contrasteSeparadorOrdenha.ordinal() == o.contrasteSeparadorOrdenha.ordinal()) {
            return 0;
        } else {
            return 1;
        }
    }
}
