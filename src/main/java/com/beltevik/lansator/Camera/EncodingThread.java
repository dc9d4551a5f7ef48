/*
 * Runs encoding as a worker thread. setInput stores a frame, takes the shared output permit and
 * releases the work permit. run then passes the frame to the manager's MPEGEncoder, marks the
 * buffer ready and gives the output permit back. Callers acquire the output semaphore to wait for
 * the frame to finish before taking it with getBuf.
 */
package com.beltevik.lansator.Camera;

import com.beltevik.lansator.DLog;

import java.util.concurrent.Semaphore;

class EncodingThread extends Thread {
	public boolean have_buf;
    public int frame_count;
	public boolean mFirstFrame;
	public byte[] mData;
	public final Semaphore mWorkSemaphore;
	public Semaphore mOutputSemaphore;

    final CameraCaptureManager manager;

	public EncodingThread(CameraCaptureManager cameraCaptureManager,
			Semaphore mOutputSemaphore) {
		// The work semaphore is created with one permit and drained here, so run blocks until the
		// first setInput.
		mWorkSemaphore = new Semaphore(1, true);
        frame_count = 0;
        have_buf = false;

        manager = cameraCaptureManager;

        this.mOutputSemaphore = mOutputSemaphore;
        
        try {

            mWorkSemaphore.acquire();
        } catch (InterruptedException e) {
            DLog.printErrorWithStackTrace(e);
        }
    }

	/**
	 * Clears have_buf so the same buffer is not handed back to the camera twice.
	 */
	public byte[] getBuf() {
		have_buf = false;
        return mData;
	}

    public boolean haveBuf() {
        return have_buf;
    }

    public boolean isFirstFrame()
    {
        return mFirstFrame;
    }

    public void run() {
        while (true) {

            if (manager.VERBOSE)
                DLog.d("EncodingThread", "THREAD_DEBUG Waiting to acquire semaphore");

            try {
                // Interrupting the thread while it waits here ends the loop; closeThreads relies
                // on this to stop the thread.
                mWorkSemaphore.acquire();
            } catch (InterruptedException e1) {
                if (manager.VERBOSE)
                    DLog.d("EncodingThread", "THREAD_DEBUG interrupted, exiting");
                break;
            }

            if (manager.VERBOSE)
                DLog.d("EncodingThread", "THREAD_DEBUG Got work semaphore");

            long start_timestamp = System.currentTimeMillis();
            try {
                // Encoder exceptions are only logged, so a frame that fails still releases the
                // output permit and its buffer still counts as ready.
                manager.mEncoder.encodeFromBuffer(mData, false);
            } catch (Exception exception) {
                DLog.e("CameraCapture", exception.toString());
            }
            long time_taken = System.currentTimeMillis() - start_timestamp;

            if (manager.VERBOSE)
                DLog.d("ProcessingThread", "THREAD_DEBUG Finished encoding frame "
                        + frame_count
                        + " in " + time_taken + " ms, releasing semaphore");

            frame_count++;
            have_buf = true;
            mOutputSemaphore.release();

            if (manager.VERBOSE)
                DLog.d("ProcessingThread", "THREAD_DEBUG Released: " + mOutputSemaphore.availablePermits());

        }
    }

	public void setInput(byte[] data) {
		mData = data;
        mFirstFrame = false;
        
		try {
            // Blocks until the previous frame has been encoded; the permit is then held until run
            // finishes this frame.
            mOutputSemaphore.acquire();
        } catch (InterruptedException e1) {
            if(manager.VERBOSE) DLog.d("EncodingThread", "THREAD_DEBUG interrupted, exiting");
            return;
        }
        if(manager.VERBOSE) DLog.d("EncodingThread", "THREAD_DEBUG took the output semaphore: "+mOutputSemaphore.availablePermits());
        mWorkSemaphore.release();
        if(manager.VERBOSE) DLog.d("EncodingThread", "THREAD_DEBUG Released work semaphore: "+mWorkSemaphore.availablePermits());


	}


}
