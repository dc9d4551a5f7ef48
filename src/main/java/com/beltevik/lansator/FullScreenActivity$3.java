package com.beltevik.lansator;

import android.content.DialogInterface;

class FullScreenActivity$3 implements DialogInterface.OnClickListener {
    final FullScreenActivity activity;

    /**
     * Dialog button that deletes the current lansator; the dialog isn't dismissed here.
     */
    public void onClick(DialogInterface dialog, int id) {
        activity.deleteCurrentLansator();
    }

    FullScreenActivity$3(FullScreenActivity activity) {
        this.activity = activity;
    }
}
