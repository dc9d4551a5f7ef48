package com.beltevik.lansator;

import com.beltevik.lansator.util.Timer;

// a collection of download timers
class DpaWorkerProfileDownload {
  final DpaWorkerProfileTimers timers;

  // time the time it takes to download feeds
  Timer downloadFeed;
  // time the time it takes to download fullscreen files
  Timer downloadFullscreen;

  DpaWorkerProfileDownload(DpaWorkerProfileTimers timers) {
    this.timers = timers;
    downloadFeed = null;
    downloadFullscreen = null;
    // Both timers are created right after the fields are nulled, so they exist once the
    // constructor returns.
    this.downloadFeed = new Timer("downloadFeed");    
    this.downloadFullscreen = new Timer("downloadFullscreen");    
  }
    
  // report
  final void report() {
    // Each timer prints only if it is stopped and has counted at least once.
    timers.reportNonzero(downloadFeed);
    timers.reportNonzero(downloadFullscreen);
  }
}
