/*
 * Groups the download, JPEG path and native path timer sets, each built with a reference back to
 * this object so their report calls funnel into reportNonzero. Reporting logs each finished timer,
 * then the battery charge, under the worker's log tag.
 */
package com.beltevik.lansator;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.util.Timer;

// a set of timers to profile code
class DpaWorkerProfileTimers {
  final DpaWorker worker;
  // timers for the JPEGPath
  private DpaWorkerProfileJpegPath jpegPath;
  // timers for the NativePath
  private DpaWorkerProfileNativePath nativePath;
  // timers for downloading
  private DpaWorkerProfileDownload download;

  DpaWorkerProfileTimers(DpaWorker worker) {
    this.worker = worker;
    this.jpegPath = new DpaWorkerProfileJpegPath(this);
    this.nativePath = new DpaWorkerProfileNativePath(this);
    this.download = new DpaWorkerProfileDownload(this);    
  }

  // report timers if non-zero
  private void report() {    
    download.report();
    jpegPath.report();
    nativePath.report();
    reportBatteryLevel();
  }

  private void reportBatteryLevel() {
    IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    // Registering a null receiver for the battery action returns the current sticky battery intent
    // without registering anything.
    Intent batteryStatus = AppController.getInstance().getApplicationContext().registerReceiver(null, ifilter);
    int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
    // The float cast keeps the fraction, e.g. level 45 and scale 100 give 0.45, not 45.
    float batteryPct = level / (float)scale;
    DLog.i(worker.TAG, "PROFILE battery level " + batteryPct);
  }

  // report a timer if non-zero
  final void reportNonzero(Timer timer) {
    // Timers still running or never counted are skipped.
    if (!timer.isRunning() && timer.getCount() > 0) {
      DLog.i(worker.TAG, "PROFILE " + timer.toString(true));
    }    
  }
}
