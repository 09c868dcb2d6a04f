/*
 * Hosts the device configuration screen: a list of device types, each of which opens its own
 * configuration fragment in the R.id.device container through FragmentsManager. Setup runs only
 * when a Bluetooth adapter exists and the Bluetooth permission is granted. The list, the adapter
 * and any preselected device are all built in the onGranted callback. Back navigation first closes
 * an open device fragment, refreshes its row and sets RESULT_OK, and leaves the activity only when
 * no fragment was closed.
 */
package com.belreza.rcampo2.activities.devicesManager;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Const;
import com.belreza.rcampo2.account.SessionManager;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.animal.FragmentsManager;
import com.belreza.rcampo2.activities.devicesManager.devices.Balanca;
import com.belreza.rcampo2.activities.devicesManager.devices.Device;
import com.belreza.rcampo2.activities.devicesManager.devices.Impressora;
import com.belreza.rcampo2.activities.devicesManager.devices.LeitorDeChips;
import com.belreza.rcampo2.activities.devicesManager.devices.LeitorRFID;
import com.belreza.rcampo2.hardware.lfrfid.RFID;
import com.belreza.rcampo2.lib.permissions.Permissions;

import java.util.ArrayList;
import java.util.List;

public class DevicesManager extends AppCompatActivity {

    /**
     * Shared with the adapter, and used by onBackPressed to find the row of a closed fragment.
     */
    public List<Device> devices = new ArrayList<>();
    /**
     * Null on hardware without Bluetooth, which onCreate checks before any other setup.
     */
    public BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    public SessionManager sessionManager;
    public FragmentsManager fragmentsManager;
    private RecyclerView recyclerView;
    private DevicesManagerAdapter devicesManagerAdapter;
    private Permissions permissions = Permissions.Instance(this);
    /**
     * Index into devices of the type to open directly, where -1 means show only the list. For
     * example, 0 opens the scale entry, since getDevicesTypes adds it first.
     */
    int showDeviceType = -1;

    /**
     * Rebuilds the shared list in a fixed order, so positions match showDeviceType. Passing this,
     * typed as DevicesManager, picks the Balanca(DevicesManager) constructor, which also stores
     * the activity for titles and back navigation. The RFID reader is added last, and only when
     * RFID reports it available.
     */
    private List<Device> getDevicesTypes() {
        devices.clear();
        devices.add(new Balanca(this));
        devices.add(new Impressora(this));

        devices.add(new LeitorDeChips(this));

        if (RFID.Instance(this).available())
            devices.add(new LeitorRFID(this));

        return devices;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so that the inflated layout uses it.
        setTheme(R.style.RCampo_SplashWithActionBar);
        super.onCreate(savedInstanceState);
        showDeviceType = -1;
        // A saved value takes priority, and the intent extra is read only while the index is still
        // negative.
        if (savedInstanceState != null && savedInstanceState.containsKey("show-device-type"))
            showDeviceType = savedInstanceState.getInt("show-device-type", -1);
        if (showDeviceType < 0 && getIntent() != null)
            showDeviceType = getIntent().getIntExtra("show-device-type", -1);

        setContentView(R.layout.devices_manager);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Without an adapter, the non-cancelable dialog is the only way out and it closes the
        // activity. The early return skips session, fragment and permission setup.
        if (bluetoothAdapter == null) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setCancelable(false);
            alertDialog.setTitle(R.string.bluetooth);
            alertDialog.setMessage(R.string.este_equipamento_nao_suporta_ligacoes_bluetooth);
            alertDialog.setPositiveButton(R.string.fechar, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                    dialog.dismiss();
                }
            });
            alertDialog.show();
            return;
        }

        sessionManager = User.getSessionManager(this);

        fragmentsManager = new FragmentsManager(this, null, R.id.device);

        // Everything that needs Bluetooth waits for onGranted. On cancel or denial only a toast is
        // shown and the list stays empty.
        permissions.check(Const.REQUEST_PERMISSIONS.BLUETOOTH, new Permissions.Listener() {

            @Override
            public void onCancel() {
                Toast.makeText(DevicesManager.this, R.string.permission_bluetooth_denied, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onDenied() {
                Toast.makeText(DevicesManager.this, R.string.permission_bluetooth_denied, Toast.LENGTH_LONG).show();
            }

            @Override
            public boolean shouldRecheck(String permission) {
                return true;
            }

            @Override
            public void onGranted() {

                // Tapping a row clears whatever FragmentsManager is showing before it shows the
                // tapped device.
                devicesManagerAdapter = new DevicesManagerAdapter(DevicesManager.this) {

                    @Override
                    public void onTouch(int position, Device device) {
                        fragmentsManager.clear();
                        fragmentsManager.show(device);
                    }
                };

                recyclerView = (RecyclerView) findViewById(R.id.devices);
                recyclerView.setLayoutManager(new LinearLayoutManager(DevicesManager.this));
                recyclerView.setItemAnimator(new DefaultItemAnimator());
                recyclerView.setAdapter(devicesManagerAdapter);

                DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(DevicesManager.this, DividerItemDecoration.VERTICAL);
                dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider));
                recyclerView.addItemDecoration(dividerItemDecoration);

                // The result is assigned back to devices, so the field and the adapter hold the
                // same list.
                devices = getDevicesTypes();
                devicesManagerAdapter.fetch(devices);

                // Opens the requested device once the list exists, as if its row had been tapped.
                if (showDeviceType >= 0) {
                    fragmentsManager.clear();
                    fragmentsManager.show(devices.get(showDeviceType));
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow follows the same path as the back key, so an open device fragment is closed
        // first.
        if (item.getItemId() == android.R.id.home)
            this.onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Routes resource titles to the action bar. Device fragments call this from onResume, and
     * onBackPressed uses it to restore the list title.
     */
    public void setTitle(int id) {
        getSupportActionBar().setTitle(id);
    }

    @Override
    public void onBackPressed() {
        // Focus is dropped from any focused view, such as a field in the open fragment, before
        // anything is closed.
        View focused = getCurrentFocus();
        if (focused != null)
            focused.clearFocus();
        Fragment d = fragmentsManager.close();
        // A non-null fragment means a device was closed. The list title comes back, that row is
        // rebound with its icon, title and info, and RESULT_OK tells the caller that settings were
        // visited.
        if (d != null) {
            setTitle(R.string.configurar_dispositivos);
            int i = devices.indexOf(d);
            devicesManagerAdapter.notifyItemChanged(i);
            setResult(Activity.RESULT_OK, new Intent());
        } else
            super.onBackPressed();

    }
}
