/*
 * Turns the JSON text of one ADM message into a system notification. The title and message fields
 * become its title and text. A broadcast PendingIntent carries the raw JSON, the package name and
 * the campaign id to ADMNotificationReceiver when the user taps it. On Android O and later the
 * notification goes on its own channel, which is created on each call.
 */
package com.caltanix.sdk.caffeine.adm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.velnovik.global.resources.R;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows an ADM message as a notification whose tap reaches ADMNotificationReceiver.
 */
public class AdmNotificationHelper {
    private static final String CHANNEL_ID = "caffeine_adm";
    /**
     * Seeded from the clock in seconds and raised by one per message, so ids stay distinct for the
     * life of the process.
     */
    private static final AtomicInteger NEXT_ID = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    public static void showNotification(Context context, String json) throws JSONException {
        // A null context returns without showing anything. Malformed JSON throws JSONException to
        // the caller from the next line.
        if (context == null) {
            return;
        }
        JSONObject message = new JSONObject(json);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second one, so calling
            // this for every message still leaves one channel.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // Each message gets its own id, so one tap intent never replaces another.
        int id = NEXT_ID.incrementAndGet();
        Intent tap = new Intent(context, ADMNotificationReceiver.class)
                .putExtra("notification", json)
                .putExtra("package_name", context.getPackageName())
                .putExtra("campaign_id", message.optString("campaign_id", null));
        // The notification id doubles as the request code, which keeps each PendingIntent
        // distinct. FLAG_IMMUTABLE stops the receiving side from filling in its extras.
        PendingIntent contentIntent = PendingIntent.getBroadcast(context, id, tap,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(id, builder.setSmallIcon(R.drawable.fp__gcm_icon)
                .setContentTitle(message.optString("title"))
                .setContentText(message.optString("message"))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build());
    }
}
