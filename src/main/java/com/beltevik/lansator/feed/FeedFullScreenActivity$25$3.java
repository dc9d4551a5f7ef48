/*
 * Cancel callback for the report dialog built by FeedFullScreenActivity$25; it gives more_report
 * back its click handler, which that class clears before it shows the dialog.
 */
package com.beltevik.lansator.feed;

import android.content.DialogInterface;
import android.view.View;

class FeedFullScreenActivity$25$3 implements DialogInterface.OnCancelListener {

    final FeedFullScreenActivity$25 parent;
    /**
     * FeedFullScreenActivity$25 passes itself here, so the next tap on the report button opens a
     * new dialog.
     */
    final View.OnClickListener listener;

    FeedFullScreenActivity$25$3(FeedFullScreenActivity$25 parent, View.OnClickListener listener) {
        this.parent = parent;
        this.listener = listener;
    }

    public void onCancel(DialogInterface dialogInterface) {
        // re-enable the report button once the dialog is dismissed
        parent.activity.more_report.setOnClickListener(listener);
    }
}
