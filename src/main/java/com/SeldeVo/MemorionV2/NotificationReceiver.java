/*
 * Turns a broadcast into a status-bar notification whose title, ticker and body come from string
 * extras. Tapping it launches _ItemListPage through a launcher-style main intent and then
 * dismisses the notification. Every post uses id 1010, so a new notification replaces the one
 * shown before.
 */
package com.SeldeVo.MemorionV2;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.core.app.NotificationCompat;

/**
 * A BroadcastReceiver that posts a notification built from the intent's extras.
 */
public class NotificationReceiver extends BroadcastReceiver {

    @SuppressWarnings("deprecation")
    final Handler mHandler = new Handler();

    public NotificationReceiver() {
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Get intent data
        String title = intent.getStringExtra("titleKey");
        String ticker = intent.getStringExtra("subjectKey");
        String description = intent.getStringExtra("bodyKey");
        intent.getBooleanExtra("forReview", true);
        intent.getLongExtra("nextReviewTime", -1);

        // Open main activity when notification clicked
        Intent appIntent = new Intent(context, _ItemListPage.class);
        // The main action and launcher category make the intent match the one the launcher sends
        // for the app.
        appIntent.setAction(Intent.ACTION_MAIN);
        appIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // Newer Android versions require pending intents to declare mutability, hence
        // FLAG_IMMUTABLE.
        final PendingIntent contentIntent = PendingIntent.getActivity(context,
                0, appIntent, PendingIntent.FLAG_IMMUTABLE);

        // Create Notification Object
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "MemorionNotifications")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                .setContentText(description)
                .setTicker(ticker)
                .setContentIntent(contentIntent)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true);

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);

        // Android 8 and later show the notification only if the "MemorionNotifications" channel
        // already exists.
        notificationManager.notify(1010, builder.build());
    }
}
