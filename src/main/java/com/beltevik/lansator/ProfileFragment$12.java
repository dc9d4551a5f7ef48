/*
 * Switches the profile feed to the Local view when clicked.
 */
package com.beltevik.lansator;

import android.view.View;

/**
 * switches view to local
 */
class ProfileFragment$12 implements View.OnClickListener {
    final /* synthetic */ ProfileFragment this$0;

    ProfileFragment$12(ProfileFragment this$0) {
        this.this$0 = this$0;
    }

    public void onClick(View v) {
        // Any running request is stopped first. Local is then set before the UI refresh, the guide
        // clearing and the tip check, so each of them runs with the new type.
        this.this$0.safelyStopCurrentRequest();
        this.this$0.f.feedType = FeedType.Local;
        this.this$0.changeUIBasedOnFeedType();
        this.this$0.clearLocalGuide();
        this.this$0.checkForTips();
    }
}
