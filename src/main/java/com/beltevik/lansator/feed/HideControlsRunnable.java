/*
 * Runnable that hides the activity's full-screen controls, so that step can be posted or delayed.
 */
package com.beltevik.lansator.feed;

class HideControlsRunnable implements Runnable {
  final FeedFullScreenActivity activity;

  HideControlsRunnable(FeedFullScreenActivity activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    activity.hideFullscreenControls();
  }
}
