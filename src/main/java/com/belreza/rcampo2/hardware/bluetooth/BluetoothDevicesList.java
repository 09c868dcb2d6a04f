package com.belreza.rcampo2.hardware.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.belreza.rcampo2.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Activity que mostra uma lista de dispositivos que o aparelho bluetooth já conhece.
 * Ao pressionar em um dispositivo, os dados são retornados através de um bundle:
 * MAC: "MAC_ADDRESS"
 * Nome: "DEVICE_NAME"
 *
 *
 */
public class BluetoothDevicesList extends AppCompatActivity
{
    private BluetoothAdapter mBluetoothAdapter;
    private List<BluetoothDevice> list = new ArrayList<>();
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate for it to apply to the inflated views.
        setTheme(R.style.RCampo_SplashWithActionBar);
        super.onCreate(savedInstanceState);

        // Must come before setContentView, or the window rejects the feature.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.device_list);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Orientação fixa em retrato abaixo do Android 8
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Inicializa no estado de cancelado
        setResult(Activity.RESULT_CANCELED);

        // Preenche uma lista com adaptador de pairedListView
        ArrayAdapter<String> pairedListAdapter =
                new ArrayAdapter<String>(this, R.layout.device_name);
        final ListView pairedListView = findViewById(R.id.paired_devices);
        pairedListView.setAdapter(pairedListAdapter);

        // Esse é o item na lista em que os dispositivos são mostrados
        pairedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
                // A linha "none paired" não tem dispositivo associado
                if (arg2 >= list.size()) {
                    return;
                }
                // Pega um dispositivo pelo MAC
                final BluetoothDevice device = list.get(arg2);
                // Cria um bundle
                final Bundle b = new Bundle();
                // The click position indexes this.list directly. The list and the adapter are
                // filled in the same order, one entry per bonded device.
                b.putString("MAC_ADDRESS", (null != device) ? device.getAddress() : "");
                b.putString("DEVICE_NAME", (null != device) ? device.getName() : "");
                //Cria um new intent;
                final Intent deviceResult = new Intent();
                deviceResult.putExtras(b);
                setResult(Activity.RESULT_OK, deviceResult);
                finish();
            }
        });

        //Adaptador bluetooth para se comunicar com dispositivo
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Cancela a descoberta de dispositivos em curso
        mBluetoothAdapter.cancelDiscovery();

        // Get a set of currently paired devices
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

        // Se houve dispositivos emparelhados
        if ( pairedDevices != null && !pairedDevices.isEmpty() ) {


            // Coloca no Array adaptador
            for (final BluetoothDevice dev : pairedDevices) {
                // Each row reads as the name and the MAC on two lines. The name can be null.
                this.list.add(dev);
                pairedListAdapter.add(dev.getName() + "\n" + dev.getAddress());
            }

        } else { // Se não houver dispositivos emparelhados
            String noDevices = getString(R.string.none_paired);
            pairedListAdapter.add(noDevices);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    // Listener que tem ação baseado no botão selectionado
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button returns a cancelled result, the same as leaving without a choice.
        if ( item.getItemId() == android.R.id.home ) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
