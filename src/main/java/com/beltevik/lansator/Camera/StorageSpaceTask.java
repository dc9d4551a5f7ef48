/*
 * Measures free space in the app directory off the UI thread and stores it in mStorageSpaceBytes
 * while holding mStorageSpaceLock. Back on the UI thread, it updates the storage hint and calls
 * the callback unless the activity is paused.
 */
package com.beltevik.lansator.Camera;

import android.os.AsyncTask;
import android.util.Log;

import com.beltevik.lansator.IOHelper;
import com.beltevik.lansator.Storage;

class StorageSpaceTask extends AsyncTask<Void, Void, Long> {
    final CameraActivity activity;
    final CameraActivity.OnStorageUpdateDoneListener callback;

    StorageSpaceTask(CameraActivity activity,
                     CameraActivity.OnStorageUpdateDoneListener callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    protected Long doInBackground(Void... params) {
        Long l = Storage.getAvailableSpace(IOHelper.getAppDirectory());
        // The write happens under mStorageSpaceLock, so other code that reads mStorageSpaceBytes
        // under the same lock sees a complete value; the return value is the one just stored.
        synchronized(activity.mStorageSpaceLock) {
            activity.mStorageSpaceBytes = l;
            return activity.mStorageSpaceBytes;
        }
    }

    @Override
    protected void onPostExecute(Long l) {
        // The storage hint is updated even while the activity is paused; only the callback is
        // skipped.
        activity.updateStorageHint(l);
        // The callback runs only when it is non-null and mIsPaused is false; otherwise only the
        // log line is written.
        if (callback != null && !activity.mIsPaused) {
            callback.onStorageUpdateDone(l);
        } else {
            Log.v("CameraActivity", "ignoring storage callback after activity pause");
        }
    }
}
