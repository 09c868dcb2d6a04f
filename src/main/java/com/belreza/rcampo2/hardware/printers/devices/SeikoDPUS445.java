/*
 * Printer driver that uses the CP1252 character code and builds documents through an anonymous
 * TextDocument subclass. In that subclass, style writes a single 0x1b 0x21 command whose parameter
 * byte is built from bit flags, then calls size for a separate size command. weight and underline
 * add no bytes. prePrint sends two empty arrays through send and resets the cached codes between
 * them.
 */
package com.belreza.rcampo2.hardware.printers.devices;

import com.belreza.rcampo2.hardware.printers.PrinterManager;
import com.belreza.rcampo2.hardware.printers.definitions.CharacterCode;
import com.belreza.rcampo2.hardware.printers.definitions.StyleFontSize;
import com.belreza.rcampo2.hardware.printers.definitions.StyleFontWeight;
import com.belreza.rcampo2.hardware.printers.definitions.StyleUnderline;
import com.belreza.rcampo2.hardware.printers.models.TextDocument;

public class SeikoDPUS445 extends PrinterManager {

    /**
     * Seeded from CP1252 in the constructor: international code 0, code page 2.
     */
    private byte internationalCharacterCode;
    private byte codePage;

    private int minimumCodePageCpuId = 7;

    public SeikoDPUS445(String address) {
        super(address, CharacterCode.CP1252);
        internationalCharacterCode = super.characterCode.internationalCharacterCodeByte;
        codePage = super.characterCode.codeByte;
    }

    @Override
    public PrinterManager prePrint() throws Exception {
        send(new byte[]{});
        // These are the same values CP1252 set in the constructor.
        internationalCharacterCode=0;
        codePage=2;
        send(new byte[]{});
        return this;
    }

    @Override
    public TextDocument createTextDocument() {
        /*Returns the class that has the printer-specific functions to print the text*/
        textDocument = new TextDocument(this.characterCode) {

            @Override
            protected TextDocument initialization() {
                // add calls this whenever the stream is null or empty, so the stream always starts
                // empty before bytes are appended.
                stream = new byte[] {};
                return this;
            }

            @Override
            public TextDocument style(StyleFontSize fontSize, StyleFontWeight weight, StyleUnderline underline) {
                // The third byte is a bit mask: bold adds 0x08 and underline adds 0x80.
                byte[] styleBytes = new byte[]{0x1b, 0x21, 0};
                /*The weight argument is not used: the style is always set to bold*/
                StyleFontWeight bold = StyleFontWeight.BOLD;
                if (bold != null) {
                    styleBytes[2] += 8;
                    styleFontWeight = bold;
                } else {
                    styleFontWeight = StyleFontWeight.NORMAL;
                }

                if (underline != null) {
                    if (underline == StyleUnderline.UNDERLINE_1 || underline == StyleUnderline.UNDERLINE_2) {
                        // Byte arithmetic wraps here: with bold set, 8 − 128 = −120, which is
                        // 0x88, so both bold and underline bits are on.
                        styleBytes[2] -= 128;
                        // Both underline modes are recorded as UNDERLINE_1 because this command
                        // has only one underline bit.
                        styleUnderline = StyleUnderline.UNDERLINE_1;
                    } else {
                        styleUnderline = StyleUnderline.NONE;
                    }
                } else {
                    styleUnderline = StyleUnderline.NONE;
                }

                /*Adds the esc/pos code (in bytes) to the document*/
                add(styleBytes);

                /*Sets size after style*/
                size(fontSize);
                return this;
            }

            @Override
            protected TextDocument size(StyleFontSize size) {
                // A null size falls back to FONT_B, which also makes length() return 64.
                if (size == null) size = StyleFontSize.FONT_B;
                // FONT_C matches no case, so no bytes are added, but styleFontSize is still set to
                // FONT_C and length() returns 48.
                switch (size) {
                    case FONT_A:
                        add(0x12, 0x46, 1);
                        break;
                    case FONT_B:
                        add(0x12, 0x46, 0);
                        break;
                }
                styleFontSize = size;
                return this;
            }

            @Override
            protected TextDocument weight(StyleFontWeight weight) {
                return this;
            }

            @Override
            protected TextDocument underline(StyleUnderline underline) {
                return this;
            }
        };
        // The document is stored in the inherited field as well as returned.
        return textDocument;
    }
}
