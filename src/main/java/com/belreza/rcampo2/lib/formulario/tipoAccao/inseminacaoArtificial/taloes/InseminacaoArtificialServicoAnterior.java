/*
 * Parses one semicolon-separated service record into quantity, unit, prices, VAT and description,
 * and formats them as text for a receipt row. The constructor does all the parsing, and valido
 * lets the caller drop records that produced no positive quantity.
 */
package com.belreza.rcampo2.lib.formulario.tipoAccao.inseminacaoArtificial.taloes;

import android.content.Context;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.lib.util.TextUtil;

public class InseminacaoArtificialServicoAnterior {
    private String nome;
    private String descricao;

    private String unidade;
    private int quantidade;
    private float precoUnidade;
    private float iva;
    private float precoTotal;

    /**
     * count only numbers the display name, so count 3 gives the service label plus " 3". A null or
     * empty srv, or one with fewer than five fields, sets nothing: quantidade stays 0 and valido
     * returns false.
     */
    public InseminacaoArtificialServicoAnterior (Context context, int count , String srv){

        if(srv!=null && !srv.isEmpty()){
            String[] tmp = srv.split(";");
            //qtd;uprice;iva;name;Totalprice
            if(tmp != null && tmp.length>=5){
                // Index 0 is the quantity, 1 the unit price, 2 the VAT, 3 the description and 4
                // the total. For example, "2;10.5;23;X;25.83" gives 2, 10.5, 23, "X" and 25.83,
                // and any fields past the fifth are ignored.
                nome = context.getString(R.string.servico) + " " + count;
                descricao = TextUtil.opt(tmp[3]);
                quantidade = TextUtil.toInt(tmp[0]);
                unidade = "UN";
                precoUnidade = TextUtil.toFloat(tmp[1],0F);
                iva = TextUtil.toFloat(tmp[2],0F);
                precoTotal = TextUtil.toFloat(tmp[4],0F);
            }
        }
    }

    /**
     * A positive quantity is the only check, so prices that failed to parse and fell back to 0
     * still pass.
     */
    public boolean valido() {
        return quantidade > 0;
    }

    public String getNome() {
        return nome;
    }

    public String getDescricao() {
        return descricao;
    }

    public String getStrQuantidade() {
        return String.valueOf(quantidade);
    }


    public String getUnidade() {
        return unidade;
    }

    public String getStrPrecoUnidade() {
        return TextUtil.toEuro(precoUnidade);
    }

    public String getStrIva() {
        return TextUtil.toPercentage(iva);
    }

    public String getStrPrecoTotal() {
        return TextUtil.toEuro(precoTotal);
    }

}
