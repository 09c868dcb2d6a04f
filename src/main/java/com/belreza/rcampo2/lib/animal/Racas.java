/*
 * Keyed listing of breeds whose text form is only its size, such as "3 raças".
 */
package com.belreza.rcampo2.lib.animal;

import com.belreza.rcampo2.lib.util.listing.Listing;

public class Racas extends Listing<String, Raca> {

    @Override
    public String toString() {
        return size() + " raças";
    }
}
