/*
 * When the tutorial video finishes, pauses playback and shows second_tutorial_continue and
 * second_end_tutorial. It then wires second_end_tutorial to resume playback through
 * ContinuePlayingClickListener.
 */
package com.beltevik.lansator.Camera;

import android.media.MediaPlayer;
import android.view.View;

import com.beltevik.lansator.R;

// *** Instant tutorial video completion listener
class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    final CameraActivity activity;

    PlaybackCompletionListener(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        activity.pausePlaying();
        activity.findViewById(R.id.second_tutorial_continue).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.second_end_tutorial).setVisibility(View.VISIBLE);
        // Each completion installs a new ContinuePlayingClickListener that replaces any earlier
        // one; it reaches continuePlaying through this listener's activity field.
        activity.findViewById(R.id.second_end_tutorial).setOnClickListener(
                                                                           new ContinuePlayingClickListener(this));
    }
}
