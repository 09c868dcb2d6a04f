/*
 * Runs a Bluetooth print job for one document over one or more copies, guiding the user through
 * turning Bluetooth on, choosing a printer, picking a copy count, reconnecting and confirming each
 * copy. start checks the adapter, rebuilds the shared static printer from the saved settings
 * through Instance, calls prepare once per job, then shows a progress dialog whose show event
 * launches asyncPrint. asyncPrint connects, sends and closes on a background thread, posting
 * progress text and a final print_result message to the handler. On the handler's thread that
 * result advances the copy counter, then asks about the next copy, offers a reconnect, or calls
 * end. end notifies the listener, clears the printer and resets the job fields, so the next start
 * begins a fresh job; connect is a separate path that only opens a connection and reports it
 * through OnConnectListener.
 */
package com.belreza.rcampo2.hardware.printers.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.devicesManager.DevicesManager;
import com.belreza.rcampo2.activities.devicesManager.devices.Device;
import com.belreza.rcampo2.activities.devicesManager.devices.Impressora;
import com.belreza.rcampo2.hardware.bluetooth.device.BluetoothDevices;
import com.belreza.rcampo2.hardware.printers.PrinterManager;
import com.belreza.rcampo2.hardware.printers.definitions.CharacterCode;
import com.belreza.rcampo2.hardware.printers.definitions.PrinterStatus;
import com.belreza.rcampo2.hardware.printers.devices.SeikoDPUS445;
import com.belreza.rcampo2.hardware.printers.devices.SittenAB330;
import com.belreza.rcampo2.hardware.printers.devices.ZonerichAB342M;
import com.belreza.rcampo2.lib.util.UIUtil;

/**
 * Gere a impressão de documentos numa impressora bluetooth, com uma ou mais cópias
 */
public class PrinterJob {

    /**
     * Used as the context for every dialog, toast, string lookup and activity launch below, so the
     * methods that show UI expect it to be non-null; only requestEnable and requestDevice check
     * it.
     */
    public Activity activity;

    /** Impressora em uso */
    public static PrinterManager printer = new PrinterManager();

    // Adaptador bluetooth do equipamento android
    private BluetoothAdapter bluetoothAdapter;

    // Quantas cópias estão para ser impressas e qual a cópia atual
    private int copies;
    /**
     * One-based number of the copy being printed; it is moved past copies once the last copy
     * succeeds or is skipped, which is what end reports to the listener as printed.
     */
    private int current;

    // Receber os eventos enviados pela ação de processamento de impressão
    private Listener listener;
    /**
     * Dialog shown while only a connection is being opened (connect and the retry path), kept
     * apart from progressDialog so each can be dismissed on its own.
     */
    private ProgressDialog progressDialogLigarAImpressora;
    /**
     * Progress dialog of the print itself, created in start and updated by the handler with the
     * text that asyncPrint posts.
     */
    private ProgressDialog progressDialog;

    // Colocar algumas ações relacionadas coma impressora a serem processadas em 'background'
    private AsyncTask asyncTask;

    // Indica se o documento já foi preparado para ser enviado para a impressora
    private boolean prepared;

    // Seletor do número de cópias
    private NumberPicker numberPicker;

    /**
     * Both connection result handlers (connect and the retry in the handler) hold the lock on this
     * object while they dismiss their dialog and act on the result.
     */
    private Object objConnecResult = new Object();

    /**
     * Ações enviadas ao 'Handler'
     */
    private static class WhatAction {
        /**
         * Values carried under the "action" key of a handler message; messages with no action only
         * update the progress dialog.
         */
        public static final String request_bluetooth_enable = "request_bluetooth_enable";
        public static final String request_device = "request_device";
        public static final String no_bluetooth_found = "no_bluetooth_found";
        public static final String print_result = "print_result";
    }

    /**
     * Device read from the saved printer settings by connect; null there ends the job and reports
     * onError.
     */
    private BluetoothDevice bluetoothDevice;

    /** Receber na thread da UI as mensagens enviadas pelas tarefas em 'background' */
    private Handler handler = new Handler() {
        // The no-argument Handler constructor binds to the looper of the thread that creates this
        // PrinterJob, so these steps and the dialogs they open run there, not on the AsyncTask
        // worker.
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            // receber a ação e a mensagem a mostrar
            String action = data.getString("action");
            String message = data.getString("message");
            // A missing device_connected counts as connected and a missing pode_cancelar hides the
            // cancel button, so plain progress messages never trigger the reconnect dialog below.
            boolean deviceConnected = data.getBoolean("device_connected", true);
            boolean cancel = data.getBoolean("pode_cancelar", false);
            // atualizar o dialogo de progresso
            if (progressDialog != null) {
                // Empty or absent text keeps the message already shown, as action-only messages
                // carry none.
                if (message != null && !message.isEmpty()) {
                    progressDialog.setMessage(message);
                }
                // atualizar o botão da caixa de progresso
                Button button = progressDialog.getButton(ProgressDialog.BUTTON_NEGATIVE);
                // The progress dialog's cancel button is shown only for the stage that asked for
                // it: the connect stage passes true, the later stages pass false.
                if (cancel) {
                    button.setVisibility(View.VISIBLE);
                } else {
                    button.setVisibility(View.GONE);
                }
            }
            // verificar qual o tipo de ação foi requerida
            if (action != null && !action.isEmpty()) {
                // Each action is handled only on this thread, since they open dialogs or start
                // activities.
                switch (action) {
                    case WhatAction.request_bluetooth_enable: // pedir para ativar o bluetooth
                        requestEnable();
                        break;
                    case WhatAction.no_bluetooth_found: // no equipamento android não existe(m) dispositivo(s) bluetooth
                        bluetoothNotSupported();
                        break;
                    case WhatAction.print_result: // a ligação e o envio de dados para a impressora terminaram
                        // An absent print_result reads as false, so a result message without it is
                        // treated as a failure.
                        boolean result = data.getBoolean("print_result");
                        if (result) {
                            // A successful copy moves the counter on first, so the checks below
                            // work with the number of the next copy. Example: copies 2, current 1
                            // succeeds, current becomes 2, and 2 <= 2 asks about copy 2 of 2.
                            current++;
                        }
                        // After the last copy current is past copies (copies 2, current 3), this
                        // block is skipped and the success falls through to end at the bottom.
                        if (result && current <= copies && listener != null) {
                            final String title = listener.getTitle(current, copies);
                            final String messageText = listener.getMessage(current, copies);
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            // Not cancelable, so the user must pick print, skip or cancel and the
                            // job never stays open without a choice.
                            builder.setCancelable(false);
                            builder.setTitle(title);
                            builder.setMessage(messageText);
                            // Printing the next copy reuses the prepared document and the progress
                            // dialog from start, which is still showing.
                            builder.setPositiveButton(R.string.imprimir, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    asyncPrint();
                                }
                            });
                            builder.setNegativeButton(R.string.saltar, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Skipping moves past the offered copy without printing it;
                                    // skipping the last one leaves current above copies, so end
                                    // reports it as printed.
                                    current++;
                                    if (current <= copies) {
                                        asyncPrint();
                                    } else {
                                        end();
                                    }
                                }
                            });
                            builder.setNeutralButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    end();
                                }
                            });
                            builder.show();
                            return;
                        }
                        // The reconnect dialog is only for a failed connection (device_connected
                        // false) and only when the listener allows errors or there is no listener;
                        // a failed send after a good connection goes to the toast further down.
                        if (!result && !deviceConnected && printer != null && (listener == null || listener.shouldShowError())) {
                            // The progress dialog is dismissed without calling end, so copies,
                            // current, listener and prepared survive for a retry through resume.
                            UIUtil.dismiss(progressDialog);
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setTitle(R.string.erro);
                            builder.setMessage(activity.getString(R.string.nao_foi_possivel_ligar_a_equipamento, printer.toString()));
                            // Retry opens the connection again in the background and, if it
                            // succeeds, resume restarts printing at the same copy.
                            builder.setPositiveButton(R.string.tentar_novamente, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    String addressOrName = printer.getNameOrAddress();
                                    progressDialogLigarAImpressora = new ProgressDialog(activity);
                                    progressDialogLigarAImpressora.setTitle(R.string.a_ligar);
                                    progressDialogLigarAImpressora.setMessage(activity.getString(R.string.a_tentar_ligar_a_impressora, addressOrName));
                                    // Cancelling the connecting dialog closes the printer but
                                    // leaves the job fields as they are.
                                    progressDialogLigarAImpressora.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            PrinterManager tmp = printer;
                                            if (tmp != null) {
                                                tmp.close();
                                            }
                                            dialog.dismiss();
                                        }
                                    });
                                    progressDialogLigarAImpressora.setOnShowListener(new DialogInterface.OnShowListener() {
                                        @Override
                                        public void onShow(DialogInterface dialog) {
                                            // Kept in the shared asyncTask field so this dialog's
                                            // cancel button can stop it.
                                            asyncTask = new AsyncTask() {
                                                private boolean connected;
                                                @Override
                                                protected Object doInBackground(Object[] params) {
                                                    try {
                                                        // Uses the static printer as it stands; it is
                                                        // rebuilt from settings only later, when resume
                                                        // calls start.
                                                        printer.connect();
                                                        connected = printer.getStatus() == PrinterStatus.CONNECTED;
                                                    } catch (Exception ignore) {
                                                        connected = false;
                                                        printer.close();
                                                    }
                                                    return connected;
                                                }
                                                @Override
                                                protected void onPostExecute(Object o) {
                                                    // onPostExecute runs on the UI thread; it does not
                                                    // run if the task was cancelled.
                                                    synchronized (PrinterJob.this.objConnecResult) {
                                                        UIUtil.dismiss(progressDialogLigarAImpressora);
                                                        if (connected) {
                                                            // resume calls start with the saved copies and
                                                            // current, which shows a new progress dialog and
                                                            // prints again from the current copy.
                                                            resume();
                                                        } else {
                                                            Toast.makeText(activity, R.string.nao_foi_possivel_ligar_a_impressora, Toast.LENGTH_LONG).show();
                                                            printer.close();
                                                            end();
                                                        }
                                                    }
                                                }
                                            };
                                            asyncTask.execute();
                                        }
                                    });
                                    // Cancel stops the connecting task, so its onPostExecute never
                                    // runs and neither resume nor end is reached from it.
                                    progressDialogLigarAImpressora.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getResources().getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (asyncTask != null) {
                                                asyncTask.cancel(true);
                                            }
                                            dialog.dismiss();
                                        }
                                    });
                                    progressDialogLigarAImpressora.show();
                                }
                            });
                            // Opens printer selection; the job fields are left as they are, for
                            // the activity result to deal with.
                            builder.setNeutralButton(R.string.proc_impressoras, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    requestDevice();
                                }
                            });
                            // The cancel choice here both closes the printer connection and ends
                            // the job.
                            builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PrinterManager tmp = printer;
                                    if (tmp != null) {
                                        tmp.close();
                                    }
                                    dialog.dismiss();
                                    end();
                                }
                            });
                            builder.show();
                            return;
                        }
                        // Reached on a failed print when the connection was made, or when the
                        // reconnect dialog is not allowed; the job is ended with a short toast.
                        if (!result) {
                            Toast.makeText(activity, R.string.nao_foi_possivel_imprimir_o_documento, Toast.LENGTH_SHORT).show();
                            end();
                            return;
                        }
                        // Success with no further copy to offer, or with no listener to build the
                        // next dialog.
                        end();
                        break;
                    // Opens printer selection outside a print job.
                    case WhatAction.request_device:
                        requestDevice();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Makes the shared static printer match the saved printer settings and returns it. With no
     * saved Bluetooth device the current printer is closed and its address cleared, so hasAddress
     * then fails and callers go to requestDevice. Otherwise the model name picks the class, and a
     * new instance replaces the old one (after closing it) only when the class or the device
     * address differs, so an open printer for the same device and model is reused. For models of
     * type 0 the saved character set and left and right margins are applied on every call, whether
     * the printer was reused or not.
     */
    public static PrinterManager Instance(Context context) {
        Impressora impressora = new Impressora(context);
        // dispositivo bluetooth da impressora configurada
        BluetoothDevice bluetoothDevice = impressora.getBluetoothDevice();
        if (bluetoothDevice == null) {
            printer.close();
            printer.setAddress(null);
        } else {
            // modelo da impressora configurada
            switch (impressora.getModel()) {
                case "Seiko DPU-S445":
                    if (!(printer instanceof SeikoDPUS445) || !printer.isAddress(bluetoothDevice)) {
                        printer.close();
                        printer = new SeikoDPUS445(bluetoothDevice.getAddress());
                    }
                    break;
                case "Sitten AB-330M":
                    if (!(printer instanceof SittenAB330) || !printer.isAddress(bluetoothDevice)) {
                        printer.close();
                        printer = new SittenAB330(bluetoothDevice.getAddress());
                    }
                    break;
                case "Zonerich AB-342M":
                    if (!(printer instanceof ZonerichAB342M) || !printer.isAddress(bluetoothDevice)) {
                        printer.close();
                        printer = new ZonerichAB342M(bluetoothDevice.getAddress());
                    }
                    break;
                default:
                    // For unlisted model names any existing subclass is kept as long as it points
                    // at the same device; only an address change creates a plain PrinterManager.
                    if (!printer.isAddress(bluetoothDevice)) {
                        printer.close();
                        printer = new PrinterManager(bluetoothDevice.getAddress());
                    }
                    break;
            }
            if (impressora.getModelType() == 0) {
                // recolher o character set que está colocado nas configurações para a impressora
                CharacterCode characterCode = impressora.getCharacterCode();
                printer.setCharacterCode(characterCode);
                // margens da impressão
                int marginLeft = impressora.getMarginLeft();
                printer.setLeftMargin(marginLeft);
                int marginRight = impressora.getMarginRight();
                printer.setRightMargin(marginRight);
            }
        }
        return printer;
    }

    /**
     * Only keeps the activity and the default adapter; no printer or job state is set up until
     * start or connect.
     */
    public PrinterJob(Activity activity) {
        super();
        this.activity = activity;
        // recolher o adaptador bluetooth do equipamento
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Pedir para ativar o bluetooth
     * @return false se não houver atividade
     */
    public boolean requestEnable() {
        // Ends any running job before leaving the app's screen, so the listener is told the job
        // finished.
        end(); // terminar o trabalho de impressão
        if (activity == null) {
            return false;
        }
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // Request code 9000 is how the calling activity recognises this result in
        // onActivityResult.
        activity.startActivityForResult(intent, 9000);
        return true;
    }

    /**
     * Lançar a ação de escolher o equipamento impressora
     * @return false se não houver atividade
     */
    public boolean requestDevice() {
        if (activity == null) {
            return false;
        }
        Device device = new Impressora(activity);
        // A printer already saved with an address goes to the devices manager screen, otherwise
        // straight to the Bluetooth device list.
        Class clazz = device.hasAddress() ? DevicesManager.class : BluetoothDevices.class;
        Intent intent = new Intent(activity, clazz);
        intent.putExtra("show-device-type", 1);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 9001 identifies the printer choice in onActivityResult; unlike
        // requestEnable, the current job is not ended here.
        activity.startActivityForResult(intent, 9001);
        return true;
    }

    /** Como mostrar na UI que não foi possível imprimir por que o equipamento android não
     * tem dispositivo(s) bluetooth */
    public void bluetoothNotSupported() {
        // Calls end first so the listener and the shared printer are reset before the toast.
        end(); // terminar o trabalho de impressão
        Toast.makeText(activity, R.string.bluetooth_not_supported, Toast.LENGTH_LONG).show();
    }

    /** Perguntar ao utilizador quantas cópias do documento a ser impresso */
    public void requestNumberOfCopies() {
        // The user's entity sets the starting value of the picker: two listed entities start at
        // one copy, all others at two.
        User user = User.instance(activity);
        // entidades que imprimem por defeito apenas 1 cópia
        boolean lusogenes = user != null && (user.isEntidade("LUSOGENES", false)
                || user.isEntidade("EABL", false));
        int defaultCopies = lusogenes ? 1 : 2;
        requestNumberOfCopies(defaultCopies);
    }

    public void requestNumberOfCopies(int defaultCopies) {
        // Values below 1 become 1, the picker's minimum.
        defaultCopies = Math.max(1, defaultCopies);
        // verificar se o bluetooth está a ser usado, senão ativar
        if (bluetoothAdapter == null) {
            // Same checks, in the same order, as in start, so problems show up before the copy
            // dialog instead of after it.
            bluetoothNotSupported();
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            requestEnable();
            return;
        }
        // garantir que existe uma impressora configurada
        printer = PrinterJob.Instance(activity);
        // The printer is resolved here so the dialog can name it; start resolves it again when
        // printing begins.
        if (printer == null || !printer.hasAddress()) {
            requestDevice();
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.numero_de_copias);
        // o botão de ação 'imprimir' foi selecionado
        builder.setPositiveButton(R.string.imprimir, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Reads the picker kept in the field, which is set when this dialog is built, so a
                // missing picker falls back to one copy.
                int n_copies = (numberPicker != null) ? numberPicker.getValue() : 1;
                // Listener used for the copy dialogs: a fixed receipt title, a message built from
                // the current copy and the total, no action on finish, and errors always shown.
                Listener listener = new Listener() {
                    @Override
                    public String getTitle(int current, int copies) {
                        return activity.getString(R.string.talao);
                    }
                    @Override
                    public String getMessage(int current, int copies) {
                        return activity.getString(R.string.imprimir_proximo_talao_copia_de, current, copies);
                    }
                    @Override
                    public void onFinish(boolean printed) {
                    }
                    @Override
                    public boolean shouldShowError() {
                        return true;
                    }
                };
                // Starts a new job from copy 1 with the chosen number of copies.
                start(n_copies, listener);
            }
        });
        // o botão de ação 'cancelar' foi selecionado
        builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                end();
                dialog.dismiss();
            }
        });
        // o botão de ação 'proc. impressoras' foi selecionado
        builder.setNeutralButton(R.string.proc_impressoras, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestDevice();
                dialog.dismiss();
            }
        });
        // o dialogo foi cancelado
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                end();
            }
        });
        // mostrar a informação que está a imprimir pela impressora selecionada
        LayoutInflater mInflater = LayoutInflater.from(activity);
        View mView = mInflater.inflate(R.layout.ia_pre_impressao_n_copias, null);
        TextView text = mView.findViewById(R.id.impressora);
        // The label shows the printer's text form, which is also what the progress messages use.
        text.setText(activity.getString(R.string.ligado_a_impressora_equipamento, printer));
        numberPicker = mView.findViewById(R.id.numero_copias);
        // Range is 1 to 10 without wrapping, so the value cannot roll over from 10 back to 1.
        numberPicker.setWrapSelectorWheel(false);
        numberPicker.setMinValue(1);
        numberPicker.setMaxValue(10);
        numberPicker.setValue(defaultCopies);
        // mostra a o dialogo com a montagem de cima
        builder.setView(mView);
        builder.show();
    }

    /**
     * Callback for connect: connected receives the printer that was opened, onError is called when
     * there is no saved device or the connection fails.
     */
    public interface OnConnectListener {
        void connected(PrinterManager printerManager);
        void onError();
    }

    private OnConnectListener onConnectListener;

    /**
     * Opens a connection to the saved printer without printing. The dialog cannot be cancelled by
     * back or outside touch, only by its cancel button, which stops the task; after a cancel
     * neither callback is called.
     */
    public void connect(OnConnectListener onConnectListener) {
        this.onConnectListener = onConnectListener;
        Impressora impressora = new Impressora(activity);
        this.bluetoothDevice = impressora.getBluetoothDevice();
        // With no saved device nothing is shown; the job is ended and the callback gets onError at
        // once.
        if (bluetoothDevice == null) {
            end();
            if (this.onConnectListener != null) {
                this.onConnectListener.onError();
            }
            return;
        }
        // The device name, or the address when the name is missing or empty, is only used for the
        // dialog text.
        String nome = bluetoothDevice.getName();
        if (nome == null || nome.isEmpty()) {
            nome = bluetoothDevice.getAddress();
        }
        progressDialogLigarAImpressora = new ProgressDialog(activity);
        progressDialogLigarAImpressora.setTitle(R.string.a_ligar);
        progressDialogLigarAImpressora.setMessage(activity.getString(R.string.a_tentar_ligar_a_impressora, nome));
        progressDialogLigarAImpressora.setCancelable(false);
        progressDialogLigarAImpressora.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Started from the show event so the task only runs once the dialog is visible.
                asyncTask = new AsyncTask() {
                    private PrinterManager printerManager;
                    private boolean connected;

                    // onPreExecute runs on the UI thread before the background step, so the old
                    // connection is closed before a new one is opened.
                    @Override
                    protected void onPreExecute() {
                        // fechar a ligação anterior à impressora
                        if (printer != null) {
                            printer.close();
                        }
                    }

                    @Override
                    protected Object doInBackground(Object[] params) {
                        // Instance may replace the static printer in the background; the local
                        // printerManager keeps the object this task connected.
                        printerManager = PrinterJob.Instance(activity);
                        // fazer ligação com a impressora
                        try {
                            printerManager.connect();
                            connected = printerManager.getStatus() == PrinterStatus.CONNECTED;
                        } catch (Exception ignore) {
                            // Any exception counts as a failed connection, and the half-open
                            // printer is closed.
                            printerManager.close();
                            connected = false;
                        }
                        return connected;
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        synchronized (objConnecResult) {
                            UIUtil.dismiss(progressDialogLigarAImpressora);
                            // On success the connected manager is stored as the shared printer
                            // before the callback, so later print jobs use it.
                            if (connected) {
                                // guardar a nova ligação à impressora
                                printer = printerManager;
                                if (onConnectListener != null) {
                                    onConnectListener.connected(printer);
                                }
                            } else {
                                Toast.makeText(activity, R.string.nao_foi_possivel_ligar_a_impressora, Toast.LENGTH_LONG).show();
                                // end runs before onError, so the job is already reset when the
                                // callback runs.
                                end();
                                if (onConnectListener != null) {
                                    onConnectListener.onError();
                                }
                            }
                        }
                    }
            };
                asyncTask.execute();
            }
        });
        // Stopping the task skips onPostExecute, so the printer may be left closed and no callback
        // fires.
        progressDialogLigarAImpressora.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getResources().getString(R.string.cancelar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (asyncTask != null) {
                    asyncTask.cancel(true);
                }
                dialog.dismiss();
            }
        });
        progressDialogLigarAImpressora.show();
    }

    /**
     * Ligar à impressora e enviar o documento em 'background'
     */
    private void asyncPrint() {
        // Only one print task runs at a time; a task still running is cancelled before a new one
        // starts.
        if (asyncTask != null) {
            asyncTask.cancel(true);
        }
        // Runs connect, send and close in the background and reports the outcome through the
        // handler. Example: a failed connection leaves connected and result false, and the handler
        // offers the reconnect dialog; a good connection with a failed send posts connected true
        // and result false, and the handler shows a toast and ends.
        asyncTask = new AsyncTask() {
            boolean connected;
            boolean result;
            /**
             * Enviar uma mensagem para a caixa de dialogo do processamento e impor a mensagem como 'não cancelável'
             * @param msg a mensagem a ser mostrada
             */
            private void sendMessage(String msg) {
                sendMessage(msg, false);
            }
            /**
             * Enviar a mensagem através do 'Handler'
             * @param msg a mensagem a ser mostrada
             * @param showCancel se o botão 'cancelar' da caixa de dialogo terá de estar visivel
             */
            private void sendMessage(String msg, boolean showCancel) {
                // Empty text is dropped, so no empty message reaches the handler; these messages
                // carry no action and only change the dialog text and the cancel button.
                if (msg != null && !msg.isEmpty()) {
                    Bundle data = new Bundle();
                    data.putString("message", msg);
                    // pode_cancelar
                    data.putBoolean("pode_cancelar", showCancel);
                    Message message = handler.obtainMessage();
                    message.setData(data);
                    handler.sendMessage(message);
                }
            }
            /**
             * Tentar ligar e verificar o 'Status' da ligação ao equipamento físico
             * @param tries número de tentativas, pelo menos 1
             * @return o resultado da tentativa de ligação
             */
            private boolean connect(int tries) {
                // A count of 0 or below becomes 1, so at least one attempt is made.
                tries = Math.max(1, tries);
                boolean connected = false;
                try {
                    // The attempt count is passed to the printer's own connect; any exception is
                    // printed and gives false.
                    printer.connect(tries);
                    connected = printer.getStatus() == PrinterStatus.CONNECTED;
                } catch (Exception ignore) {
                    ignore.printStackTrace();
                }
                return connected;
            }
            /**
             * enviar os dados do 'buffer' para o equipamento físico
             */
            private boolean enviar() {
                // True only when print returns without throwing; it does not check what the
                // printer did with the data.
                boolean result = false;
                try {
                    printer.print();
                    result = true;
                } catch (Exception ignore) {
                    ignore.printStackTrace();
                }
                return result;
            }

            // Always returns true; a failure while closing is only printed.
            private boolean disconnect(){
                try {
                    printer.close();
                } catch (Exception ignore) {
                    ignore.printStackTrace();
                }
                return true;
            }
            @Override
            protected Object doInBackground(Object[] params) {
                // Only this first stage shows the cancel button; the later messages go through the
                // one-argument sendMessage, which hides it.
                sendMessage(activity.getString(R.string.a_tentar_ligar_a_impressora_equipamento_aguarde, printer.toString()), true);
                // Two connection attempts per copy.
                connected = connect(2);
                if (connected) {
                    sendMessage(activity.getString(R.string.a_enviar_documento_para_a_impressora_equipamento, printer.toString()));
                    result = enviar();
                    if (result) {
                        sendMessage(activity.getString(R.string.enviado_aguarde));
                    } else {
                        sendMessage(activity.getString(R.string.nao_foi_possivel_imprimir_pela_impressora_equipamento, printer.toString()));
                    }
                } else {
                    sendMessage(activity.getString(R.string.nao_foi_possivel_ligar_a_impressora_equipamento, printer.toString()));
                }
                // The connection is closed after every copy, whatever the outcome, so each copy
                // connects again.
                disconnect();
                return result;
            }
            @Override
            protected void onPostExecute(Object o) {
                // Runs on the UI thread after the background step; when the task is cancelled this
                // does not run and no print_result is posted.
                Message message = handler.obtainMessage();
                message.getData().putString("action", WhatAction.print_result);
                message.getData().putBoolean("print_result", result);
                message.getData().putBoolean("device_connected", connected);
                handler.sendMessage(message);
            }
        };
        asyncTask.execute();
    }

    /**
     * Reiniciar a impressão na cópia atual após uma 'interrupção' da ligação ao equipamento físico
     */
    public void resume() {
        // A job already reset by end has copies and current at 0, so there is nothing to resume
        // and a toast is shown instead.
        if (copies < 1 || current < 1) {
            end();
            Toast.makeText(activity, R.string.nao_foi_possivel_reiniciar_a_impressao, Toast.LENGTH_SHORT).show();
            return;
        }
        // Goes through the full start checks again, with the same listener and from the current
        // copy.
        start(copies, current, listener);
    }

    /**
     * Eventos do processamento de impressão
     */
    public interface Listener {
        /**
         * Title of the dialog shown before each copy after the first; current is the copy about to
         * be printed and copies the total.
         */
        String getTitle(int current, int copies);
        String getMessage(int current, int copies);
        /**
         * Called once by end; printed is true when the counter went past the total, whether the
         * last copy was printed or skipped.
         */
        void onFinish(boolean printed);
        /**
         * Returning false skips the reconnect dialog after a failed connection, and the job ends
         * with a toast.
         */
        boolean shouldShowError();
    }

    /**
     * Imprimir um documento a partir da primeira cópia
     * @param copies quantas vezes vamos imprimir o mesmo documento
     */
    public void start(int copies, Listener listener) {
        // Starts a new job at copy 1.
        start(copies, 1, listener);
    }

    /**
     * Imprimir um documento a partir de uma dada cópia
     * @param copies quantas vezes vamos imprimir o mesmo documento
     * @param current qual a cópia em que estamos
     */
    public void start(int copies, int current, Listener listener) {
        // garantir de que existe pelo menos uma cópia a ser processada
        this.copies = Math.max(1, copies);
        // current is not checked here; a value above copies still prints one copy before end is
        // reached.
        this.current = current;
        this.listener = listener;
        // verificar se o bluetooth está a ser usado, senão ativar
        if (bluetoothAdapter == null) {
            bluetoothNotSupported();
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            requestEnable();
            return;
        }
        // garantir que existe uma impressora configurada
        printer = PrinterJob.Instance(activity);
        // A printer without an address sends the user to printer selection instead of printing.
        if (printer == null || !printer.hasAddress()) {
            requestDevice();
            return;
        }
        // preparar o documento a ser enviado para o equipamento físico
        if (!prepared) {
            // prepare runs only once per job; end clears the flag, so a resume keeps the document
            // while a new job prepares it again.
            prepared = prepare();
        }
        // A failed prepare ends the job before any dialog or connection.
        if (!prepared) {
            end();
            Toast.makeText(activity, R.string.nao_foi_possivel_preparar_o_documento, Toast.LENGTH_SHORT).show();
            return;
        }
        // mostrar a caixa de dialogo de progresso
        progressDialog = new ProgressDialog(activity);
        // Not cancelable, so only the cancel button stops the print, which cancels the task and
        // ends the job.
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setTitle(printer.getDeviceName());
        progressDialog.setMessage(activity.getString(R.string.a_iniciar_aguarde));
        // botão de ação 'cancelar'
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, activity.getResources().getString(R.string.cancelar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (asyncTask != null) {
                    asyncTask.cancel(true);
                }
                dialog.dismiss();
                end();
            }
        });
        progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Printing begins only after the dialog is on screen, so the handler's progress
                // messages have a dialog to update.
                asyncPrint();
            }
        });
        // mostrar o dialogo de progresso
        progressDialog.show();
    }

    /** Terminar o processamento atual e limpar os dados da impressora */
    public void end() {
        // Setting listener to null further down means a second end call does not notify again.
        if (listener != null) {
            // The flag is current > copies, read before the fields are reset below. For example,
            // copies 2 and current 3 after two prints gives true.
            listener.onFinish(current > copies);
        }
        // Only progressDialog is dismissed here; the connecting dialog is dismissed by its own
        // task.
        UIUtil.dismiss(progressDialog);
        if (printer != null) {
            printer.clear();
        }
        // Resetting copies and current to 0 makes a later resume refuse to restart and forces the
        // next start to prepare again.
        prepared = false;
        copies = 0;
        current = 0;
        listener = null;
    }

    /**
     * Returns false here, so start ends with a toast unless a subclass overrides prepare to build
     * the document on the printer and return true.
     */
    public boolean prepare() {
        // as subclasses preparam aqui o documento a imprimir
        return false;
    }
}
