/*
 * Takes a photo for a Galeria screen through the system camera app and records a GPS fix alongside
 * it. open asks for CAMERA permission; once it is granted, prepare creates a temporary photo file,
 * GPS updates start, and an image capture intent is launched with request code 100, writing to
 * that file's content URI. isGettingPicture blocks a second launch until save or cancel runs. save
 * keeps the photo and cancel deletes an unsaved one; both stop GPS and drop the file reference, so
 * getFile and getLocation must be read first.
 */
package com.belreza.rcampo2.hardware.camera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.galeria.Galeria;
import com.belreza.rcampo2.lib.permissions.Permissions;
import com.belreza.rcampo2.lib.util.FileManager;
import com.belreza.rcampo2.lib.util.log.Logger;

import java.io.File;

public class Camera {

  private Galeria      galeria;
  private LocationManager locationManager;
  private Location        location;
  private File            file;
  /**
   * isGettingPicture blocks a second launch; isSaved stops cancel from deleting a photo that was
   * kept.
   */
  private boolean         isGettingPicture, isSaved;

  /**
   * Keeps only the latest non-null fix; status and provider changes are ignored.
   */
  private LocationListener locationListener = new LocationListener() {
    public void onLocationChanged(Location location) {
      if (location == null) return;
      Camera.this.location = location;
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onProviderDisabled(String provider) {
    }
  };

  //****************************************************************************************************************************************************************
  public Camera(Galeria galeria) {
    this.galeria = galeria;
  }

  //****************************************************************************************************************************************************************
  public boolean hasCameraHardware() {
    // False when no Galeria was given.
    return galeria != null && galeria.getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA);
  }

  //****************************************************************************************************************************************************************
  private boolean prepare() {
    if (!hasCameraHardware()) {
      Toast.makeText(galeria, R.string.not_supported, Toast.LENGTH_LONG).show();
      return false;
    }

    if (isGettingPicture){
      Toast.makeText(galeria, R.string.formulario_camera_iniciada, Toast.LENGTH_LONG).show();
      return false;
    }

    // isGettingPicture is false at this point, so cancel here just stops GPS and deletes any
    // unsaved file left from an earlier attempt before a new one is made.
    cancel();

    file = null;
    File temp = createTempFilePhoto();
    // The temp file must already exist as a regular file; otherwise an error toast is shown and
    // file stays null.
    if (temp == null || !temp.isFile() || !temp.exists()) {
      Toast.makeText(galeria, R.string.formulario_camera_temp_file_error, Toast.LENGTH_LONG).show();
      return false;
    }
    file = temp;
    return true;
  }

  //****************************************************************************************************************************************************************
  @SuppressLint("MissingPermission")
  private void startGPS() {
    if (galeria == null) return;

    // Removes the existing registration first so that repeated calls never register the listener
    // twice.
    if (locationManager != null) {
      locationManager.removeUpdates(locationListener);
    }

    boolean GPSPermitted = false;
    // Below API 23 the support-library check is used; from 23 the Activity's own check is used.
    // Without permission the method returns and location keeps its earlier value.
    if (android.os.Build.VERSION.SDK_INT < 23 && ContextCompat.checkSelfPermission(galeria, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
      GPSPermitted = true;
    } else if (android.os.Build.VERSION.SDK_INT >= 23 && galeria.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
      GPSPermitted = true;
    }

    if (!GPSPermitted) return;

    locationManager = (LocationManager) galeria.getSystemService(Context.LOCATION_SERVICE);
    // Starts from the last known GPS fix, which may be null, then asks for updates every 500 ms or
    // after 1 m of movement.
    location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 1, locationListener);
  }

  //****************************************************************************************************************************************************************
  private void stopGps() {
    if (locationManager != null && locationListener != null) {
      locationManager.removeUpdates(locationListener);
    }
  }


  //****************************************************************************************************************************************************************
  public void open() {
    // shouldRecheck returning true lets the permission be requested again; denial or cancel simply
    // does nothing.
    galeria.permissions.check(new String[]{Manifest.permission.CAMERA}, new Permissions.Listener() {
      @Override
      public boolean shouldRecheck(String permission) {
        return true;
      }

      @Override
      public void onGranted() {
        internalOpen();
      }

      @Override
      public void onDenied() {}

      @Override
      public void onCancel() {}
    });
  }

  //****************************************************************************************************************************************************************
  private void internalOpen() {
    if (!prepare()) return;

    startGPS();

    // EXTRA_OUTPUT makes the camera app write the full image into this URI instead of returning a
    // thumbnail.
    final Uri apkURI = FileManager.getUriForFile(galeria, file);
    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    intent.putExtra(MediaStore.EXTRA_OUTPUT, apkURI);
    intent.putExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    // Returns before isGettingPicture is set, so a new attempt stays possible; GPS and the temp
    // file stay active until cancel.
    if (apkURI == null || intent.resolveActivity(galeria.getPackageManager()) == null) {
      Toast.makeText(galeria, R.string.formulario_camera_temp_file_error, Toast.LENGTH_LONG).show();
      return;
    }

    // Grants the camera app access to the URI so it can write the photo.
    FileManager.grantPermission(galeria, intent, apkURI);

    // Set just before launching, so prepare refuses another launch until save or cancel.
    isGettingPicture = true;

    // Galeria receives the outcome in its activity result under request code 100.
    galeria.startActivityForResult(intent, 100);
  }

  //****************************************************************************************************************************************************************
  private File createTempFilePhoto() {
    // Any failure becomes null, which prepare reports with the temp-file error toast.
    try {
      return User.instance(galeria).getFileSystemUtil().createPhotoTempFile();
    } catch (Exception e) {
      Logger.me(getClass(), "createTempFilePhoto", e);
      return null;
    }
  }

  //****************************************************************************************************************************************************************
  public void cancel() {
    stopGps();
    // The file is deleted only while unsaved, so a kept photo is never removed.
    if (!isSaved && file != null && file.isFile() && file.exists()) {
      file.delete();
    }
    isGettingPicture = false;
    isSaved = false;
    file = null;
  }

  //****************************************************************************************************************************************************************
  public File getFile() {
    // Null before a capture is prepared and after save or cancel.
    return file;
  }

  //****************************************************************************************************************************************************************
  public Location getLocation() {
    return location;
  }

  //****************************************************************************************************************************************************************
  public void save() {
    // Drops the reference without deleting anything, so the photo stays on disk; isSaved stops the
    // next cancel from deleting a file.
    stopGps();
    isGettingPicture = false;
    isSaved = true;
    file = null;
  }
}
