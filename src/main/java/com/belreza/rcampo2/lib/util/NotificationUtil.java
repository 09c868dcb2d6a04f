/*
 * Posts and removes app notifications. create() makes sure the app's channel exists on Android 8.0
 * and later, then builds an auto-cancelling notification with a big-text body, icons and a tap
 * intent, and posts it under a tag and id. hide() cancels by that same tag and id pair.
 */
package com.belreza.rcampo2.lib.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.belreza.rcampo2.R;

public class NotificationUtil {
    /**
     * All notifications go to this one channel id; if it is changed after notifications were
     * posted, later ones go to a different channel.
     */
    public static String channelId = "rcampo";

    public static void create(Context context, String tag, int id, String title, String msg, PendingIntent pendingIntent) {
        // The channel is built on every call; its importance is raised from default to high before
        // it is registered, so it is created as high.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, context.getString(R.string.app_name), android.app.NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(context.getString(R.string.notificacoes_rcampo));
            notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.rcampo);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_system_update_black)
                .setLargeIcon(bitmap)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentTitle(title)
                .setContentText(msg)
                .setContentIntent(pendingIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL);

        // Channels do not exist before 8.0, so maximum priority on the notification itself takes
        // the place of the channel's high importance there.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        }

        // Posting again with the same tag and id replaces the shown notification, and
        // setOnlyAlertOnce keeps the replacement from sounding or vibrating again.
        NotificationManagerCompat.from(context).notify(tag, id, notificationBuilder.build());
    }

    public static void hide(Context context, String tag, int id) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.cancel(tag, id);
    }
}
