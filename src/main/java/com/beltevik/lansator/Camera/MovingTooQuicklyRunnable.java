/*
 * Shows or hides the moving-too-quickly warning banner according to a flag fixed at construction.
 * When the flag is true, it shows message_container in the error theme color with warning text;
 * when it is false, it hides the banner.
 */
package com.beltevik.lansator.Camera;

import android.view.View;
import android.widget.TextView;

import com.beltevik.lansator.R;
import com.beltevik.lansator.helpers.UIHelper;

class MovingTooQuicklyRunnable implements Runnable {
    final CameraActivity activity;
    /**
     * The flag is fixed at construction, so showing and hiding each need their own runnable
     * instance.
     */
    final boolean movingTooQuickly;

    MovingTooQuicklyRunnable(CameraActivity activity,
                             boolean movingTooQuickly) {
        this.activity = activity;
        this.movingTooQuickly = movingTooQuickly;
    }

    @Override
    public void run() {
        if (movingTooQuickly) {
            activity.findViewById(R.id.message_container).setVisibility(View.VISIBLE);
            // UIHelper looks up the background color from the colorMessageError theme attribute.
            activity.findViewById(R.id.message_container).
                setBackgroundColor(UIHelper.
                                   getThemeColor(activity, R.attr.colorMessageError));
            // The text is the card_warning string, then one space, then
            // camera_message_move_too_quick.
            activity.findViewById(R.id.message_text).setVisibility(View.VISIBLE);
            ((TextView)activity.findViewById(R.id.message_text)).
                setText(activity.getResources().
                        getString(R.string.card_warning) + " " +
                        activity.getResources().
                        getString(R.string.camera_message_move_too_quick));
        }
        else {
            // When the flag is false, both views are set to GONE, which removes the banner from
            // the layout.
            activity.findViewById(R.id.message_container).setVisibility(View.GONE);
            activity.findViewById(R.id.message_text).setVisibility(View.GONE);
        }
    }
}
