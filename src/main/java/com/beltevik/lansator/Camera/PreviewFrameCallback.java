/*
 * Receives camera preview frames and notifies the parent activity. It posts each frame with its
 * capture time as a PreviewFrameTask to the manager's preview worker thread, so the camera
 * callback returns without waiting on the pipeline.
 */
package com.beltevik.lansator.Camera;

import android.hardware.Camera;

import com.beltevik.lansator.DLog;

class PreviewFrameCallback
        implements android.hardware.Camera.PreviewCallback
{
    final CameraCaptureManager manager;

    PreviewFrameCallback(CameraCaptureManager cameraCaptureManager)
    {
        manager = cameraCaptureManager;
    }



    public void onPreviewFrame(byte[] data, Camera camera)
    {
        long capture_timestamp = System.currentTimeMillis();
        if(manager.VERBOSE) DLog.d("CameraCapture","THREAD_DEBUG capture_timestamp: "+capture_timestamp);

        manager.mParent.doPreviewCallback();
        PreviewFrameTask previewFrameTask = new PreviewFrameTask(this, data, capture_timestamp);
        manager.previewWorkerThread.getHandler().post(previewFrameTask);
    }
}
