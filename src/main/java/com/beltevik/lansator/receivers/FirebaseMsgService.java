/*
 * Turns incoming FCM data payloads into one notification on the "activities" channel. Payloads
 * with only a notification part are just logged. sendNotification is static, so
 * NotificationTestReceiver can call it too. It swaps fixed English phrases in the title for
 * localized strings. Tapping the notification opens SplashScreen with the whole payload passed as
 * a JSON extra.
 */
package com.beltevik.lansator.receivers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import app.feed2.AppLog;
import app.feed2.UploadNotifier;

import com.beltevik.lansator.R;
import com.beltevik.lansator.SplashScreen;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import androidx.core.app.NotificationCompat;

import org.json.JSONObject;

import java.util.Map;

public class FirebaseMsgService extends FirebaseMessagingService {


  /**
   * A message may carry both parts; the data part drives the notification, and the notification
   * part's body is only logged.
   */
  @Override public void onMessageReceived(RemoteMessage remoteMessage) {
    final Map<String, String> data = remoteMessage.getData();

    if (data.size() > 0) {
      /**
       * Call this for sending notification
       */
      sendNotification(this, data);
    }

    // Check if message contains a notification payload.
    if (remoteMessage.getNotification() != null) {
      AppLog.logDebug("FirebaseMsgService",
              new StringBuilder("Message Notification Body: ").append(remoteMessage.getNotification().getBody()).toString());
    }
  }

  /**
   * Create and show a simple notification containing the received FCM message.
   *
   * @param context Context
   * @param data    FCM message body received.
   */
  public static void sendNotification(Context context, Map<String, String> data) {

    Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
    String notificationTitle = data.get("title");
    String subTitle1 = data.get("subtitle");
    String notificationMessage = data.get("message");
    String numberOfUpdates = data.get("number");
    String tickerText = data.get("tickerText");

    // Without a title no notification is shown.
    if (TextUtils.isEmpty(notificationTitle)) {
      AppLog.logError("FirebaseMsgService", "sendNotification: title is empty!");
      return;
    }

    // Each known English phrase is replaced by its localized string, so "X liked your lansator"
    // becomes "X " followed by the localized text; titles without these phrases are shown
    // unchanged.
    if (notificationTitle.contains("liked your lansator")) {
      notificationTitle = notificationTitle.replace("liked your lansator", context.getResources().getString(R.string.m_ACTIVITY_LIKED_PASSIVE));
    }

    if (notificationTitle.contains("echoed your lansator")) {
      notificationTitle = notificationTitle
          .replace("echoed your lansator", context.getResources().getString(R.string.m_ACTIVITY_REFYUSE_PASSIVE));
    }

    if (notificationTitle.contains("left you a comment")) {
      notificationTitle = notificationTitle
          .replace("left you a comment", context.getResources().getString(R.string.m_ACTIVITY_COMMENTED_PERSONAL));
    }

    if (notificationTitle.contains("mentioned you in a comment")) {
      notificationTitle = notificationTitle
          .replace("mentioned you in a comment", context.getResources().getString(R.string.m_ACTIVITY_MENTION_COMMENT));
    }

    if (notificationTitle.contains("mentioned you!")) {
      notificationTitle = notificationTitle.replace("mentioned you!", context.getResources().getString(R.string.m_ACTIVITY_MENTION_LANSATOR));
    }

    NotificationManager notificationManager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (notificationManager != null) {
      // The channel must exist before building with the "activities" id, or the notification would
      // not show on newer Android versions.
      UploadNotifier.ensureActivityChannel(notificationManager);
      NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "activities");
      notificationBuilder.setSmallIcon(R.drawable.notif_icon);
      notificationBuilder.setLargeIcon(largeIcon);
      notificationBuilder.setContentTitle(notificationTitle);
      NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
      style.setBigContentTitle(subTitle1);
      style.bigText(notificationMessage);
      notificationBuilder.setStyle(style);
      notificationBuilder.setContentText(notificationMessage);
      notificationBuilder.setTicker(tickerText);
      // ARGB value 1, with the light on for 2000 ms and off for 2000 ms.
      notificationBuilder.setLights(1, 2000, 2000);
      if (!TextUtils.isEmpty(numberOfUpdates)) {
        // A non-numeric "number" value makes parseInt throw, and the exception leaves this method
        // before anything is shown.
        notificationBuilder.setNumber(Integer.parseInt(numberOfUpdates));
      }
      notificationBuilder.setAutoCancel(true);
      Intent intent = new Intent(context, SplashScreen.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      // The full payload travels to SplashScreen as JSON under the "notification" extra.
      intent.putExtra("notification", new JSONObject(data).toString());
      notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, intent,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
      // Fixed id 1, so each new notification replaces the one shown before.
      notificationManager.notify(1, notificationBuilder.build());
    }
  }
}
