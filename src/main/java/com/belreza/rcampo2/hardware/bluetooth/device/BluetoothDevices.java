/*
 * Lets the user pick a paired Bluetooth device and returns that device's name and address to the
 * calling activity. onStart checks for an adapter and either loads the list or shows a blocking
 * dialog that ends the screen with RESULT_CANCELED. discoverDevices shows a spinner; once it is
 * visible, the list adapter is emptied and refilled from the adapter's bonded devices, then the
 * spinner is closed. A tap on a row sets RESULT_OK with the device's "name" and "address" extras
 * and finishes. The up arrow and the cancel menu item finish with RESULT_CANCELED.
 */
package com.belreza.rcampo2.hardware.bluetooth.device;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.lib.util.UIUtil;

import java.util.Set;

public class BluetoothDevices extends AppCompatActivity {

  /**
   * Holds the BluetoothDevice rows shown in the list; it is refilled on each scan, and the click
   * handler relies on every item being a BluetoothDevice.
   */
  private BluetoothDevicesListAdapter mDeviceListAdapter = null;
  /**
   * The spinner for the current scan, kept so the next scan and the end of the scan can dismiss
   * it.
   */
  private ProgressDialog              progressDialog     = null;

  //****************************************************************************************************************************************************************
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The theme is set before super.onCreate so that it applies to the layout inflated next.
    setTheme(R.style.RCampo_SplashWithActionBar);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.bluetooth_layout);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    this.mDeviceListAdapter = new BluetoothDevicesListAdapter(this);

    ListView listView = findViewById(R.id.list_paired_devices);

    listView.setAdapter(this.mDeviceListAdapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cast holds because discoverDevices only adds BluetoothDevice objects to the adapter.
        BluetoothDevice device = (BluetoothDevice) (((ListView) parent).getItemAtPosition(position));

        // The caller reads the chosen device from the "name" and "address" extras when the result
        // is RESULT_OK.
        Intent data = new Intent();
        data.putExtra("name", device.getName());
        data.putExtra("address", device.getAddress());

        setResult(Activity.RESULT_OK, data);

        BluetoothDevices.this.finish();
      }
    });

    Button buttonScanDevices = findViewById(R.id.button_scan_devices);
    buttonScanDevices.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        BluetoothDevices.this.discoverDevices();
      }
    });
  }

  //****************************************************************************************************************************************************************
  @Override
  public void onStart() {
    super.onStart();
    // hasSupport is true only when a default Bluetooth adapter exists, so every visit to this
    // screen with Bluetooth present rescans.
    if (BluetoothUtil.hasSupport()) {
      discoverDevices();
    } else {
      AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
      alertDialog.setTitle(R.string.bluetooth);
      alertDialog.setMessage(R.string.bluetooth_not_supported);
      // Not cancelable, so the only way out is the button, which ensures the caller receives
      // RESULT_CANCELED.
      alertDialog.setCancelable(false);
      alertDialog.setPositiveButton(R.string.fechar, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          setResult(Activity.RESULT_CANCELED);
          BluetoothDevices.this.finish();
        }
      });
      alertDialog.show();
    }
  }

  //****************************************************************************************************************************************************************
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The up arrow and the cancel item both end with RESULT_CANCELED; any other item only reaches
    // super.
    if (item != null) switch (item.getItemId()) {
      case android.R.id.home:
      case R.id.cancelar:
        setResult(Activity.RESULT_CANCELED);
        finish();
        break;
    }

    return super.onOptionsItemSelected(item);
  }

  // Menu
  //****************************************************************************************************************************************************************
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.ia_pre_impressao, menu);
    return super.onCreateOptionsMenu(menu);
  }

  //****************************************************************************************************************************************************************
  private void discoverDevices() {
    // Closes any spinner left by an earlier scan, because onStart and the scan button can each
    // start one.
    UIUtil.dismiss(progressDialog);

    progressDialog = new ProgressDialog(this);
    progressDialog.setTitle(R.string.bluetooth);
    progressDialog.setMessage(getText(R.string.scanning_devices));
    progressDialog.setIndeterminate(true);
    progressDialog.setCancelable(true);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    // Cancelling only closes the spinner; the list keeps whatever was loaded.
    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
      }
    });
    // Loading begins only after the spinner is on screen.
    progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialog) {
        new Thread("discoverBluetoothDevices") {
          @Override
          public void run() {
            // Emptied first so that a rescan replaces the rows instead of appending duplicates.
            BluetoothDevices.this.mDeviceListAdapter.clear();

            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter != null) {
              Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
              // Lists bonded devices only, with no radio discovery; an empty set shows a "no
              // devices" toast and leaves the list empty.
              if (pairedDevices.size() > 0) for (BluetoothDevice device : pairedDevices) {
                BluetoothDevices.this.mDeviceListAdapter.add(device);
              }
              else {
                Toast.makeText(BluetoothDevices.this, R.string.nao_foram_encontrados_dispositivos, Toast.LENGTH_SHORT).show();
              }

            } else {
              Toast.makeText(BluetoothDevices.this, R.string.bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            }

            // Closes the spinner once the list is filled or a toast has been shown.
            UIUtil.dismiss(progressDialog);
          }
        }.run();
      }
    });

    progressDialog.show();
  }
}
