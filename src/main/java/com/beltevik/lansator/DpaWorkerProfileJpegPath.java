package com.beltevik.lansator;

import com.beltevik.lansator.util.Timer;

// timers for the JPEG path
class DpaWorkerProfileJpegPath {
  final DpaWorkerProfileTimers timers;

  // time the time it takes to decode a feed
  Timer decodeFeed;
  // time the time it takes to compress a feed
  Timer compressFeed;
  // time the time it takes to decode fullscreen Fyuses
  Timer decodeFullscreen;
  // time the time it takes to compress fullscreen Fyuses
  Timer compressFullscreen;

  DpaWorkerProfileJpegPath(DpaWorkerProfileTimers timers) {
    this.timers = timers;
    decodeFeed = null;
    compressFeed = null;
    decodeFullscreen = null;
    compressFullscreen = null;
    // The JPEGPath prefix separates these timers in the log from the native path timers, which
    // have the same field names.
    this.decodeFeed = new Timer("JPEGPath.decodeFeed");
    this.compressFeed = new Timer("JPEGPath.compressFeed");
    this.decodeFullscreen = new Timer("JPEGPath.decodeFullscreen");
    this.compressFullscreen = new Timer("JPEGPath.compressFullscreen");
  }

  // report
  final void report() {
    // Reported in declaration order; a running timer or one with a zero count prints nothing.
    timers.reportNonzero(decodeFeed);
    timers.reportNonzero(compressFeed);
    timers.reportNonzero(decodeFullscreen);
    timers.reportNonzero(compressFullscreen);
  }
}
