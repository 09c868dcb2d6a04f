/*
 * Chip-reader settings screen built on Device and stored under the "leitor-de-chips" tag, where
 * the user picks the paired Bluetooth reader. The reader connection itself is the
 * FormularioBluetooth object obtained from Shared, so choosing a different device disconnects it.
 * A menu action tests the reader: it shows a dialog, opens the connection once the dialog is
 * visible and writes each read chip value into it. On dismissal it disconnects and detaches its
 * listener. onViewCreated builds the device list and leaves the screen when that list is empty,
 * and onResume marks the stored device in it.
 */
package com.belreza.rcampo2.activities.devicesManager.devices;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Shared;
import com.belreza.rcampo2.activities.devicesManager.DevicesManager;
import com.belreza.rcampo2.hardware.bluetooth.BluetoothConnect;
import com.belreza.rcampo2.lib.formulario.bluetooth.FormularioBluetooth;
import com.belreza.rcampo2.lib.util.UIUtil;

public class LeitorDeChips extends Device {
    /**
     * This field hides the protected one inherited from Device. The constructor sets this one, and
     * onViewCreated and onResume read it.
     */
    public DevicesManager devicesManager;
    private LinearLayout listViewDevices;
    private BluetoothList bluetoothList;
    private AlertDialog alertDialog;
    private TextView progressDialogTextView;
    private ProgressBar progressDialogProgressBar;
    private View progressDialogView;

    public LeitorDeChips(DevicesManager devicesManager) {
        this((Context)devicesManager);
        this.devicesManager = devicesManager;
    }

    public LeitorDeChips(Context context) {
        super(context, "leitor-de-chips");
    }

    @Override
    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        super.setBluetoothDevice(bluetoothDevice);
        FormularioBluetooth formularioBluetooth = Shared.with(context).getFormularioBluetooth();
        String address = formularioBluetooth.getAddress();
        String newAddress = (bluetoothDevice != null ? bluetoothDevice.getAddress() : "");
        // The comparison ignores case. Only a different device drops the open connection, so
        // picking the same reader again keeps it.
        if (!address.equalsIgnoreCase(newAddress)) formularioBluetooth.disconnect();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.leitor_de_chips, container, false);

        listViewDevices = root.findViewById(R.id.select_device);

        // Without this call the fragment's menu, and so the test action, is not added.
        setHasOptionsMenu(true);

        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.leitor_de_chips, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.testar) {
            if (!hasAddress()) {
                String message = getString(R.string.escolha_um_dispositivo);
                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            } else {
                // The shared instance is rebound to this fragment's context before use.
                FormularioBluetooth formularioBluetooth = Shared.with(getContext()).getFormularioBluetooth().with(getContext());
                formularioBluetooth.setListener(new BluetoothConnect.Listener() {
                    @Override
                    public void onRead(String chipValue) {
                        // The listener is set before the dialog view is inflated, hence the null
                        // check.
                        if (progressDialogTextView != null) {
                            progressDialogTextView.setText(chipValue);
                        }
                    }

                    @Override
                    public void onFail() {
                        // A failed connection closes the dialog, which also runs the dismiss
                        // cleanup below.
                        UIUtil.dismiss(alertDialog);
                    }
                });

                progressDialogView = LayoutInflater.from(getContext()).inflate(R.layout.leitor_de_chips_test, null);
                progressDialogProgressBar = progressDialogView.findViewById(R.id.loading);
                progressDialogTextView = progressDialogView.findViewById(R.id.text);
                progressDialogTextView.setText("");

                AlertDialog.Builder ad = new AlertDialog.Builder(getContext());
                ad.setTitle(R.string.leitor_de_identificacao);
                ad.setView(progressDialogView);
                ad.setPositiveButton(R.string.fechar, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                // Any dismissal, by button or otherwise, ends the connection and removes the
                // listener so later reads do not touch this dialog's views.
                ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        formularioBluetooth.disconnect();
                        formularioBluetooth.setListener(null);
                    }
                });
                // The dialog is kept in a field so the onFail callback can close it.
                alertDialog = ad.create();
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        progressDialogTextView.requestFocus();
                        // Connecting only after the dialog is shown means onRead and onFail have a
                        // dialog to update.
                        formularioBluetooth.requestConnection();
                    }
                });
                alertDialog.show();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Rebinding reloads the stored device from the session.
        with(getContext(), "leitor-de-chips");

        bluetoothList = new BluetoothList(getContext(), listViewDevices) {
            @Override
            public void onCheck(BluetoothDevice bluetoothDevice) {
                setBluetoothDevice(bluetoothDevice);
            }
        };

        // With no entries in the list, the dialog cannot be cancelled and its only exit is the
        // manager's back action.
        if (bluetoothList.size() <= 0) {
            AlertDialog.Builder ad = new AlertDialog.Builder(getContext());
            ad.setCancelable(false);
            ad.setTitle(R.string.bluetooth);
            ad.setMessage(R.string.nao_existem_ligacoes_bluetooth);
            ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    devicesManager.onBackPressed();
                    dialogInterface.dismiss();
                }
            });
            ad.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        this.devicesManager.setTitle(R.string.leitor_de_identificacao);
        // Refreshes the cached device from the store so the list marks the saved choice.
        bluetoothDevice = getBluetoothDevice();
        bluetoothList.select(bluetoothDevice);
    }

    @Override
    public int getIcon() {
        return R.drawable.icons8_rfid_signal;
    }

    @Override
    public int getTitle() {
        return R.string.leitor_de_identificacao_electronica;
    }
}
