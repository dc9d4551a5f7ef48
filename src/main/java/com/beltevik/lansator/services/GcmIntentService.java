/*
 * Turns an incoming cloud message, handed over by GcmBroadcastReceiver while a wake lock is held,
 * into a system notification. onHandleIntent reads the intent extras. It goes on only for the
 * "gcm" message type and a non-empty "title" extra. It replaces known English phrases in the title
 * with string resources and posts the notification under a fixed ID with a back stack that leads
 * to TabActivity. When it finishes, the intent is passed to completeWakefulIntent so the
 * receiver's wake lock is released.
 */
package com.beltevik.lansator.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.beltevik.lansator.R;
import com.beltevik.lansator.activities.TabActivity;
import com.beltevik.lansator.receivers.GcmBroadcastReceiver;

import unnamed.CloudMessaging;
import unnamed.TextStyle;
import unnamed.NotificationBuilder;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 */

public class GcmIntentService extends IntentService {
    /**
     * Because the ID is constant, each new notification replaces the one shown before instead of
     * adding another.
     */
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager notificationManager;
    private String _tag = GcmIntentService.class.getSimpleName();
    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        CloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = CloudMessaging.getMessageType(intent);
        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            /*
             * Only regular messages are handled; send errors, deleted messages
             * and unknown message types are ignored.
             */
            if (!"send_error".equals(messageType) && !"deleted_messages".equals(messageType) && "gcm".equals(messageType)) {
                // Looked up again for each message that reaches this point.
                notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

                // CLEAR_TOP with SINGLE_TOP reuses a TabActivity already at the top of the task
                // and delivers the new intent to it, instead of stacking another copy.
                Intent intent1 = new Intent(this, TabActivity.class);
                intent1.putExtra("notification", "HELLO WORLD!");
                intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // Adding TabActivity's declared parent activities means Back from the opened
                // screen goes up through those parents rather than leaving the app.
                TaskStackBuilder builder = TaskStackBuilder.create(this);
                builder.addParentStack(TabActivity.class);
                builder.addNextIntent(intent1);

                // With request code 0 and FLAG_UPDATE_CURRENT, a later message updates the extras
                // of the existing PendingIntent instead of making a new one.
                PendingIntent resultPendingIntent = builder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                Bitmap largeIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.logo);
                // Defaults to empty, so a missing "title" extra leads to the error log instead of
                // a notification.
                String notificationTitle = "";
                if (extras != null && extras.getCharSequence("title") != null) {
                    notificationTitle = extras.getCharSequence("title").toString();
                }
                if (!notificationTitle.isEmpty()) {
                    // Each check is independent and replaces every occurrence of its phrase, so "X
                    // liked your lansator" becomes "X " followed by the liked_lansator string, and
                    // a title holding two phrases gets both replaced.
                    if (notificationTitle.contains("liked your lansator")) {
                        notificationTitle = notificationTitle.replace("liked your lansator", getResources().getString(R.string.liked_lansator));
                    }
                    if (notificationTitle.contains("echoed your lansator")) {
                        notificationTitle = notificationTitle.replace("echoed your lansator", getResources().getString(R.string.echoed_lansator));
                    }
                    if (notificationTitle.contains("left you a comment")) {
                        notificationTitle = notificationTitle.replace("left you a comment", getResources().getString(R.string.left_you_comment));
                    }
                    if (notificationTitle.contains("mentioned you in a comment")) {
                        notificationTitle = notificationTitle.replace("mentioned you in a comment", getResources().getString(R.string.mentioned_you_comment));
                    }
                    if (notificationTitle.contains("mentioned you!")) {
                        notificationTitle = notificationTitle.replace("mentioned you!", getResources().getString(R.string.mentioned_you));
                    }
                    // largeIcon is set on the builder field directly, not through a setter.
                    NotificationBuilder iconBuilder =
                            new NotificationBuilder(this)
                            .setSmallIcon(R.drawable.notification_logo_new);
                    iconBuilder.largeIcon = largeIcon;
                    // "subtitle" becomes the expanded title, and "message" is used both as the
                    // expanded body and as the collapsed text.
                    NotificationBuilder mBuilder = iconBuilder
                            .setContentTitle(notificationTitle)
                            .setStyle(new TextStyle().setBigContentTitle(extras.getCharSequence("subtitle")).bigText(extras.getCharSequence("message")))
                                .setContentText(extras.getCharSequence("message"));
                    // Bundle.getInt gives 0 when "number" is absent.
                    mBuilder.number = extras.getInt("number");
                    mBuilder = mBuilder.setTicker(extras.getCharSequence("tickerText"));
                    // Sets the LED colour to 1, with 2000 ms on and 2000 ms off.
                    mBuilder.notification.ledARGB = 1;
                    mBuilder.notification.ledOnMS = 2000;
                    mBuilder.notification.ledOffMS = 2000;
                    // & -2 clears only bit 0. The OR then sets bit 0 again only if both durations
                    // are nonzero; with 2000 and 2000 it ends up set.
                    mBuilder.notification.flags = (mBuilder.notification.flags & -2) | (mBuilder.notification.ledOnMS != 0 && mBuilder.notification.ledOffMS != 0 ? 1 : 0);
                    mBuilder.number = extras.getInt("number");
                    // Dismisses the notification when the user taps it.
                    mBuilder.setAutoCancel(true);
                    mBuilder.contentIntent = resultPendingIntent;
                    notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
                }
                else {
                    // No notification is posted here, but the message is still logged below.
                    Log.e(_tag, "sendNotification: title is empty!");
                }
                // Runs for every "gcm" message, with or without a title.
                Log.i(_tag, "Received: " + extras.toString());
            }
        }
        else {
            // Nothing is posted, but execution still reaches the wake-lock release below.
            Log.e(_tag, "onHandleIntent: extras is empty!");
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);

    }
}
