package com.beltevik.lansator.feed;

import android.view.View;

class FeedFullScreenActivity$33 implements View.OnClickListener {

    final FeedFullScreenActivity activity;

    FeedFullScreenActivity$33(FeedFullScreenActivity feedfullscreenactivity) {
        this.activity = feedfullscreenactivity;
    }

    public void onClick(View view) {
    	activity.more_edit.setOnClickListener(null);
        // Edit opens only when a lansator is loaded. The menu is hidden either way.
        if(activity.lansator != null) {
            activity.segueToEdit(activity.lansator);
        }
        activity.hideMoreMenu();
    }
}
