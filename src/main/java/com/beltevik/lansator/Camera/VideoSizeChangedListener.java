/*
 * Resizes vidSurface once the video size is reported. A small tutorial gets a square 100dp on each
 * side, and a fullscreen tutorial spans the screen width at the intro video's aspect ratio and is
 * centered vertically. The width and height passed in are not used; when neither flag is set,
 * nothing changes.
 */
package com.beltevik.lansator.Camera;

import android.graphics.Point;
import android.media.MediaPlayer;
import android.view.ViewGroup;

// *** Video size change listener
class VideoSizeChangedListener implements MediaPlayer.OnVideoSizeChangedListener {
    final CameraActivity activity;

    VideoSizeChangedListener(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        if (activity.isSmallTutorial) {
            final float scale = activity.mWeakSelf.getResources().getDisplayMetrics().density;
            // This converts 100dp to pixels, rounding to the nearest one: at density 2.0,
            // 100*2+0.5 = 200.5, which truncates to 200px for both sides.
            int mHeight = (int) (100 * scale + 0.5f);
            ViewGroup.LayoutParams videoLayoutParams = activity.vidSurface.getLayoutParams();
            videoLayoutParams.height = mHeight;
            videoLayoutParams.width = mHeight;
            activity.vidSurface.setLayoutParams(videoLayoutParams);
            activity.vidSurface.requestLayout();
        } else if (activity.isFullscreenTutorial) {
            ViewGroup.LayoutParams videoLayoutParams = activity.vidSurface.getLayoutParams();
            Point point = new Point();
            activity.getWindowManager().getDefaultDisplay().getSize(point);
            videoLayoutParams.width = point.x;
            // The height keeps the introVideoHeight/introVideoWidth ratio: a 1080px-wide screen
            // and a 1920x1080 video give 1080*0.5625 = 607.5, which truncates to 607px.
            videoLayoutParams.height = (int) (point.x *
                                              (((float)activity.introVideoHeight /
                                                (float)activity.introVideoWidth)));
            // Centering uses integer halves: a 1920px-tall screen and a 607px surface give 960-303
            // = 657 for the top edge.
            activity.vidSurface.setY(point.y / 2 - videoLayoutParams.height / 2);
            activity.vidSurface.setLayoutParams(videoLayoutParams);
            activity.vidSurface.requestLayout();
        }
    }
}
