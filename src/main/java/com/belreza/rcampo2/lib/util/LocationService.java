/*
 * Runs a bounded location-fix session. start() registers this object for GPS and/or network
 * updates and starts a five-minute countdown. Each new fix is stored and passed to onChanged, and
 * every second onTick repeats the latest stored fix. When the countdown ends, updates are removed
 * and onTimeout receives the last fix or null. The started flag and the stored location are shared
 * by the timer callbacks, start, stop and the provider callbacks, and stop() or a disabled
 * provider ends the session early.
 */
package com.belreza.rcampo2.lib.util;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.lib.util.log.Logger;

public class LocationService extends Service implements LocationListener {

    public interface Listener {
        void onStart();
        void onChanged(Location location);
        void onTick(Location location);
        void onTimeout(Location location);
        void onStop();
        void onError(String msg);
    }

    private Context context;
    private Listener listener;
    private LocationManager locationManager;
    private Location location;
    private boolean started;
    private boolean requestOnGpsProvider = true;
    private boolean requestOnNetworkProvider = false;
    private boolean onTimeoutReturnLastKnownLocation = false;
    /**
     * 5 * 60 * 1000 ms with 1000 ms ticks gives about 300 ticks per session; ticks before the
     * first fix, or after started is cleared, report nothing.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(5 * 60 * 1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            if (started && location != null) {
                listener.onTick(location);
            }
        }

        @Override
        public void onFinish() {
            // Updates are removed before the fallback, so no further fix can replace the value
            // passed to onTimeout. The fallback runs only when no fix arrived and
            // onTimeoutReturnLastKnownLocation is set; GPS is tried before network, and a
            // SecurityException leaves location null, so onTimeout can receive null.
            locationManager.removeUpdates(LocationService.this);
            started = false;
            if (location == null && onTimeoutReturnLastKnownLocation) {
                try {
                    if (requestOnGpsProvider) location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (requestOnNetworkProvider && location == null) location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
                catch (SecurityException ex) {

                }
            }
            listener.onTimeout(location);
        }
    };

    public LocationService(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean isGpsProviderEnable() {
        return (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
    }

    public boolean isNetworkProviderEnable() {
        return (locationManager != null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public void start() {
        try {
            // A second start while running is ignored: the timer is not restarted and onStart is
            // not called again.
            if (started) return;

            // Clears the fix from any earlier session so ticks and the timeout only report fixes
            // from this one.
            location = null;
            // A provider is used only when its flag requests it and it is enabled on the device;
            // with the field defaults only GPS can qualify.
            boolean hasGpsProvider = requestOnGpsProvider && isGpsProviderEnable();
            boolean hasNetworkProvider = requestOnNetworkProvider && isNetworkProviderEnable();
            if (!hasGpsProvider && !hasNetworkProvider) {
                listener.onError(context.getString(R.string.location_provider_error));
                return;
            }

            // Minimum time 0 and minimum distance 0.5 m, so a fix is delivered whenever the
            // provider has one and the position moved at least half a metre.
            if (hasGpsProvider) locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, (float) 0.5, this);
            if (hasNetworkProvider) locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, (float) 0.5, this);

            started = true;
            countDownTimer.start();

            listener.onStart();
        }
        catch (SecurityException ex) {
            // If network registration throws after GPS was registered, this removes both
            // registrations and cancels the timer so onTimeout does not fire later for a failed
            // start.
            Logger.me(getClass(), "start", ex);

            location = null;
            locationManager.removeUpdates(this);

            started = false;
            countDownTimer.cancel();

            listener.onError(context.getString(R.string.location_provider_error));
        }
    }

    public void stop() {
        locationManager.removeUpdates(this);

        started = false;
        countDownTimer.cancel();

        listener.onStop();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
        listener.onChanged(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {
        // Any disabled provider ends the whole session even if the other requested provider is
        // still on; no listener method is called here.
        locationManager.removeUpdates(this);

        started = false;
        countDownTimer.cancel();
    }
}
