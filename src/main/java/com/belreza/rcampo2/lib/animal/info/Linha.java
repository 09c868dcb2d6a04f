/*
 * Holds one row of attributes for the animal info screen, with a group number that picks the row's
 * background colour. A row built from strings is a title row that holds one title-only attribute
 * per string. The empty constructor gives a data row that add fills.
 */
package com.belreza.rcampo2.lib.animal.info;

import com.belreza.rcampo2.R;

import java.util.ArrayList;
import java.util.List;

public class Linha {
    private List<Atributo> atributos = new ArrayList<>();
    private boolean isTitulo;
    private int grupo;

    public Linha() {}

    public Linha(String... atributos) {
        if (atributos != null && atributos.length > 0) {
            isTitulo = true;
            for (String titulo : atributos) add(titulo, null);
        }
    }

    public int index(Atributo atributo) {
        if (atributo == null || atributos == null || atributos.size() == 0) return -1;
        // Atributo does not override equals, so indexOf finds only the same instance.
        return atributos.indexOf(atributo);
    }

    public void setGrupo(int grupo) {
        this.grupo = grupo;
    }

    public int getGrupo() {
        return grupo;
    }

    public int getGrupoCorId() {
        // Odd groups get gray_smooth and even groups get main_background, so groups 1, 2 and 3
        // alternate gray, main, gray. A negative odd group gives a remainder of -1 and so gets
        // main_background.
        return grupo % 2 == 1 ? R.color.gray_smooth : R.color.main_background;
    }

    public Atributo get(int index) {
        return index >= 0 && index < size() ? atributos.get(index) : null;
    }

    public void add(String... campos) {
        if (campos == null || campos.length == 0) return;
        Atributo atributo = new Atributo(campos);
        atributos.add(atributo);
    }

    public int size() { return atributos.size(); }

    public boolean isTitulo() {
        return isTitulo;
    }
}
