package com.beltevik.lansator;

import android.view.View;

import com.beltevik.lansator.data.CameraRecordingDataEntry;
import com.beltevik.lansator.item.LocalLansatorThumbItem;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IAdapter;

/**
 * Click Listener for the Fyuses rendered by the adapter
 */
class LansatorClickListener implements FastAdapter.OnClickListener<LocalLansatorThumbItem> {
    final FullScreenActivity activity;
    LansatorClickListener(FullScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onClick(View v, IAdapter<LocalLansatorThumbItem> adapter,
                            LocalLansatorThumbItem item, int position) {
        // Clicking the lansator already shown does nothing. Only a different directory becomes the
        // new lansatorId_ and gets processed.
        if (!activity.lansatorId_.equals(item.getModel().directory)) {
            activity.lansatorId_ = item.getModel().directory;
            CameraRecordingDataEntry lansatorDirectoryDataEntry = new CameraRecordingDataEntry();
            lansatorDirectoryDataEntry.directory = activity.lansatorId_;
            activity.process(activity.lansatorId_);
        }
        // Returning false leaves the click unconsumed, so other handlers still receive it.
        return false;
    }
}
