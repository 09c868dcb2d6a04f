/*
 * Drives one gallo slot of a fight form: a selector campo that picks an inscription record, plus
 * the Proprietario, Peso, Puya and Pluma campos that are filled from that pick. The owning
 * FormularioCombates builds the slot from up to five campo names. It routes initialization and
 * change events for the selector to this slot. It also supplies the shared inscription list and
 * the updateSelectBoxs refresh that stops two slots from choosing the same animal.
 */
package com.belreza.rcampo2.lib.formulario.tipoAccao.combates;

import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;

import java.util.LinkedHashMap;
import java.util.Map;

public class FormularioCombateGallo {

    public FormularioCombates formularioCombates;
    public Formulario formulario;
    public Record inscricao;
    public FormularioCampo formularioCampoGallo;
    public FormularioCampo formularioCampoProprietario;
    public FormularioCampo formularioCampoPeso;
    public FormularioCampo formularioCampoPuya;
    public FormularioCampo formularioCampoPluma;
    public String[] campos;

    /**
     * Binds campos by position: the first name is the selector, followed by Proprietario, Peso,
     * Puya and Pluma. Any position not supplied leaves its field null. Needs
     * formularioCombates.formulario and its formularioCampos to be set already.
     */
    public FormularioCombateGallo(FormularioCombates formularioCombates, String... campos) {
        this.formularioCombates = formularioCombates;
        this.campos = campos;
        this.formulario = formularioCombates.formulario;
        this.formularioCampoGallo = (campos != null && campos.length >= 1) ? formulario.formularioCampos.getCampo(campos[0]) : null;
        this.formularioCampoProprietario = (campos != null && campos.length >= 2) ? formulario.formularioCampos.getCampo(campos[1]) : null;
        this.formularioCampoPeso = (campos != null && campos.length >= 3) ? formulario.formularioCampos.getCampo(campos[2]) : null;
        this.formularioCampoPuya = (campos != null && campos.length >= 4) ? formulario.formularioCampos.getCampo(campos[3]) : null;
        this.formularioCampoPluma = (campos != null && campos.length >= 5) ? formulario.formularioCampos.getCampo(campos[4]) : null;
    }

    /**
     * Compares by identity, not by name: true only for the exact FormularioCampo instance bound as
     * the selector.
     */
    public boolean is(FormularioCampo formularioCampo) {
        return (formularioCampo != null && formularioCampoGallo != null && formularioCampo == this.formularioCampoGallo);
    }

    /**
     * Assumes a selector campo was bound. Turns it into a select box listing every inscription the
     * parent currently holds.
     */
    public void initialize() {
        formularioCampoGallo.setInputType("selectbox");
        setSelectBoxOptions(formularioCombates.inscricoes);
    }

    public void setSelectBoxOptions(Records inscricoes) {
        formularioCampoGallo.setInputSelectBoxOptions(inscricoes);
    }

    /**
     * Four cases, chosen by whether the form is loading and whether a value is present.
     */
    public void onCampoChanged(String novoValor, String label) {

        // While loading a stored value, the options are reset to the full list first, so the saved
        // animal is found even if filtering would hide it. The campo is then set again with both
        // id and text so its label shows.
        if(formulario.formularioCampos.isLoading() && novoValor != null && !novoValor.isEmpty()) {
            setSelectBoxOptions(formularioCombates.inscricoes);
            inscricao = formularioCampoGallo.getInputSelectBoxOptions().findOpt("id", novoValor);
            if (inscricao != null && inscricao.size() > 0) {
                formularioCampoGallo.set(inscricao.getOpt("id"), inscricao.getOpt("text"));
            }
        } else if(formulario.formularioCampos.isLoading()) {
            inscricao = null;
            formularioCombates.updateSelectBoxs();
        } else if(novoValor != null && !novoValor.isEmpty()) {
            // A user pick: the value is an animal id, because obterTodasAsInscricoes copies each
            // record's animal into id.
            inscricao = formularioCampoGallo.getInputSelectBoxOptions().findOpt("id", novoValor);
            // Here campos still means the field holding this slot's campo names; the local map
            // declared below shadows it only afterwards.
            Record animal = formulario.formularioTp1000.getTipoAccaoMapeamentoAnimal(inscricao.getOpt("criador"), inscricao.getOpt("expl"), inscricao.getOpt("animal"), campos);
            // Proprietario and Pluma come from the animal mapping, each read under that campo's
            // own name.
            for( int i = 0;  i < (new FormularioCampo[]{formularioCampoProprietario, formularioCampoPluma}).length; ++i) {
                FormularioCampo formularioCampo = new FormularioCampo[]{formularioCampoProprietario, formularioCampoPluma}[i];
                String valor = animal.getOpt(formularioCampo.getCampoName());
                formularioCampo.set(valor);
            }
            // Peso and Puya come from the inscription itself, under its campo6 and campo7 keys,
            // the same keys shown in the option text.
            LinkedHashMap<String, FormularioCampo> campos = new LinkedHashMap<>();
            campos.put("campo6", formularioCampoPeso);
            campos.put("campo7", formularioCampoPuya);

            for(Map.Entry<String, FormularioCampo> entry : campos.entrySet()) {
                String valor = inscricao != null ? inscricao.getOpt(entry.getKey()) : "";
                FormularioCampo formularioCampo = entry.getValue();
                formularioCampo.set(valor);
            }
            // Refresh after setting values so the other slot stops offering this animal.
            formularioCombates.updateSelectBoxs();

        } else {
            // Cleared selection: drop the record, let other slots offer the animal again and empty
            // every dependent campo.
            inscricao = null;
            formularioCombates.updateSelectBoxs();
            this.formularioCampoProprietario.clear();
            formularioCampoPeso.clear();
            formularioCampoPuya.clear();
            formularioCampoPluma.clear();
        }
    }
}
