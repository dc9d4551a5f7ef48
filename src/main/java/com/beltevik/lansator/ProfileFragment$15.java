/*
 * Sets the feed to Galleries and refreshes the UI.
 */
package com.beltevik.lansator;

import android.view.View;

/**
 * switches view to galleries
 */
class ProfileFragment$15 implements View.OnClickListener {
    final /* synthetic */ ProfileFragment this$0;

    ProfileFragment$15(ProfileFragment this$0) {
        this.this$0 = this$0;
    }

    public void onClick(View v) {
        // Unlike the other Galleries switch, this one stops no request and clears no guide or
        // tips.
        this.this$0.f.feedType = FeedType.Galleries;
        this.this$0.changeUIBasedOnFeedType();
    }
}
