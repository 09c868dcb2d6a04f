/*
 * Shows each bonded Bluetooth device as a row with a checkbox inside a given LinearLayout, and
 * keeps at most one row checked. Checkbox changes, row taps and select calls all go through
 * internalCheck. internalCheck records the selected device, syncs every checkbox to it and reports
 * it to the overridable onCheck.
 */
package com.belreza.rcampo2.activities.devicesManager.devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belreza.rcampo2.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BluetoothList {

    private Context context;
    private LayoutInflater layoutInflater;
    private LinearLayout linearLayout;
    private List<BluetoothDevice> bluetoothLists = new ArrayList<>();
    private BluetoothDevice bluetoothDevice;

    public BluetoothList(Context context, LinearLayout linearLayout) {
        this(context, linearLayout, null);
    }

    public BluetoothList(Context context, LinearLayout linearLayout, String address) {
        this.context = context;
        this.linearLayout = linearLayout;
        this.layoutInflater = LayoutInflater.from(context);

        // Only bonded devices are listed, and they are read once, here.
        Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        if (pairedDevices != null && pairedDevices.size() > 0)
            for (final BluetoothDevice bluetoothDevice : pairedDevices)
                add(bluetoothDevice);

        // A null address leaves nothing selected and fires no callback.
        select(address);
    }

    public BluetoothDevice select(BluetoothDevice b) {
        return select(b != null ? b.getAddress() : "");
    }

    /**
     * Addresses match case-insensitively. An empty address with nothing selected returns null
     * quietly, while an empty address with a selection clears it and reports null. The address
     * already selected returns at once without a callback, and an address not in the list clears
     * the selection.
     */
    public BluetoothDevice select(String address) {
        if (address == null) address = "";
        if (bluetoothDevice == null && address.isEmpty())
            return null;
        else if (bluetoothDevice != null && address.isEmpty()) {
            internalCheck(null);
            return null;
        } else if (bluetoothDevice != null && bluetoothDevice.getAddress().equalsIgnoreCase(address))
            return bluetoothDevice;
        else {
            for (BluetoothDevice b : bluetoothLists)
                if (b.getAddress().equalsIgnoreCase(address)) {
                    internalCheck(b);
                    return b;
                }
        }

        internalCheck(null);
        return null;
    }

    public void add(BluetoothDevice b) {
        bluetoothLists.add(b);

        // Captured for the listener so that each row reports its own device.
        final BluetoothDevice bluetoothDevice = b;
        String name = bluetoothDevice.getName();
        String address = bluetoothDevice.getAddress();

        View view = layoutInflater.inflate(R.layout.bluetooth_device_name_address, linearLayout, false);

        ((TextView) view.findViewById(R.id.name)).setText(name == null || name.isEmpty() ? address : name);
        ((TextView) view.findViewById(R.id.address)).setText(address);

        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.select);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    internalCheck(bluetoothDevice);
                } else {
                    // Unchecking clears the selection only when this row's device is the selected
                    // one. The unchecks that internalCheck makes on other rows find a different
                    // device stored and do nothing.
                    if (BluetoothList.this.bluetoothDevice != null && BluetoothList.this.bluetoothDevice == bluetoothDevice) {
                        internalCheck(null);
                    }
                }
            }
        });

        // Tapping anywhere on the row toggles its checkbox, which fires the listener above.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBox.setChecked(!checkBox.isChecked());
            }
        });

        linearLayout.addView(view);
    }

    public int size() {
        return bluetoothLists != null ? bluetoothLists.size() : 0;
    }

    private void internalCheck(BluetoothDevice b) {
        // The field is set before the loop so that the listener calls triggered by setChecked see
        // the new selection. Child index i is matched to the list index, which holds while the
        // layout holds exactly the rows made by add, in the same order.
        this.bluetoothDevice = b;

        int index = b != null ? bluetoothLists.indexOf(b) : -1;
        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            View view = linearLayout.getChildAt(i);
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.select);
            if (i == index && !checkBox.isChecked()) checkBox.setChecked(true);
            else if (i != index && checkBox.isChecked()) checkBox.setChecked(false);
        }
        onCheck(b);
    }

    /**
     * Empty hook that receives the newly selected device, or null when the selection is cleared,
     * for subclasses to override.
     */
    public void onCheck(BluetoothDevice bluetoothDevice) {

    }
}
