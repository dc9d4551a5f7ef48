/*
 * Handler that hides the activity's system UI when it gets message code 10 and ignores other
 * codes.
 */
package com.beltevik.lansator.feed;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

class HideSystemUiHandler extends Handler {
  /**
   * A weak reference lets a finished activity be collected while messages are still queued;
   * handleMessage then does nothing.
   */
  WeakReference<FeedFullScreenActivity> activity;

  HideSystemUiHandler(FeedFullScreenActivity activity) {
    this.activity = new WeakReference<>(activity);
  }

  @Override public void handleMessage(Message msg) {
    final FeedFullScreenActivity activity = this.activity.get();
    if (activity != null) {
      switch (msg.what) {
        case 10:
          activity.hideSystemUI();
          break;
      }
    }
  }
}
