/*
 * Configuration fragment for a weighing scale: the user picks one paired Bluetooth device from a
 * checkbox list and a scale model from a spinner, and each choice is stored through Device
 * setters. onCreateView captures the views, onViewCreated fills the list and spinner, and onResume
 * restores the stored device and model into them. A Test menu action starts ScaleManager inside a
 * dialog. The dialog shows live weights until a positive, stable reading arrives, and the scale
 * manager is stopped when the dialog closes.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.devicesManager.DevicesManager;
import com.belreza.rcampo2.hardware.weightScales.ScaleManager;

import java.util.ArrayList;
import java.util.List;

public class Balanca extends Device {

    private LinearLayout listViewDevices;
    private Spinner spinnerModel;
    private BluetoothList bluetoothList;

    /**
     * Spinner entries. Index 0 is an empty entry meaning no model, and the selected position is
     * passed to setModel together with the name.
     */
    private List<String> modelList = new ArrayList<>();

    public Balanca(Context context) {
        super(context, "balanca");
    }

    /**
     * Used when the owner is DevicesManager. devicesManager is needed for the title in onResume
     * and for the back navigation in the no-devices dialog.
     */
    public Balanca(DevicesManager devicesManager) {
        this((Context) devicesManager);
        this.devicesManager = devicesManager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.balanca, container, false);

        listViewDevices = (LinearLayout) view.findViewById(R.id.select_device);

        spinnerModel = (Spinner) view.findViewById(R.id.select_model);

        // Lets the fragment add the scale menu, whose test item onOptionsItemSelected handles.
        setHasOptionsMenu(true);

        return view;
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.balanca, menu);
    }

    private ProgressBar progressDialogProgressBar;
    private TextView progressDialogTextView;
    private View progressDialogView;
    private AlertDialog alertDialog;

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.testar) {

            // A test needs a stored device address; otherwise only a toast asks the user to pick a
            // device.
            if (!hasAddress())
                Toast.makeText(getContext(), R.string.escolha_um_dispositivo, Toast.LENGTH_LONG).show();
            else {
                progressDialogView = LayoutInflater.from(getContext()).inflate(R.layout.scale_manager_test, null);
                progressDialogProgressBar = (ProgressBar) progressDialogView.findViewById(R.id.loading);

                progressDialogTextView = (TextView) progressDialogView.findViewById(R.id.weight);
                progressDialogTextView.setBackgroundDrawable(null);
                progressDialogTextView.setText("");

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                alertDialogBuilder.setTitle(R.string.balanca);
                alertDialogBuilder.setView(progressDialogView);

                final ScaleManager scaleManager = ScaleManager.Instance(getContext());
                // Reading starts as soon as the dialog is built, before it is shown. Only the
                // dismiss listener below stops it.
                scaleManager.start(new ScaleManager.Listener() {
                    // Remembers whether the last reading ended the session. onStop uses it to mark
                    // the result only after a stable positive weight, not when reading stops for
                    // any other reason.
                    boolean confirm;

                    @Override
                    public void onStart(ScaleManager scaleManager) {
                        progressDialogProgressBar.setVisibility(View.VISIBLE);
                        progressDialogTextView.setBackgroundDrawable(null);
                        progressDialogTextView.setText("");
                    }

                    @Override
                    public void onReceive(ScaleManager scaleManager, float weight, boolean unstable) {
                        progressDialogTextView.setText(String.valueOf(weight));
                    }

                    @Override
                    public boolean shouldStop(ScaleManager scaleManager, float weight, boolean unstable) {
                        // Example: a weight of 12.5 with unstable false stops reading and sets
                        // confirm. A weight of 0, or any unstable weight, keeps reading and clears
                        // confirm.
                        confirm = weight > 0 && !unstable;
                        return confirm;
                    }

                    @Override
                    public void onStop(ScaleManager scaleManager) {

                        // On a confirmed reading the weight gets the highlighted field background
                        // and the progress bar is hidden; otherwise the display is left as it was.
                        if (confirm) {
                            progressDialogTextView.setBackgroundDrawable(getResources()
                                    .getDrawable(R.drawable.formulario_campo_weight));
                            progressDialogProgressBar.setVisibility(View.INVISIBLE);
                        }

                    }
                });

                alertDialogBuilder.setPositiveButton(R.string.fechar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                // Dismissing the dialog in any way, by button or by back, stops the scale manager
                // started above.
                alertDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        scaleManager.stop();
                    }
                });

                // The neutral button is registered with a null listener and wired in onShow
                // instead. That way pressing it sends a request without closing the dialog, which
                // a listener set on the builder would do.
                if (scaleManager.allowUserRequest())
                    alertDialogBuilder.setNeutralButton(getContext().getString(R.string.pedir), null);

                alertDialog = alertDialogBuilder.create();

                if (scaleManager.allowUserRequest()) {
                    // set neutral button listener
                    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {

                            // getButton returns the button only once the dialog has been shown,
                            // which is why this runs in the OnShowListener.
                            final Button neutralButton = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                            if (neutralButton != null)
                                neutralButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        scaleManager.request();
                                    }
                                });
                            if (neutralButton != null)
                                neutralButton.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.icons8_industrial_scales, 0, 0, 0);
                            else if (neutralButton != null)
                                neutralButton.setCompoundDrawables(getResources().getDrawable(R.drawable.icons8_industrial_scales), null, null, null);
                        }
                    });
                }
                alertDialog.show();

            }

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        with(getContext(), "balanca");

        // Each checkbox choice is stored at once as this scale's device, and clearing the choice
        // stores null.
        bluetoothList = new BluetoothList(getContext(), listViewDevices) {
            @Override
            public void onCheck(BluetoothDevice bluetoothDevice) {
                setBluetoothDevice(bluetoothDevice);
            }
        };

            modelList.clear();
            modelList.add("");
            modelList.add("Iconix FX15");
            modelList.add("Iconix FX41");
            modelList.add("Tru-Test EziWeigh 6/7");
            modelList.add("Pestronix PLIDp");

            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, modelList);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerModel.setAdapter(dataAdapter);

            spinnerModel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Position 0, the empty entry, stores an empty model name.
                    setModel(position, modelList.get(position));
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    setModel("");
                }
            });

        // With no paired devices there is nothing to choose. A non-cancelable dialog sends the
        // user back through devicesManager.onBackPressed, which closes this fragment.
        if (bluetoothList.size() <= 0) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
            alertDialog.setCancelable(false);
            alertDialog.setTitle(R.string.bluetooth);
            alertDialog.setMessage(R.string.nao_existem_ligacoes_bluetooth);
            alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    devicesManager.onBackPressed();
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        devicesManager.setTitle(R.string.balanca);

        // Reloads the stored device and selects it in the list; a null or unlisted device clears
        // every checkbox.
        bluetoothDevice = getBluetoothDevice();
        bluetoothList.select(bluetoothDevice);

        String model = getModel();
        int pos = -1;
        // Maps the stored name back to a spinner position. An empty or unknown name gives -1 and
        // selects the empty entry 0, while "Iconix FX41" gives 2.
        if (!model.isEmpty()) pos = modelList.indexOf(model);
        spinnerModel.setSelection(pos > 0 ? pos : 0);
    }

    public int getIcon() {
        return R.drawable.icons8_industrial_scales;
    }

    public int getTitle() {
        return R.string.balanca;
    }
}
