/*
 * Checks Especie.add. The first breed for an id is kept and returned. A later breed with the same
 * id returns the kept one and is not stored. A null id returns null and adds nothing. toString
 * gives the id and the name without its surrounding spaces.
 */
package com.belreza.rcampo2.lib.animal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * Breeds are kept once per id, in the order they arrive.
 */
public class EspecieTest {

    @Test
    public void aBreedIdKeepsItsFirstBreedAndNullIdsAreRejected() {
        Especie especie = new Especie("1", " Bovinos ");
        Raca frisia = new Raca(especie, "10", "Frísia");

        assertSame(frisia, especie.add(frisia));
        assertSame(frisia, especie.add(new Raca(especie, "10", "Outra")));
        assertNull(especie.add(new Raca(especie, null, "Sem id")));

        assertEquals(1, especie.getRacas().size());
        assertEquals("Frísia", especie.getRacas().get("10").getNome());
        assertEquals("1 Bovinos", especie.toString());
    }
}
