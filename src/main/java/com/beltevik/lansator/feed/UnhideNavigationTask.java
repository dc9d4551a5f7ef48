package com.beltevik.lansator.feed;

import java.util.TimerTask;

class UnhideNavigationTask extends TimerTask {
  final FeedFullScreenActivity activity;
  final long triggerTime;

  /**
   * trigger is the schedule time; the strict comparison lets a hide at the same instant win.
   */
  UnhideNavigationTask(FeedFullScreenActivity activity, long trigger) {
    this.activity = activity;
    this.triggerTime = trigger;
  }

  public void run() {
    // only unhide if no hide was triggered after this task was scheduled
    if (triggerTime > activity.lastTimeHideWasTriggered) {
      activity.unhideNavigation();
    }
  }
}
