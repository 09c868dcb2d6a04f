/*
 * Wraps the platform LocationManager's GPS provider and forwards fixes to a Listener. start checks
 * location permissions, registers this object for updates, reports onStart and pushes the last
 * known fix; stop unregisters it. pause and resume only toggle a flag: fixes keep arriving and are
 * stored in location while paused, but onChange is called only when not paused, and resume replays
 * the stored fix.
 */
package com.belreza.rcampo2.activities.assinatura;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.belreza.rcampo2.lib.util.log.Logger;

public class GPS implements LocationListener {

    /**
     * Fallback map position; GPSDialog points the camera here when there is no valid fix.
     */
    public static LatLng LISBOA = new LatLng(38.71667, -9.13333);

    private Activity activity;
    private LocationManager locationManager;
    private Listener listener;
    private boolean paused = false;
    /**
     * Most recent fix, kept even while paused so resume can replay it.
     */
    private Location location;

    public interface Listener {
        void onError(Exception e);

        void onStart();

        void onStop();

        void onPause();

        void onResume();

        void onChange(Location location);
    }

    public GPS(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        this.locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    public void start() {
        paused = false;

        // Both fine and coarse permission must be granted; otherwise both are requested with
        // request code 1 and start returns without registering, so it has to be called again once
        // they are granted.
        if (ContextCompat.checkSelfPermission(this.activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this.activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this.activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            return;
        } else {
            try {
                // Updates come at most every 400 ms and only after 1 m of movement; if
                // registration throws, onError is reported and onStart is never called.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 400, 1, this);
            } catch (Exception e) {
                Logger.me(getClass(), "start", e);
                listener.onError(e);
                return;
            }

            listener.onStart();

            try {
                // Seeds the listener with the cached fix so a position can appear before the first
                // update; a failure here is only logged.
                Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location != null) {
                    this.onLocationChanged(location);
                }
            } catch (Exception e) {
                Logger.me(getClass(), "start", e);
            }
        }
    }

    public void stop() {
        this.paused = true;
        locationManager.removeUpdates(this);
        listener.onStop();
    }

    public void pause() {
        this.paused = true;
        listener.onPause();
    }

    public void resume() {
        this.paused = false;
        listener.onResume();
        if (this.location != null) listener.onChange(this.location);

    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        this.location = location;

        if (!paused) listener.onChange(this.location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(@NonNull String provider) {

    }

    @Override
    public void onProviderDisabled(@NonNull String provider) {

    }
}
