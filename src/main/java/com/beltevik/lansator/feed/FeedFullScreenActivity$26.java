/*
 * Click handler that passes each tap to activity.shareTap with null as the second argument and the
 * report listener supplied at construction as the third.
 */
package com.beltevik.lansator.feed;

import android.view.View;

class FeedFullScreenActivity$26 implements View.OnClickListener {

    final FeedFullScreenActivity activity;

    FeedFullScreenActivity$26(FeedFullScreenActivity feedfullscreenactivity, View.OnClickListener onclicklistener) {
        this.activity = feedfullscreenactivity;
        reportListener = onclicklistener;
    }

    public void onClick(View view) {
        activity.shareTap(view, null, reportListener);
    }

    final View.OnClickListener reportListener;

}
