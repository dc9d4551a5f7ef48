package com.beltevik.lansator.feed;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class RefyuseErrorListener implements Response.ErrorListener {

  final RefyuseListener listener;

  RefyuseErrorListener(RefyuseListener l) {
    listener = l;
  }

  /**
   * Errors are ignored, so the local count and flag stay as set before the request.
   */
  @Override
  public void onErrorResponse(VolleyError error) {

  }
}
