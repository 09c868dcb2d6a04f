package com.belreza.rcampo2.hardware.printers.old;

import com.belreza.rcampo2.lib.util.log.Logger;
import com.seikoinstruments.sdk.thermalprinter.PrinterManager;

public class SeikoDPUS445 extends PrinterManager{

    private String name;
    private String address;

    @Override
    public void disconnect() {
        try {
            super.disconnect();
        }catch(Exception ex){
            Logger.me(getClass(),"disconnect", ex);
        }
    }

    @Override
    public String toString(){
        /*Returns the name of the printer or if no name is available, it returns the address*/
        if( name!=null && !name.isEmpty()) return name;
        if( address!=null && !address.isEmpty()) return address;
        return "";
    }
}
