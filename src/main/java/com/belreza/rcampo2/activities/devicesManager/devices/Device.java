/*
 * Keeps one Bluetooth peripheral's settings as a JSON object. The object is serialized into the
 * session store under a per-device tag, and the class serves as a Fragment base that subclasses
 * give a screen, icon and title. with binds the context and tag, then reloads both the
 * configuration and the device from that store. Every typed getter and setter goes through
 * getConfiguration and setConfiguration, so each put rewrites the whole JSON string. The paired
 * device is persisted only as its address under the key "address" and is rebuilt from the default
 * Bluetooth adapter when needed.
 */
package com.belreza.rcampo2.activities.devicesManager.devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.SessionManager;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.devicesManager.DevicesManager;

import org.json.JSONObject;

public class Device extends Fragment {
    protected Context context;
    protected String sessionTag;
    protected BluetoothDevice bluetoothDevice;
    protected JSONObject configuration;
    protected DevicesManager devicesManager;

    /**
     * with is overridable, so a subclass override runs here, before that subclass's own
     * constructor body.
     */
    public Device(Context context, String sessionTag) {
        with(context, sessionTag);
    }

    public void with(Context context, String sessionTag) {
        this.context = context;
        this.sessionTag = sessionTag;

        // Clearing first matters because getBluetoothDevice returns the cached field when it is
        // non-null, so the device is rebuilt from the address stored under the new tag. The
        // configuration is cleared before it for the same reason, as the address is read from it.
        configuration = null;
        bluetoothDevice = null;
        bluetoothDevice = getBluetoothDevice();

        // Assigning the result caches the parsed object, since getConfiguration itself does not
        // keep what it reads from the store.
        configuration = getConfiguration();
    }

    public String getName() {
        return bluetoothDevice != null ? bluetoothDevice.getName() : "";
    }

    public String getAddress() {
        return bluetoothDevice != null ? bluetoothDevice.getAddress() : "";
    }

    public boolean hasAddress() {
        String address = getAddress();
        return address != null && !address.isEmpty();
    }

    /**
     * Only the cached field is checked, not the store. Name and address are joined with a space
     * and trimmed, so a null or empty name leaves just the address. With neither, the text falls
     * back to the not-configured resource.
     */
    public String getInfo() {
        if (bluetoothDevice == null) return context.getString(R.string.nao_configurado);
        String name = getName();
        String address = getAddress();
        if (name == null || name.isEmpty()) name = "";
        String info = (address != null && !address.isEmpty()) ? name + " " + address : name;
        info = info.trim();
        if (info.isEmpty()) info = context.getString(R.string.nao_configurado);
        return info;
    }

    /**
     * Returns null without a context or tag, or when the stored address fails the adapter's format
     * check. That includes the empty string written when a device is cleared.
     */
    public BluetoothDevice getBluetoothDevice() {
        if (context == null || sessionTag == null || sessionTag.isEmpty()) return null;
        if (bluetoothDevice != null) return bluetoothDevice;
        String address = getString("address");
        if (!BluetoothAdapter.checkBluetoothAddress(address)) return null;
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        if (context == null || sessionTag == null || sessionTag.isEmpty()) return;
        this.bluetoothDevice = bluetoothDevice;
        // A null device stores an empty address, which getBluetoothDevice later rejects, so
        // clearing survives a reload.
        putString("address", bluetoothDevice != null ? bluetoothDevice.getAddress() : "");
    }

    public void setBluetoothDevice(String address) {
        // An address that fails the format check clears the device. Either way the call goes
        // through the single-device overload, so subclass overrides of it run too.
        setBluetoothDevice(BluetoothAdapter.checkBluetoothAddress(address) ? BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address) : null);
    }

    public void setConfiguration(JSONObject configuration) {
        if (context == null || sessionTag == null || sessionTag.isEmpty()) return;
        this.configuration = configuration;
        SessionManager sm = User.getSessionManager(context);
        // A null configuration is saved as an empty string, which fails to parse in
        // getConfiguration and comes back as an empty object.
        String config = (configuration != null ? configuration.toString() : "");
        Log.v("setConfiguration", config);
        sm.put(sessionTag, config);
    }

    public JSONObject getConfiguration() {
        // Without a context or tag this is a fresh empty object that setConfiguration refuses to
        // save, so puts made on it are not kept.
        if (context == null || sessionTag == null || sessionTag.isEmpty()) return new JSONObject();
        if (this.configuration != null) return this.configuration;
        SessionManager sm = User.getSessionManager(context);
        String config = sm.getString(sessionTag, "");
        Log.v("setConfiguration", config);
        try {
            return new JSONObject(config);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public String getString(String key) {
        if (key == null || key.isEmpty()) return "";
        JSONObject configuration = getConfiguration();
        return configuration.optString(key, "");
    }

    public String getModel() {
        return getString("model");
    }

    public void putString(String key, String value) {
        if (key == null || key.isEmpty()) return;
        try {
            // Null values are stored as empty strings, and any exception is ignored, leaving the
            // stored configuration as it was.
            if (value == null) value = "";
            configuration = getConfiguration();
            configuration.put(key, value);
            setConfiguration(configuration);
        } catch (Exception e) {
        }
    }

    public void putInt(String key, int value) {
        if (key == null || key.isEmpty()) return;
        try {
            configuration = getConfiguration();
            configuration.put(key, value);
            setConfiguration(configuration);
        } catch (Exception e) {
        }
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    /**
     * Returns def when the key is absent or its value cannot be read as an int, since getInt
     * throws in those cases.
     */
    public int getInt(String key, int def) {
        if (key == null || key.isEmpty()) return def;
        try {
            configuration = getConfiguration();
            return configuration.getInt(key);
        } catch (Exception e) {
        }
        return def;
    }

    public void setModel(String model) {
        putString("model", model);
    }

    /**
     * modelType holds the position of the model in a subclass's model list; Impressora treats 0 as
     * its custom entry.
     */
    public void setModel(int modelType, String model) {
        putInt("modelType", modelType);
        putString("model", model);
    }

    public int getModelType() {
        return getInt("modelType");
    }

    public int getIcon() {
        return R.drawable.icons8_rfid_signal;
    }

    public int getTitle() {
        return R.string.desconhecido;
    }

    public boolean shouldShow() {
        return true;
    }
}
