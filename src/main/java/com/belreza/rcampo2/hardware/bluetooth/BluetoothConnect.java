/*
 * Activity that takes the user from no Bluetooth link to an open RFCOMM socket with a reader, and
 * reports the outcome to its caller through setResult. start checks the adapter, then asks the
 * user to enable Bluetooth or pick a device. connect opens the socket on a worker thread that
 * starts once the progress dialog is shown. On success a BluetoothThread reader is started and the
 * device name and MAC are returned; a failure goes through btConnectHandler to a dialog or to the
 * static listener. Adapter, device, socket, reader and connection flags are static, so every
 * instance shares them, including the reconnect path through deviceRetryConnection.
 */
package com.belreza.rcampo2.hardware.bluetooth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.AccountGeneral;
import com.belreza.rcampo2.activities.devicesManager.DevicesManager;
import com.belreza.rcampo2.activities.devicesManager.devices.Device;
import com.belreza.rcampo2.activities.devicesManager.devices.LeitorDeChips;
import com.belreza.rcampo2.lib.util.UIUtil;

import java.io.IOException;

/**
 * Uma classe que ajuda na configuração da conecção com dispositivos bluetooth.
 *
 */
public class BluetoothConnect extends AppCompatActivity {

    /**
     * Request codes that onActivityResult uses to tell the enable-Bluetooth screen apart from the
     * device chooser.
     */
    private static final int REQUEST_ENABLE_BT = 3;
    private static final int REQUEST_SELECT_DEVICE = 4;
    /**
     * Code posted as msg.obj (a boxed Integer) when the connect worker fails; btConnectHandler
     * turns it back into an int with parseInt on its toString.
     */
    private static final int CONNECTED_DEVICE_LOST = 1;

    /**
     * BluetoothThread copies this handler in its constructor, so it must be set before connect or
     * deviceRetryConnection creates a reader; later assignments don't reach readers already
     * running. Each reading arrives as a String in msg.obj, and the string "0" arrives when a read
     * fails.
     */
    public static Handler bluetoothHandler;      // Handler que recebe a saída do bluetooth
    /**
     * Keys of the result extras written by resultOk: the address key carries the MAC and the
     * device key carries the device name.
     */
    public static String  HANDLER_DEVICE_ADDRESS = "address";
    public static String  HANDLER_DEVICE_KEY = "equipamento";
    /**
     * MAC and name of the device last passed to connect; set there and cleared by
     * setDeviceConnectionOff.
     */
    public static String  CONNECTED_DEVICE_MAC;
    public static String  CONNECTED_DEVICE_NAME;
    /**
     * When set, a failed connection is reported by a toast and onFail and the activity closes,
     * instead of showing the retry dialog.
     */
    public static Listener listener;

    /**
     * Shared by all instances: deviceRetryConnection reuses the device chosen by the last connect,
     * and setDeviceConnectionOff closes whatever socket and reader were opened last.
     */
    private static BluetoothAdapter mBluetoothAdapter;
    private static BluetoothDevice  mBluetoothDevice;
    private static BluetoothThread currentThread;
    private static BluetoothSocket mySocket;
    /**
     * These two flags give three states: off (both false), connected (connected only) and lost
     * (both true). setDeviceConnectionLost only moves connected to lost, so lost without connected
     * is not reached through these setters.
     */
    private static boolean deviceConnectionLost;
    private static boolean deviceIsConnected;

    public Boolean showToastMessage = true;
    /**
     * Address of the last connect attempt, reused by the retry button of the failure dialog.
     */
    private String lastAddress;
    /**
     * Worker that opens the socket; btConnectHandler shows its dialog only when this is null or no
     * longer alive.
     */
    private Thread thread;
    private ProgressDialog progress;
    /**
     * The reconnect runnable and its thread are created together in tryReconnectDevice and cleared
     * together when stopped.
     */
    private BluetoothReconnectDevice RunBtReconnectDevice;
    private Thread TrBtReconnectDevice;

    /**
     * Callback for screens that want connection failures without this activity's dialog.
     */
    public interface Listener {
        void onFail();
        void onRead(String data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Orientação fixa em retrato abaixo do Android 8
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // Inicializa a conecção
        start();
    }

    /**
     * Inicia o serviço de conecção com o dispositivo bluetooth,
     * retornando o resultado através do ActivityResult.
     * Activity.RESULT_OK - Retorna o BluetoothConnect.HANDLER_DEVICE_KEY
     * Activity.RESULT_CANCELED - Retorna um Cancel (Código 0)
     */
    public void start() {
        // Pega o bluetooth adapter do celular
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {  // Significa que o dispositivo não possui bluetooth
            // The dialog's retry button calls start again, which comes back here as long as the
            // phone has no adapter.
            mensagem(R.string.leitor_de_identificacao, R.string.este_equipamento_nao_suporta_ligacoes_bluetooth);
            return;
        }

        if (!mBluetoothAdapter.isEnabled()) {  // Se o bluetooth não estiver ativado
            // The answer comes back in onActivityResult under REQUEST_ENABLE_BT, which then opens
            // the device chooser instead of using the stored address.
            requestBluetoothIntent();
            return;
        }

        // Nas configurações do usuário, pega o Mac Address do último dispositivo selecionado
        // Se todas as condições anteriores estiverem OK, inicia a ligação com o dispositivo.
        String address = (new LeitorDeChips(this)).getAddress();
        // A stored MAC skips the chooser; a null or empty one sends the user to pick a device.
        if (address != null && !address.isEmpty()) {
            connect(address);
        } else {
            // Se não encontrou um último dispositivo, redireciona para a tela de escolha do usuário
            selectDevice();
        }
    }

    /**
     * Redireciona o usuário para a activity que permite ele escolher o dispositivo em que ele
     * quer se ligar.
     */
    private void selectDevice() {
        LeitorDeChips leitorDeChips = new LeitorDeChips(this);
        // With a stored address the device manager is opened, otherwise the plain list of paired
        // devices, which returns MAC_ADDRESS and DEVICE_NAME extras; both answer under
        // REQUEST_SELECT_DEVICE.
        Class selectActivity = ( leitorDeChips.hasAddress() )?
                DevicesManager.class :
                BluetoothDevicesList.class;
        final Intent bluetoothIntent = new Intent(this, selectActivity);
        bluetoothIntent.putExtra("show-device-type", 2);
        startActivityForResult(bluetoothIntent, REQUEST_SELECT_DEVICE);
    }

    /**
     * Redireciona o usuário para a activity que permite ativar o Bluetooth do aplicativo.
     */
    private void requestBluetoothIntent() {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }

    /**
     * Recupera o MAC Address do dispositivo atual.
     * @return string
     */
    public String getAddress() {
        // MAC of the device last given to connect, or an empty string before any.
        return null != mBluetoothDevice ? mBluetoothDevice.getAddress() : "";
    }

    // Recebe o retorno da requisição, devidamente tratada por cada if
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_ENABLE_BT: // Bluetooth foi ativado ou cancelado
                if (Activity.RESULT_OK == resultCode) { // Bluetooth ativou, continua o processo
                    selectDevice();
                } else {             // O usuário cancelou a ativação do Bluetooth
                    resultCancel();
                }
                break;

            case REQUEST_SELECT_DEVICE: // O usuário escolheu o dispositivo Bluetooth
                if (Activity.RESULT_OK == resultCode) { // Se o usuário escolheu algum dispositivo
                    // Usa o MAC Address da intent ou, se ausente, o das configurações do usuário
                    Device device = new LeitorDeChips(this);
                    String address;
                    // An address from the chooser is passed to setBluetoothDevice before
                    // connecting; without that extra the address already held by LeitorDeChips is
                    // used.
                    if ( data.hasExtra("MAC_ADDRESS") ) {
                        address = data.getStringExtra("MAC_ADDRESS");
                        device.setBluetoothDevice(address);
                    } else {
                        address = device.getAddress();
                    }
                    connect(address);  // Continua o processo para uma ligação de verdade
                } else { // Se o usuário não escolheu nenhum dispositivo
                    resultCancel();
                }
                break;

            // Any other request code shows the generic error dialog, whose retry button runs start
            // again.
            default: // Algum outro tipo de retorno não considerado
                mensagem(R.string.leitor_de_identificacao, R.string.ocorreu_um_erro_ao_tentar_comunicar_com_o_dispositivo);
                break;
        }
    }

    /**
     * Retorna cancelado
     */
    private void resultCancel() {
        // Callers receive a non-null but empty data intent.
        setResult(Activity.RESULT_CANCELED, new Intent());
        finish();
    };

    /**
     * Retorna o resultado com sucesso
     * @param result
     * @param address
     */
    private void resultOk(final String result, final String address) {
        // Called from the connect worker once the reader is started; finish closes this screen
        // while the static socket and reader keep running.
        final Intent deviceResult = new Intent();
        deviceResult.putExtra(HANDLER_DEVICE_KEY, result);
        deviceResult.putExtra(HANDLER_DEVICE_ADDRESS, address);
        setResult(Activity.RESULT_OK, deviceResult);
        finish();
    }


    /**
     * True only in the lost state: connected earlier and marked lost since.
     */
    public Boolean isDeviceConnectionLost() {
        if ( deviceIsConnected && deviceConnectionLost ) {
            return true;
        }
        return false;
    }

    /**
     * True only in the off state, with both flags false.
     */
    public boolean isDeviceOff() {
        return (!deviceIsConnected && !deviceConnectionLost);
    }

    /**
     * Ignored while off, so a failure after setDeviceConnectionOff doesn't create a lost state
     * that BluetoothReconnectDevice would keep retrying.
     */
    public void setDeviceConnectionLost() {
        if ( deviceIsConnected ) {
            deviceConnectionLost = true;
        }
    }

    public void setDeviceConnectionFound() {
        deviceConnectionLost = false;
        deviceIsConnected = true;
    }

    /**
     * Flags go to off first, then the reconnect runnable is asked to stop, the connect socket and
     * the reader's socket are closed and the reader is cancelled. Closing the reader's socket
     * matters because cancel only clears a flag, and a read blocked on the stream ends only when
     * the socket closes. An IOException or NullPointerException ends the teardown silently and
     * skips the steps after it. The return value is the negation of the flag cleared on the first
     * line.
     */
    public Boolean setDeviceConnectionOff() {
        deviceIsConnected = false;
        deviceConnectionLost = false;
        try {
            if ( null != RunBtReconnectDevice ) {
                RunBtReconnectDevice.StopMe();
                RunBtReconnectDevice = null;
                TrBtReconnectDevice = null;
            }
            closeSocket();
            if ( null != currentThread ) {
                if ( null != currentThread.bluetoothSocket ) {
                    currentThread.bluetoothSocket.close();
                }
                currentThread.cancel();
                currentThread = null;
            }
            CONNECTED_DEVICE_MAC = null;
            CONNECTED_DEVICE_NAME = null;
        } catch (IOException e) {
        } catch (NullPointerException e) {
        }

        return !deviceIsConnected;
    }

    /**
     * Marks the connected state and stops a running reconnect runnable; unlike
     * setDeviceConnectionOff it leaves the sockets open.
     */
    public void setDeviceConnectionOn() {
        deviceConnectionLost = false;
        deviceIsConnected = true;
        if ( TrBtReconnectDevice != null) {
            RunBtReconnectDevice.StopMe();
            TrBtReconnectDevice = null;
            RunBtReconnectDevice = null;
        }
    }

    /**
     * Input, output and socket are closed in that order, and an IOException on any of them skips
     * the rest. The field keeps pointing at the closed socket.
     */
    public void closeSocket() {
        try {
            if ( null != mySocket ) {
                mySocket.getInputStream().close();
                mySocket.getOutputStream().close();
                mySocket.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Reconnect step run by BluetoothReconnectDevice off the main thread; it needs
     * mBluetoothDevice from an earlier connect. connect blocks and throws IOException when the
     * device can't be reached, which the caller counts as a failed attempt. A new reader starts
     * only when the remote device is bonded; a socket open to an unbonded device returns false and
     * is closed by the next attempt.
     */
    public boolean deviceRetryConnection() throws IOException {
        // Discovery is cancelled first because a running scan slows down RFCOMM connects.
        mBluetoothAdapter.cancelDiscovery();
        if ( null != mySocket ) {
            mySocket.close();
        }
        mySocket = mBluetoothDevice.createRfcommSocketToServiceRecord(AccountGeneral.MY_UUID);
        mySocket.connect();
        if ( mySocket.isConnected() ) {
            int bondState = mySocket.getRemoteDevice().getBondState();
            mySocket.getRemoteDevice();
            if ( bondState ==  BluetoothDevice.BOND_BONDED ) {
                currentThread = new BluetoothThread(this, mySocket);
                currentThread.start();
                // Reports whether the reader thread is running right after start.
                return currentThread.isAlive();
            }
        }
        return false;
    }

    /**
     * Verifica se o dispositivo ainda está online
     *
     * @return
     */
    public static boolean isDeviceConnected() {
        // True only in the connected state; static so other screens can ask without an instance.
        return deviceIsConnected && !deviceConnectionLost;
    }

    /**
     * Gives up on a lost connection by tearing it down; in the connected or off state nothing
     * happens.
     */
    public void stopRetryConnection() {
        if ( deviceConnectionLost ) {
            setDeviceConnectionOff();
        }
    }

    /**
     * The handler receives the runnable's status strings under the "code" key of each message's
     * Bundle.
     */
    public void tryReconnectDevice(Handler handlerBluetoothService) {
        RunBtReconnectDevice = new BluetoothReconnectDevice(this, handlerBluetoothService);
        TrBtReconnectDevice = new Thread(RunBtReconnectDevice);
        TrBtReconnectDevice.start();
    }

    /**
     * Conecta a um dispositivo baseado no MAC Address do mesmo.
     *
     */
    private void connect(String address) {
        // Saved before validation so the failure dialog's retry button can reuse it.
        lastAddress = address;
        // A malformed MAC cancels at once without any dialog.
        if ( !BluetoothAdapter.checkBluetoothAddress(lastAddress) ) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else {
            // create device
            mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(lastAddress);
            CONNECTED_DEVICE_MAC = mBluetoothDevice.getAddress();
            CONNECTED_DEVICE_NAME = mBluetoothDevice.getName();
            // The blocking connect runs off the main thread. The interrupt flag is checked only
            // after connect returns, so a cancel pressed during connect closes the finished socket
            // instead of handing it to a reader.
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mBluetoothAdapter.cancelDiscovery();
                        mySocket = mBluetoothDevice.createRfcommSocketToServiceRecord(AccountGeneral.MY_UUID);
                        mySocket.connect();
                        if (Thread.currentThread().isInterrupted()) {
                            closeSocket();
                        } else {
                            currentThread = new BluetoothThread(BluetoothConnect.this, mySocket);
                            currentThread.start();
                            resultOk(mBluetoothDevice.getName(), mBluetoothDevice.getAddress());
                        }
                    } catch (Exception e) {
                        if (!Thread.currentThread().isInterrupted()) {
                            // Clearing the field lets btConnectHandler show its dialog, because
                            // this worker is still alive while the message is handled.
                            if (thread == Thread.currentThread()) {
                                thread = null;
                            }
                            Message msgLog = btConnectHandler.obtainMessage();
                            msgLog.obj = CONNECTED_DEVICE_LOST;
                            btConnectHandler.sendMessage(msgLog);
                        }
                    }

                    // Reached on success, cancel and failure alike.
                    UIUtil.dismiss(progress);
                }
            });
            // The dialog must exist before the worker runs, since the worker dismisses it at the
            // end.
            progress = new ProgressDialog(this);
            progress.setTitle(R.string.leitor_de_identificacao);
            if (null != CONNECTED_DEVICE_NAME && !CONNECTED_DEVICE_NAME.isEmpty()) {
                progress.setMessage(getString(R.string.a_ligar_a_equipamento, CONNECTED_DEVICE_NAME));
            } else {
                progress.setMessage(getString(R.string.a_ligar_aguarde));
            }
            progress.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // The worker starts only once the dialog is visible, so its dismiss can't come
                    // before the show.
                    thread.start();
                }
            });
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Interrupting doesn't abort the blocking connect; it only makes the worker
                    // close the socket afterwards, while the cancel result is set at once.
                    if ( thread != null && thread.isAlive() ) {
                        thread.interrupt();
                    }
                    resultCancel();
                }
            });
            progress.show();
        }
    }

    // Mensagens de erro e informação
    Handler btConnectHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            String strMessage = null;

            // Interpreta qual foi o erro
            try {
                // Only CONNECTED_DEVICE_LOST produces a message, and it also tears the connection
                // down so a retry starts from the off state. Objects whose text isn't a number are
                // ignored.
                final int LIGACAO_BT = Integer.parseInt(msg.obj.toString());
                switch (LIGACAO_BT) {
                    case CONNECTED_DEVICE_LOST: {
                        strMessage = getResources().getString(R.string.imp_ligacao_bt);
                        setDeviceConnectionOff();
                        break;
                    }
                }
            } catch (NumberFormatException e) {
                // Não faz nada
            }
            try {
                // With a listener the failure is handed over and the activity closes; without one
                // the dialog below is built.
                if (null != listener) {
                    Toast.makeText(BluetoothConnect.this, strMessage, Toast.LENGTH_LONG).show();
                    listener.onFail();
                    resultCancel();
                } else {
                    // Mostra uma notificação informando o erro
                    if (null != strMessage && !strMessage.isEmpty()) {
                        AlertDialog.Builder alerta = new AlertDialog.Builder(BluetoothConnect.this);
                        alerta.setTitle(R.string.leitor_de_identificacao);
                        alerta.setMessage(strMessage);
                        // Retry is offered only when an address was tried; Configure goes back to
                        // the chooser.
                        if ( lastAddress != null && !lastAddress.isEmpty()) {
                            alerta.setPositiveButton(R.string.tentar_novamente, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    connect(lastAddress);
                                }
                            });
                        }
                        alerta.setNeutralButton(R.string.configurar, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                selectDevice();
                            }
                        });

                        alerta.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                resultCancel();
                            }
                        });
                        // The dialog is skipped while a connect worker is alive; the failing
                        // worker clears thread before posting, so this check normally passes.
                        if ( thread == null || !thread.isAlive() ) {
                            alerta.show();
                        }
                    }
                }
            } catch (Exception e) {
                // Não faz nada
            }
        }
    };

    /**
     * Mostra uma caixa de diálogo com uma mensagem informativa para o usuário, utilizando recursos
     * declarados.
     *
     * @param strErroTitulo
     * @param strErroMensagem
     */
    private void mensagem(int strErroTitulo, int strErroMensagem) {
        // Converte os recursos em texto
        mensagem(getString(strErroTitulo), getString(strErroMensagem));
    }

    /**
     * A null or empty message shows nothing and leaves the activity open.
     */
    private void mensagem(String strErroTitulo, String strErroMensagem) {
        // Só mostra se houver mensagem
        if ( null != strErroMensagem && !strErroMensagem.isEmpty() ) {
            // Mostra uma notificação informando o erro
            AlertDialog.Builder alerta = new AlertDialog.Builder(this);
            alerta.setTitle(strErroTitulo);
            alerta.setMessage(strErroMensagem);
            // Retry runs the whole start sequence again, checking the adapter and enabled state
            // anew.
            alerta.setPositiveButton(R.string.tentar_novamente, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    start();
                }
            });
            alerta.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    resultCancel();
                }
            });
            alerta.show();
        }
    }
}
