package com.belreza.rcampo2.hardware.printers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.belreza.rcampo2.hardware.printers.definitions.CharacterCode;
import com.belreza.rcampo2.hardware.printers.definitions.PrinterStatus;
import com.belreza.rcampo2.hardware.printers.models.TextDocument;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * ESC/POS thermal printer reached over Bluetooth RFCOMM (Serial Port Profile) by its MAC address.
 * It holds one TextDocument buffer: createTextDocument() starts it, print() sends it after
 * prePrint(), clear() drops it. Models override createTextDocument() and prePrint() with their own
 * commands; this base class serves the custom ("personalizado") model.
 */
public class PrinterManager {

    /** Serial Port Profile service, the one Bluetooth thermal printers answer on. */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** Width of a line in dots for the 48 columns of font A (12 dots each) TextDocument assumes. */
    private static final int LARGURA_COLUNA = 12;
    private static final int COLUNAS = 48;

    protected CharacterCode characterCode;
    protected TextDocument textDocument;

    private volatile String address;
    private volatile PrinterStatus status = PrinterStatus.INITIALIZE;
    private volatile BluetoothSocket socket;
    private volatile OutputStream outputStream;

    // Margens em colunas de fonte A
    private int leftMargin;
    private int rightMargin;

    public PrinterManager() {
        this(null);
    }

    public PrinterManager(String address) {
        this(address, CharacterCode.CP1252);
    }

    public PrinterManager(String address, CharacterCode characterCode) {
        this.address = address;
        this.characterCode = characterCode;
    }

    /**
     * Starts a new, empty document in the printer's character code and keeps it as the buffer
     * print() sends.
     */
    public TextDocument createTextDocument() {
        textDocument = new TextDocument(characterCode);
        return textDocument;
    }

    /**
     * Sends the set-up that goes before every document: ESC @ (initialise), ESC t (code table),
     * ESC R (international character set) and, when margins are set, GS L / GS W (left margin and
     * printing width, in dots of 12 per column).
     */
    public PrinterManager prePrint() throws Exception {
        send(new byte[]{0x1b, 0x40});
        send(new byte[]{0x1b, 0x74, characterCode.codeByte});
        send(new byte[]{0x1b, 0x52, characterCode.internationalCharacterCodeByte});
        if (leftMargin > 0 || rightMargin > 0) {
            int esquerda = leftMargin * LARGURA_COLUNA;
            int largura = (COLUNAS - leftMargin - rightMargin) * LARGURA_COLUNA;
            send(new byte[]{0x1d, 0x4c, (byte) (esquerda & 0xff), (byte) ((esquerda >> 8) & 0xff)});
            send(new byte[]{0x1d, 0x57, (byte) (largura & 0xff), (byte) ((largura >> 8) & 0xff)});
        }
        return this;
    }

    public void connect() throws IOException {
        connect(1);
    }

    /**
     * Opens the RFCOMM socket to the address, trying up to tries times (at least once). An open
     * connection is kept. When every attempt fails the status is NOT_CONNECTED and the last error
     * is thrown.
     */
    public void connect(int tries) throws IOException {
        if (status == PrinterStatus.CONNECTED && socket != null && socket.isConnected()) {
            return;
        }
        close();
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            throw new IOException("Bluetooth not supported");
        }
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        IOException erro = null;
        for (int i = 0; i < Math.max(1, tries); i++) {
            // A discovery in progress slows the connection down
            bluetoothAdapter.cancelDiscovery();
            BluetoothSocket tentativa = null;
            try {
                tentativa = device.createRfcommSocketToServiceRecord(SPP_UUID);
                // Kept before connect(), so close() from another thread can abort the attempt
                socket = tentativa;
                tentativa.connect();
                outputStream = tentativa.getOutputStream();
                status = PrinterStatus.CONNECTED;
                return;
            } catch (IOException e) {
                erro = e;
                fechar(tentativa);
                socket = null;
            }
        }
        status = PrinterStatus.NOT_CONNECTED;
        throw erro;
    }

    /**
     * Writes the bytes to the open connection. A failed write marks the connection LOST.
     */
    protected void send(byte[] bytes) throws IOException {
        OutputStream out = outputStream;
        if (out == null) {
            throw new IOException("Printer not connected");
        }
        try {
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            status = PrinterStatus.LOST;
            throw e;
        }
    }

    /**
     * Sends the buffered document, after prePrint(), to the open connection. The buffer is kept,
     * so the same document can be printed again as a further copy.
     */
    public void print() throws Exception {
        if (textDocument == null) {
            throw new Exception("No document to print");
        }
        prePrint();
        byte[] stream = textDocument.getStream();
        send(stream != null ? stream : new byte[]{});
    }

    public PrinterStatus getStatus() {
        return status;
    }

    /** Closes the connection, if any; the document buffer stays. */
    public void close() {
        OutputStream out = outputStream;
        outputStream = null;
        if (out != null) {
            try {
                out.close();
            } catch (IOException ignore) {
            }
        }
        fechar(socket);
        socket = null;
        status = PrinterStatus.NOT_CONNECTED;
    }

    /** Drops the document buffer once a print job is over. */
    public void clear() {
        textDocument = null;
    }

    public boolean hasAddress() {
        return address != null && !address.isEmpty();
    }

    public boolean isAddress(BluetoothDevice bluetoothDevice) {
        return bluetoothDevice != null && address != null && address.equalsIgnoreCase(bluetoothDevice.getAddress());
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /** A null code (no charset chosen) keeps the current one. */
    public void setCharacterCode(CharacterCode characterCode) {
        if (characterCode != null) {
            this.characterCode = characterCode;
        }
    }

    /** Left margin in columns of font A, applied by prePrint(). */
    public void setLeftMargin(int leftMargin) {
        this.leftMargin = leftMargin;
    }

    /** Right margin in columns of font A, applied by prePrint(). */
    public void setRightMargin(int rightMargin) {
        this.rightMargin = rightMargin;
    }

    /**
     * The Bluetooth name of the paired device at the address, or null when there is no address,
     * no adapter or no name.
     */
    public String getDeviceName() {
        String endereco = address;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null || endereco == null || !BluetoothAdapter.checkBluetoothAddress(endereco)) {
            return null;
        }
        return bluetoothAdapter.getRemoteDevice(endereco).getName();
    }

    /** The device name, else the address, else "". */
    public String getNameOrAddress() {
        String nome = getDeviceName();
        if (nome != null && !nome.isEmpty()) return nome;
        if (address != null && !address.isEmpty()) return address;
        return "";
    }

    /** Shown to the user as the printer's name. */
    @Override
    public String toString() {
        return getNameOrAddress();
    }

    private static void fechar(BluetoothSocket bluetoothSocket) {
        if (bluetoothSocket != null) {
            try {
                bluetoothSocket.close();
            } catch (IOException ignore) {
            }
        }
    }
}
