/*
 * Stand-in for a Bluetooth serial (SPP) device paired with the phone: it answers at its address
 * while switched on, receives the bytes the app writes and sends bytes back to the app. The
 * printer, the scale and the chip reader build on it.
 */
package stubs.devices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.PipedOutputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class DispositivoBluetooth {

    private static final Map<String, DispositivoBluetooth> EMPARELHADOS = new ConcurrentHashMap<>();

    public final String endereco;
    public final String nome;
    private volatile boolean ligado = true;
    private volatile BluetoothSocket socket;
    private volatile Entrada paraApp;

    protected DispositivoBluetooth(String endereco, String nome) {
        this.endereco = endereco;
        this.nome = nome;
    }

    /** The stand-in paired at the address, if any. */
    static DispositivoBluetooth em(String endereco) {
        return endereco == null ? null : EMPARELHADOS.get(endereco.toUpperCase());
    }

    /** Unpairs every stand-in: the phone of the next test starts without them. */
    public static void esquecerTodos() {
        for (DispositivoBluetooth d : EMPARELHADOS.values()) d.fechar();
        EMPARELHADOS.clear();
    }

    /**
     * Pairs the device with the phone, as the user does in Android's settings: Bluetooth on, the
     * device bonded under its name, next to the ones paired before.
     */
    public <T extends DispositivoBluetooth> T emparelhar() {
        BluetoothAdapter adaptador = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adaptador).setEnabled(true);
        BluetoothDevice dispositivo = adaptador.getRemoteDevice(endereco);
        shadowOf(dispositivo).setName(nome);
        shadowOf(dispositivo).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> emparelhados = new HashSet<>(adaptador.getBondedDevices());
        emparelhados.add(dispositivo);
        shadowOf(adaptador).setBondedDevices(emparelhados);
        EMPARELHADOS.put(endereco.toUpperCase(), this);
        @SuppressWarnings("unchecked") T este = (T) this;
        return este;
    }

    /** Switched off, the device no longer answers: connections to it fail and an open one drops. */
    public void desligar() {
        ligado = false;
        fechar();
    }

    /** Switched on again, the device answers new connections. */
    public void ligar() {
        ligado = true;
    }

    /** Whether the app is connected to the device. */
    public boolean ligado() {
        BluetoothSocket s = socket;
        return s != null && aberta(s);
    }

    /** The socket of a new connection from the app to this device. */
    BluetoothSocket socket(BluetoothDevice dispositivo) throws IOException {
        BluetoothSocket novo = Shadow.newInstanceOf(BluetoothSocket.class);
        ReflectionHelpers.setField(novo, "mDevice", dispositivo);
        ShadowBluetoothSocket sombra = Shadow.extract(novo);
        if (!ligado) {
            // Nobody answers: connect() fails as it does with a device out of reach.
            novo.close();
            sombra.setConnectException(new IOException("read failed, socket might closed or timeout"));
            return novo;
        }
        sombra.setOutputStream(new PipedOutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                if (!ligado || !novo.isConnected()) throw new IOException("Broken pipe");
                recebido(java.util.Arrays.copyOfRange(b, off, off + len));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        Entrada entrada = new Entrada();
        ReflectionHelpers.setField(sombra, "inputStream", entrada);
        fechar();
        socket = novo;
        paraApp = entrada;
        ligou(novo);
        return novo;
    }

    /** Bytes the app wrote to the device. */
    protected abstract void recebido(byte[] bytes);

    /** A new connection was opened (the app connects it next); the device may start sending. */
    protected void ligou(BluetoothSocket ligacao) {
    }

    /** Whether the connection is the open one, connected by the app and not closed by either end. */
    protected boolean aberta(BluetoothSocket ligacao) {
        return ligado && ligacao == socket && ligacao.isConnected();
    }

    /** Sends bytes to the app over the open connection; false when there is none. */
    protected boolean enviar(byte[] bytes) {
        Entrada entrada = paraApp;
        return entrada != null && ligado() && entrada.chegou(bytes);
    }

    private void fechar() {
        BluetoothSocket s = socket;
        Entrada entrada = paraApp;
        socket = null;
        paraApp = null;
        if (entrada != null) entrada.close();
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * What the app reads from the socket: the bytes the device sent, in order. A read waits for
     * them and fails once the connection is closed, from either end, as a dropped RFCOMM link does.
     */
    private static final class Entrada extends InputStream {
        private final ByteArrayOutputStream pendentes = new ByteArrayOutputStream();
        private byte[] buffer = new byte[0];
        private int posicao;
        private boolean fechada;

        synchronized boolean chegou(byte[] bytes) {
            if (fechada) return false;
            pendentes.write(bytes, 0, bytes.length);
            notifyAll();
            return true;
        }

        @Override
        public synchronized int available() throws IOException {
            if (fechada) throw new IOException("socket closed");
            return buffer.length - posicao + pendentes.size();
        }

        @Override
        public int read() throws IOException {
            byte[] um = new byte[1];
            return read(um, 0, 1) < 0 ? -1 : um[0] & 0xff;
        }

        @Override
        public synchronized int read(byte[] b, int off, int len) throws IOException {
            while (!fechada && posicao >= buffer.length && pendentes.size() == 0) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
            if (fechada) throw new IOException("socket closed");
            if (posicao >= buffer.length) {
                buffer = pendentes.toByteArray();
                pendentes.reset();
                posicao = 0;
            }
            int n = Math.min(len, buffer.length - posicao);
            System.arraycopy(buffer, posicao, b, off, n);
            posicao += n;
            return n;
        }

        @Override
        public synchronized void close() {
            fechada = true;
            notifyAll();
        }
    }
}
