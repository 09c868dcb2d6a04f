/*
 * Printer settings screen built on Device and stored under the "impressora" tag. The user picks a
 * paired Bluetooth printer, a model, a character set and left and right margins, and each widget
 * callback writes its value straight into the stored configuration. with fills the fixed model and
 * charset lists, onCreateView finds the widgets, onViewCreated rebinds the stored data and wires
 * the widget wrappers, and onResume pushes stored values back into them, so onViewCreated must run
 * before onResume. Choosing a device whose name is a known model selects and locks that model. A
 * menu action prints a test page and reports the outcome in a dialog.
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
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.devicesManager.DevicesManager;
import com.belreza.rcampo2.hardware.printers.definitions.CharacterCode;
import com.belreza.rcampo2.hardware.printers.definitions.StyleFontSize;
import com.belreza.rcampo2.hardware.printers.definitions.StyleFontWeight;
import com.belreza.rcampo2.hardware.printers.definitions.StyleUnderline;
import com.belreza.rcampo2.hardware.printers.models.TextDocument;
import com.belreza.rcampo2.hardware.printers.util.PrinterJob;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;
import com.belreza.rcampo2.lib.util.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class Impressora extends Device {

    /**
     * Index 0 drives the left margin and index 1 the right; onResume reads them by these
     * positions.
     */
    private List<MarginView> marginViews;
    /**
     * Position 0 is the custom entry; the positions of the other entries are what gets stored as
     * modelType.
     */
    private List<String> modelList;
    private List<String> charsetList;
    private LinearLayout listViewMargins;
    private SpinnerView spinnerViewModel;
    private SpinnerView spinnerViewCharset;
    private LinearLayout listViewDevices;
    private BluetoothList bluetoothList;
    private Spinner spinnerModel;
    private Spinner spinnerCharset;
    private LinearLayout custom;

    /**
     * The manager is passed on as the Context, so it must be one; it is also kept for the screen
     * title and back navigation.
     */
    public Impressora(DevicesManager devicesManager) {
        this((Context)devicesManager);
        this.devicesManager = devicesManager;
    }

    public Impressora(Context context) {
        super(context, "impressora");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.impressora, container, false);

        listViewDevices = root.findViewById(R.id.select_device);
        spinnerModel = root.findViewById(R.id.select_model);
        custom = root.findViewById(R.id.custom);
        spinnerCharset = root.findViewById(R.id.select_charset);
        listViewMargins = root.findViewById(R.id.margins);

        // Without this call the fragment's menu, and so the test action, is not added.
        setHasOptionsMenu(true);

        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.impressora, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.testar) {
            // Without a stored address only a toast is shown and no print job starts.
            if (!hasAddress()) {
                // Fragment's getString(int) reads a resource here, unlike Device's
                // getString(String), which reads the configuration.
                String message = getString(R.string.escolha_um_dispositivo);
                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            } else {
                // prepare builds the test page from the entity, tax number, user name, a rule, a
                // demonstration line and the current date and time. It returns true once finished,
                // and false after logging when any step throws.
                new PrinterJob(getActivity()) {
                    @Override
                    public boolean prepare() {
                        try {
                            User user = User.instance(activity);
                            TextDocument doc = printer.createTextDocument();
                            doc.newLine();
                            doc.style(StyleFontSize.FONT_A, StyleFontWeight.BOLD, StyleUnderline.NONE);
                            doc.text(user.getSessionEntidade());
                            doc.newLine();
                            doc.text(activity.getString(R.string.nif_simples)+" "+user.optEntidadeNIF());
                            doc.newLine();
                            doc.text(activity.getString(R.string.utilizador)+" "+user.optNome());
                            doc.newLine();
                            doc.newLine();
                            doc.style(StyleFontSize.FONT_B, StyleFontWeight.NORMAL, StyleUnderline.UNDERLINE_2);
                            doc.horizontalLine();
                            doc.style(StyleFontSize.FONT_A, StyleFontWeight.NORMAL, StyleUnderline.NONE);
                            doc.text(activity.getString(R.string.este_documento_demonstra_a_capacidade));
                            doc.newLine();
                            doc.newLine();
                            doc.text(activity.getString(R.string.processado_por_rcampo)+" "+DateTimeLocal.instance().str().dateTimeShort());
                            doc.newLine();
                            doc.finish();
                            return true;
                        } catch (Exception e) {
                            Logger.me(Impressora.class, "prepare", e);
                        }
                        return false;
                    }
                }.start(1, new PrinterJob.Listener() {
                    // Error display and custom texts are turned off here, so the dialog in
                    // onFinish is the feedback given for the outcome.
                    @Override
                    public boolean shouldShowError() {
                        return false;
                    }

                    @Override
                    public String getMessage(int code, int status) {
                        return null;
                    }

                    @Override
                    public String getTitle(int code, int status) {
                        return null;
                    }

                    @Override
                    public void onFinish(boolean ok) {
                        AlertDialog.Builder ad = new AlertDialog.Builder(getContext());
                        ad.setTitle(R.string.impressora);
                        if (ok) {
                            String message = getString(R.string.verifique_o_documento_enviado_para_a_impressora);
                            ad.setMessage(message);
                        } else {
                            // The failure text embeds the name of the cached Bluetooth device,
                            // which is empty when there is none.
                            String message = getString(R.string.nao_foi_possivel_ligar_a_impressora_equipamento, getName());
                            ad.setMessage(message);
                        }
                        ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                        ad.show();
                    }
                });
            }
        }
        // The parent result is returned whether or not the test item was handled.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        super.setBluetoothDevice(bluetoothDevice);
        // Worked example: a device named " dpu-s445 " becomes "DPU-S445", maps to "Seiko
        // DPU-S445", and gets position 1 in modelList.
        String model = (bluetoothDevice != null && bluetoothDevice.getName() != null ? bluetoothDevice.getName().trim().toUpperCase() : "");
        // Names matching this pattern are all treated as the AB-342M model before the lookup.
        if (TextUtil.matches(model, "A*B*-*342")) model = "AB-342M";
        switch (model) {
            case "DPU-S445": model = "Seiko DPU-S445"; break;
            case "AB-330M": model = "Sitten AB-330M"; break;
            case "AB-342M": model = "Zonerich AB-342M"; break;
            // Unknown names end up empty, which gives position -1 below.
            default: model = ""; break;
        }
        // Position 0 is the custom entry, so only a recognized model, at position 1 or above, is
        // applied.
        int position = (!model.isEmpty() ? modelList.indexOf(model) : -1);
        // Before the view exists the model is stored directly. Once the spinner exists, a
        // recognized model is selected and locked there, and an unrecognized device unlocks it for
        // a manual choice.
        if (spinnerModel == null && position > 0) {
            setModel(position, model);
        } else if (spinnerModel != null && position > 0) {
            spinnerModel.setSelection(position);
            spinnerModel.setEnabled(false);
        } else if (spinnerModel != null && position <= 0) {
            spinnerModel.setEnabled(true);
        }
    }

    @Override
    public void with(Context context, String session) {
        super.with(context, session);
        // The lists are built once, and these null checks keep later calls from onViewCreated from
        // adding duplicate entries. The first call comes from Device's constructor.
        if (modelList == null) {
            modelList = new ArrayList<>();
            modelList.add(context.getString(R.string.personalizado));
            modelList.add("Seiko DPU-S445");
            modelList.add("Sitten AB-330M");
            modelList.add("Zonerich AB-342M");
        }
        if (charsetList == null) {
            charsetList = new ArrayList<>();
            charsetList.add(CharacterCode.CP1252.codeName);
            charsetList.add(CharacterCode.IBM437.codeName);
            charsetList.add(CharacterCode.IBM858.codeName);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Rebinding reloads the configuration and device from the session, which may have changed
        // since construction.
        with(getContext(), "impressora");
        // Spinner indexes up to this one show the custom panel, so it appears only for the custom
        // entry.
        int indexDefault = 0;

        bluetoothList = new BluetoothList(getContext(), listViewDevices) {
            @Override
            public void onCheck(BluetoothDevice bluetoothDevice) {
                setBluetoothDevice(bluetoothDevice);
            }
        };
        spinnerViewModel = new SpinnerView(spinnerModel, modelList) {
            @Override
            public void onSelect(int index, String value) {
                // The spinner index is saved as modelType, which getCharacterCode compares with 0.
                setModel(index, value);
                custom.setVisibility(index <= indexDefault ? View.VISIBLE : View.GONE);
            }
        };
        spinnerViewCharset = new SpinnerView(spinnerCharset, charsetList) {
            @Override
            public void onSelect(int index, String value) {
                setCharset(value);
            }
        };

        marginViews = new ArrayList<>();
        // Both margin pickers take the same range from integer resources.
        marginViews.add(new MarginView(listViewMargins, getContext().getResources().getInteger(R.integer.printer_margin_min), getContext().getResources().getInteger(R.integer.printer_margin_max), R.string.esquerda, R.string.margem_esquerda) {
            @Override
            public void onValue(int value) {
                setMarginLeft(value);
            }
        });
        marginViews.add(new MarginView(listViewMargins, getContext().getResources().getInteger(R.integer.printer_margin_min), getContext().getResources().getInteger(R.integer.printer_margin_max), R.string.direita, R.string.margem_direita) {
            @Override
            public void onValue(int value) {
                setMarginRight(value);
            }
        });

        // With no entries in the Bluetooth list, a dialog that cannot be cancelled is shown, and
        // its button leaves the screen through the manager.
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

    public String getCharset() {
        return getString("charset");
    }

    public void setCharset(String charset) {
        putString("charset", charset);
    }

    /**
     * Returns null unless the custom model, type 0, is stored; only then does the saved charset
     * name pick a CharacterCode.
     */
    public CharacterCode getCharacterCode() {
        if (getModelType() != 0) return null;
        String charset = getCharset();
        return CharacterCode.instance(charset);
    }

    public int getMarginLeft() {
        // A missing margin reads as 0.
        return getInt("margin-left");
    }

    public void setMarginLeft(int value) {
        putInt("margin-left", value);
    }

    public int getMarginRight() {
        return getInt("margin-right");
    }

    public void setMarginRight(int value) {
        putInt("margin-right", value);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.devicesManager.setTitle(R.string.impressora);
        // Refreshes the cached device from the store so the list marks the saved choice.
        bluetoothDevice = getBluetoothDevice();
        bluetoothList.select(bluetoothDevice);
        spinnerViewModel.select(getModel());
        spinnerViewCharset.select(getCharset());
        marginViews.get(0).setValue(getMarginLeft());
        marginViews.get(1).setValue(getMarginRight());
    }

    @Override
    public int getIcon() {
        return R.drawable.icons8_receipt_green;
    }

    @Override
    public int getTitle() {
        return R.string.impressora;
    }
}
