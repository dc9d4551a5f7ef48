package com.beltevik.lansator;

import com.android.volley.Response;

// the slice response listener
class DpaWorkerSliceListener implements Response.Listener<byte[]> {
  final DpaWorker worker;
  final DpaWorkItem item;
  final int sliceIndex;
  final String path;
  final int totalLength;
  final int traversalIndex;

  /**
   * totalLength is the file length at which the writer treats the slice as complete;
   * traversalIndex is handed back to pick the next slice.
   */
  DpaWorkerSliceListener(DpaWorker worker, DpaWorkItem item, int sliceIndex, String path, int totalLength, int traversalIndex) {
    this.worker = worker;
    this.item = item;
    this.sliceIndex = sliceIndex;
    this.path = path;
    this.totalLength = totalLength;
    this.traversalIndex = traversalIndex;
  }

  /**
   * Only queues the write, so file IO does not run on the thread delivering the response.
   */
  @Override
    public void onResponse(byte[] response) {    
    // we want to store the response in our file system
    // the write happens on the worker's executor service
    worker.service.submit(new DpaWorkerSliceWriter(this, response));
  }
}
