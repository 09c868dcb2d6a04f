/*
 * Stand-in for a Bluetooth thermal ticket printer (ESC/POS over SPP): it keeps every byte the app
 * sends it, as the paper would show them, so a test can read back what was printed.
 */
package stubs.devices;

import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

public class ImpressoraBluetooth extends DispositivoBluetooth {

    private final ByteArrayOutputStream impresso = new ByteArrayOutputStream();
    private int ligacoes;

    public ImpressoraBluetooth(String endereco, String nome) {
        super(endereco, nome);
    }

    @Override
    protected synchronized void recebido(byte[] bytes) {
        impresso.write(bytes, 0, bytes.length);
    }

    @Override
    protected synchronized void ligou(BluetoothSocket ligacao) {
        ligacoes++;
    }

    /** Every byte received so far, commands included. */
    public synchronized byte[] bytes() {
        return impresso.toByteArray();
    }

    /** What was received, read in the code page given (the commands show as control characters). */
    public String texto(Charset charset) {
        return new String(bytes(), charset);
    }

    /** How many connections the app opened to the printer. */
    public synchronized int ligacoes() {
        return ligacoes;
    }
}
