package com.beltevik.lansator.feed;

/**
 * Reads activity.lansator when run, not when built, so the latest assignment is loaded.
 */
class LoadLansatorRunnable implements Runnable {
  final FeedFullScreenActivity activity;

  LoadLansatorRunnable(FeedFullScreenActivity activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    activity.lansatorImageView.initWithLansatorDescriptor(activity.lansator, true);
  }
}
