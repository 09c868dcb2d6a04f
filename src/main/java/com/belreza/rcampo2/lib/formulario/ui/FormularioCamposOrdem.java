/*
 * Works out the display order of a form's fields. It starts from campo1 up to the form's maximum,
 * in numeric order, then moves the fields listed for the form's type in parametros_campos_ordem to
 * their stored positions.
 */
package com.belreza.rcampo2.lib.formulario.ui;

import android.database.Cursor;

import com.belreza.rcampo2.activities.formulario.Formulario;

import java.util.ArrayList;
import java.util.List;

public class FormularioCamposOrdem {
    private List<String> ordem = new ArrayList<>(Formulario.FORMULARIO_MAXIMO_CAMPOS);

    public FormularioCamposOrdem(Formulario formulario) {
        for (int i = 1; i <= Formulario.FORMULARIO_MAXIMO_CAMPOS; i++) {
            ordem.add("campo" + i);
        }

        String select = "SELECT campo, posicao FROM parametros_campos_ordem WHERE tipo = " + formulario.tipo + " ORDER BY posicao, id";
        Cursor cursor = formulario.database.cursor(select);

        if (cursor == null) {
            return;
        }

        // Rows are applied in position order, and each move shifts the others. Example: campo3 at
        // position 0 turns campo1, campo2, campo3 into campo3, campo1, campo2. Unknown names and
        // out-of-range positions are skipped.
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);

            String campo = cursor.getString(0);
            int posicao = cursor.getInt(1);

            if (campo == null || campo.isEmpty() || posicao < 0 || posicao >= Formulario.FORMULARIO_MAXIMO_CAMPOS || !ordem.contains(campo)) {
               continue;
            }

            ordem.remove(campo);
            ordem.add(posicao, campo);
        }

        cursor.close();
    }

    public String getCampoNome(int index) {
        if (index < 0 || index >= this.ordem.size() || this.ordem.size() == 0) {
            return null;
        }

        return this.ordem.get(index);
    }

    /**
     * Returns -1 for an empty name or one not in the order.
     */
    public int getCampoPosicao(String campo) {
        if (campo == null || campo.isEmpty()) {
            return -1;
        }

        return this.ordem.indexOf(campo);
    }
}
