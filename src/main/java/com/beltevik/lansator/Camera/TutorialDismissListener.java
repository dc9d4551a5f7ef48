/*
 * Dismisses the tutorial, whether small or fullscreen: it releases the media player, hides the
 * tutorial views and makes the recording controls clickable again. If the intro video was showing,
 * it saves that the intro should not show again and checks whether to show the small video. It
 * ends by showing the try-record guide.
 */
package com.beltevik.lansator.Camera;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.RelativeLayout;

import com.beltevik.lansator.DLog;
import com.beltevik.lansator.R;

// *** Tutorial dismiss listener
class TutorialDismissListener implements View.OnClickListener {
    final CameraActivity activity;
    final RelativeLayout fullscreenView;

    TutorialDismissListener(CameraActivity activity,
                            RelativeLayout fullscreenView) {
        this.activity = activity;
        this.fullscreenView = fullscreenView;
    }

    @Override
    public void onClick(View view) {
        // The outer try covers reset and release, while the inner one lets those two run even if
        // stop throws.
        try {
            if (activity.mediaPlayer != null) {
                try {
                    activity.mediaPlayer.stop();
                } catch (IllegalStateException e) {
                    DLog.printErrorWithStackTrace(e);
                }
                activity.mediaPlayer.reset();
                activity.mediaPlayer.release();
                // Setting mediaPlayer to null after release keeps the null checks here and in
                // HideSmallTutorialClickListener from touching a released player.
                activity.mediaPlayer = null;
            }
        } catch (IllegalStateException e) {
            DLog.printErrorWithStackTrace(e);
        }
        activity.findViewById(R.id.second_tutorial_continue).setVisibility(View.GONE);
        activity.findViewById(R.id.second_end_tutorial).setVisibility(View.GONE);
        activity.smallTutorialWindow.setVisibility(View.GONE);
        if (activity.vidSurface != null)
            activity.vidSurface.setVisibility(View.GONE);
        // fullscreenView is optional, and a null one is skipped.
        if (fullscreenView != null)
            fullscreenView.setVisibility(View.GONE);
        activity.vidSurface = null;
        activity.isFullscreenTutorial = false;
        // Only a dismissal while isIntroVideoDisplayed is true writes show_camera_intro_video as
        // false and then calls checkIfShouldShowSmallVideo; the flag is cleared first, so this
        // block runs once per intro display.
        if (activity.isIntroVideoDisplayed) {
            activity.isIntroVideoDisplayed = false;
            SharedPreferences.Editor e = activity.sharedPrefs.edit();
            e.putBoolean("show_camera_intro_video", false);
            // apply saves the preference asynchronously, without blocking the UI thread.
            e.apply();
            activity.checkIfShouldShowSmallVideo();
        }
        // Makes the recording button, record bar, flash bar, grid and button_two clickable again
        // before the guide is shown.
        activity.findViewById(R.id.start_recording_button).setClickable(true);
        activity.findViewById(R.id.record_bar).setClickable(true);
        activity.findViewById(R.id.flash_button_bar).setClickable(true);
        activity.findViewById(R.id.grid).setClickable(true);
        activity.findViewById(R.id.button_two).setClickable(true);
        activity.showTryRecordGuide();
    }
}
