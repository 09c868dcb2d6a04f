/*
 * Connection states a printer moves through, from initialization to lost.
 */
package com.belreza.rcampo2.hardware.printers.definitions;

public enum PrinterStatus {
    INITIALIZE,
    NOT_CONNECTED,
    CONNECTED,
    LOST
}
