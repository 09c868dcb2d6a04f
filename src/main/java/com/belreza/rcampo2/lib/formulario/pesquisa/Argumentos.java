/*
 * Holds search criteria for a form and answers, through small predicates, which of them carry a
 * usable value. Callers set the public fields after construction, then query the predicates; null
 * or empty strings and null or non-positive ids count as absent.
 */
package com.belreza.rcampo2.lib.formulario.pesquisa;

import com.belreza.rcampo2.activities.formulario.Formulario;

/**
 * Argumentos para a pesquisa
 */
public class Argumentos {

    /**
     * Starts true, while the other flag starts false.
     */
    public boolean permitiuPesquisarNosCamposPesquisaveis = true;
    public boolean permitiuPesquisarAnimalEmTodasAsExploracoes;

    public Formulario formulario;

    public String talao;
    public String texto;
    public String nif;
    public String marca;
    public int tipoAccaoId;
    public String dataAcontecimento;

    public Long dadoId;
    public Long tp1000Id;
    public String animalId;

    public Argumentos(Formulario formulario) {
        this.formulario = formulario;
    }

    public boolean comDadoId() {
        // Only positive ids count, so a dadoId of 0 gives false.
        return this.dadoId !=null && dadoId.compareTo(0L)>0;
    }

    public boolean comTexto() {
        return this.texto!=null && !this.texto.isEmpty();
    }

    public boolean comNif() {
        return this.nif!=null && !this.nif.isEmpty();
    }

    public boolean comMarca() {
        return this.marca!=null && !this.marca.isEmpty();
    }

    public boolean comNifMarca() {
        return this.comNif()  && this.comMarca();
    }

    public boolean comNifMarcaTipoAccaoDataAcontecimento() {
        return this.comNifMarca() && this.comTipoAccaoId() && this.comDataAcontecimento();
    }

    public boolean comTipoAccaoId() {
        // Zero, the unset int default, and 1000 both count as no action type.
        return tipoAccaoId > 0 && tipoAccaoId !=1000 ;
    }

    public boolean comDataAcontecimento() {
        // A date beginning with 0000-00-00 counts as no date.
        return dataAcontecimento != null
                && !dataAcontecimento.isEmpty()
                && !this.dataAcontecimento.startsWith("0000-00-00");
    }

    public boolean comAnimalId() {
        return this.animalId!=null && !this.animalId.isEmpty();
    }

    public boolean comTp1000Id() {
        return this.tp1000Id!=null && this.tp1000Id.compareTo(0L)>0;
    }

    public boolean comAnimal() {
        return this.comAnimalId() || this.comTp1000Id();
    }

    public boolean comTalao() {
        return this.talao!=null && !this.talao.isEmpty();
    }

    public String pesquisaTexto() {
        // Texto wins over animalId; with texto null and animalId "PT1" this gives "PT1", and with
        // neither it gives "".
        return this.comTexto() ? this.texto : (this.comAnimalId() ? this.animalId : "");
    }

}
