/*
 * Builds the header item (type 0) for one exploração and event date. The main text joins the NIF,
 * the marca and the date with single spaces and skips any part that is missing. The subtext
 * carries the exploração's name.
 */
package com.belreza.rcampo2.activities.assinatura;

import com.belreza.rcampo2.lib.criadores.Exploracao;

public class Titulo extends Item {
    public String text;                 //Nif Marca Data
    public String subtext;              //Nome da Exploracao
    public Exploracao exploracao;
    public String dataAcontecimento;

    /**
     * Leaves text and subtext null.
     */
    public Titulo(){
        type = 0;
    }

    public Titulo(Exploracao exploracao, String dataAcontecimento){
        type = 0;

        this.exploracao = exploracao;
        this.dataAcontecimento = dataAcontecimento;

        if( exploracao != null && exploracao.hasNif() ){
            text = exploracao.getNif();
        }

        if( exploracao != null && exploracao.hasMarca() ){
            // A space is added only after text that is not empty, so there is never a leading
            // space. For example, with no NIF but a marca and a date, the text is "<marca>
            // <date>".
            if( text != null && !text.isEmpty() ) {
                text += " " + exploracao.getMarca();
            }else{
                text = exploracao.getMarca();
            }
        }

        if( dataAcontecimento != null && !dataAcontecimento.isEmpty() ){
            if( text != null && !text.isEmpty() ){
                text += " " + dataAcontecimento;
            }else{
                text = dataAcontecimento;
            }
        }

        // Without a name, subtext stays null, and RegistosAdapter then hides the subtitle.
        if( exploracao != null && exploracao.hasNome() ){
            subtext = exploracao.getNome();
        }
    }
}
