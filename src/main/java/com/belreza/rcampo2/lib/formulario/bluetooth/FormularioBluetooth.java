/*
 * Connects a Bluetooth reader to form screens. Readings that arrive on bluetoothHandler are
 * reduced to alphanumerics and routed in this order: to the search box of a Formulario, to the
 * focused TextView of any Activity, or to the listener. Connection changes call toggleIcon, which
 * shows the on or off menu item to match isDeviceConnected, or hides both when there is no
 * context, for the "ia" project, or on service-type forms. handlerBtRecover receives reconnection
 * results and updates state and icons from the first character of their code. The menu items are
 * static, so every instance shares whichever items setMenuItens installed last.
 */
package com.belreza.rcampo2.lib.formulario.bluetooth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Const;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.hardware.bluetooth.BluetoothConnect;
import com.belreza.rcampo2.lib.formulario.FormularioServicos;
import com.belreza.rcampo2.lib.util.PermissionsManager;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.log.Logger;

import java.util.Arrays;

public class FormularioBluetooth extends BluetoothConnect {

    private Context context;
    /**
     * True while a reading is being delivered to a field; it is set just before routing and reset
     * again on each return path of the read branch.
     */
    public boolean onTexting = false;

    /**
     * Static, so these are shared across all instances; setMenuItens makes btOff start a
     * connection and btOn disconnect.
     */
    public static MenuItem btOff;
    public static MenuItem btOn;
    /**
     * RECONECTAR AUTOMATICAMENTE
     */
    public final Handler handlerBtRecover = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            String[] confLevels = new String[]{"0", "1", "2"};
            // Only the first character of the code matters; for example a code starting with "1"
            // marks the device connected, refreshes the icons and, if toasts are enabled, names
            // the recovered device.
            String messageRecover = msg.getData().getString("code");

            // Codes whose first character is not 0, 1 or 2 are ignored; the empty check keeps
            // substring from running on an empty code.
            if (!messageRecover.equals(null) && !messageRecover.equals("") && Arrays.asList(confLevels)
                    .contains(messageRecover.substring(0, 1))) {
                switch (messageRecover.substring(0, 1)) {
                    case "0": {
                        // setDeviceConnectionOff is overridden below and already calls toggleIcon,
                        // so on code 0 the icon refresh runs twice. Code 2 only refreshes the
                        // icons and leaves the state unchanged.
                        setDeviceConnectionOff();
                        toggleIcon();
                        break;
                    }
                    case "1": {
                        setDeviceConnectionOn();
                        toggleIcon();
                        if (isDeviceConnected() && showToastMessage == true) {
                            Toast.makeText(context, context.getString(R.string.ligacao_bluetooth_recuperada_ao_equipamento, CONNECTED_DEVICE_NAME), Toast.LENGTH_LONG).show();
                        }
                        break;
                    }
                    case "2": {
                        toggleIcon();
                        break;
                    }
                }
            }
        }
    };

    /**
     * Stores the context and builds the read handler; initialize also leaves the listener null.
     */
    public FormularioBluetooth(Context context) {
        this.context = context;
        initialize();
    }

    /**
     * Rebinds to another context. initialize clears any listener, so setListener has to be called
     * again after with.
     */
    public FormularioBluetooth with(Context context) {
        this.context = context;
        initialize();
        return this;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The listener is cleared on every call, but bluetoothHandler is created only when none
     * exists. The handler reads the context field when each message arrives, so a later with takes
     * effect without rebuilding it.
     */
    public FormularioBluetooth initialize() {

        this.listener = null;

        if (this.context != null && bluetoothHandler == null) {
            bluetoothHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // msg.obj carries the reading. A null obj leaves data empty; empty data skips
                    // the "0" branch and is then dropped by the isEmpty check.
                    String data = "";

                    if (msg.obj != null) {
                        data = String.valueOf(msg.obj);
                    }

                    if (context == null) {
                        hideIcons();
                        return;
                    }

                    if (User.instance(context).isProject("ia")) {
                        hideIcons();
                        return;
                    }

                    // A payload of exactly "0" means the link went down. After the toast, only a
                    // lost connection, not one switched off, starts tryReconnectDevice, whose
                    // results arrive on handlerBtRecover.
                    if (data.equals("0")) {
                        setDeviceConnectionLost();

                        if (isDeviceConnectionLost() && showToastMessage() && context != null) {
                            Toast.makeText(context, R.string.bt_ligacao_perdida, Toast.LENGTH_SHORT).show();
                        } else if (isDeviceOff() && showToastMessage() && context != null) {
                            Toast.makeText(context, R.string.bt_terminado, Toast.LENGTH_SHORT).show();
                        }

                        if (isDeviceConnectionLost()) {
                            tryReconnectDevice(handlerBtRecover);
                        }
                    } else {
                        // Removes "]", whitespace, "[R" and "|"; for example "[R 982 000|]"
                        // becomes "982000" before TextUtil.regex narrows it to an alphanumeric
                        // run.
                        data = data.replaceAll("]|\\s+|\\[R|\\|", "");
                        data = TextUtil.regex(data, "[0-9a-zA-Z]+");

                        if (data != null && !data.isEmpty()) {
                            Log.v("FormularioBluetooth", "data: " + data);

                            onTexting = true;

                            // In a Formulario, a reading made while the search box has focus goes
                            // to formularioPesquisa.handle, except on service-type forms, where it
                            // is dropped. Any other focused field falls through to the Activity
                            // path below.
                            if (context instanceof Formulario) {
                                Formulario formulario = (Formulario) context;
                                View campo = formulario.getCurrentFocus();

                                if (campo == null) {
                                    onTexting = false;
                                    return;
                                }

                                if (campo.getId() == formulario.formularioAnimal.textViewPesquisa.getId() && formulario.formularioServicos.isTipoServicos()) {
                                    onTexting = false;
                                    return;
                                }

                                if (campo.getId() == formulario.formularioAnimal.textViewPesquisa.getId() && !formulario.formularioServicos.isTipoServicos()) {
                                    Toast.makeText(context, data, Toast.LENGTH_SHORT).show();
                                    formulario.formularioPesquisa.handle(data);
                                    onTexting = false;
                                    return;
                                }
                            }

                            // The reading replaces the text of any focused TextView and the cursor
                            // moves to its end. getText may not return an Editable, so the cast
                            // sits in a try and a failure is ignored.
                            if (context instanceof Activity) {
                                Activity activity = (Activity) context;

                                View campo = activity.getCurrentFocus();

                                if (campo == null) {
                                    onTexting = false;
                                    return;
                                }

                                if (campo instanceof TextView) {
                                    Toast.makeText(context, data, Toast.LENGTH_SHORT).show();
                                    final TextView view = (TextView) campo;
                                    view.setText(data);

                                    try {
                                        Editable editable = (Editable) view.getText();
                                        Selection.setSelection(editable, editable.length());
                                    } catch (Exception e) {
                                    }

                                    onTexting = false;
                                    return;
                                }
                            }

                            // The listener receives the reading only when no focused TextView took
                            // it.
                            if (listener != null) {
                                listener.onRead(data);
                                onTexting = false;
                            } else
                                onTexting = false;
                        }
                    }
                }
            };
        }

        return this;
    }

    /**
     * Adds an icon refresh after the base class stops retrying.
     */
    @Override
    public void stopRetryConnection() {
        super.stopRetryConnection();
        toggleIcon();
    }

    /**
     * Stops any running retry before a new connection attempt is opened.
     */
    public FormularioBluetooth requestConnection() {
        stopRetryConnection();
        tryConnection();
        return this;
    }

    @Override
    public Boolean setDeviceConnectionOff() {
        Boolean result = super.setDeviceConnectionOff();
        toggleIcon();
        return result;
    }

    public FormularioBluetooth disconnect() {
        setDeviceConnectionOff();
        return this;
    }

    /**
     * Starts the BluetoothConnect activity for a result with request code 1. Only an Activity
     * context can do this; any other context does nothing, and failures are only logged.
     */
    public FormularioBluetooth tryConnection() {
        try {
            if (this.context instanceof Activity) {
                Intent intent = new Intent(context, BluetoothConnect.class);
                ((Activity) context).startActivityForResult(intent, 1);
            }
        } catch (Exception e) {
            Logger.me(getClass(), "tryConnection", e);
        }

        return this;
    }

    public boolean showToastMessage() {
        return showToastMessage;
    }

    /**
     * Both items start hidden, and toggleIcon then shows the right one. Tapping btOff asks for
     * Bluetooth permission and connects only if it is granted; tapping btOn disconnects. The click
     * handlers return false, so the click is not marked as consumed.
     */
    public FormularioBluetooth setMenuItens(final MenuItem btOnItem, final MenuItem btOffItem) {
        btOn = btOnItem;
        btOff = btOffItem;

        if (btOff != null) {
            btOff.setVisible(false);
            btOff.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    if (context == null)
                        return false;

                    PermissionsManager.request(context, Const.REQUEST_PERMISSIONS.BLUETOOTH, new PermissionsManager.Listener() {
                        @Override
                        public void onGranted() {
                            requestConnection();
                        }

                        @Override
                        public void onDenied() {
                            Toast.makeText(context, R.string.permission_bluetooth_denied, Toast.LENGTH_SHORT).show();
                        }
                    });
                    return false;
                }
            });
        }

        if (btOn != null) {
            btOn.setVisible(false);
            btOn.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    disconnect();
                    return false;
                }
            });
        }

        toggleIcon();
        return this;
    }

    /**
     * Returns whatever showIcons or hideIcons reports.
     */
    public boolean setVisibility(boolean visivel) {
        if (visivel)
            return showIcons();
        else
            return hideIcons();
    }

    public boolean showIcons() {
        return toggleIcon();
    }

    /**
     * Despite its name this does not flip the icons: it shows btOn when connected and btOff
     * otherwise. It returns false when the icons were forced hidden (no context, project "ia", or
     * a service-type Formulario) and true otherwise.
     */
    public boolean toggleIcon() {
        if (this.context == null) {
            hideIcons();
            return false;
        }

        if (User.instance(this.context).isProject("ia")) {
            hideIcons();
            return false;
        }

        if (this.context instanceof Formulario) {
            Formulario formulario = ((Formulario) this.context);

            if (formulario.formularioServicos != null && formulario.formularioServicos.isTipoServicos()) {
                hideIcons();
                return false;
            }
        }

        boolean visivel = isDeviceConnected();

        if (btOn != null)
            btOn.setVisible(visivel);

        if (btOff != null)
            btOff.setVisible(!visivel);

        return true;
    }

    /**
     * The result is true when at least one item exists, not when anything is visible.
     */
    public boolean hideIcons() {
        boolean isVisible = false;

        if (btOff != null)
            btOff.setVisible(false);

        if (btOn != null)
            btOn.setVisible(false);

        if (btOff != null || btOn != null)
            isVisible = true;

        return isVisible;
    }
}
