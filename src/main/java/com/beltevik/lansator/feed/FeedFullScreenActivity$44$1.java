/*
 * Click handler for a button in the echo dialog. It puts echoWithGalleries back on echoesImageView
 * and then cancels echoDialog, so the image accepts taps again.
 */
package com.beltevik.lansator.feed;

import android.view.View;

class FeedFullScreenActivity$44$1 implements View.OnClickListener {

    final FeedFullScreenActivity$44 parent;

    FeedFullScreenActivity$44$1(FeedFullScreenActivity$44 parent) {
        this.parent = parent;
    }

    public void onClick(View view) {
        parent.activity.echoesImageView.setOnClickListener(parent.activity.echoWithGalleries);
        parent.activity.echoDialog.cancel();
    }
}
