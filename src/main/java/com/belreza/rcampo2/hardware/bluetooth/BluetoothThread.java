/*
 * Reader thread started on an open Bluetooth socket. It reads raw chunks, trims trailing zero
 * bytes and feeds them to a BluetoothData that assembles lines. Each stored line is posted as a
 * String to the handler captured from BluetoothConnect.bluetoothHandler at construction, and "0"
 * is posted when a read fails. cancel only clears the loop flag, so a blocked read ends only when
 * the socket is closed.
 */
package com.belreza.rcampo2.hardware.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Thread que lê os dados do socket bluetooth e envia as leituras ao handler.
 */
public class BluetoothThread extends Thread {

    private Handler handler;
    private BluetoothConnect bluetoothConnect;
    private boolean running;
    private InputStream inputStream;
    private byte[]  bytes;
    private int     INIT_SIZE = 10240;
    public BluetoothSocket bluetoothSocket;

    public BluetoothThread(final BluetoothConnect bluetoothConnect, final BluetoothSocket bluetoothSocket) {
        this.bluetoothConnect = bluetoothConnect;
        this.bluetoothSocket = bluetoothSocket;
        this.handler = BluetoothConnect.bluetoothHandler;
    }

    /**
     * TRIM byte[]
     * @param data
     * @return
     */
    private byte[] resizeMe(byte[] data) {
        // The length comes from the last non-zero byte, not from the count read returned. For
        // example, a fresh 10240-byte buffer holding 4 bytes ends the scan at index 3, cut becomes
        // 4 and a 4-byte copy is returned; an all-zero buffer gives an empty array, which
        // readInputStream ignores.
        if ( data != null && data.length > 0 ) {
            // Calcula a quantidade de 0 no final que pode ser eliminada
            int cut = data.length - 1;
            while ( cut >= 0 && data[cut] == 0 ) {
                cut--;
            }

            // Um offset sobre a quantidade total de 0
            if ( cut < 0 ) {
                cut = 0;
            } else {
                cut++;
            }

            data = Arrays.copyOfRange(data, 0, cut);
        }
        return data;
    }

    @Override
    public void run() {
        running = true;
        try {
            inputStream = bluetoothSocket.getInputStream();
            BluetoothData bluetoothData = new BluetoothData(bluetoothSocket);
            while( running ) {
                try {

                    bluetoothData.startTime();
                    // A new zeroed buffer each pass keeps bytes from the previous read out of the
                    // trim.
                    bytes = new byte[INIT_SIZE];
                    inputStream.read(bytes);
                    bytes = resizeMe(bytes);
                    bluetoothData.readInputStream(bytes);

                    // True once BluetoothData holds a line of at least 15 characters. restart
                    // drops it, so the same reading arriving again is posted again.
                    if ( bluetoothData.hasDataReady() ) {
                        sendMessageToHandler(bluetoothData);
                        bluetoothData.restart();
                    }

                } catch(IOException e) {
                    running = false;
                    // Readings shorter than 15 characters are never stored, so this "0" can't be
                    // mistaken for a reading.
                    sendMessageToHandler("0");
                }
            }
        } catch (IOException ex) {}

        running = false;
    }


    private void sendMessageToHandler(BluetoothData bluetoothData) {
        String message = ( null != bluetoothData ) ? bluetoothData.toString() : "";
        sendMessageToHandler(message);
    }

    private void sendMessageToHandler(String message) {
        // Empty strings and a missing handler are dropped silently.
        if ( null != message && !message.isEmpty() && this.handler != null) {
            final Message msg = this.handler.obtainMessage();
            msg.obj = message;
            this.handler.sendMessage(msg);
        }
    }

    public void cancel() {
        this.running = false;
    }

}
