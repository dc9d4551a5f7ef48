/*
 * Runs the preview-to-video pipeline: camera frames come in through PreviewFrameCallback and are
 * posted to previewWorkerThread. From there each frame goes to ProcessingThread and, when the
 * CameraProcessor keeps it, to EncodingThread, and its buffer then goes back to the camera. A
 * stage's output semaphore has one permit that setInput takes and the thread's loop gives back, so
 * each stage holds at most one frame and acquiring the permit waits for that stage to finish. Stop
 * and restart flags, guarded by mEncoderLock, tell stopEncoderWhenFinished and setupEncoder what
 * to do with the MPEGEncoder.
 */
package com.beltevik.lansator.Camera;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;

import com.beltevik.lansator.BackgroundHandlerThread;
import com.beltevik.lansator.CountlyEvents;
import com.beltevik.lansator.DLog;
import com.beltevik.lansator.LansatorCameraProfile;
import com.beltevik.lansator.GlobalConstants;
import com.beltevik.lansator.IOHelper;
import com.beltevik.lansator.MJPEGUtils.MPEGEncoder;

import java.io.File;
import java.util.Iterator;
import java.util.concurrent.Semaphore;

import org.opencv.core.Size;

public class CameraCaptureManager {
    /**
     * Camera whose callback buffers are queued in initiateRecording and handed back to it by the
     * worker stages; set through setCamera.
     */
    Camera          mCamera;

    CameraProcessor mCameraProcessor;
    public  MPEGEncoder     mEncoder;
    private boolean         mIsFrontCameraSupported, mIsBackCameraSupported;

    private boolean         mRunProcessing = true;

    /**
     * Rotation value handed with every frame to ProcessingThread.setInput by PreviewFrameTask.
     */
    int                     mCameraRotation = 90;

    /**
     * Five buffers, each one full preview frame, queued to the camera so that frames can sit in
     * the processing and encoding stages while the camera keeps filling the others.
     */
    private byte[]          mBackBuffer, mFrontBuffer, mBuffer3, mBuffer4, mBuffer5;


    /**
     * Monitor used to wake threads waiting while the processing thread is paused; it also guards
     * mProcessingThreadPaused.
     */
    private final Object        mProcessingLock = new Object();
    /**
     * Guards mShouldStopEncoder and mShouldRestartEncoder, so that a stop or restart request and
     * its handling in stopEncoderWhenFinished do not interleave.
     */
    private final Object        mEncoderLock = new Object();


    private volatile boolean    mProcessingThreadPaused = true;
    private volatile boolean    mShouldStopEncoder = false;
    /**
     * Starts true, so the first stopEncoderWhenFinished call that acts also asks for a restart.
     */
    private volatile boolean    mShouldRestartEncoder = true;

    private boolean             mProcessingInProgress = false;

    boolean VERBOSE = false;

    /**
     * Output semaphores of ProcessingThread and EncodingThread: one fair permit each, taken by
     * setInput and given back when the stage finishes its frame.
     */
    Semaphore mProcessingSemaphore = new Semaphore(1,true);
    Semaphore mEncodingSemaphore   = new Semaphore(1,true);
    private static final String TAG = "CameraCapture";

    ProcessingThread    mProcessingThread   = new ProcessingThread(this,mProcessingSemaphore);
    EncodingThread      mEncodingThread     = new EncodingThread(this,mEncodingSemaphore);


    /**
     * kept_frames and dropped_frames advance only when VERBOSE is set, because their increments
     * sit inside the log calls; frame_id counts every frame handed to the processing thread.
     */
    int                 kept_frames = 0,dropped_frames=0;
    int frame_id = 0;
    /**
     * Handler thread on which PreviewFrameTask runs, so the blocking semaphore waits happen off
     * the thread that delivers preview callbacks.
     */
    BackgroundHandlerThread previewWorkerThread = new BackgroundHandlerThread(TAG);
    CameraActivity          mParent;

    /**
     * Width and height actually set on the camera by choosePreviewSize; initiateRecording sizes
     * the callback buffers from it.
     */
    Size mCameraParameters;

    private Camera.PreviewCallback mPreviewCallback;

    public CameraCaptureManager(CameraActivity parent) {
        mParent = parent;
        mCameraParameters = new Size();

        mPreviewCallback = new PreviewFrameCallback(this);
    }
    /**
     * Wakes threads waiting on mProcessingLock, but only while the processing thread is marked
     * paused; the monitor is held because notifyAll requires it.
     */
    public void changeEncoderState() {
        synchronized (mProcessingLock) {
            if (getProcessingThreadpaused()) {
                mProcessingLock.notifyAll();
            }
        }
    }
    /**
     * Chooses a supported preview size matching the video profile and sets it on the camera parameters.
     * @param cameraId
     * @param cp - Camera.Parameters of the camera
     */
    public void choosePreviewSize(int cameraId, Camera.Parameters cp) {
        // Kept as the last fallback for when neither profile size is supported; the camera may
        // return null here.
        Camera.Size size = cp.getPreferredPreviewSizeForVideo();

        if (VERBOSE && size != null) {
            if (VERBOSE)
                DLog.d("choosePreviewSize",
                    "Camera preferred preview size for video is " +
                            size.width + "x" + size.height);
        }
        
        // The first target is the size of the current global video profile.
        int iw = IOHelper.videoProfile.videoFrameWidth;
        int ih = IOHelper.videoProfile.videoFrameHeight;

        if (VERBOSE) {
            Iterator<Camera.Size> req = cp.getSupportedPreviewSizes().iterator();
            while (req.hasNext()) {
                Camera.Size ss = req.next();
                DLog.d("SetPreviewSize", "Size: " + ss.height);

            }
        }
        // find the best size that was chosen.
        for (Camera.Size s:cp.getSupportedPreviewSizes()) {
            // Only an exact width and height match is accepted; for example, a 1920x1080 profile
            // does not match a listed 1920x1088 size.
            if (s.width==iw && s.height==ih) {
                cp.setPreviewSize(iw,ih);

                if (VERBOSE)
                    DLog.d("choosePreviewSize","Setting camera to size w:"+iw+" h:"+ih);
                mCameraParameters.width = iw;
                mCameraParameters.height = ih;

                return;
            }
        }

        // With no exact match, the size of profile 5 is tried. If it matches, the global video
        // profile and processed size are switched as well, so later encoder setup uses the same
        // size.
        iw = LansatorCameraProfile.get(5).videoFrameWidth;
        ih = LansatorCameraProfile.get(5).videoFrameHeight;
        
        for (Camera.Size s:cp.getSupportedPreviewSizes()) {
            if (s.width == iw && s.height==ih) {
              cp.setPreviewSize(iw, ih);
                // tell the current camera parameters about the width/height
                // change
                mCameraParameters.width = iw;
                mCameraParameters.height = ih;

                IOHelper.videoProfile = LansatorCameraProfile.get(5);
                IOHelper.processedSize = GlobalConstants.g_PROCESSED_IMAGE_RESOLUTION_LOW;

                if (VERBOSE) DLog.d("choosePreviewSize", "Setting camera to size w:" + iw + " h:" + ih);
                if (VERBOSE) DLog.d("choosePreviewSize", "IOHelper video profile w:" + IOHelper.videoProfile.videoFrameWidth+ " h:" +IOHelper.videoProfile.videoFrameHeight);


                return;
            }
        }
        
        // fall back to the preferred preview size for video.
        DLog.w("choosePreviewSize", "Unable to set preview size to "+iw+"x"+ih);

        // If the preferred size is also null, the camera keeps its current preview size and
        // mCameraParameters is left unchanged.
        if (size != null) {

            if (VERBOSE) DLog.w("choosePreviewSize ", " Setting camera to w: " + size.width + " h: "+ size.height);
            cp.setPreviewSize(size.width, size.height);
            mCameraParameters.width = size.width;
            mCameraParameters.height = size.height;
        }
    }

    /**
     * Drains and resets the stages first so their buffers go back to the camera. It then
     * interrupts both threads, which makes their blocked acquire throw and their run loops exit,
     * and finally calls the parent's cleanup.
     */
    public void closeThreads() {
        if(VERBOSE)
            DLog.d("CloseThreads", "closing threads");
        finishAndResetThreads();
        mProcessingThread.interrupt();
        mEncodingThread.interrupt();
        if(VERBOSE)
            DLog.d("CloseThreads", "threads interrupted and closed");

        mParent.cleanup();
    }
    /**
     * Marks the encoder for stop and restart before starting the threads. Thread.start may be
     * called only once per Thread object, so this can run at most once per manager.
     */
    public void configureThreads() {
        restartEncoder();
        mProcessingThread.start();
        mEncodingThread.start();
    }
    /**
     * True when no encoder exists, it was not created, or it is already recording, so it is false
     * only for an existing, created, idle encoder.
     */
    public boolean encoderIsInvalid() {
        return mEncoder == null || !mEncoder.getEncoderCreated() || mEncoder.getEncoderRecording();
    }

    /**
     * Stops the preview handler so no new PreviewFrameTask runs, then drains the pipeline in
     * order. First the encoder's finished buffer goes back, then the processing stage's frame goes
     * to the encoder or back to the camera, then the encoder is drained again for that frame. Each
     * drain is skipped while its stage has never received a frame.
     */
    public void finishAndResetThreads() {
        previewWorkerThread.stopHandler();
        // finish up and clean up
        // the encoding thread is waiting for the processing thread, which is waiting for camera.
        if(VERBOSE) DLog.d("finishAndResetThreads", "Getting encoding lock");
        if (!mEncodingThread.isFirstFrame()) {

            // Waits for the encoder to finish its current frame; the permit is given back right
            // after the buffer returns to the camera.
            try { mEncodingSemaphore.acquire(); } catch (InterruptedException e) { DLog.printErrorWithStackTrace(e); }

            if (mEncodingThread.haveBuf()) {
                if(VERBOSE) DLog.d("finishAndResetThreads", "encodingThread had a buffer, releasing it");
                mCamera.addCallbackBuffer(mEncodingThread.getBuf());
            } else {
                if(VERBOSE) DLog.d("finishAndResetThreads", "encoding thread did not have buffer, no need to release it");
            }
            mEncodingSemaphore.release();
        }

        if(!mProcessingThread.isFirstFrame()) {
            if (VERBOSE) DLog.d("finishAndResetThreads", "THREAD_DEBUG trying to acquire lock: " + mProcessingSemaphore.availablePermits());
            try {
                // Waits for the processing thread to finish its frame, because its result decides
                // whether the frame is encoded or dropped.
                mProcessingThread.mOutputSemaphore.acquire();
            } catch (InterruptedException e) { DLog.printErrorWithStackTrace(e); }
            if(mProcessingThread.haveBuf()) {
                if(VERBOSE) DLog.d("finishAndResetThreads", "THREAD_DEBUG got the lock, releasing buf");
                byte[] buf = mProcessingThread.getBuf();

                if(mProcessingThread.getWriteFrameToVideo())
                {
                    if(VERBOSE) DLog.d("finishAndResetThreads", "THREAD_DEBUG keep : "+kept_frames++);
                    mEncodingThread.setInput(buf);
                }
                else {
                    if(VERBOSE) DLog.d("finishAndResetThreads", "THREAD_DEBUG drop : "+dropped_frames++);
                    mCamera.addCallbackBuffer(buf);
                }

                // Waits for any encoding started just above, so its buffer is back on the camera
                // queue before the flags below are cleared; if the frame was dropped, this acquire
                // succeeds at once.
                try {
                    mEncodingSemaphore.acquire();
                } catch (InterruptedException e) {
                    DLog.printErrorWithStackTrace(e);
                }
                if (mEncodingThread.haveBuf()) {
                    if(VERBOSE) DLog.d("finishAndResetThreads", "encodingThread had a buffer, releasing it");
                    mCamera.addCallbackBuffer(mEncodingThread.getBuf());
                } else {
                    if(VERBOSE) DLog.d("finishAndResetThreads", "encoding thread did not have buffer, no need to release it");
                }
                mEncodingSemaphore.release();

            }
            mProcessingThread.mOutputSemaphore.release();
        }
        // With restart requested, a stopEncoderWhenFinished call that acts sets both flags again
        // through restartEncoder, so the second call repeats the stop branch. If the stop flag was
        // clear, both calls do nothing.
        mShouldRestartEncoder = true;
        stopEncoderWhenFinished();
        stopEncoderWhenFinished();
        // Reset so that a later drain hands no stale buffer back to the camera.
        mEncodingThread.have_buf    = false;
        mProcessingThread.have_buf = false;
        mProcessingThread.mWriteFrameToVideo = false;
    }
    public Object getEncoderLock() {
        return mEncoderLock;
    }
    public Object getProcessingLock() {
        return mProcessingLock;
    }
    public boolean getProcessingThreadpaused(){
        // Read under the processing lock so the value is consistent across threads.
        synchronized (mProcessingLock) {
            return mProcessingThreadPaused;
        }
    }
    public boolean getShouldRestartEncoder() {
        synchronized (mEncoderLock) {
            return mShouldRestartEncoder;
        }
    }
    public boolean getShouldStopEncoder() {
        synchronized (mEncoderLock) {
            return mShouldStopEncoder;
        }
    }

    /**
     * Starts a recording: points the encoder's muxer at the raw file in the scan directory and
     * flags the parent and processor as recording. It logs an analytics event for the camera side,
     * then allocates and queues five frame buffers and installs the buffered preview callback,
     * which starts frames flowing into the pipeline.
     */
    public void initiateRecording() {
        File file = null;
        try {
            file = new File(IOHelper.getLansatorDirectory() + File.separator + mParent.mScanDirectory + File.separator + GlobalConstants.g_LANSATOR_RAW);
        } catch (Exception e) {
            DLog.printErrorWithStackTrace(e);
        }

        // The parent directory of the raw file becomes the parent's temporary recording directory.
        mParent.mTempRecordingDirectory = file.getParent();
        if (mEncoder != null) {
            mEncoder.initMuxer(file.getAbsolutePath());
            mEncoder.setEncoderRecordingStarted();
            mParent.mIsRecording = true;
           
            // Start recording mode of camera processor.
            mCameraProcessor.startRecording();
            if (mParent.mIsBackCamera) {
                CountlyEvents.registerCameraBackRecording();
            } else {
                    CountlyEvents.registerCameraFrontRecording();
            }

            try {
                mBackBuffer = null;
                mFrontBuffer = null;

                Camera.Parameters cp = mCamera.getParameters();
               
                // Each buffer holds one frame of width*height*bitsPerPixel/8 bytes, for example
                // 1280*720*12/8 = 1,382,400 bytes for a 12-bit-per-pixel format such as NV21.
                mBackBuffer = new byte[(int)mCameraParameters.width*(int)mCameraParameters.height*ImageFormat.getBitsPerPixel(cp.getPreviewFormat())/8];
                mFrontBuffer = new byte[(int)mCameraParameters.width*(int)mCameraParameters.height*ImageFormat.getBitsPerPixel(cp.getPreviewFormat())/8];
                mBuffer3 = new byte[(int)mCameraParameters.width*(int)mCameraParameters.height*ImageFormat.getBitsPerPixel(cp.getPreviewFormat())/8];
                mBuffer4 = new byte[(int)mCameraParameters.width*(int)mCameraParameters.height*ImageFormat.getBitsPerPixel(cp.getPreviewFormat())/8];
                mBuffer5 = new byte[ImageFormat.getBitsPerPixel(cp.getPreviewFormat())*((int)mCameraParameters.width*(int)mCameraParameters.height)/8];
               
                // With setPreviewCallbackWithBuffer the camera fills only queued buffers, so these
                // five limit how many frames can be in flight. A frame that arrives with no buffer
                // queued is dropped by the camera.
                mCamera.addCallbackBuffer(mBackBuffer);
                mCamera.addCallbackBuffer(mFrontBuffer);
                mCamera.addCallbackBuffer(mBuffer3);
                mCamera.addCallbackBuffer(mBuffer4);
                mCamera.addCallbackBuffer(mBuffer5);
              
                mCamera.setPreviewCallbackWithBuffer(mPreviewCallback);
                if(VERBOSE) DLog.d("initiateRecording", "Set preview callback.");

            } catch (Throwable t) {
                DLog.printErrorWithStackTrace(t);
            }

        } else {
            DLog.e("initiateRecording", "Encoder is NULL");
        }
    }
    /**
     * Sets both flags, so the next stopEncoderWhenFinished call that acts stops the encoder, and
     * the restart flag stays set until setupEncoder clears it.
     */
    public void restartEncoder() {
        synchronized (mEncoderLock) {
            setShouldRestartEncoder(true);
            setShouldStopEncoder(true);
        }
    }

    public void setCamera(Camera camera)
    {
        mCamera = camera;
    }

    public void setCameraProcessor(CameraProcessor processor)
    {
        mCameraProcessor = processor;
    }

    public void setIsBackCameraSupported(boolean isBackCameraSupported)
    {
        mIsBackCameraSupported = isBackCameraSupported;
    }

    public void setIsFrontCameraSupported(boolean isFrontCameraSupported)
    {
        mIsFrontCameraSupported = isFrontCameraSupported;
    }

    public void setShouldRestartEncoder(final boolean shouldRestartEncoder) {
        synchronized (mEncoderLock) {
            mShouldRestartEncoder = shouldRestartEncoder;
        }
    }
    public void setShouldStopEncoder(final boolean shouldStopEncoder) {
        synchronized (mEncoderLock) {
            mShouldStopEncoder = shouldStopEncoder;
        }
    }
    public void setmProcessingThreadPaused(boolean paused){
        synchronized (mProcessingLock) {
            mProcessingThreadPaused = paused;
        }
    }

    /**
     * Builds a fresh MPEGEncoder with the current video profile, writing to the raw file in the
     * temp directory. If the existing encoder is still recording, nothing changes and the restart
     * flag stays set.
     */
    public void setupEncoder() {
        DLog.d("restartEncoder", "restartEncoder() called. Configuring with resolution: "
                + IOHelper.videoProfile.videoFrameWidth + "x" + IOHelper.videoProfile.videoFrameHeight);
        if (mEncoder != null && mEncoder.getEncoderRecording()) {
            DLog.e("processingThread", "Restart encoder requested, but recorder is still recording!");
        } else {
            setShouldRestartEncoder(false);
            DLog.d("restartEncoder", "Restarting encoder.");
            final String filePath = "" + IOHelper.getTempDirectory() + File.separator + GlobalConstants.g_LANSATOR_RAW;
            DLog.d("restartEncoder", "Video file: " + filePath);

            try {
                mEncoder = new MPEGEncoder(IOHelper.videoProfile, filePath,false,false);
            } catch (IllegalStateException e) {
                DLog.printErrorWithStackTrace(e);
                if (mEncoder != null) {
                    mEncoder.stopEncoding();
                    mEncoder = new MPEGEncoder(IOHelper.videoProfile, filePath,false,false);
                } else {
                    mEncoder = new MPEGEncoder(IOHelper.videoProfile, filePath,false,false);
                }
            }

        }
    }

    /**
     * Acts only when an encoder exists and the stop flag is set, clearing the flag first so that
     * each request is handled once. A recording encoder gets encodeFromBuffer(null, true), while
     * an idle, created one is cleaned up. If a restart is also requested, restartEncoder sets both
     * flags again.
     */
    public void stopEncoderWhenFinished() {
        Log.d("stopEncoderWhenFinished", "starting stopEncoderWhenFinished");
        synchronized (mEncoderLock) {

            if (mEncoder != null && getShouldStopEncoder()) {
                setShouldStopEncoder(false);
                DLog.d("stopEncoderWhenFinished", "stopEncoderWhenFinished().");
                if (mEncoder.getEncoderRecording()) {
                    DLog.d("stopEncoderWhenFinished", "Stopping: encoder was recording.");
                    mEncoder.encodeFromBuffer(null,true);
                } else {
                    DLog.d("stopEncoderWhenFinished", "Stopping: encoder was not recording.");
                    if (mEncoder != null && mEncoder.getEncoderCreated()) {
                        DLog.d("cleaningEncoder", "cleaning up encoder");
                        mEncoder.cleanup();
                    }
                }

                if (mShouldRestartEncoder) {
                    setShouldRestartEncoder(false);
                    restartEncoder();
                }

            }
        }
    }
    /**
     * Clears mRunProcessing and asks for a stop without a restart. It then wakes threads waiting
     * on mProcessingLock if the processing thread is paused.
     */
    public void stopProcessingThread(){
        synchronized (mProcessingLock) {
            mRunProcessing = false;          
            setShouldRestartEncoder(false);
            setShouldStopEncoder(true);

            if (getProcessingThreadpaused())
                mProcessingLock.notifyAll();
        }
    }
    /**
     * Requests the encoder to stop and restart if it is recording.
     */
    public void stopRestartEncoder() {
        // Stop and restart are requested only for a created encoder that is recording; in any
        // other case an error is logged and the flags stay unchanged.
        synchronized (mEncoderLock) {
            if (mEncoder == null) {
                return;
            }
            if (mEncoder.getEncoderCreated()) {
                DLog.d("resetRecordingInfo", "Encoder has been successfully created.");
                if (mEncoder.getEncoderRecording()) {
                    DLog.d("resetRecordingInfo", "Encoder was recording.");
                    setShouldStopEncoder(true);
                    setShouldRestartEncoder(true);
                } else {
                    DLog.e("resetRecordingInfo", "resetRecordingInfo() but Encoder was not in recording state!");
                }
            } else {
                DLog.e("resetRecordingInfo", "resetRecordingInfo() but Encoder has not been created!");
            }
        }

        // The paused flag is read under mProcessingLock, and the lock is then taken again to
        // notify the waiters so they see the new flags.
        if (getProcessingThreadpaused()) {
            synchronized (mProcessingLock) {
                mProcessingLock.notifyAll();
            }
        }
    }
    /**
     * Requests the encoder to stop without restarting.
     */
    public void waitAndStopEncoder() {
        // Unlike stopRestartEncoder, this sends a stop request to any created encoder, whether or
        // not it is recording, and clears the restart flag.
        synchronized (mEncoderLock) {
            if (mEncoder == null) {
                return;
            }
            if (mEncoder.getEncoderCreated()) {
                DLog.d("resetRecordingInfo", "Encoder has been successfully created.");
                setShouldStopEncoder(true);
                setShouldRestartEncoder(false);
            } else {
                DLog.e("resetRecordingInfo", "resetRecordingInfo() but Encoder has not been created!");
            }
        }
        if (getProcessingThreadpaused()) {
            synchronized (mProcessingLock) {
                mProcessingLock.notifyAll();
            }
        }
    }


}
