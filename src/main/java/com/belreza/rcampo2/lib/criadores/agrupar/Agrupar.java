/*
 * Rebuilds grouped producer entries. First it deletes the criadores and planos rows flagged todas
 * = 1 and resets every criadores flag to 0. Then it runs the co-inhabitant grouping, followed by
 * the user-configured grouping. Both groupings copy tipo 1000 planos rows using the shared column
 * list from getTp1000Campos.
 */
package com.belreza.rcampo2.lib.criadores.agrupar;

import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.database.Database;

import java.util.ArrayList;
import java.util.List;

public class Agrupar
{
    public User user;
    public Database database;

    public Agrupar(User user)
    {
        this.user = user;
        database = user.getDatabase();
    }
    
    /**
     * Built once on first call and then reused, so both groupers share this same list instance.
     */
    public List<String> tp1000Campos;
    public List<String> getTp1000Campos()
    {
        if (tp1000Campos == null) {
            tp1000Campos = new ArrayList<>();
            tp1000Campos.add("criador");
            tp1000Campos.add("expl");
            tp1000Campos.add("tipo");
            tp1000Campos.add("animal");
            tp1000Campos.add("data");
            tp1000Campos.add("todas");
            tp1000Campos.add("data_saida");
            for (int i = 1; i <= Formulario.FORMULARIO_MAXIMO_CAMPOS; i++) {
                tp1000Campos.add("campo" + i);
            }
        }
        return tp1000Campos;
    }

    public boolean agrupar()
    {
        eliminar();
        boolean ok = true;
        // The &= operator evaluates both calls, so Parametrizado still runs when Coabitantes
        // returns false; the result is false if either call returned false.
        ok&= new Coabitantes(this).agrupar();
        ok&= new Parametrizado(this).agrupar();
        return ok;
    }

    private void eliminar()
    {
        database.query("DELETE FROM criadores WHERE todas = 1");
        // Resetting every flag to 0 also brings back the rows that Parametrizado hid with todas =
        // 2.
        database.query("UPDATE criadores SET todas = 0");
        database.query("DELETE FROM planos WHERE todas = 1");
    }
}
