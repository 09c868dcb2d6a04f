/*
 * Stand-in for what lies at the other end of a Bluetooth connection: under Robolectric a
 * BluetoothDevice's socket leads nowhere (one shared socket for every device). This shadow hands
 * the app, for the address of a stand-in device (DispositivoBluetooth), a new socket per
 * connection, whose bytes reach that device and whose input carries what the device sends.
 * Other addresses keep Robolectric's own socket. Registered in robolectric.properties.
 */
package stubs.devices;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowBluetoothDeviceComAparelhos extends ShadowBluetoothDevice {

    @RealObject
    private BluetoothDevice dispositivo;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        // Robolectric's socket first: it checks the BLUETOOTH_CONNECT permission as Android does.
        BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
        DispositivoBluetooth aparelho = DispositivoBluetooth.em(dispositivo.getAddress());
        return aparelho != null ? aparelho.socket(dispositivo) : socket;
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        return createRfcommSocketToServiceRecord(uuid);
    }
}
