/*
 * Printer driver that reuses the Seiko driver above, including CP1252, without changes.
 */
package com.belreza.rcampo2.hardware.printers.devices;

public class ZonerichAB342M extends SeikoDPUS445{

    public ZonerichAB342M(String address){
        super(address);
    }

}
