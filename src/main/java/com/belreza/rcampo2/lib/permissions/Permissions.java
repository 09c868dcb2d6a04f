/*
 * Checks runtime permissions one at a time and reports the outcome through a Listener. `check`
 * stores the list and listener, then stops at the first permission not granted. For all-files
 * access it opens the system screen. Where a rationale is due it shows a dialog leading to app
 * settings; otherwise it requests the permission through a launcher registered at construction.
 * The launcher callback either reruns the whole stored check, when `shouldRecheck` agrees, or
 * reports denial, so grants advance through the list until `onGranted` fires. `Instance` registers
 * for an activity result, so AndroidX requires it to be called before the activity is started.
 */
package com.belreza.rcampo2.lib.permissions;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.belreza.rcampo2.R;

public class Permissions {

    /**
     * Holds the permission last passed to the launcher, so the callback can hand it to
     * `shouldRecheck`.
     */
    private String requested;
    /**
     * Kept together with `listener` so `recheck` can repeat the last check exactly.
     */
    private String[] permissions;
    private AppCompatActivity appCompatActivity;
    private ActivityResultLauncher<String> activityResultLauncher;
    private Listener listener;

    public interface Listener {
        void onGranted();

        void onDenied();

        void onCancel();


        /**
         * Decides whether a granted result reruns the stored check. Returning false means the
         * listener gets no further callback for that grant.
         */
        boolean shouldRecheck(String theRequested);
    }

    private void onGranted() {
        listener.onGranted();
    }

    /**
     * The dialog shows the permission's group label when one is found. The settings button opens
     * this package's details screen without notifying the listener; only the close button reports
     * `onCancel`.
     */
    private void showRationale(String msg) {
        String name = getGroupName(msg);
        AlertDialog.Builder builder = new AlertDialog.Builder(appCompatActivity);
        builder.setTitle(R.string.permissoes);
        builder.setMessage(appCompatActivity.getString(R.string.verique_as_permissoes) + ((!name.isEmpty()) ? ("\n" + name) : ""));
        builder.setPositiveButton(R.string.definicoes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + appCompatActivity.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                appCompatActivity.startActivity(intent);
            }
        });
        builder.setNegativeButton(R.string.fechar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                onCancel();
            }
        });
        builder.show();
    }

    private void onRequest(String forPermission) {
        requested = forPermission;
        activityResultLauncher.launch(forPermission);
    }

    private void onCancel() {
        listener.onCancel();
    }

    private void onDenied() {
        listener.onDenied();
    }

    public static Permissions Instance(AppCompatActivity activity) {
        return new Permissions(activity, true);
    }

    /**
     * The result callback reads `listener` and `requested`, both set by `check` before any launch,
     * so they are filled when a result arrives.
     */
    private Permissions(AppCompatActivity appCompatActivity, boolean registar) {
        this.appCompatActivity = appCompatActivity;
        if (registar) {
            activityResultLauncher = this.appCompatActivity.registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(),
                    new ActivityResultCallback<Boolean>() {
                        @Override
                        public void onActivityResult(Boolean isGranted) {
                            // The three outcomes are: granted with recheck reruns `check`; granted
                            // without recheck does nothing; refused calls `onDenied`.
                            if (isGranted && listener.shouldRecheck(requested)) {
                                recheck();
                            } else if (!isGranted) {
                                onDenied();
                            }
                        }
                    });
        }
    }

    public Permissions recheck() {
        return check(this.permissions, this.listener);
    }

    public Permissions check(String forPermission, Listener listener) {
        return check(new String[]{forPermission}, listener);
    }

    /**
     * Returns this in every case. With a null or empty list, or a null listener, no callback is
     * made. Null or empty entries in the list are skipped.
     */
    public Permissions check(String[] forPermissions, Listener listener) {
        this.permissions = forPermissions;
        this.listener = listener;
        if (forPermissions != null && forPermissions.length > 0 && listener != null) {
            for (String forPermission : forPermissions) {
                if (forPermission != null && !forPermission.isEmpty()) {
                    if ((ContextCompat.checkSelfPermission(appCompatActivity, forPermission) != PackageManager.PERMISSION_GRANTED)) {
                        // On API 30 and above, without all-files access, this opens the system
                        // screen and returns with no listener callback. On older APIs, or once
                        // access is held, the permission falls through to the `continue` below and
                        // does not block `onGranted`.
                        if (forPermission.equalsIgnoreCase(Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                if (!Environment.isExternalStorageManager()) {
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                                    Uri uri = Uri.fromParts("package", appCompatActivity.getPackageName(), null);
                                    intent.setData(uri);
                                    appCompatActivity.startActivity(intent);
                                    return this;
                                }
                            }
                        }
                        if (forPermission.equalsIgnoreCase(Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
                            continue;
                        }
                        if (((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? (appCompatActivity.shouldShowRequestPermissionRationale(forPermission)) : false) || ActivityCompat.shouldShowRequestPermissionRationale(appCompatActivity, forPermission)) {
                            // The permission was denied before: point the user to the app settings
                            showRationale(forPermission);
                            return this;
                        } else {
                            // Without a launcher, the settings dialog is the only route offered.
                            if (this.activityResultLauncher != null) {
                                onRequest(forPermission);
                                return this;
                            } else {
                                showRationale(forPermission);
                                return this;
                            }
                        }
                    }
                }
            }
            // Reached only when every non-empty entry is granted or is all-files access that was
            // passed over above.
            onGranted();
        }
        return this;
    }

    /**
     * Returns the localized label of the permission's group. It returns an empty string for the
     * UNDEFINED group or when any lookup step throws, such as for an unknown permission or a null
     * group.
     */
    public String getGroupName(String permissionValue) {
        try {
            PackageManager packageManager = appCompatActivity.getPackageManager();
            PermissionInfo permissionInfo = packageManager.getPermissionInfo(permissionValue, 0);
            if (permissionInfo.group.equalsIgnoreCase("android.permission-group.UNDEFINED")) {
                return "";
            }
            PermissionGroupInfo permissionGroupInfo = packageManager.getPermissionGroupInfo(permissionInfo.group, 0);
            return permissionGroupInfo.loadLabel(packageManager).toString();
        } catch (Exception err) {
            return "";
        }
    }
}
