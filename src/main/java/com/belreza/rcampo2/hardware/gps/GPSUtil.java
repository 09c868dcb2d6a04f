/*
 * Runs one location request. start checks which of the selected GPS and network providers are
 * enabled, registers this object for location updates and a satellite-status source, and starts a
 * five-minute countdown. The first location received ends the session and is geocoded into a
 * shared GpsLocation, which goes to listener.onFinish. Until then, each one-second tick reports
 * the satellites used in the fix and the time left, and expiry reports a last known location or
 * null through onTimeout. cancel, a disabled provider and a permission failure also end the
 * session through internalStop.
 */
package com.belreza.rcampo2.hardware.gps;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;

import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.log.Logger;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

public class GPSUtil extends Service implements LocationListener  {
    /**
     * Result holder filled by getLocationInformation and by the countdown ticks. internalStart
     * creates a fresh one for each session, so values from an earlier run are not carried over.
     */
    public class GpsLocation {
        public Double latitude;
        public Double longitude;
        public String morada;
        public String localidade;
        public String codigoPostal;
        public String pais;

        /**
         * totalSatelites is -1 when a tick did not count satellites. minutes and seconds split
         * secondsUntilDone: for example, 125 gives 2 and 5.
         */
        public int totalSatelites;
        public int secondsUntilDone;
        public int minutes;
        public int seconds;

        public String strLatitude(){
            if (latitude != null){
                return latitude.toString();
            } else {
                return "";
            }
        }

        public String strLongitude(){
            if (longitude != null){
                return longitude.toString();
            } else {
                return "";
            }
        }

        /**
         * Joins morada and localidade with one space and skips null or empty parts. Only
         * localidade gives it alone, and neither gives an empty string.
         */
        public String getMoradaLocalidade(){
            String ret = "";
            if (morada != null && !morada.isEmpty())
                ret = morada;
            if (localidade != null && !localidade.isEmpty()) {
                if (!ret.isEmpty())
                    ret += " ";
                ret += localidade;
            }
            return ret;
        }

        public boolean hasLocation(){
            return (this.latitude != null && this.longitude != null);
        }

        /**
         * Requires both localidade and morada, while postal code and country are optional.
         * getLocationInformation stops scanning geocoder results once this holds.
         */
        public boolean hasAddress() {
            return TextUtil.have(this.localidade) && TextUtil.have(this.morada);
        }
    }

    /**
     * A provider is used only when it is selected here and is also enabled on the device at the
     * moment of each check.
     */
    private boolean onGPSProvider;
    private boolean onNetworkProvider;
    private boolean onTimeoutReturnLastKnownLocation;

    private Context context;
    private Listener listener;
    private LocationManager locationManager;
    /**
     * True between a successful internalStart and the next internalStop. onTick and
     * onLocationChanged ignore callbacks that arrive while it is false.
     */
    private boolean isRunning;

    /**
     * Latest satellite snapshot from the GNSS callback on API 24 and above. It is cleared at each
     * start and read by the ticks.
     */
    private GnssStatus gnssStatus;
    private GnssStatus.Callback gnssStatusCallback;
    private GpsStatus gpsStatus;
    private GpsStatusListener gpsStatusListener;

    /**
     * Built directly with a caller Context rather than bound as a service, since onBind returns
     * null. The LocationManager is fetched once here and reused by every method.
     */
    public GPSUtil(Context context, boolean gps, boolean network, boolean onTimeoutReturnLastKnownLocation, Listener listener){
        this.context = context;
        this.onGPSProvider = gps;
        this.onNetworkProvider = network;
        this.onTimeoutReturnLastKnownLocation = onTimeoutReturnLastKnownLocation;
        this.listener = listener;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Lasts 300000 ms and ticks every 1000 ms. It is started only when GPS is selected and
     * enabled, so a network-only session gets no ticks and no timeout.
     */
    CountDownTimer counter = new CountDownTimer(300000, 1000) {
        public void onTick(long millisUntilFinished) {
            if (isRunning && gpsLocation != null) {
                int totalSatelites = -1;
                try {
                    // Satellites are counted only when GPS is the sole usable provider, meaning
                    // network is unselected or disabled. In every other case the tick reports -1.
                    if (locationManager != null && onGPSProvider && isGPSEnabled() && (!onNetworkProvider || !isNetworkEnabled())) {
                        totalSatelites = 0;
                        GnssStatus gnssStatus = GPSUtil.this.gnssStatus;
                        // On API 24 and above the count comes from the cached GnssStatus. Until
                        // the first satellite callback it is null, which leaves the count at 0.
                        // Older versions query GpsStatus directly.
                        if (Build.VERSION.SDK_INT >= 24 && gnssStatus != null) {
                            for (int i = 0; i < gnssStatus.getSatelliteCount(); i++) {
                                if (gnssStatus.usedInFix(i)) {
                                    totalSatelites++;
                                }
                            }
                        } else if (Build.VERSION.SDK_INT < 24) {
                            for (GpsSatellite s : locationManager.getGpsStatus(gpsStatus).getSatellites()) {
                                if (s.usedInFix()) {
                                    totalSatelites++;
                                }
                            }
                        }
                    }
                } catch (SecurityException e){
                    Logger.me(getClass(),"onTick", e);
                }
                // Integer division truncates: 125400 ms left gives 125 seconds and 2 minutes, and
                // the seconds field becomes 125 - 120 = 5.
                int seconds = Math.round(millisUntilFinished / 1000);
                int minutes = Math.round(seconds / 60);
                gpsLocation.totalSatelites = totalSatelites;
                gpsLocation.secondsUntilDone = seconds;
                gpsLocation.minutes = minutes;
                gpsLocation.seconds = seconds - (minutes * 60);
                listener.onTick(gpsLocation);
            }
        }

        @Override
        public void onFinish() {
            // Updates are removed first, so a late location cannot also raise onFinish after the
            // timeout.
            internalStop();
            try {
                Location location = null;
                // The GPS last known location is preferred, and network is asked only when GPS
                // gives none. With no location at all, the listener gets the session holder with
                // null coordinates, not null.
                if (onTimeoutReturnLastKnownLocation) {
                    if (onGPSProvider && isGPSEnabled() && locationManager != null)
                        location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (onNetworkProvider && isNetworkEnabled() && locationManager != null && location == null)
                        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    gpsLocation = getLocationInformation(location);
                    listener.onTimeout(gpsLocation);
                    return;
                }
            } catch (SecurityException ignored){

            }
            // Reached when last-known reporting is off, or when reading it threw a
            // SecurityException.
            listener.onTimeout(null);
        }
    };

    public boolean isGPSEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public boolean isNetworkEnabled() {
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Returns true and calls onStart only when at least one provider is both selected and enabled.
     * For example, GPS selected with only network enabled passes the first check but fails the
     * second, so it ends in the default onFail branch.
     */
    public boolean start(){
        // se não existe provider selecionado
        // ou não existe provider disponivel
        if (!onGPSProvider && !onNetworkProvider || !isGPSEnabled() && !isNetworkEnabled()) {
            internalStop();
            listener.onFail();
            return false;
        }

        // inicia se algum provider selecionado esta ativo
        if (onGPSProvider && isGPSEnabled() || onNetworkProvider && isNetworkEnabled()) {
            // internalStart already calls onFail on a permission error, so this returns without
            // notifying again.
            if (!internalStart())
                return false;
            listener.onStart();
            return true;
        }

        // default
        internalStop();
        listener.onFail();
        return false;
    }

    /**
     * Always returns true. onCancel fires only when a session was running, so cancelling an idle
     * instance is silent.
     */
    public boolean cancel(){
        if (isRunning){
            internalStop();
            listener.onCancel();
        }
        return true;
    }

    /**
     * Can run repeatedly, because each status listener is nulled after removal. Always returns
     * false.
     */
    private boolean internalStop() {
        if (locationManager != null)
            locationManager.removeUpdates(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (gnssStatusCallback != null) {
                locationManager.unregisterGnssStatusCallback(gnssStatusCallback);
                gnssStatusCallback = null;
            }
        }
        if (gpsStatusListener != null) {
            locationManager.removeGpsStatusListener(gpsStatusListener);
            gpsStatusListener = null;
        }
        isRunning = false;
        if (counter != null)
            counter.cancel();
        return false;
    }

    private boolean internalStart() {
        try {
            // A fresh GpsLocation and a cleared GnssStatus keep the results of a previous session
            // out of this one.
            isRunning = true;
            gpsLocation = new GpsLocation();
            gnssStatus = null;
            if (onNetworkProvider && isNetworkEnabled()) {
                // Zero minimum time and distance ask for every update. The first update from
                // either provider ends the session in onLocationChanged.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
            }
            // The null check prevents a second registration while an earlier callback is still
            // held.
            if (onGPSProvider && isGPSEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && gnssStatusCallback == null) {
                gnssStatusCallback = new GnssStatus.Callback() {
                    @Override
                    public void onStarted() {
                        super.onStarted();
                    }

                    @Override
                    public void onStopped() {
                        super.onStopped();
                    }

                    @Override
                    public void onFirstFix(int ttffMillis) {
                        super.onFirstFix(ttffMillis);
                    }

                    @Override
                    public void onSatelliteStatusChanged(GnssStatus status) {
                        // Only this override stores data: the newest status replaces the cached
                        // one for the next tick.
                        gnssStatus = status;
                        super.onSatelliteStatusChanged(status);
                    }
                };
                locationManager.registerGnssStatusCallback(gnssStatusCallback);
            }
            if (onGPSProvider && isGPSEnabled() && Build.VERSION.SDK_INT < Build.VERSION_CODES.N && gpsStatusListener == null) {
                gpsStatusListener = new GpsStatusListener();
                locationManager.addGpsStatusListener(gpsStatusListener);
            }
            if (onGPSProvider && isGPSEnabled()) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
                counter.start();
            }
            return true;
        } catch (SecurityException e){
            Logger.me(getClass(),"internalStart", e);
            internalStop();
            listener.onFail();
            return false;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // The first non-null location received while running ends the session. Updates are removed
        // before the synchronous Geocoder lookup starts.
        if (location != null && isRunning) {
            internalStop();
            gpsLocation = getLocationInformation(location);
            listener.onFinish(gpsLocation);
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {
    }

    @Override
    public void onProviderDisabled(String s) {
        // Disabling either provider ends the session and reports onCancel, even if the other
        // selected provider is still enabled.
        internalStop();
        listener.onCancel();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    public interface Listener {
        void onFinish(GpsLocation gpsLocation);
        void onTimeout(GpsLocation gpsLocation);
        void onTick(GpsLocation gpsLocation);
        void onStart();
        void onFail();
        void onCancel();
    }

    /**
     * Ignores status changes. It is registered only below API 24, and the ticks read satellites
     * through getGpsStatus instead.
     */
    class GpsStatusListener implements GpsStatus.Listener {
        @Override
        public void onGpsStatusChanged(int i) {
        }
    }

    /**
     * Shared with the countdown and handed to the listener. internalStart must have created it,
     * because getLocationInformation writes into it rather than allocating.
     */
    private GpsLocation gpsLocation;
    /**
     * Rounds coordinates to six decimals, half-up, through BigDecimal: for example, 38.7223345
     * becomes 38.722335. Up to five geocoder results are scanned, and each field takes the first
     * non-null value found. Any exception, such as a geocoder I/O failure, is swallowed and the
     * partly filled holder is returned.
     */
    public GpsLocation getLocationInformation(Location location){
        try {
            if (location != null) {
                gpsLocation.latitude = BigDecimal.valueOf(location.getLatitude()).setScale(6, RoundingMode.HALF_UP).doubleValue();
                gpsLocation.longitude = BigDecimal.valueOf(location.getLongitude()).setScale(6, RoundingMode.HALF_UP).doubleValue();
                Geocoder geo = new Geocoder(context);
                // Without a geocoder backend the address fields stay unset, but the coordinates
                // are still filled.
                if (Geocoder.isPresent()) {
                    List<Address> addresses = geo.getFromLocation(location.getLatitude(), location.getLongitude(), 5);
                    for (Address a : addresses) {
                        if (a.getCountryName() != null && TextUtil.isEmpty(gpsLocation.pais))
                            gpsLocation.pais = a.getCountryName();
                        if (a.getLocality() != null && TextUtil.isEmpty(gpsLocation.localidade))
                            gpsLocation.localidade = a.getLocality();
                        if (a.getThoroughfare() != null && TextUtil.isEmpty(gpsLocation.morada))
                            gpsLocation.morada = a.getThoroughfare();
                        if (a.getPostalCode() != null && TextUtil.isEmpty(gpsLocation.codigoPostal))
                            gpsLocation.codigoPostal = a.getPostalCode();
                        if (gpsLocation.hasAddress())
                            break;
                    }
                }
            }
        } catch (Exception ignored){

        }
        return gpsLocation;
    }
}
