/*
 * Requests runtime permissions and reports the outcome through a two-method listener. request()
 * sorts the names on a background task, then on the main thread either reports granted, opens the
 * all-files-access settings screen, reports denied, or hands off to receiver(). receiver() records
 * the names as asked and starts PermissionRequestActivity with a ResultReceiver. That activity
 * shows the system dialog and sends the result back, and the receiver rechecks the names and
 * reports granted or denied. The static permissions field links these steps, so the recheck uses
 * the set built by the most recent request().
 */
package com.belreza.rcampo2.lib.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

public class PermissionsManager {

    /**
     * Written by each request() from a background thread and read by the result receiver; a newer
     * request replaces the set that a pending receiver will recheck.
     */
    public static Permissions permissions;

    /**
     * Trimmed names already passed to the request activity in this process.
     */
    private static final Set<String> asked = Collections.synchronizedSet(new HashSet<String>());

    public interface Listener {
        void onGranted();
        void onDenied();
    }

    /**
     * Returns with no callback when context, names or listener is null or names is empty. The
     * context must be an Activity whenever a name is not granted, because the status check casts
     * it.
     */
    public static <T extends Context & ActivityCompat.OnRequestPermissionsResultCallback>
    void request(final Context context, final String[] names, final Listener listener) {
        if (context == null) return;
        if (names == null || names.length == 0) return;
        if (listener == null) return;

        final Object objectLoading = new Object();

        new AsyncTask<Object, Object, Permissions>() {

            @Override
            protected Permissions doInBackground(Object... objects) {
                permissions = new Permissions(context, names);
                return permissions;
            }

            @Override
            protected void onPostExecute(Permissions permissions) {
                // Example: CAMERA never asked (-1) and LOCATION asked before with no rationale (2)
                // gives granted() false and deniedEver() false, so the request activity is
                // started. With only LOCATION at 2, onDenied is reported without showing a dialog.
                synchronized (objectLoading) {
                    if (permissions.granted()) {
                        listener.onGranted();
                    }
                    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && (
                            permissions.denied(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
                            || permissions.deniedEver(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
                    )) {
                        // When all-files access is missing on Android 11 and later, the settings
                        // screen opens instead, and neither listener method is called from here.
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                        intent.setData(uri);
                        context.startActivity(intent);
                    }
                    else if (permissions.deniedEver()) {
                        listener.onDenied();
                    }
                    else {
                        receiver(context, names, listener);
                    }
                }
            }

        }.execute();
    }

    private static void receiver(final Context context, final String[] names, final Listener listener) {
        final Object objectLoading = new Object();

        // The result bundle is not read; the outcome comes from rechecking the shared permissions
        // set, so any name still not granted leads to onDenied.
        final ResultReceiver resultReceiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                new AsyncTask<Object, Object, Permissions>() {

                    @Override
                    protected Permissions doInBackground(Object... objects) {
                        permissions.recheck();
                        return permissions;
                    }

                    @Override
                    protected void onPostExecute(Permissions permissions) {
                        synchronized (objectLoading) {
                            if (permissions.granted()) listener.onGranted();
                            else listener.onDenied();
                        }
                    }
                }.execute();
            }
        };

        // Names are marked asked before the dialog, so on Android 6.0 and later a later check
        // reads a non-granted name with no rationale as 2 instead of -1.
        for (String name : names) {
            if (name != null) asked.add(name.trim());
        }

        Intent intent = new Intent(context, PermissionRequestActivity.class);
        intent.putExtra("resultReceiver", resultReceiver);
        intent.putExtra("permissions", names);
        // The activity passes this code back as the ResultReceiver result code; onReceiveResult
        // does not compare it.
        intent.putExtra("requestCode", 1000);
        context.startActivity(intent);
    }

    /**
     * Sorts each name into exactly one of three maps by status code. The code is 0 if granted, -1
     * if not granted but a rationale would be shown or (on M and later) it has not been asked for
     * yet in this process, and 2 if not granted with no rationale.
     * Insertion order follows the requested names.
     */
    private static class Permissions {

        private final Context context;
        private final LinkedHashMap<String, Permission> permissions = new LinkedHashMap<>();
        private final LinkedHashMap<String, Permission> deniedEver = new LinkedHashMap<>();
        private final LinkedHashMap<String, Permission> denied = new LinkedHashMap<>();
        private final LinkedHashMap<String, Permission> granted = new LinkedHashMap<>();

        public Permissions(Context context, String[] permissions) {
            this.context = context;
            request(permissions);
        }

        private class Permission {

            private final String name;
            private int result;

            public Permission(String name) {
                // Blank names trim to empty, which check() treats as granted, so they never block
                // a request.
                this.name = name == null ? "" : name.trim();
                this.result = 0;
                check();
            }

            public boolean is(int result) {
                return result == this.result;
            }

            /**
             * On Android 11 and later all-files access is read from Environment, so it is only
             * ever 0 or -1 and is never counted as permanently denied. From 6.0 on, a missing
             * rationale cannot tell never-asked apart from denied for good, so the asked set
             * decides; before 6.0 it is not consulted.
             */
            private int check() {
                if (name == null || name.isEmpty())
                    result = 0;
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && name.equalsIgnoreCase(Manifest.permission.MANAGE_EXTERNAL_STORAGE))
                    result = Environment.isExternalStorageManager() ? 0 : -1;
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    if (context.checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED)
                        result = 0;
                    else if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, name) || !asked.contains(name))
                        result = -1;
                    else
                        result = 2;
                else if (ContextCompat.checkSelfPermission(context, name) == PackageManager.PERMISSION_GRANTED)
                    result = 0;
                else if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, name))
                    result = -1;
                else
                    result = 2;

                return result;
            }
        }

        public boolean denied(String name) {
            return name != null && !name.isEmpty() && denied.containsKey(name);
        }

        public boolean deniedEver(String name) {
            return name != null && !name.isEmpty() && deniedEver.containsKey(name);
        }

        public boolean granted() {
            // Granted means no -1 and no 2 entries, so an instance built from no names counts as
            // granted.
            return deniedEver.size() == 0 && denied.size() == 0;
        }

        public boolean deniedEver() {
            // True only when some name is at 2 and none is at -1, so a mix of both still goes to
            // the dialog.
            return deniedEver.size() > 0 && denied.size() == 0;
        }

        /**
         * A name repeated in one request returns the stored entry, so duplicates share one key;
         * other names are checked afresh when constructed.
         */
        public Permission get(String name) {
            if (name == null || name.isEmpty()) return null;

            if (permissions.containsKey(name))
                return permissions.get(name);

            return new Permission(name);
        }

        /**
         * Clears all four maps first so the instance holds only the given names.
         */
        public Permissions request(String[] names) {
            permissions.clear();
            deniedEver.clear();
            denied.clear();
            granted.clear();

            if (names == null || names.length == 0)
                return this;

            for (String name : names) {
                add(get(name));
            }

            return this;
        }

        private void add(Permission permission) {
            if (permission == null) return;

            permissions.put(permission.name, permission);

            // check() only yields 0, -1 or 2, so each entry lands in exactly one status map.
            if (permission.is(0)) granted.put(permission.name, permission);
            else if (permission.is(-1)) denied.put(permission.name, permission);
            else if (permission.is(2)) deniedEver.put(permission.name, permission);
        }

        /**
         * Keeps the original names and order but reads each status again; the result receiver
         * calls this after the dialog returns.
         */
        public Permissions recheck() {
            deniedEver.clear();
            denied.clear();
            granted.clear();

            for (Permission permission : permissions.values()) {
                permission.check();
                add(permission);
            }

            return this;
        }
    }

    public static class PermissionRequestActivity extends AppCompatActivity {

        private int requestCode;
        private String[] permissions;
        private ResultReceiver resultReceiver;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                //noinspection SourceLockedOrientationActivity
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // The arrays are forwarded under the keys permissions and grantResults, then the
            // activity closes so control returns to the previous screen.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

            Bundle bundle = new Bundle();
            bundle.putStringArray("permissions", permissions);
            bundle.putIntArray("grantResults", grantResults);

            resultReceiver.send(requestCode, bundle);
            finish();
        }

        @Override
        protected void onStart() {
            super.onStart();
            // The receiver must be read here before onRequestPermissionsResult uses it; since this
            // runs in onStart, the dialog is requested each time the activity starts.
            resultReceiver = getIntent().getParcelableExtra("resultReceiver");
            permissions = getIntent().getStringArrayExtra("permissions");
            requestCode = getIntent().getIntExtra("requestCode", 0);

            ActivityCompat.requestPermissions(this, permissions, requestCode);
        }
    }
}
