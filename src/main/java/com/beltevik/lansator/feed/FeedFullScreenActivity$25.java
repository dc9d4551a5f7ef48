/*
 * Handles taps on the report button by showing a confirmation dialog whose positive and negative
 * actions are handled by FeedFullScreenActivity$25$2 and $25$1.
 */
package com.beltevik.lansator.feed;

import android.app.AlertDialog;
import android.view.View;

class FeedFullScreenActivity$25 implements View.OnClickListener {

    final FeedFullScreenActivity activity;

    FeedFullScreenActivity$25(FeedFullScreenActivity feedfullscreenactivity) {
        this.activity = feedfullscreenactivity;
    }

    public void onClick(View view) {
        // The handler is detached first so further taps cannot open a second dialog;
        // FeedFullScreenActivity$25$3 reattaches it when the dialog is cancelled.
        activity.more_report.setOnClickListener(null);
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.setTitle(activity.getResources().getString(2131231294));
        builder.setMessage(activity.getResources().getString(2131231295)).setCancelable(false).setPositiveButton(activity.getResources().getString(2131231290), new FeedFullScreenActivity$25$2(this)).setNegativeButton(activity.getResources().getString(2131230868), new FeedFullScreenActivity$25$1(this, this));
        activity.alertDialog = builder.create();
        // This lets a tap outside the dialog cancel it, which is the path that runs the cancel
        // listener set below.
        activity.alertDialog.setCanceledOnTouchOutside(true);
        activity.alertDialog.setOnCancelListener(new FeedFullScreenActivity$25$3(this, this));
        activity.alertDialog.show();
    }
}
