package com.belreza.rcampo2.activities.assinatura;

import com.belreza.rcampo2.database.Record;

/**
 * List row of view type 1. Its natural order is by database id, ascending.
 */
public class TipoAccao extends Item implements  Comparable<TipoAccao>{
    public int id;                  //Id na base da dados
    public String titulo;           //Tipo de acção
    public int totalRegistos;       //Total de registos ao todo deste tipo
    public int totalPorAssinar;     //Total de registos por assinar deste tipo

    public TipoAccao(){
        type = 1;
    }

    public TipoAccao(Record record){
        type = 1;
        // A null or empty record leaves id at 0 and titulo at null.
        if( record != null && record.size() > 0 ){
            id = record.getAsInt("tipo");
            titulo = record.getOpt("titulo");
        }
    }

    @Override
    public int compareTo(TipoAccao tipoAccao) {
        // A null argument ranks below this one, so nulls sort first.
        if( tipoAccao == null )
            return 1;

        if( id <= tipoAccao.id ) {
            if( id < tipoAccao.id )
                return -1;
            return 0;
        }
        return 1;
    }
}
