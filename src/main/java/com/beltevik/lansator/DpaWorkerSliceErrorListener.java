/*
 * Handles a failed slice download request. It stops the slice's download timer, logs only the
 * first failure, and then takes one of three outcomes. A 416 status reports a network error and
 * aborts the item. A cancelled item or paused worker aborts. Any other failure retries the same
 * slice after one second, up to five times, then reports a network error and aborts.
 */
package com.beltevik.lansator;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

import java.io.File;

// slice error listener
class DpaWorkerSliceErrorListener implements Response.ErrorListener { 
  final DpaWorker worker;
  final DpaWorkItem.Slice slice;
  final DpaWorkItem item;
  /**
   * File size recorded when the request was issued; only used in the 416 log messages.
   */
  final long fileLengthAtTimeOfRequest;
  final int index; // the traversal index

  DpaWorkerSliceErrorListener(DpaWorker worker, DpaWorkItem.Slice slice, DpaWorkItem item, long fileLengthAtTimeOfRequest, int index) {
    this.worker = worker;
    this.slice = slice;
    this.item = item;
    this.fileLengthAtTimeOfRequest = fileLengthAtTimeOfRequest;
    this.index = index;
  }

  @Override
  public void onErrorResponse(VolleyError error) {
    slice.downloadTimer.stop();
    // requestCount is still zero on the first failure, so retries don't repeat this log.
    if (slice.requestCount == 0) {
      VolleyLog.c(worker.TAG, "Error: " + error.getMessage());
      DLog.e(worker.TAG, "Volley error - download failing " + item + " slice " + slice.index + " :" + error.getMessage());
    }

    // a 416 code means the requested range did not fit the slice's file
    if (error.a != null && error.a.a == 416) {
      DLog.w(worker.TAG, "Volley responded with error 416 meaning bad file length, file is "+item.lansator.pathToDownloadedSlice(slice.index, item.resolution));
      File outputFile = item.outputFile;
      long fileLength = outputFile.exists() ? outputFile.length() : -1;
      DLog.w(worker.TAG, "file length " + fileLength + " path " + outputFile.getAbsolutePath() + " slice length " + slice.length + " (should be greater than:) file length at request time " + fileLengthAtTimeOfRequest);
      // A file already shorter than the slice at request time makes a 416 unexpected, so an extra
      // error is logged.
      if (fileLengthAtTimeOfRequest < slice.length) {
        DLog.e(worker.TAG, "ERROR should not get a 416 fileLengthAtTimeOfReqeust " + fileLengthAtTimeOfRequest + " slice.length " + slice.length);
      }      
      worker.onError(item, DpaWorkItemListener.ErrorCode.NETWORK_ERROR, "Volley request item " + item + " slice " + slice.index + " got error code 416, slice.length is " + slice.length + " should be greater than file size at time of request " + fileLengthAtTimeOfRequest);
      worker.abortDownloading(item, slice);
    } 
    // a cancelled or paused item aborts, otherwise the request is retried a few times
    else if (item == worker.cancelItem || worker.isPaused) {      
      worker.abortDownloading(item, slice);
    } else {
      // Post-increment compares before counting: values 0 to 4 retry, so five retries happen; at 5
      // the comparison fails and the item is given up.
      if (slice.requestCount++ < 5) {
        // Posted to run after one second, so the thread delivering the error is not blocked.
        AppController.getInstance().getMainHandler().postDelayed(new Runnable() {
          @Override
          public void run() {
            // Reuses the same slice, item and traversal index, so the retry continues at the same
            // position in the traversal.
            worker.requestSliceDownload(slice, item, index);
          }
        }, 1000);
      } else {
        worker.onError(item, DpaWorkItemListener.ErrorCode.NETWORK_ERROR, "Volley request " + item + " slice " + slice.index + " failed too many times, giving up");
        worker.abortDownloading(item, slice);
      }
    }
  }
}
