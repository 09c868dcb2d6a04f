/*
 * Normal or bold weight, which TextDocument.weight turns into printer bytes.
 */
package com.belreza.rcampo2.hardware.printers.definitions;

public enum StyleFontWeight {
    NORMAL, BOLD
}
