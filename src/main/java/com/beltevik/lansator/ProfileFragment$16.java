/*
 * Sets the feed to Posts, reloads posts, then refreshes the UI.
 */
package com.beltevik.lansator;

import android.view.View;

/**
 * switches view to posts
 */
class ProfileFragment$16 implements View.OnClickListener {
    final /* synthetic */ ProfileFragment this$0;

    ProfileFragment$16(ProfileFragment this$0) {
        this.this$0 = this$0;
    }

    public void onClick(View v) {
        // No running request is stopped and no guide is cleared here. reloadPosts() runs once
        // Posts is set.
        this.this$0.f.feedType = FeedType.Posts;
        this.this$0.reloadPosts();
        this.this$0.changeUIBasedOnFeedType();
    }
}
