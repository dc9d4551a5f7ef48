/*
 * When the first icon animation ends, hides the flash icon and moves it up 200 px, then shows it
 * with the new drawable and slides it down 100 px over 50 ms. It then releases the activity's
 * flash lock.
 */
package com.beltevik.lansator.Camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

class FlashIconAnimatorListener extends AnimatorListenerAdapter {
    final ImageView flashOn;
    final Drawable drawable;
    final CameraActivity cameraActivity;

    FlashIconAnimatorListener(CameraActivity cameraActivity, ImageView flashOn, Drawable drawable) {
        this.cameraActivity = cameraActivity;
        this.flashOn = flashOn;
        this.drawable = drawable;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        flashOn.setVisibility(View.GONE);
        flashOn.animate().translationYBy(-200).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation)  {
                flashOn.setVisibility(View.VISIBLE);
                flashOn.setImageDrawable(drawable);
                flashOn.animate().translationYBy(100).setDuration(50).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        // Matches the tryAcquire in FlashToggleClickListener, so a new toggle is
                        // blocked until this whole animation chain has finished.
                        cameraActivity.flashLock.release();
                    }
                });
            }
        });
    }
}
