/*
 * Empty action object: run does nothing unless a subclass overrides it.
 */
package com.belreza.rcampo2.lib.sincronizacao;

public class Callback {

    public void run() {
    }
}
