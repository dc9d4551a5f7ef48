package com.beltevik.lansator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

// writes a received slice to the output stream
class DpaWorkerSliceWriter implements Runnable {
  final DpaWorkerSliceListener listener;
  final byte[] response;

  DpaWorkerSliceWriter(DpaWorkerSliceListener listener, byte[] response) {
    this.listener = listener;
    this.response = response;
  }

  /**
   * Runs on the worker's executor. The file grows by appending each response, and the slice counts
   * as done once the file length reaches totalLength.
   */
  public void run() {

    // append all the data received by the response to the file
    try {
      // completely restart the download?
      if (listener.item.slices.get(listener.sliceIndex).restartDownload) { 
        // The progress listener sets restartDownload when the reported total size is at least the
        // slice length while the file already has data. The partial file is discarded and reopened
        // empty before this response is written, and the flag is then cleared so later responses
        // append.
        listener.item.outputStream.close();
        listener.item.outputFile.delete();
        listener.item.outputFile = new File(listener.path);
        listener.item.outputStream = new FileOutputStream(listener.item.outputFile);
        listener.item.slices.get(listener.sliceIndex).restartDownload = false;
        if (DpaWorker.VERBOSE) {
          DLog.i(listener.worker.TAG, "item " + listener.item + " slice " + listener.sliceIndex + " restarted file download as indicatd by server " + listener.path);
        }
      }
            
      listener.item.outputStream.write(response, 0, response.length);
      listener.item.outputStream.flush();      
      if (DpaWorker.VERBOSE) {
        DLog.i(listener.worker.TAG, "downloadResponseListener " + listener.item + " wrote to " + listener.item.outputFile.getName()+ " new length " + listener.item.outputFile.length() + " complete length " + listener.totalLength);
      }
    } catch (IOException e) {
      // an io exception: close the file and stop this item's download
      DLog.e(listener.worker.TAG, "IOException trying to write: " + e.toString());
      try {
        listener.item.outputStream.close();
      } catch (IOException closeError) {
        DLog.printErrorWithStackTrace(closeError);
      }
      listener.worker.abortDownloading(listener.item, listener.item.slices.get(listener.sliceIndex));
      return;
    }

    // once the file has reached the full length, close it and move on
    if (listener.item.outputFile.length() >= listener.totalLength) {
      // Completion is judged only by file length, e.g.
      // totalLength 50000 with 50000 bytes on disk closes the slice.
      try {
        if (DpaWorker.VERBOSE) {
          DLog.i(listener.worker.TAG, listener.item + " closing " + listener.item.outputFile.getAbsolutePath());
        }
        listener.item.outputStream.close();
      } catch (IOException e) {
        DLog.printErrorWithStackTrace(e);
      }

      // The finished file is added to the cache before the cancel or pause check, so an aborted
      // item still has it cached.
      listener.worker.Dpa().cacheManager.addFile(listener.item.lansator.lansatorId, listener.item.outputFile);
      // cancelled or paused?
      if (listener.worker.cancelItem == listener.item || listener.worker.isPaused) {
        if (DpaWorker.VERBOSE) {
          DLog.i(listener.worker.TAG, "aborting " + listener.item + " download slice " + listener.sliceIndex + " and successor slices");
        }
        // stop this item and its successor slices
        DpaWorkItem.Slice slice = listener.item.slices.get(listener.sliceIndex);
        // Aborting covers this slice and its successors; no slice completion callback fires.
        listener.worker.abortDownloading(listener.item, slice);
      } else {
        // the current slice is complete.
        listener.worker.onDownloadSliceComplete(listener.item, listener.sliceIndex);
        // grab the next slice, given the traversal
        listener.worker.requestNextSliceDownload(listener.item, listener.traversalIndex);
      }
    }

  }
}
