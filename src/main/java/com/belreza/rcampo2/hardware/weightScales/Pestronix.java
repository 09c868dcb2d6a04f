/*
 * Scale variant that writes "READ\r\n" every cycle, treats lines starting with "ST" as stable, and
 * reads the weight from the second word of a line.
 */
package com.belreza.rcampo2.hardware.weightScales;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.belreza.rcampo2.lib.util.TextUtil;

public class Pestronix extends ScaleManager {

    public Pestronix(Context context, BluetoothDevice bluetoothDevice){
        super(context, bluetoothDevice);
    }

    @Override
    protected byte[] readWeightCommand(boolean requested) {
        return "READ\r\n".getBytes();
    }

    @Override
    public boolean parseStable(String data) {
        return data != null && data.startsWith("ST");
    }

    @Override
    public float parseWeight(String data) {
        // Lines arrive already trimmed by the Handler, so "ST 12.5kg" splits into "ST" and
        // "12.5kg", and the digits and dots of the second word are converted.
        String[] split = data.split("[\\t\\r\\n\\s]+");
        if (split.length < 2){
            return 0;
        }
        String weightData = TextUtil.regex(split[1],"[\\d\\.]+");
        return TextUtil.toFloat(weightData, 0F);
    }

}
