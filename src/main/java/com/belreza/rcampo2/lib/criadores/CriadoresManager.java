/*
 * Counts the breeders (criadores) the user may see, optionally only those with a non-empty socio,
 * both overall and those matched through user_filtro_criadores by nif and expl. When exactly one
 * breeder matches, its row is loaded so callers can use it directly. All queries run once in the
 * constructor, and the getters only read that stored state.
 */
package com.belreza.rcampo2.lib.criadores;

import android.content.Context;

import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;

public class CriadoresManager {

    private int total;
    private int totalFiltrado;
    private Record criadorUnico;

    public CriadoresManager(Context context){
        this(User.instance(context));
    }

    public CriadoresManager(User user){

        // With no user, both counts stay 0 and no single record is loaded.
        if(user==null){
            return;
        }

        String whereStatement = "";
        if(user.apenasMostrarSocio()){
            // The fragment begins with AND so it can follow "WHERE 1=1" in every query.
            whereStatement+=" AND c.socio<>'' ";
        }
        Database database = user.getDatabase();
        total = database.singleAsInt("SELECT COUNT(c._id) AS total FROM criadores AS c WHERE 1=1 "+whereStatement);

        // DISTINCT stops a breeder that matches several filter rows from being counted more than
        // once.
        totalFiltrado = database.singleAsInt(
                "SELECT COUNT(DISTINCT c._id) AS total FROM user_filtro_criadores AS uc "+
                        "INNER JOIN criadores AS c ON uc.criador = c.nif AND uc.expl = c.expl "+
                        "WHERE 1=1 "+whereStatement
        );

        // A single filtered match takes precedence; for example, filtered 0 and total 1 loads the
        // only breeder instead.
        if(totalFiltrado==1){
            criadorUnico = database.simple(""+
                    "SELECT c.* FROM user_filtro_criadores AS uc "+
                    "INNER JOIN criadores AS c ON uc.criador = c.nif AND uc.expl = c.expl "+
                    "WHERE 1=1 "+whereStatement+" LIMIT 1"
            );
        }else if(total==1){
            criadorUnico = database.simple(""+
                    "SELECT * FROM criadores AS c "+
                    "WHERE 1=1 "+whereStatement+" LIMIT 1"
            );
        }

    }

    public int getTotalFiltrado(){
        return totalFiltrado;
    }

    public boolean hasFiltro(){
        return totalFiltrado>0;
    }

    public int getTotal(){
        // Filtered 3 and total 40 returns 3.
        return totalFiltrado>0?totalFiltrado:total;
    }

    public boolean isUnico(){
        return criadorUnico != null;
    }

    public Record getUnico(){
        return criadorUnico;
    }

    public String getCriadorUnicoNif(){
        // Returns an empty string when there is no single breeder or its row is empty.
        if(criadorUnico==null || criadorUnico.size()<=0){
            return "";
        }
        return criadorUnico.getOpt("nif");
    }

    public String getCriadorUnicoMarca(){
        if(criadorUnico==null || criadorUnico.size()<=0){
            return "";
        }
        return criadorUnico.getOpt("expl");
    }

}
