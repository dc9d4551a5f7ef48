/*
 * Processing callback that, on a "Success" status, refreshes the viewer from the lansator
 * directory and counts one more processed slice on the current item. Once that count reaches the
 * lansator's slice total, it posts the spinner-hiding runnable to the UI thread. Otherwise it asks
 * the activity to download the next slice, so slices load one after another. The id and index
 * overloads all lead to the single-status version, and progress reports are ignored.
 */
package com.beltevik.lansator;

import android.graphics.Bitmap;

import beltevik.vislib.VisualizationMeshStorage;

class FullScreenActivity$12 implements ProcessingCallback {
    final FullScreenActivity activity;

    public void onProcessingFinished(String status) {
        if (status.equals("Success")) {
            activity.lansatorViewer.updateWithLansatorDirectory(activity.lansatorDirectory_, activity.lansatorId_);
            // With no item, the viewer still refreshes but the slice chain stops here.
            if (activity.item != null) {
                activity.item.incrementSlicesProcessed();
                if (activity.item.getSlicesProcessed() >= activity.lansator_.getNumberOfSlices()) {
                    activity.runOnUiThread(new FullScreenActivity$12$1(this));
                } else {
                    activity.incrementAndDownloadSlice();
                }
            }
        } else {
            DLog.d(FullScreenActivity.TAG, "Failed to process entry!");
        }
    }

    public void onProcessingFinished(String status, String lansator_id) {
        onProcessingFinished(status);
    }

    public void onProgress(int progress, int total) {
    }

    public void onProgress(int progress, int total, String lansator_id) {
    }

    public void onProgress(int progress, int total, String lansator_id, Bitmap render_bitmap, VisualizationMeshStorage mesh_storage, int shader_index) {
    }

    FullScreenActivity$12(FullScreenActivity activity) {
        this.activity = activity;
    }

    public void onProcessingFinished(String status, int idx) {
        onProcessingFinished(status);
    }
}
