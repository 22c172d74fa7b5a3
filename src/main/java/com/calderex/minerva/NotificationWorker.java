/*
 * Shows one notification from WorkManager input. A static helper packs an id, title, body and deep
 * link into Data, and doWork reads them back, makes sure the high-importance channel exists, then
 * builds and posts a notification whose tap opens MainActivity with the deep link as an extra. The
 * string id is hashed to an int that serves as both the notification id and the PendingIntent
 * request code, so a second run with the same id replaces the earlier notification.
 */
package com.calderex.minerva;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Objects;

/**
 * WorkManager Worker that displays a scheduled notification.
 */
public class NotificationWorker extends Worker {

    public NotificationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Creates input data for this worker.
     */
    public static Data createInputData(String notificationId, String title, String body, String deepLink) {
        // These keys must match the ones read in doWork. A null id makes doWork fail, and so does
        // a null title or body.
        return new Data.Builder()
                .putString("notification_id", notificationId)
                .putString("title", title)
                .putString("body", body)
                .putString("deep_link", deepLink)
                .build();
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            Data inputData = getInputData();
            String notificationIdStr = inputData.getString("notification_id");
            // A missing id throws here and is caught below as a failure. Different id strings can
            // share a hash, and one notification would then replace the other.
            int notificationId = Objects.requireNonNull(notificationIdStr).hashCode();
            String title = inputData.getString("title");
            String body = inputData.getString("body");
            String deepLink = inputData.getString("deep_link");

            // Returning failure rather than retry means a run without text is not attempted again.
            if (title == null || body == null) {
                return Result.failure();
            }

            // Create notification channel if needed
            ensureNotificationChannel();

            // Show the notification
            showNotification(notificationId, title, body, deepLink);
            return Result.success();
        } catch (Exception e) {
            // Any exception, including a missing channel service or id, is logged and ends the
            // work as failed instead of crashing the worker.
            ConsoleLog.log("NotificationWorker.doWork", e.getMessage());
            return Result.failure();
        }
    }

    /**
     * Ensures the notification channel exists.
     */
    private void ensureNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager)
                getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        
        // The channel is created only when it is absent, so an existing channel is left as it is.
        NotificationChannel existingChannel = notificationManager.getNotificationChannel(
                "fcm_notifications");
        
        if (existingChannel == null) {
            NotificationChannel channel = new NotificationChannel(
                    "fcm_notifications",
                    "Acme Notifications",
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("Notifications from Acme Health simulator");
            channel.enableLights(true);
            channel.enableVibration(true);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Displays the notification.
     */
    private void showNotification(int notificationId, String title, String body, String deepLink) {
        NotificationManager notificationManager = (NotificationManager)
                getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Create intent to open the app when notification is tapped
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // NEW_TASK is required when starting an activity from a non-activity context. CLEAR_TASK
        // drops the existing task, so MainActivity starts fresh with the new extra.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        
        // Pass deep link data to the app
        intent.putExtra("deepLinkJson", deepLink);
        
        // The hashed id as request code keeps PendingIntents apart for different notifications.
        // UPDATE_CURRENT refreshes the deep-link extra when the same id is reused.
        PendingIntent contentIntent = PendingIntent.getActivity(
                getApplicationContext(),
                notificationId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Build and show notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                getApplicationContext(),
                "fcm_notifications"
        )
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setColor(Color.WHITE)
                .setCategory(NotificationCompat.CATEGORY_REMINDER);

        // Posting with an id that is already shown replaces that notification instead of adding a
        // second one.
        notificationManager.notify(notificationId, builder.build());
    }
}
