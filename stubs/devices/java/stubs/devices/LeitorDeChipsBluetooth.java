/*
 * Stand-in for a Bluetooth reader of animal identification chips: each chip held to it is sent to
 * the app as its number on a line of text.
 */
package stubs.devices;

import java.nio.charset.StandardCharsets;

public class LeitorDeChipsBluetooth extends DispositivoBluetooth {

    public LeitorDeChipsBluetooth(String endereco, String nome) {
        super(endereco, nome);
    }

    /** Reads the chip; false when the app is not connected to the reader. */
    public boolean ler(String chip) {
        return enviar((chip + "\r\n").getBytes(StandardCharsets.US_ASCII));
    }

    @Override
    protected void recebido(byte[] bytes) {
        // the reader takes no commands
    }
}
