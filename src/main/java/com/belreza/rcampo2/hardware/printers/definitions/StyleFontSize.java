/*
 * Font choices that TextDocument.size turns into printer command bytes.
 */
package com.belreza.rcampo2.hardware.printers.definitions;

public enum StyleFontSize {
    FONT_A, FONT_B, FONT_C
}
