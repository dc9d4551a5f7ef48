/*
 * Background task that deletes the current lansator's files and flags the activity. It then hands
 * dialog and adapter cleanup to the UI thread, registers the delete event and returns a fixed
 * message.
 */
package com.beltevik.lansator;

import android.os.AsyncTask;

class FullScreenActivity$13 extends AsyncTask {
    final FullScreenActivity activity;

    protected String doInBackground(Object... params) {
        IOHelper.deleteLansatorById(activity.weakSelf, activity.lansatorId_);
        activity.deletedCurrentLansator = true;
        DLog.d("delete", "Deleted file.");
        activity.runOnUiThread(new FullScreenActivity$13$1(this));
        CountlyEvents.registerFullscreenTapDelete();
        return "File deleted";
    }

    FullScreenActivity$13(FullScreenActivity activity) {
        this.activity = activity;
    }
}
