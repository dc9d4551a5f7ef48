/*
 * Moves one preview frame through the pipeline on the preview worker thread. It returns the
 * encoder's finished buffer to the camera. It collects the processing thread's previous frame and
 * sends it to the encoder or back to the camera, as the processor decided. It then hands the new
 * frame to the processing thread.
 */
package com.beltevik.lansator.Camera;

import com.beltevik.lansator.DLog;

class PreviewFrameTask
        implements Runnable
{
    final PreviewFrameCallback callback;
    final byte data[];
    final long currentTimeStamp;

    PreviewFrameTask(PreviewFrameCallback previewFrameCallback, byte frameData[], long timeStamp)
    {
        callback = previewFrameCallback;
        data = frameData;
        currentTimeStamp = timeStamp;
    }

    public void run()
    {
        // Waits for the encoder's current frame so that its buffer can rejoin the camera's queue.
        if(!callback.manager.mEncodingThread.isFirstFrame()) {

            try {
                callback.manager.mEncodingSemaphore.acquire();
            } catch (InterruptedException e) {
                DLog.printErrorWithStackTrace(e);
            }
            if(callback.manager.mEncodingThread.haveBuf()) {
                callback.manager.mCamera.addCallbackBuffer(callback.manager.mEncodingThread.getBuf());
            }

            callback.manager.mEncodingSemaphore.release();
        }
        // Skipped until the processing thread has received a frame, since before that there is no
        // earlier result to collect.
        if(!callback.manager.mProcessingThread.isFirstFrame())
        {if(callback.manager.VERBOSE) DLog.d("CameraCapture","THREAD_DEBUG trying to acquire lock: "+callback.manager.mProcessingSemaphore.availablePermits());
            try {
                // Waits until the previous frame has been processed, so that getWriteFrameToVideo
                // reflects that frame.
                callback.manager.mProcessingThread.mOutputSemaphore.acquire();
            } catch (InterruptedException e) { DLog.printErrorWithStackTrace(e); }
            if(callback.manager.VERBOSE) DLog.d("CameraCapture","THREAD_DEBUG got the lock, releasing buf");
            byte[]buf = callback.manager.mProcessingThread.getBuf();

            if(callback.manager.mProcessingThread.getWriteFrameToVideo())
            {
                if(callback.manager.VERBOSE) DLog.d("CameraCapture","THREAD_DEBUG keep : "+callback.manager.kept_frames++);
                callback.manager.mEncodingThread.setInput(buf);
            }
            else {
                if(callback.manager.VERBOSE) DLog.d("CameraCapture","THREAD_DEBUG drop : "+callback.manager.dropped_frames++);
                callback.manager.mCamera.addCallbackBuffer(buf);
            }
            callback.manager.mProcessingThread.mOutputSemaphore.release();

        }
        if(callback.manager.VERBOSE) DLog.d("CameraCapture","THREAD_DEBUG Setting input: "+callback.manager.frame_id);
        callback.manager.mProcessingThread.setInput(data, callback.manager.mCameraRotation,callback.manager.mParent.mMirrorVertically, currentTimeStamp);
        callback.manager.frame_id++;
        if(callback.manager.VERBOSE) DLog.d("CameraCapture","THREAD_DEBUG input has been set!");


        if(callback.manager.VERBOSE) DLog.d("PreviewCallback","preview_cb_took: "+ (System.currentTimeMillis()-currentTimeStamp));

        // Once the parent reports no recording in progress, the preview callback is removed, so no
        // more frames enter the pipeline.
        if (callback.manager.mCamera != null &&
                !callback.manager.mParent.isRecordingInProgress()) {
            callback.manager.mCamera.setPreviewCallback(null);
            callback.manager.mParent.hideArrows();
        }
    }
}
