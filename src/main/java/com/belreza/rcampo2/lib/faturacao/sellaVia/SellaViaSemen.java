/*
 * Loads one stock row for a semen item, joins the breed table to fill the public fields, and then
 * formats a display label from them. The constructor takes the part of the id before the first
 * semicolon as the stock _id. Ids without a semicolon, or with no matching row, leave every field
 * at its default.
 */
package com.belreza.rcampo2.lib.faturacao.sellaVia;

import android.database.DatabaseUtils;

import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;

public class SellaViaSemen
{
    public String sia;
    public String nick;
    public String raca;
    public String codigo;
    public float iva, preco;
    public int empresa;
    public boolean isSemenLusogenes;

    public SellaViaSemen(Object context, String id)
    {
        Database db = Database.instance(context);

        if(id != null && !id.isEmpty() && id.contains(";"))
        {
            String ubn_racaP = id.split(";")[0];

            Record record = db.simple("SELECT ia.sia, ia.nick, ia.id_especie, r.especie, r.n_raca, r.raca, ia.sellavia_nartigo, ia.iva, ia.preco, ia.empresa, ia.semen_lusogenes FROM ia_stock AS ia" +
                    " LEFT JOIN racas AS r ON ia.id_especie = r.id_especie AND ia.n_raca = r.n_raca" +
                    " WHERE ia._id = " + DatabaseUtils.sqlEscapeString(ubn_racaP));

            if(record != null && record.size() > 0)
            {
                this.sia = record.getOpt("sia");
                this.nick = record.getOpt("nick");
                this.raca = record.getOpt("raca");
                this.codigo = record.getOpt("sellavia_nartigo");
                // Missing iva, preco and empresa default to 0, and the LEFT JOIN leaves raca null
                // when no breed matches.
                this.iva = record.getAsFloat("iva", 0F);
                this.preco = record.getAsFloat("preco", 0F);
                this.isSemenLusogenes = record.getAsBoolean("semen_lusogenes");
                this.empresa = record.getAsInt("empresa",0);
            }
        }
    }

    public String getIdentificacao()
    {
        // Joins the non-empty values of nick, sia and raca with single spaces in that order, e.g.
        // nick A, no sia and raca B give "A B"; if all three are empty the result is "".
        String result = "";
        if(this.nick != null && !this.nick.isEmpty())
        {
            result = this.nick;
        }
        if(this.sia != null && !this.sia.isEmpty())
        {
            if(!result.isEmpty()){result += " ";}
            result += this.sia;
        }
        if(this.raca != null && !this.raca.isEmpty())
        {
            if(!result.isEmpty()){result += " ";}
            result += this.raca;
        }

        return result;
    }

}
