/*
 * Scale variant that sends "W" for a user request and "Q" otherwise, and that allows user
 * requests. It clears the top bit of each received byte before the base parsing.
 */
package com.belreza.rcampo2.hardware.weightScales;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

public class IconixFX41 extends ScaleManager {

    public IconixFX41(Context context, BluetoothDevice bluetoothDevice){
        super(context, bluetoothDevice);
    }

    @Override
    protected byte[] readWeightCommand(boolean requested) {
        return (requested ? "W" : "Q").getBytes();
    }

    @Override
    public String parse(byte[] bytes) {
        byte[] filteredBytes = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            filteredBytes[i] = (byte) (bytes[i] & ~0x80);
        }
        return super.parse(filteredBytes);
    }

    @Override
    public boolean parseStable(String data) {
        // Any non-empty line is stable for a request. In continuous mode a line counts as stable
        // only when it is at least 15 characters long after parsing.
        return data != null && !data.isEmpty()
                && (requested() || data.length() >= 15);
    }

    @Override
    public boolean allowUserRequest() {
        return true;
    }

}
