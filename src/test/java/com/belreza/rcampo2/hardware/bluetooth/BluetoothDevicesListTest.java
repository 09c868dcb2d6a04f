/*
 * Tests BluetoothDevicesList against the shadowed default adapter. The bonded set is filled before
 * the activity starts, and the activity's list is built from it when it is created. A tap on a row
 * ends the activity with the device's address as its result.
 */
package com.belreza.rcampo2.hardware.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.widget.ListView;

import com.belreza.rcampo2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

/**
 * Choosing a paired Bluetooth device: the list shows it and a tap returns its address.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothDevicesListTest {

    @Test
    public void aTappedPairedDeviceIsReturnedToTheCaller() {
        // getRemoteDevice builds a device for this address, and its shadow is given a name so the
        // row text can be checked.
        BluetoothDevice impressora = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(impressora).setName("DPU-S445");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(impressora));

        BluetoothDevicesList activity = Robolectric.setupActivity(BluetoothDevicesList.class);
        ListView lista = activity.findViewById(R.id.paired_devices);
        // Each row shows the name, a newline, then the address.
        assertEquals("DPU-S445\n00:11:22:33:44:55", lista.getAdapter().getItem(0));

        lista.performItemClick(null, 0, 0);

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The address comes back under the MAC_ADDRESS extra with RESULT_OK.
        assertEquals("00:11:22:33:44:55", shadow.getResultIntent().getStringExtra("MAC_ADDRESS"));
    }

    @Test
    public void withNoPairedDeviceTheListSaysSo() {
        // An empty bonded set still gives one row, the none_paired text.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());

        BluetoothDevicesList activity = Robolectric.setupActivity(BluetoothDevicesList.class);
        ListView lista = activity.findViewById(R.id.paired_devices);
        assertEquals(activity.getString(R.string.none_paired), lista.getAdapter().getItem(0));
    }
}
