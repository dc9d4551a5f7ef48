/*
 * LansatorImageView subclass that keeps a reference to the full-screen activity and overrides the
 * down, double-tap, swipe and up hooks with empty bodies, so those gestures do nothing here.
 */
package com.beltevik.lansator;

import android.content.Context;

import com.beltevik.lansator.Viewer.LansatorImageView;

class FullScreenActivity$1 extends LansatorImageView {
    final FullScreenActivity activity;

    protected void processOnActionDown() {
    }

    protected void processOnDoubleTap() {
    }

    protected void processOnSwipe() {
    }

    protected void processOnActionUp() {
    }

    FullScreenActivity$1(FullScreenActivity activity, Context context, int first, int second, boolean firstFlag, boolean secondFlag) {
        // The four remaining arguments go unchanged to the LansatorImageView constructor.
        super(context, first, second, firstFlag, secondFlag);
        this.activity = activity;
    }
}
