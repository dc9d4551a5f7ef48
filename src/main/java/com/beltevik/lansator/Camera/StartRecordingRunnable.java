/*
 * Sends the activity's mServiceHandler a message whose data bundle holds the int 264 under the key
 * "Recording". When VERBOSE is set, it logs debug lines before and after the send.
 */
package com.beltevik.lansator.Camera;

import android.os.Bundle;
import android.os.Message;

import com.beltevik.lansator.DLog;

// Asks the service handler to start recording.
class StartRecordingRunnable implements Runnable {
    final CameraActivity activity;

    StartRecordingRunnable(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.VERBOSE)
            DLog.d(activity.DEBUG_TAG, "Long press!");
        try {
            // Message.obtain reuses a message from the global pool instead of allocating a new
            // one.
            Message msg = Message.obtain();
            Bundle data = new Bundle();
            data.putInt("Recording", 264);
            msg.setData(data);

            // Any exception while building or sending, such as a null mServiceHandler, is caught
            // and logged, not thrown.
            activity.mServiceHandler.sendMessage(msg);
        } catch (Exception e) {
            DLog.e("Error", e.toString());
        }
        if (activity.VERBOSE)
            DLog.d("Media", "Start Recording");
    }
}
