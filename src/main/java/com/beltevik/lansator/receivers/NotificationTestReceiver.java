/*
 * Shows a sample notification through sendNotification with fixed values; the title exercises the
 * "liked your lansator" rewrite and the number 10 sets the count.
 */
package com.beltevik.lansator.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class NotificationTestReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    Map<String, String> data = new HashMap<>();
    data.put("subtitle", "Subtitle");
    data.put("message", "Message");
    data.put("title", "liked your lansator");
    data.put("number", "10");
    data.put("tickerText", "TickerText");
    FirebaseMsgService.sendNotification(context, data);
  }
}
