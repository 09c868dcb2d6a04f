/*
 * Base list entry whose type field tells subclasses apart.
 */
package com.belreza.rcampo2.activities.assinatura;

public class Item {
    public final static int TYPE_REGISTO = 2;

    public int type;
}
