/*
 * On click, waits 100 ms and then smoothly scrolls the horizontal scroll view back to its left
 * edge, turns off manual scrolling and starts its scroller task.
 */
package com.beltevik.lansator.Camera;

import android.view.View;
import android.widget.HorizontalScrollView;

import com.beltevik.lansator.R;

class ResetScrollClickListener implements View.OnClickListener {
    final CameraActivity cameraActivity;

    ResetScrollClickListener(CameraActivity cameraActivity) {
        this.cameraActivity = cameraActivity;
    }

    // Return scroll view to original position
    @Override
    public void onClick(View view) {
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The view is cast below to CustomHorizontalScrollView, so the layout must use
                // that subclass or the cast throws.
                HorizontalScrollView scrollview = (HorizontalScrollView) cameraActivity
                        .findViewById(R.id.horizontal_view_your_lansator);

                if (scrollview != null) {
                    scrollview.smoothScrollTo(0, 0);
                    ((CustomHorizontalScrollView) scrollview).setDisableScrolling(true);
                    ((CustomHorizontalScrollView) scrollview).startScrollerTask();
                }

            }
        }, 100);
    }
}
