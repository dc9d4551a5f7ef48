package com.beltevik.lansator.feed;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class RefyuseErrorListener implements Response.ErrorListener {

  final RefyuseListener listener;

  RefyuseErrorListener(RefyuseListener l) {
    listener = l;
  }

  /**
   * The local count and flag, changed before the request, are turned back and shown again.
   */
  @Override
  public void onErrorResponse(VolleyError error) {
    final FeedFullScreenActivity activity = listener.opener.activity;
    if (activity.lansator.isRefyusedByMe()) {
      activity.lansator.echoes--;
      activity.lansator.setRefyusedByMe(false);
    } else {
      activity.lansator.echoes++;
      activity.lansator.setRefyusedByMe(true);
    }
    activity.updateEchoes();
  }
}
