/*
 * Underline modes, sent by TextDocument.underline as parameter 0, 1 or 2.
 */
package com.belreza.rcampo2.hardware.printers.definitions;

public enum StyleUnderline {
    NONE, UNDERLINE_1, UNDERLINE_2
}
