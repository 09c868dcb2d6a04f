/*
 * Scale variant that writes "{RW}" every cycle and marks a line unstable when it contains a U in
 * either case.
 */
package com.belreza.rcampo2.hardware.weightScales;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.belreza.rcampo2.lib.util.TextUtil;

public class TruTestEziWeigh7i extends ScaleManager {

    public TruTestEziWeigh7i(Context context, BluetoothDevice bluetoothDevice){
        super(context, bluetoothDevice);
    }

    @Override
    protected byte[] readWeightCommand(boolean requested) {
        return "{RW}".getBytes();
    }

    @Override
    public float parseWeight(String data) {
        // Unlike the base pattern, this one has no word boundary, so "W12.5" still yields "12.5"
        // and "-3" keeps its sign.
        String weightData = regexLastGroup("-?\\d+\\.?\\d*", data);
        return TextUtil.toFloat(weightData, 0F);
    }

    @Override
    public boolean parseStable(String data) {
        return data != null && !data.toUpperCase().contains("U");
    }

}
