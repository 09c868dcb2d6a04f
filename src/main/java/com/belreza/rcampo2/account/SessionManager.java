/*
 * Wraps the private SharedPreferences file "rcampo_sessions" with typed getters and put and remove
 * methods that tolerate a null key or a missing context. Each getter returns the caller's default
 * unless the key is present. Each write commits at once, so the value is already stored when put
 * returns.
 */
package com.belreza.rcampo2.account;

import android.content.Context;
import android.content.SharedPreferences;

import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

public class SessionManager {

    private Context context;
    private SharedPreferences sharedPreferences;
    /**
     * Shared by every write, and each write commits right after its single change, so no edits are
     * batched across calls.
     */
    private SharedPreferences.Editor editor;

    public SessionManager(Context context) {
        this.context = context;

        // With a null context both fields stay null, so every getter returns its default and every
        // put or remove is skipped.
        if (context != null) {
            sharedPreferences = context.getSharedPreferences("rcampo_sessions", Context.MODE_PRIVATE);
            editor = sharedPreferences.edit();
        }
    }

    public DateTimeLocal getDateTimeLocal(String key) {
        return DateTimeLocal.instance(getString(key));
    }

    public String getString(String key) {
        return getString(key, "");
    }

    public String getString(String key, String defaultValue) {
        String ret = defaultValue;

        // A null key, missing preferences or an absent key all fall back to defaultValue without
        // reading the preferences file.
        if (key != null && sharedPreferences != null && sharedPreferences.contains(key)) {
            ret = sharedPreferences.getString(key, defaultValue);
        }

        return ret;
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        int ret = defaultValue;

        // For example, getInt("x") gives 0 and getInt("x", 5) gives 5 when x was never put.
        if (key != null && sharedPreferences != null && sharedPreferences.contains(key)) {
            ret = sharedPreferences.getInt(key, defaultValue);
        }

        return ret;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        boolean ret = defaultValue;

        if (key != null && sharedPreferences != null && sharedPreferences.contains(key)) {
            ret = sharedPreferences.getBoolean(key, defaultValue);
        }

        return ret;
    }

    public float getFloat(String key) {
        return getFloat(key, 0);
    }

    public float getFloat(String key, float defaultValue) {
        float ret = defaultValue;

        if (key != null && sharedPreferences != null && sharedPreferences.contains(key)) {
            ret = sharedPreferences.getFloat(key, defaultValue);
        }

        return ret;
    }

    /**
     * Returns the value passed in whether or not it was stored, so callers can save and assign in
     * one expression.
     */
    public Float put(String key, Float valor) {
        if (key != null && editor != null) {
            editor.putFloat(key, valor);
            // commit writes synchronously, so this call blocks until the change is written.
            editor.commit();
        }

        return valor;
    }

    public String put(String key, String valor) {
        if (key != null && editor != null) {
            editor.putString(key, valor);
            editor.commit();
        }

        return valor;
    }

    public int put(String key, int valor) {
        if (key != null && editor != null) {
            editor.putInt(key, valor);
            editor.commit();
        }

        return valor;
    }

    public boolean put(String key, boolean valor) {
        if (key != null && editor != null) {
            editor.putBoolean(key, valor);
            editor.commit();
        }

        return valor;
    }

    /**
     * After removal, every getter falls back to its default for this key.
     */
    public void remove(String key) {
        if (key != null && editor != null) {
            editor.remove(key);
            editor.commit();
        }
    }
}
