package com.belreza.rcampo2.lib.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.List;

/**
 * Shares the app's own files with other apps through the FileProvider declared in the manifest
 * (paths in res/xml/file_paths.xml).
 */
public class FileManager
{
    public static final String AUTHORITY = "com.belreza.rcampo2.fileprovider";

    /**
     * content:// URI of the file, or null when the file is null or lies outside the provider's
     * paths.
     */
    public static Uri getUriForFile(Context context, File file)
    {
        if(context==null || file==null) return null;
        try {
            return FileProvider.getUriForFile(context, AUTHORITY, file);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Grants read and write access to the URI on the intent itself and to every activity that
     * resolves the intent, so the chosen app (camera, mail, PDF viewer) can use it.
     */
    public static void grantPermission(Context context, Intent intent, Uri uri)
    {
        if(context==null || intent==null || uri==null) return;
        final int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        intent.addFlags(flags);

        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for(ResolveInfo info : activities){
            context.grantUriPermission(info.activityInfo.packageName, uri, flags);
        }
    }
}
