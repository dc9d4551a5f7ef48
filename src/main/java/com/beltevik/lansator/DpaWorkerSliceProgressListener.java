package com.beltevik.lansator;

import com.android.volley.Response;

// a download progress listener which reports slice progress to the worker
class DpaWorkerSliceProgressListener implements Response.ProgressListener {
  final DpaWorker worker;
  final DpaWorkItem item;
  final int sliceIndex;

  DpaWorkerSliceProgressListener(DpaWorker worker, DpaWorkItem item, int sliceIndex) {
    this.worker = worker;
    this.item = item;
    this.sliceIndex = sliceIndex;
  }

  /**
   * Progress goes to the worker on every callback, before the restart check.
   */
  public void onProgress(long transferredBytes, long totalSize) {    
    worker.onDownloadSliceProgress(item, sliceIndex, transferredBytes);
    // if the server reports a total size of at least the slice length while
    // our file already has data, flag the download for a restart
    int sliceLength = item.slices.get(sliceIndex).length;

    // E.g. slice length 40000, total size 40000 and 12000 bytes already in the file: the flag is
    // set and the writer drops those 12000 bytes.
    if (item.outputFile.length() > 0 && sliceLength <= totalSize) {
      // this flag is also read by the slice writer on the worker's executor
      item.slices.get(sliceIndex).restartDownload = true;      
      if (DpaWorker.VERBOSE) {
        DLog.i(worker.TAG, "server indicated restart the download for " + item + " slice " + sliceIndex);
      }
    }
  }
}
