/*
 * Closes the small tutorial video. It stops and releases the activity's mediaPlayer, hides
 * vidSurface and smallTutorialWindow, and updates the activity's flags to record that the small
 * tutorial is gone and the video is closed.
 */
package com.beltevik.lansator.Camera;

import android.view.View;

import com.beltevik.lansator.DLog;

class HideSmallTutorialClickListener implements View.OnClickListener {
    final CameraActivity activity;

    HideSmallTutorialClickListener(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        try {
            if (activity.mediaPlayer != null) {
                // stop can throw IllegalStateException in some player states; this inner catch
                // lets reset and release still run.
                try {
                    activity.mediaPlayer.stop();
                } catch (IllegalStateException e) {
                    DLog.printErrorWithStackTrace(e);
                }
                activity.mediaPlayer.reset();
                activity.mediaPlayer.release();
                // Setting the field to null marks the player as released, so null checks like the
                // one above skip it on a repeated click.
                activity.mediaPlayer = null;
            }
        } catch (IllegalStateException e) {
            DLog.printErrorWithStackTrace(e);
        }
        if (activity.vidSurface != null)
            activity.vidSurface.setVisibility(View.GONE);
        activity.smallTutorialWindow.setVisibility(View.GONE);
        activity.isSmallTutorial = false;
        // vidSurface is set to null only after it has been hidden, so any later user must check it
        // for null.
        activity.vidSurface = null;
        activity.videoClosed = true;
    }
}
