/*
 * Click handler that shows the activity's alert, so the alert must already be built before the
 * first click.
 */
package com.beltevik.lansator;

import android.view.View;

class FullScreenActivity$5 implements View.OnClickListener {
    final FullScreenActivity activity;

    public void onClick(View view) {
        activity.alert.show();
    }

    FullScreenActivity$5(FullScreenActivity activity) {
        this.activity = activity;
    }
}
