/*
 * Builds and posts the download notifications, and keeps every builder it posts in a static list
 * keyed by a sequential id. getProgressNotificationId posts the progress notification and returns
 * its id. updateProgressByNotificationId finds that builder again by id and reposts it with the
 * new percentage. createSuccessfulDownloadNotification posts a second notification whose tap
 * reopens the calling activity. Ids come from getNewNotificationId, so the first notification
 * built gets 0, the next gets 1, and so on.
 */
package com.brinodex.transportica;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Pair;

import java.util.ArrayList;

public class NotificationService {

    public static int getProgressNotificationId(Activity source) {
        NotificationCompat.Builder notificationBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later a notification needs a channel, and recreating an existing
            // channel with the same values changes nothing.
            createNotificationChannel(source);
            notificationBuilder = new NotificationCompat.Builder(Application.context, "notif_channel");
        }
        else {
            notificationBuilder = new NotificationCompat.Builder(Application.context);
        }
        Intent intent = new Intent(Application.context, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        // Tapping opens the main activity as a launcher start; SINGLE_TOP reuses it if it is
        // already on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        PendingIntent pendingIntent = PendingIntent.getActivity(Application.context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        notificationBuilder.setContentTitle(Application.context.getString(R.string.app_name))
                .setContentText(Application.context.getString(R.string.files_downloading))
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.app_icon);
        // A max of 0 shows no bar at first; the first update sets the max to 100.
        notificationBuilder.setProgress(0, 0, false);

        int notificationId = getNewNotificationId(notificationBuilder);
        Application.notificationManager.notify(notificationId, notificationBuilder.build());

        return  notificationId;
    }

    private static void createNotificationChannel(
            Activity source
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel("notif_channel", "notif_channel", NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = source.getSystemService(NotificationManager.class);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(channel);
        }
    }

    public static void updateProgressByNotificationId(Activity source, int notificationId, int progress) {
        // This relies on the list having been created by an earlier getNewNotificationId, since
        // before that it is null. It searches linearly over every builder ever posted.
        for (Pair<NotificationCompat.Builder, Integer> note: notifications)
        {
            if (note.second == notificationId) {
                note.first.setProgress(100, progress, false);
                Application.notificationManager.notify(note.second, note.first.build());
                break;
            }
        }
    }

    private static ArrayList<Pair<NotificationCompat.Builder, Integer>> notifications;

    public static void createSuccessfulDownloadNotification(int notificationId, Activity source) {
        NotificationCompat.Builder notificationBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder = new NotificationCompat.Builder(Application.context, "notif_channel");
        }
        else {
            notificationBuilder = new NotificationCompat.Builder(Application.context);
        }

        // Request code 1 keeps this PendingIntent apart from the progress one, which uses code 0.
        // The extra tells the activity that it was reopened after the download.
        PendingIntent pendingIntent = PendingIntent.getActivity(source, 1, source.getIntent().putExtra("fromDownloadedPush", true), PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder.setContentTitle(Application.context.getString(R.string.app_name))
                .setContentText(Application.context.getString(R.string.files_downloading_completed))
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.app_icon);


        int newNotificationId = getNewNotificationId(notificationBuilder);
        Application.notificationManager.notify(newNotificationId, notificationBuilder.build());
    }

    private static int getNewNotificationId(NotificationCompat.Builder notification) {
        if (notifications == null)
            notifications = new ArrayList<>();
        // Each id is one more than the last stored id, not the list size; the two agree because
        // entries are never removed.
        notifications.add(new Pair<>(notification, notifications.size() == 0 ? 0 : notifications.get(notifications.size() - 1).second + 1));
        return  notifications.get(notifications.size() - 1).second;
    }
}
