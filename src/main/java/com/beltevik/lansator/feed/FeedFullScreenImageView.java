/*
 * Full-screen image view that turns LansatorImageView's touch hooks into activity calls: touch
 * down hides navigation, touch up unhides it, double tap acts as pressing back, and a swipe asks
 * the activity to check and hide the full-screen view.
 */
package com.beltevik.lansator.feed;

import android.content.Context;

import com.beltevik.lansator.Viewer.LansatorImageView;

class FeedFullScreenImageView extends LansatorImageView {
  final FeedFullScreenActivity activity;

  FeedFullScreenImageView(FeedFullScreenActivity activity, Context context, int indX, int indY,
      boolean loopX, boolean loopY) {
    super(context, indX, indY, loopX, loopY);
    this.activity = activity;
  }

  @Override
  protected void processOnActionDown() {
    activity.hideNavigationConservative();
  }

  @Override
  protected void processOnActionUp() {
    activity.unhideNavigationConservative();
  }

  @Override
  protected void processOnDoubleTap() {
    activity.onBackPressed();
  }

  @Override
  protected void processOnSwipe() {
    activity.checkAndHideFullScreenSwipe();
  }
}
