/*
 * The success reply is ignored: the count and flag set before the request stay as they are.
 */
package com.beltevik.lansator.feed;

import com.android.volley.Response;

class RefyuseResponseListener implements Response.Listener<String> {

  final RefyuseListener listener;

  RefyuseResponseListener(RefyuseListener l) {
    listener = l;
  }

  @Override public void onResponse(String response) {

  }
}
