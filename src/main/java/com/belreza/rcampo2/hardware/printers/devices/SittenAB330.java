package com.belreza.rcampo2.hardware.printers.devices;

import com.belreza.rcampo2.hardware.printers.PrinterManager;
import com.belreza.rcampo2.hardware.printers.definitions.CharacterCode;
import com.belreza.rcampo2.hardware.printers.models.TextDocument;

public class SittenAB330 extends PrinterManager {

    public SittenAB330(String address) {
        super(address, CharacterCode.IBM858);
       }

    @Override
    public TextDocument createTextDocument() {
        /*Returns the class that has the printer-specific functions to print the text*/
        textDocument = new TextDocument( characterCode);
        return textDocument;
    }
}
