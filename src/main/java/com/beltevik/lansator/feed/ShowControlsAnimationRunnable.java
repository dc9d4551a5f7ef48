/*
 * Fades the header, footer, description, share view and top mask back to full opacity.
 */
package com.beltevik.lansator.feed;

class ShowControlsAnimationRunnable implements Runnable {
  final FeedFullScreenActivity activity;

  ShowControlsAnimationRunnable(FeedFullScreenActivity activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    // clearAnimation stops any view Animation still on these five views so it doesn't run
    // alongside the property fade.
    activity.header.clearAnimation();
    activity.footer.clearAnimation();
    activity.description.clearAnimation();
    activity.share.clearAnimation();
    activity.fullscreen_mask_top.clearAnimation();
    activity.header.animate().alpha(1.0f).start();
    activity.description.animate().alpha(1.0f).start();
    activity.share.animate().alpha(1.0f).start();
    activity.footer.animate().alpha(1.0f).start();
    activity.fullscreen_mask_top.animate().alpha(1.0f).start();
  }
}
