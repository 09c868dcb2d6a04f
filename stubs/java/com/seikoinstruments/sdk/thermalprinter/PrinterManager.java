/*
 * Stand-in for the Seiko Instruments thermal printer SDK's PrinterManager, a device SDK that no
 * registry serves. It is not the printer: it only lets the app's old Seiko printer class compile
 * and run, with no printer connected.
 */
package com.seikoinstruments.sdk.thermalprinter;

public class PrinterManager {

    /** Closes the connection to the printer; with no printer connected there is none to close. */
    public void disconnect() throws Exception {
    }
}
