package com.beltevik.lansator;

import com.android.volley.Response;
import com.android.volley.VolleyError;

// the color format error listener
class DpaWorkerColorFormatErrorListener implements Response.ErrorListener {
  final DpaWorker worker;

  DpaWorkerColorFormatErrorListener(DpaWorker worker) {
    this.worker = worker;
  }
    
  @Override
    public void onErrorResponse(VolleyError error) {
    // errors without a network response (e.g. timeouts) carry no status code
    int errorCode = error.a != null ? error.a.a : -1;
    // Logging only: the image is not uploaded and nothing is retried.
    DLog.e(worker.TAG, "error code " + errorCode + ": " + error.getMessage());
    DLog.printErrorWithStackTrace(error);
  }
}
