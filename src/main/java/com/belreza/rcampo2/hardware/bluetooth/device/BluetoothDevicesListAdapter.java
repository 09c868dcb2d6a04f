package com.belreza.rcampo2.hardware.bluetooth.device;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belreza.rcampo2.R;

/**
 * Rows of Bluetooth devices for the list in BluetoothDevices: the name (the address when the
 * device has no name) over the address. getItem returns the BluetoothDevice itself.
 */
public class BluetoothDevicesListAdapter extends ArrayAdapter<BluetoothDevice> {

    private final LayoutInflater layoutInflater;

    public BluetoothDevicesListAdapter(Context context) {
        super(context, R.layout.bluetooth_device_name_address);
        layoutInflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = convertView != null ? convertView
                : layoutInflater.inflate(R.layout.bluetooth_device_name_address, parent, false);

        BluetoothDevice device = getItem(position);
        String name = device.getName();
        String address = device.getAddress();

        ((TextView) view.findViewById(R.id.name)).setText(name == null || name.isEmpty() ? address : name);
        ((TextView) view.findViewById(R.id.address)).setText(address);
        // The row layout is shared with the device manager's checkbox list; here a tap picks the
        // device, so the box is hidden.
        view.findViewById(R.id.select).setVisibility(View.GONE);

        return view;
    }
}
