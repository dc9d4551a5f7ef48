/*
 * Logs an upload failure's message and stack trace under the worker's tag; no retry follows and no
 * listener is told.
 */
package com.beltevik.lansator;

import com.android.volley.Response;
import com.android.volley.VolleyError;

// the upload error listener
class DpaWorkerUploadErrorListener implements Response.ErrorListener {
  final DpaWorker worker;

  DpaWorkerUploadErrorListener(DpaWorker worker) {
    this.worker = worker;
  }
    
  @Override
    public void onErrorResponse(VolleyError error) {
    error.getMessage();
    DLog.e(worker.TAG, error.getMessage());
    DLog.printErrorWithStackTrace(error);
  }
}
