package com.beltevik.lansator;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

// the tween magic error listener
class DpaWorkerTweenMagicErrorListener implements Response.ErrorListener {
  final DpaWorker worker;
  final DpaWorkItem item;
    
  DpaWorkerTweenMagicErrorListener(DpaWorker worker, DpaWorkItem item) {
    this.worker = worker;
    this.item = item;
  }

  @Override
  public void onErrorResponse(VolleyError error) {
    VolleyLog.c(worker.TAG, "Error: " + error.getMessage());
    // A cancelled item gets no log, no retry and no error.
    if (item != worker.cancelItem) {
      // only log the first failure
      if (item.tweenMagicRequestCount == 0) {
        DLog.e(worker.TAG, "error downloading tween magic file " + item.lansator.pathToTweenMagic());
      }
      // we'll try again
      if (item.tweenMagicRequestCount++ < 5) {
        // Posted to run after one second, so the calling thread is not blocked.
        AppController.getInstance().getMainHandler().postDelayed(new Runnable() {
          @Override
          public void run() {
            worker.downloadTweenMagic(item);
          }
        }, 1000);
      } else {
        worker.onError(item, DpaWorkItemListener.ErrorCode.NETWORK_ERROR, "Volley request " + item + " tween magic download failed too many times, giving up");
      }
    }
  }
}
