/*
 * Switches the profile feed to the Galleries view when clicked.
 */
package com.beltevik.lansator;

import android.view.View;

/**
 * switches view to galleries
 */
class ProfileFragment$13 implements View.OnClickListener {
    final /* synthetic */ ProfileFragment this$0;

    ProfileFragment$13(ProfileFragment this$0) {
        this.this$0 = this$0;
    }

    public void onClick(View v) {
        // Same order as the other tab switches: stop the current request, set Galleries, refresh
        // the UI, clear this tab's guide, then check for tips.
        this.this$0.safelyStopCurrentRequest();
        this.this$0.f.feedType = FeedType.Galleries;
        this.this$0.changeUIBasedOnFeedType();
        this.this$0.clearGalleriesGuide();
        this.this$0.checkForTips();
    }
}
