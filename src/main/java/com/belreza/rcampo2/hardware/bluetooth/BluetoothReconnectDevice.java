/*
 * Keeps reopening the link while BluetoothConnect is in the lost state, sleeping between attempts
 * and reporting progress as strings under the "code" key of messages to the given handler. Each
 * attempt calls deviceRetryConnection; success sets the connected state, which ends the loop, and
 * a failure or interrupt marks the state as lost again. StopMe only clears a flag, so the loop
 * ends after the current sleep and attempt.
 */
package com.belreza.rcampo2.hardware.bluetooth;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;

/**
 * Este objecto tenta reconectar a aplicação android com algum leitor.
 */
public class BluetoothReconnectDevice implements Runnable {

    /**
     * Up to 30 attempts: the first 10 wait 5 s before trying and attempts 11 to 30 wait 10 s, so
     * giving up takes at least 10×5 + 20×10 = 250 s of sleep.
     */
    private int             MAX_ATTEMPTS        = 30;
    private int             SLEEP_CHANGE_AT     = 10;
    private int             SHORT_SLEEP         = 5000; // Intervalo de espera entre ligação
    private int             LONG_SLEEP          = 10000; // Intervalo de espera entre ligação
    private int             CURRENT_SLEEP       = SHORT_SLEEP;
    private String          TAG                 = "BluetoothReconnectDevice";
    private BluetoothConnect bluetoothConnect;
    private Handler         handlerBtRecover;
    private volatile Boolean isRunning;

    public BluetoothReconnectDevice(  BluetoothConnect bluetoothConnect, Handler handlerBtRecover ) {
        this.bluetoothConnect    =  bluetoothConnect;
        this.handlerBtRecover    = handlerBtRecover;
    }

    public void StopMe() {
        changeIcon("StopMe!");
        isRunning = false;
    }

    @Override
    public void run() {
        // Returns at once, sending no code, unless the connection is in the lost state.
        if ( !bluetoothConnect.isDeviceConnectionLost() ) {
            return;
        }
        isRunning = true;
        changeIcon("2");
        // Continua tentando estabelecer uma conecção com uma variação de tempo sobre-aumentada
        int currentAttempts = 1;
        while ( bluetoothConnect.isDeviceConnectionLost() && isRunning ) {
            try {
                changeIcon("currentAttempts:" + currentAttempts + " CURRENT_SLEEP:" + CURRENT_SLEEP);
                // Entre a tentativa de ligações, faz um sleep para não sobrecarregar a IO
                Thread.sleep(CURRENT_SLEEP);
                if ( bluetoothConnect.deviceRetryConnection() ) {
                    bluetoothConnect.setDeviceConnectionFound();
                }
            } catch (InterruptedException | IOException ex) {
                bluetoothConnect.setDeviceConnectionLost();
            }
            // Pára de tentar
            if ( currentAttempts >= MAX_ATTEMPTS ) {
                // The break comes before the increment, so currentAttempts stays at 30 for the
                // checks below.
                break;
            } else {
                if ( SLEEP_CHANGE_AT == currentAttempts ) {
                    CURRENT_SLEEP = LONG_SLEEP;
                }
            }
            // Incrementa
            currentAttempts++;
        }

        // The final code is "0" after 30 failed attempts or when stopped while still lost, and "1"
        // when reconnected and not stopped. After setDeviceConnectionOff stops the runnable the
        // state is no longer lost and running is false, so no branch matches and only "StopMe!" is
        // sent.
        if ( currentAttempts >= MAX_ATTEMPTS && bluetoothConnect.isDeviceConnectionLost() && isRunning) {
            changeIcon("0");
        } else if ( !bluetoothConnect.isDeviceConnectionLost() && isRunning) {
            changeIcon("1");
        } else if ( currentAttempts < MAX_ATTEMPTS && bluetoothConnect.isDeviceConnectionLost() ) {
            changeIcon("0");
        }
    }

    private void changeIcon(String code) {

        if ( !code.equals(null) && !code.equals("") ) {
            Message stateModImpMessage = handlerBtRecover.obtainMessage();
            Bundle b = new Bundle();
            b.putString("code", code);
            stateModImpMessage.setData(b);
            handlerBtRecover.sendMessage(stateModImpMessage);
        }
    }
}
