/*
 * Lists animal species, each carrying drawable ids for a male and a female icon. Only BOVINA has
 * its own pair; the others take the generic icons set by the no-argument constructor.
 */
package com.belreza.rcampo2.account;

import com.belreza.rcampo2.R;

public enum Especie {

    DESCONHECIDA,
    BOVINA(R.drawable.icons8_bull, R.drawable.icons8_cow),
    OVINOS,
    CAPRINOS,
    EQUIDEOS,
    SUINOS,
    AVES;

    public int maleResourceId;
    public int femaleResourceId;

    Especie() {
        this.maleResourceId = R.drawable.icons8_male;
        this.femaleResourceId = R.drawable.icons8_female;
    }

    Especie(int maleResourceId, int femaleResourceId) {
        this.maleResourceId = maleResourceId;
        this.femaleResourceId = femaleResourceId;
    }
}
