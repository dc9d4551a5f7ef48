package com.beltevik.lansator.receivers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;

import app.feed2.AppLog;
import app.feed2.UploadNotifier;

import b.e.b.m.b_2;

import com.beltevik.lansator.R;
import com.beltevik.lansator.SplashScreen;
import com.google.firebase.messaging.FirebaseMessagingService;

import f.f.a;
import f.h.e.g_2;
import f.h.e.h_2;

import java.util.Map;

public class FirebaseMsgService extends FirebaseMessagingService {


  @Override public void a(b_2 remoteMessage) {
    if (remoteMessage.b_4 == null) {
      Bundle bundle = remoteMessage.a_4;

      a<String, String> arrayMap = new a<>();
      for (String key : bundle.keySet()) {
        Object value = bundle.get(key);
        if (value instanceof String) {
          String data = (String) value;
          if (key.startsWith("google.") || key.startsWith("gcm.") || key.equals("from")
                  || key.equals("message_type") || key.equals("collapse_key")) {
            continue;
          }
          arrayMap.put(key, data);
        }
      }

      remoteMessage.b_4 = arrayMap;
    }

    final Map<String, String> data = remoteMessage.b_4;

    if (data.size() > 0) {
      /**
       * Call this for sending notification
       */
      sendNotification(this, data);
    }

    // Check if message contains a notification payload.
    if (remoteMessage.d() != null) {
      AppLog.logDebug("FirebaseMsgService",
              new StringBuilder("Message Notification Body: ").append(remoteMessage.d().a).toString());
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

    if (TextUtils.isEmpty(notificationTitle)) {
      AppLog.logError("FirebaseMsgService", "sendNotification: title is empty!");
      return;
    }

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
      UploadNotifier.ensureActivityChannel(notificationManager);
      h_2 notificationBuilder = new h_2(context, "activities");
      notificationBuilder.O.icon = R.drawable.notif_icon;
      notificationBuilder.a(largeIcon);
      notificationBuilder.b(notificationTitle);
      g_2 style = new g_2();
      style.b = h_2.d(subTitle1);
      style.a(notificationMessage);
      notificationBuilder.a(style);
      notificationBuilder.a(notificationMessage);
      notificationBuilder.c(tickerText);
      notificationBuilder.a(1, 2000, 2000);
      if (!TextUtils.isEmpty(numberOfUpdates)) {
        notificationBuilder.k = Integer.parseInt(numberOfUpdates);
      }
      notificationBuilder.a(16, true);
      Intent intent = new Intent(context, SplashScreen.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      notificationBuilder.f_4 = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
      notificationManager.notify(1, notificationBuilder.a());
    }
  }
}
