/*
 * Shows the pause notice in the message banner. It makes message_container and message_text
 * visible, colors the container from the colorMessageAlert theme attribute, and sets the
 * camera_pause text.
 */
package com.beltevik.lansator.Camera;

import android.view.View;
import android.widget.TextView;

import com.beltevik.lansator.R;
import com.beltevik.lansator.helpers.UIHelper;

class ShowMessageRunnable implements Runnable {
    final CameraActivity activity;

    ShowMessageRunnable(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // HideMessageRunnable or ClearMessageRunnable undoes this by setting both views back to
        // GONE.
        activity.findViewById(R.id.message_container).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.message_container).
            setBackgroundColor(UIHelper.
                               getThemeColor(activity, R.attr.colorMessageAlert));
        activity.findViewById(R.id.message_text).setVisibility(View.VISIBLE);
        ((TextView)activity.findViewById(R.id.message_text)).
            setText(activity.getResources().getText(R.string.camera_pause));
    }
}
