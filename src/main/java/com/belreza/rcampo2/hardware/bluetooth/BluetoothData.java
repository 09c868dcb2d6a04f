package com.belreza.rcampo2.hardware.bluetooth;

import android.bluetooth.BluetoothSocket;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Classe usada para manter as leituras de identificação.
 *
 */
public class BluetoothData {

    private String  deviceName;
    private String  deviceMAC;
    /**
     * The buffer grows 15 bytes at a time. CR (13) and LF (10) are never stored. LF closes a
     * reading, and readings with fewer than 15 stored bytes are discarded.
     */
    private int     INCREASE_ARRAY = 15;
    private byte[]  EXCLUDE = { 10, 13 };
    private byte    DELIMITER = 10;
    private int     MIN_LENGTH = 15;
    /**
     * Starts with room for 5 readings and grows by one slot per extra reading.
     */
    private StringBuilder[] data = new StringBuilder[5];
    private int     data_length = 0;
    private int     currentRead = 0;
    private byte[]  buffer;
    private long    starTime;
    private long    stopTime;
    private long    elapsedTime;

    public BluetoothData(BluetoothSocket bluetoothSocket) {
        this.deviceName = ( bluetoothSocket != null ) ? bluetoothSocket.getRemoteDevice().getName() : null;
        this.deviceMAC  = ( bluetoothSocket!= null    ) ? bluetoothSocket.getRemoteDevice().getAddress() : null;
        resetBuffer();
    }

    /**
     * Reinicia o estado do objeto
     */
    public void restart() {
        starTime    = 0;
        stopTime    = 0;
        elapsedTime = 0;
        data        = new StringBuilder[5];
        data_length = 0;
        resetBuffer();
    }

    /**
     * Adiciona um byte ao final da string em formação (byte\n)
     *
     * @param b
     */
    public void append(final byte b) {
        try {
            // Example: the 16th byte grows the buffer from 15 to 30 bytes.
            if ( currentRead == buffer.length ) {
                buffer = Arrays.copyOfRange(buffer, 0, buffer.length + INCREASE_ARRAY);
            }
        } catch (NullPointerException e) {}
        buffer[currentRead++] = b;
    }

    /**
     * Converte byte[] em Character e concatena a uma string completa até o delimitador
     *
     * @param msg byte[]
     */
    public void readInputStream(final byte[] msg) {
        stopTime();
        // Quando não há dados, para o conversor
        if ( null != msg && msg.length > 0 ) {
            // Example: "ABC\r\n" stores A, B, C. The LF then closes a reading of 3 bytes, which is
            // below the minimum and is dropped.
            for ( int b = 0; b < msg.length; b++ ) {
                byte byt = msg[b];

                // Gera uma string entre dois delimitadores
                if ( !in_array(byt, EXCLUDE) ) {
                    append(byt);
                }

                // Processa um pedaço
                if ( byt == DELIMITER ) {
                    appendBytes(buffer);
                }

            }
        }
    }

    public void resetBuffer() {
        buffer = new byte[INCREASE_ARRAY];
        currentRead = 0;
    }

    /**
     * Verifica se o valor é igual à última leitura guardada.
     *
     * @param newValue
     * @return
     */
    public Boolean asLatestData(final String newValue) {
        // Compares only against the latest stored reading. A, B, A keeps both A's.
        final String latestValue = toString();
        return ( latestValue.equals(newValue) );
    }

    /**
     * Guarda o conteúdo do buffer como leitura, se tiver o tamanho mínimo e não repetir a última.
     *
     */
    public void appendBytes(byte[] received) {
        // currentRead counts stored bytes only, excluding CR and LF. The buffer is reset even when
        // the reading is too short.
        if ( currentRead >= MIN_LENGTH ) {
            byte[] filtered = new byte[currentRead];
            System.arraycopy(received, 0, filtered, 0, currentRead);
            // Bytes above 127 do not map to ASCII and decode as replacement characters.
            String data = new String(filtered, StandardCharsets.US_ASCII);
            // Quando não é repetido o dado, então eu salvo!!
            if ( !asLatestData(data) ) {
                if ( data_length == this.data.length ) {
                    this.data = Arrays.copyOfRange(this.data, 0, this.data.length + 1);
                }
                this.data[data_length++] = new StringBuilder(data);
            }
        }
        resetBuffer();
    }

    public Boolean in_array(byte b, byte[] array) {
        Boolean result = false;
        if ( array.length > 0 ) {
            for ( byte anArray: array ) {
                result = anArray == b;
                if ( result ) {
                    return result;
                }
            }
        }
        return result;
    }

    public void startTime() {
        // Only the first call after restart() sets the start time.
        if ( starTime == 0 ) {
            starTime = System.currentTimeMillis();
        }
    }

    public void stopTime() {
        stopTime    = System.currentTimeMillis();
        // If startTime() was never called, starTime is 0 and this holds the current epoch time.
        elapsedTime = stopTime - starTime;
    }

    @Override
    public String toString() {
        // Returns the most recent reading, or "" when none is stored.
        int latestIndex = Math.max(data_length - 1, 0);
        return latestIndex < data.length && data[latestIndex]!= null ? data[latestIndex].toString() : "";
    }

    public Boolean hasDataReady() {
        return !toString().equals("");
    }
}
