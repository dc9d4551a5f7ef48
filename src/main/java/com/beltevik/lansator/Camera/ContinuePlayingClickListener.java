/*
 * A click handler, installed by PlaybackCompletionListener, that resumes tutorial playback through
 * the owner's activity.
 */
package com.beltevik.lansator.Camera;

import android.view.View;

class ContinuePlayingClickListener implements
    View.OnClickListener {
    final PlaybackCompletionListener owner;

    ContinuePlayingClickListener(PlaybackCompletionListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.activity.continuePlaying();
    }
}
