package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Messaging's message (not served on Maven Central): the delivered extras, their
 * string data without the transport keys, and the notification body when one was sent.
 */
public class RemoteMessage {
  private final Bundle bundle;
  private Map<String, String> data;

  public RemoteMessage(Bundle bundle) {
    this.bundle = bundle;
  }

  public Map<String, String> getData() {
    if (data == null) {
      data = new HashMap<>();
      for (String key : bundle.keySet()) {
        Object value = bundle.get(key);
        if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from")
            && !key.equals("message_type") && !key.equals("collapse_key")) {
          data.put(key, (String) value);
        }
      }
    }
    return data;
  }

  public Notification getNotification() {
    return bundle.containsKey("gcm.n.body") ? new Notification(bundle.getString("gcm.n.body")) : null;
  }

  public static class Notification {
    private final String body;

    Notification(String body) {
      this.body = body;
    }

    public String getBody() {
      return body;
    }
  }
}
