package com.beltevik.lansator;

import com.android.volley.Response;

// the tween magic response listener
class DpaWorkerTweenMagicListener implements Response.Listener<byte[]> {
  final DpaWorker worker;
  final DpaWorkItem item;

  /**
   * Keeps worker and item so the writer can reach the executor and the item's tween path.
   */
  DpaWorkerTweenMagicListener(DpaWorker worker, DpaWorkItem item) {
    this.worker = worker;
    this.item = item;
  }

  @Override
  public void onResponse(byte[] response) {    
    // we want to store the response in our file system
    // the write happens on the worker's executor service
    worker.service.submit(new DpaWorkerTweenMagicWriter(this, response));
  }
}
