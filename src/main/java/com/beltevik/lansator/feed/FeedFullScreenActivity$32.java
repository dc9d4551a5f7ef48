package com.beltevik.lansator.feed;

import android.content.Intent;
import android.view.View;

class FeedFullScreenActivity$32 implements View.OnClickListener {

    final FeedFullScreenActivity activity;

    FeedFullScreenActivity$32(FeedFullScreenActivity feedfullscreenactivity) {
        this.activity = feedfullscreenactivity;
    }

    public void onClick(View view) {
    	activity.more_share.setOnClickListener(null);
        // With no lansator loaded nothing is shared, but the menu still closes and the handler stays
        // detached.
        if(activity.lansator != null) {
            activity.mSharing = true;
            Intent intent = new Intent();
            intent.setAction("android.intent.action.SEND");
            // The extra text is the string resource, one space, then getLansatorLink().
            intent.putExtra("android.intent.extra.TEXT", (new StringBuilder()).append(activity.getResources().getString(2131231378)).append(" ").append(activity.getLansatorLink()).toString());
            intent.setType("text/plain");
            activity.startActivity(Intent.createChooser(intent, activity.getResources().getString(2131231376)));
        }
        activity.hideMoreMenu();
    }

}
