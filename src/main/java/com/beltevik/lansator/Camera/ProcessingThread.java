/*
 * Runs frame processing as a worker thread paired with the manager's processing semaphore.
 * setInput stores a frame with its rotation, mirror flag and timestamp, takes the output permit
 * and releases the work permit. run then asks the CameraProcessor whether the frame should be
 * written to video, marks the buffer ready and gives the output permit back. Readers acquire the
 * output semaphore before calling getBuf and getWriteFrameToVideo.
 */
package com.beltevik.lansator.Camera;

import com.beltevik.lansator.DLog;

import java.util.concurrent.Semaphore;

class ProcessingThread extends Thread {
	public byte[] mData;
	public boolean has_work, have_buf;
    public int frame_count;
	public int mCameraRotation;
	public final Semaphore mWorkSemaphore;
	public boolean mFirstFrame;
    public boolean mMirrorVertically;

    public boolean done;
    public boolean mWriteFrameToVideo;
	public   Semaphore     mOutputSemaphore;
    public   long         mFrameTimeStamp;

    final CameraCaptureManager manager;
    public ProcessingThread(CameraCaptureManager mCameraCaptureManager,
                            Semaphore mOutputSemaphore) {
        done = true;
        mWorkSemaphore = new Semaphore(1, true);
        mData         = null;
        
        mCameraRotation = 0;
        mMirrorVertically = false;
        mWriteFrameToVideo = false;
        frame_count = 0;
        // mFirstFrame starts true, so PreviewFrameTask and finishAndResetThreads skip collecting a
        // result until a frame has been set.
        mFirstFrame = true;
        has_work = false;
        have_buf = false;
        mFrameTimeStamp = 0; 

        manager = mCameraCaptureManager;

        this.mOutputSemaphore = mOutputSemaphore;
        try {
            // Drains the single work permit so run waits for the first setInput.
            mWorkSemaphore.acquire();
        } catch (InterruptedException e) {
            DLog.printErrorWithStackTrace(e);
        }
	}

	public byte[] getBuf() {
		have_buf = false;
        return mData;
	}
    public boolean getWriteFrameToVideo(){
        return  mWriteFrameToVideo;
    }
    public boolean haveBuf() {
        return have_buf;
    }
    public boolean isFirstFrame() {
        return mFirstFrame;
    }

    public void run() {

        while (true) {
            if(manager.VERBOSE) DLog.d("ProcessingThread","THREAD_DEBUG Waiting to acquire semaphore");

            try {
                // An interrupt while waiting here breaks the loop and ends the thread.
                mWorkSemaphore.acquire();
            } catch (InterruptedException e1) {
                if(manager.VERBOSE) DLog.d("ProcessingThread","THREAD_DEBUG interrupted, exiting");
                break;
            }

            if(manager.VERBOSE) DLog.d("ProcessingThread","THREAD_DEBUG Got work semaphore");

            long start_timestamp = System.currentTimeMillis();
            // The processor's return value is kept so the reader of the buffer can choose between
            // encoding the frame and returning it to the camera.
            mWriteFrameToVideo = manager.mCameraProcessor.onPreviewFrame(mData, mCameraRotation, manager.mParent.mMirrorVertically, mFrameTimeStamp);
            long time_taken = System.currentTimeMillis() - start_timestamp;

            if(manager.VERBOSE) DLog.d("ProcessingThread","THREAD_DEBUG Finished processing frame "
                    +frame_count
                    +" in "+time_taken+" ms, releasing semaphore");
             
            frame_count++;

            have_buf = true;
            mOutputSemaphore.release();

            if(manager.VERBOSE) DLog.d("ProcessingThread","THREAD_DEBUG Released: "+mOutputSemaphore.availablePermits());


        }
    }

    public void setInput(byte[] data, int camera_rotation, boolean mirror_vertically, long timeStamp) {

        if(manager.VERBOSE) DLog.d("ProcessingThread","THREAD_DEBUG Setting input data!");

        mData         = data;
        mCameraRotation = camera_rotation;
        mMirrorVertically = mirror_vertically;
        mFrameTimeStamp = timeStamp;

        has_work      = true;
        mFirstFrame     = false;

        try {
            // Blocks while the previous frame is still being processed; the permit comes back when
            // run finishes this frame.
            mOutputSemaphore.acquire();
        } catch (InterruptedException e1) {
            if(manager.VERBOSE) DLog.d("ProcessingThread","THREAD_DEBUG interrupted, exiting");
            return;
        }
        if(manager.VERBOSE) DLog.d("ProcessingThread","THREAD_DEBUG took the output semaphore: "+mOutputSemaphore.availablePermits());
        mWorkSemaphore.release();
        if(manager.VERBOSE) DLog.d("ProcessingThread","THREAD_DEBUG Released work semaphore: "+mWorkSemaphore.availablePermits());
	}
}
