/*
 * A MediaPlayer prepared-listener that calls the activity's continuePlaying as soon as preparation
 * finishes; the player passed in is ignored.
 */
package com.beltevik.lansator.Camera;

import android.media.MediaPlayer;

class ContinuePlayingOnPreparedListener implements
    MediaPlayer.OnPreparedListener {
    final CameraActivity activity;

    ContinuePlayingOnPreparedListener(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        activity.continuePlaying();
    }
}
