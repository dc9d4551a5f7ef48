/*
 * Switches the profile feed to the user's own posts when clicked.
 */
package com.beltevik.lansator;

import android.view.View;

/**
 * switches view to shared
 */
class ProfileFragment$14 implements View.OnClickListener {
    final /* synthetic */ ProfileFragment this$0;

    ProfileFragment$14(ProfileFragment this$0) {
        this.this$0 = this$0;
    }

    public void onClick(View v) {
        this.this$0.safelyStopCurrentRequest();
        this.this$0.f.feedType = FeedType.OwnPosts;
        // Posts are reloaded after the type becomes OwnPosts and before the UI refresh, so
        // reloadPosts() runs with OwnPosts already set.
        this.this$0.reloadPosts();
        this.this$0.changeUIBasedOnFeedType();
        this.this$0.clearSharedGuide();
        this.this$0.checkForTips();
    }
}
