/*
 * Holds one contraste: when it happened, its date, its type, the date that type applies from, and
 * integer sample and production moments. The constructor gives every object field an empty value,
 * so readers can call methods on them without a null check.
 */
package com.belreza.rcampo2.lib.agenda3;

import android.content.Context;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contraste.ContrasteMomento;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contraste.TipoContraste;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

public class Contraste {
    public String referencia;
    public DateTimeLocal dataAcontecimento;
    public DateTimeLocal dataContraste;
    public TipoContraste tipoContraste;
    public DateTimeLocal tipoContrasteData;
    public int momentoAmostra;
    public int momentoProducao;

    public Contraste() {
        this.dataAcontecimento = DateTimeLocal.instance(null);
        this.dataContraste = DateTimeLocal.instance(null);
        this.tipoContraste = TipoContraste.EMPTY;
        this.tipoContrasteData = DateTimeLocal.instance(null);
    }

    public String getAmostraAnteriorDescricao(Context context) {
        // Without a context no string resources can be read, so an empty text is returned.
        if(context == null)
            return "";
        ContrasteMomento momentoAmostra = ContrasteMomento.instance(this.momentoAmostra);
        if(momentoAmostra == null || momentoAmostra == ContrasteMomento.EMPTY) {
            return context.getString(R.string.amostra_anterior_desconhecida);
        }
        String descricao = context.getString(R.string.amostra_anterior) + ": " + momentoAmostra.getNome(context);
        // The text reads label: moment, then a slash only when a date or a type follows it.
        if((this.dataContraste != null && this.dataContraste.hasDateTime()) || (this.tipoContraste != null && this.tipoContraste != TipoContraste.EMPTY))
            descricao += " /";
        if(this.dataContraste != null && this.dataContraste.hasDateTime())
            descricao += " " + this.dataContraste.toString("d MMMM");
        if(this.tipoContraste != null && this.tipoContraste != TipoContraste.EMPTY)
            descricao += " " + this.tipoContraste.getNome();
        return descricao;
    }
}
