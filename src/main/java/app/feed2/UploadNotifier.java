/*
 * Shows and updates system notifications for uploads. showUploadNotification creates the uploads
 * channel when needed and posts an ongoing notification with an empty progress bar under a new id.
 * It stores that id and its builder under the upload id. showRetryNotification later rewrites the
 * same notification, through the stored builder, into a dismissible retry prompt. The notification
 * manager is fetched lazily into a static field that these methods share.
 */
package app.feed2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;

import app.model2.FileRecord;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.R;
import com.beltevik.lansator.receivers.UploadNotificationReceiver;

import androidx.core.app.NotificationCompat;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class UploadNotifier {

    /**
     * Incremented before use, so the first id is 1 and each new notification gets the next number.
     */
    public static final AtomicInteger notificationIdCounter = new AtomicInteger();
    /**
     * Maps an upload id to the id and builder of its notification, so later updates replace that
     * notification rather than post a new one.
     */
    public static final ConcurrentHashMap<String, UploadNotification> notifications = new ConcurrentHashMap<String, UploadNotification>();

    public static NotificationManager notificationManager;

    /**
     * Creates the activities channel once, on API 26 and later where channels exist; on older
     * versions it only returns the id.
     */
    public static String ensureActivityChannel(NotificationManager mNotificationManager) {
        String channelId = "activities";
        // The user-visible name of the channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = mNotificationManager.getNotificationChannel(channelId);
            if (channel == null) {
                CharSequence name = AppController.instance.getString(R.string.m_MENU_ACTIVITY);
                NotificationChannel notificationChannel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_DEFAULT);

                // Configure the notification channel.
                notificationChannel.setLightColor(Color.RED);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

                mNotificationManager.createNotificationChannel(notificationChannel);
            }
        }
        return channelId;
    }

    /**
     * Replaces the upload notification of this uploadId in place, through its stored builder and
     * id; an upload that failed before its first progress gets one first.
     */
    public static void showRetryNotification(String uploadId, FileRecord retryEntry, boolean isOffline){
        // An upload that fails before any notification was shown gets one first, captioned with
        // the entry's label.
        if(!notifications.containsKey(uploadId)){
            showUploadNotification(uploadId, retryEntry.label);
        }
        ensureNotificationManager();

        UploadNotification notificationData = notifications.get(uploadId);
        if(notificationData != null) {

            Context c = AppController.instance;
            // the retry intent:
            Intent retryIntent = new Intent(c, UploadNotificationReceiver.class);
            retryIntent.putExtra("retry", retryEntry);
            retryIntent.putExtra("id", uploadId);
            // Both pending intents target UploadNotificationReceiver. The retry intent carries the
            // entry under retry, and the dismiss intent carries it under retry-dismissed; both
            // carry the upload id.
            PendingIntent retryPendingIntent = PendingIntent.getBroadcast(c, Long.valueOf(System.currentTimeMillis()).intValue(), retryIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            // the retry dismissed intent (another request code, so it does not cancel the retry intent):
            Intent retryDismissedIntent = new Intent(c, UploadNotificationReceiver.class);
            retryDismissedIntent.putExtra("retry-dismissed", retryEntry);
            retryDismissedIntent.putExtra("id", uploadId);
            PendingIntent retryDismissedPendingIntent = PendingIntent.getBroadcast(c, Long.valueOf(System.currentTimeMillis()).intValue() + 1, retryDismissedIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            // update notification style: no progress, new title and text, content and delete intents
            NotificationCompat.Builder b = notificationData.builder;
            // A max of zero with indeterminate false removes the progress bar. Turning off ongoing
            // and setting auto-cancel let the user swipe or tap the notification away.
            b.setProgress(0, 0, false);
            b.setOngoing(false);
            b.setContentTitle(c.getResources().getString(R.string.m_UPLOAD_REATTEMPT));
            b.setContentText(c.getResources().getString(isOffline ? R.string.m_OOPS_INTERNET_DOWN : R.string.m_UPLOAD_OOPS));
            b.setAutoCancel(true);
            b.setContentIntent(retryPendingIntent);
            b.setDeleteIntent(retryDismissedPendingIntent);

            // Posted under the upload notification's id, so it replaces that notification in
            // place.
            notificationManager.notify(notificationData.notificationId, notificationData.builder.build());
        }
    }

    public static void ensureNotificationManager() {
        if (notificationManager == null){
            notificationManager = (NotificationManager) AppController.instance.getSystemService(Context.NOTIFICATION_SERVICE);
        }
    }

    public static Notification showUploadNotification(String uploadId, String caption) {

        Context c = AppController.instance;
        // Lowercased, then the first character uppercased: a value such as UPLOADING becomes
        // Uploading.
        String msg = c.getResources().getString(R.string.m_UPLOADING).toLowerCase();
        String starting = msg.substring(0, 1).toUpperCase() + msg.substring(1).toLowerCase();

        // A null or empty caption leaves the text unchanged; otherwise the caption is appended
        // after a space.
        if (!TextUtils.isEmpty(caption)){
            starting = starting + " " + caption;
        }

        String title = c.getResources().getString(R.string.m_SHARE_LANSATOR);

        ensureNotificationManager();


        AppController context = AppController.instance;

        NotificationManager notificationManager = UploadNotifier.notificationManager;

        String channelId = "uploads";
        // The user-visible name of the channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel mChannel = notificationManager.getNotificationChannel(channelId);
            if (mChannel == null) {
                CharSequence name = AppController.instance.getString(R.string.m_MSG_NOTIFS);
                mChannel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW);

                // Configure the notification channel.
                mChannel.enableVibration(false);
                mChannel.enableLights(false);
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                notificationManager.createNotificationChannel(mChannel);
            }
        }

        // Create a notification and set the notification channel:
        // title, text, icon, empty progress bar and flags.
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, channelId);
        notification.setContentTitle(title);
        notification.setContentText(starting);
        notification.setSmallIcon(R.drawable.notif_icon);

        // Starts at 0 of 100. Ongoing keeps the notification from being swiped away, and
        // only-alert-once stops later progress updates from alerting again.
        notification.setProgress(100, 0, false);
        notification.setOngoing(true);
        notification.setOnlyAlertOnce(true);


        Notification model = notification.build();
        // Storing this id with the builder below is what lets showRetryNotification update the
        // same notification.
        int id = notificationIdCounter.incrementAndGet();
        UploadNotifier.notificationManager.notify(id, model);

        notifications.put(uploadId, new UploadNotification(id, model, notification));

        return model;
    }

    /**
     * Holds what an update needs: the id to notify under and the builder whose settings get
     * changed.
     */
    public static class UploadNotification{
        public final int notificationId;
        public final NotificationCompat.Builder builder;

        public UploadNotification(int notificationId, Notification notification, NotificationCompat.Builder builder) {
            this.notificationId = notificationId;
            this.builder = builder;
        }
    }
}
