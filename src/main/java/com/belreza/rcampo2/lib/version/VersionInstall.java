package com.belreza.rcampo2.lib.version;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.belreza.rcampo2.R;

public class VersionInstall {

    private Context context;
    private Version version;

    public VersionInstall(Context context) {
        this.context = context;
    }

    public static boolean clean(Context context){
        return true;
    }

    /**
     * Reports whether Google Play services are usable on this device. Any exception from the
     * library lookup yields false.
     */
    public static boolean googleApiAvailable(Context context){
        try {
            GoogleApiAvailability instance = GoogleApiAvailability.getInstance();
            return instance != null && instance.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
        } catch (Exception e){
        }
        return false;
    }

    private boolean startHuaweiAppGallery() {
        final String appPackageName = context.getPackageName();
        final Uri uri = Uri.parse("appmarket://details?id=" + appPackageName);
        final Intent goToHuawei = new Intent(Intent.ACTION_VIEW, uri);

        // Only an activity from the one expected store package is launched, so other apps that
        // answer the same URI are skipped. If none matches, the method returns false and nothing
        // starts.
        for (final ResolveInfo ri : context.getPackageManager().queryIntentActivities(goToHuawei, 0)) {
            if(ri.activityInfo.applicationInfo.packageName.equals("com.huawei.appmarket")){
                final ComponentName huawei = new ComponentName(ri.activityInfo.applicationInfo.packageName,
                        ri.activityInfo.name);
                // NEW_TASK is required when the context is not an Activity, such as an application
                // context. The other two flags reuse an existing store task rather than stacking
                // another page on it.
                goToHuawei.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                goToHuawei.setComponent(huawei);
                context.startActivity(goToHuawei);
                return true;
            }
        }

        return false;
    }

    private boolean startGooglePlay() {
        final String appPackageName = context.getPackageName();
        final Uri uri = Uri.parse("market://details?id=" + appPackageName);
        final Intent goToGooglePlay = new Intent(Intent.ACTION_VIEW, uri);

        for (final ResolveInfo ri : context.getPackageManager().queryIntentActivities(goToGooglePlay, 0)) {
            if(ri.activityInfo.applicationInfo.packageName.equals("com.android.vending")){
                final ComponentName googlePlay = new ComponentName(ri.activityInfo.applicationInfo.packageName,
                        ri.activityInfo.name);
                goToGooglePlay.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                goToGooglePlay.setComponent(googlePlay);
                context.startActivity(goToGooglePlay);
                return true;
            }
        }

        return false;
    }

    public void install(Version version) {
        this.version = version;
        // A null or older version is not outdated and only triggers the toast. The result of the
        // fallback store launch is ignored, so with no matching store nothing visible happens.
        if(!VersionManager.current.isOutdated(version)){
            Toast.makeText(context, R.string.ja_esta_com_a_versao_atualizada, Toast.LENGTH_SHORT).show();
        } else if(startGooglePlay()) {
        } else{
            startHuaweiAppGallery();
        }
    }
}
