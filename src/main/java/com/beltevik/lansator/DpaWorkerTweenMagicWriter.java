/*
 * Runs on the worker's executor and writes the whole tween magic response to the item's tween
 * magic path. A FileOutputStream without append replaces any earlier content. The tween-loaded
 * flag is set only after the write and close both succeed; an IO failure is logged and leaves the
 * flag unchanged.
 */
package com.beltevik.lansator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

// the tween magic response writer
class DpaWorkerTweenMagicWriter implements java.lang.Runnable {
  final DpaWorkerTweenMagicListener listener;
  final byte[] response;

  DpaWorkerTweenMagicWriter(DpaWorkerTweenMagicListener listener, byte[] response) {
    this.listener = listener;
    this.response = response;
  }

  public void run() {
    // write file data and mark that we successfully downloaded the tween magic file
    String path = listener.item.lansator.pathToTweenMagic();

    if (DpaWorker.VERBOSE) {
      DLog.i(listener.worker.TAG, "receiving downloaded tween magic file " + path);
    }
    File outputFile = new File(path);
    try {
      FileOutputStream outputStream = new FileOutputStream(outputFile);
      try {
        outputStream.write(response);
      } finally {
        // Closes the stream even when the write throws, before the exception reaches the catch.
        outputStream.close();
      }
      listener.item.lansator.setTweenLoaded(true);
    } catch (IOException e) {
      DLog.printErrorWithStackTrace(e);
    }
  }
}
