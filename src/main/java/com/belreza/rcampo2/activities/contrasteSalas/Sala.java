/*
 * Plain record for one room row: taxpayer number, farm, health code, cooperative and contrast
 * dates, all kept as strings. Its methods build a display label, give the next contrast date with
 * a fallback text, and match free-text searches against some of its fields.
 */
package com.belreza.rcampo2.activities.contrasteSalas;

import android.content.Context;

import com.belreza.rcampo2.R;

@SuppressWarnings("Annotator")
public class Sala {

    public String ncontribuinte, cooperativa, exploracao, sanidade, descricao,
            tipocontraste, datacontrasteanterior, datacontrasteproximo, nome;

    /**
     * Joins the non-empty values of ncontribuinte, exploracao, sanidade and cooperativa, in that
     * order, with single spaces. Example: only ncontribuinte "123" and cooperativa "C" gives "123
     * C". If none is set, the result is an empty string.
     */
    public String getNifMarcaSanidadeCooperativa() {
        String s = "";
        if (ncontribuinte != null && !ncontribuinte.isEmpty()) {
            s += ncontribuinte;
        }
        if (exploracao != null && !exploracao.isEmpty()) {
            if (!s.isEmpty()) {
                s += " ";
            }
            s += exploracao;
        }
        if (sanidade != null && !sanidade.isEmpty()) {
            if (!s.isEmpty()) {
                s += " ";
            }
            s += sanidade;
        }
        if (cooperativa != null && !cooperativa.isEmpty()) {
            if (!s.isEmpty()) {
                s += " ";
            }
            s += cooperativa;
        }
        return s;
    }

    public String getNome() {
        return nome;
    }

    public String getProximaDataContraste(Context context) {
        // A null or empty next date shows the localized "unknown" text instead.
        return datacontrasteproximo != null && !datacontrasteproximo.isEmpty() ? datacontrasteproximo : context.getString(R.string.desconhecida);
    }

    /**
     * Validar se o valor da pesquisa tem algum dos items necessários
     *
     * @return true se contem algum dos campos que se procura
     */
    public boolean corresponde(String search) {
        // Each whitespace-separated word is lower-cased and tested as a substring of
        // ncontribuinte, exploracao, sanidade and nome; cooperativa and descricao are never
        // searched. The first hit returns true. Example: "abc 12" matches a Sala whose
        // ncontribuinte contains "12". A search that starts with whitespace yields an empty first
        // word, which matches any non-empty field.
        if (search != null && !search.isEmpty()) {
            String[] values = search.split("\\s+");
            if (values != null && values.length > 0) {
                for (String sV : values) {
                    sV = sV.toLowerCase();
                    if (ncontribuinte != null && !ncontribuinte.isEmpty() && this.ncontribuinte.toLowerCase().contains(sV)) {
                        return true;
                    }
                    if (exploracao != null && !exploracao.isEmpty() && this.exploracao.toLowerCase().contains(sV)) {
                        return true;
                    }
                    if (sanidade != null && !sanidade.isEmpty() && this.sanidade.toLowerCase().contains(sV)) {
                        return true;
                    }
                    if (nome != null && !nome.isEmpty() && this.nome.toLowerCase().contains(sV)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
