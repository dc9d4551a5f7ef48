/*
 * Gallery-removal callback that finishes the activity reached through its two parent links.
 * onResult carries no outcome, so the activity closes on every result.
 */
package com.beltevik.lansator.feed;

import com.beltevik.lansator.RemoveImageFromGalleryListener;

class FeedFullScreenActivity$44$2$1 implements RemoveImageFromGalleryListener {

    final FeedFullScreenActivity$44$2 parent;

    FeedFullScreenActivity$44$2$1(FeedFullScreenActivity$44$2 parent) {
        super();
        this.parent = parent;
    }

    public void onResult() {
    	parent.parent.activity.finish();
    }
}
