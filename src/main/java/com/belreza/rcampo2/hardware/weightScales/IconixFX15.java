/*
 * Scale variant that sends "W" only for a user request and otherwise just listens. It clears the
 * top bit of every received byte before the base parsing, and it counts any non-empty line as
 * stable.
 */
package com.belreza.rcampo2.hardware.weightScales;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

public class IconixFX15 extends ScaleManager {

    public IconixFX15(Context context, BluetoothDevice bluetoothDevice){
        super(context, bluetoothDevice);
    }

    @Override
    protected byte[] readWeightCommand(boolean requested) {
        return requested ? "W".getBytes() : null;
    }

    @Override
    public String parse(byte[] bytes) {
        byte[] filteredBytes = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // For example, 0xB1 becomes 0x31, and bytes below 0x80 pass through unchanged.
            filteredBytes[i] = (byte) (bytes[i] & ~0x80);
        }
        return super.parse(filteredBytes);
    }

    @Override
    public boolean parseStable(String data) {
        return data != null && !data.isEmpty();
    }

    @Override
    public boolean allowUserRequest() {
        return true;
    }

}
