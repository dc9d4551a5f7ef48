/*
 * Renders single frames of one lansator item into a TweeningView through a LansatorViewer, and
 * tracks which frames and slices are already on disk so the viewer's loaded frame range can grow.
 * initWithItem must run first: it stores the item and view, sizes the progress arrays and builds a
 * fresh viewer whose range starts at the thumbnail slice, or covers every frame for a local item.
 * The mark and update methods then widen the range, and the motion, swipe and force-render paths
 * turn sensor or gesture input into a frame index and parallax. setImageBundle turns that into an
 * Android Matrix and queues the image and matrix on the view's renderer. The motion and
 * force-render paths share bundle, parallax and the visible index under frameStateLock.
 */
package com.beltevik.lansator.Viewer;

import android.graphics.Matrix;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.beltevik.lansator.BooleanWithPool;
import com.beltevik.lansator.CGHelpers;
import com.beltevik.lansator.CGHelpers.CATransform3D;
import com.beltevik.lansator.CGPoint;
import com.beltevik.lansator.CGSize;
import com.beltevik.lansator.DLog;
import com.beltevik.lansator.DpaWorkItem;
import com.beltevik.lansator.LansatorClass;
import com.beltevik.lansator.LansatorDescriptor;
import com.beltevik.lansator.LansatorImageBundle;
import com.beltevik.lansator.LansatorViewer;
import com.beltevik.lansator.LansatorViewer.GestureState;
import com.beltevik.lansator.GlobalConstants;
import com.beltevik.lansator.Magic;
import com.beltevik.lansator.TweeningView;
import com.beltevik.lansator.helpers.UpdateInformation;

import beltevik.vislib.LansatorSlice;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.opencv.core.Size;

/**
 * This process is used to render single lansator frames to the lansator view.
 */
public class LansatorFrameHelper {
    private static final boolean VERBOSE = false;
    private static final String TAG = "LansatorFrameHelper";

    /**
     * Replaced with a new instance on every initLansatorViewer; the frame getters below return -1
     * while it is still null.
     */
    LansatorViewer lansatorViewer = null;

    private TweeningView tweeningView = null;
    /**
     * One flag per slice, indexed by slice number; allocated in initWithItem from the slice count
     * and null when the item has no Magic.
     */
    private boolean[] processedSlices = null;
    /**
     * One flag per frame, set once a frame is known to have an image on disk; its length is the
     * processed frame count, so every index written must stay below it.
     */
    private boolean[] processedFrames = null;

    /**
     * A cached pool may run two submissions of the same Runnable on separate threads; each run
     * body takes frameStateLock, so they still run one at a time.
     */
    static ExecutorService renderFirstFrameService = Executors.newCachedThreadPool(new ThreadFactory() {

        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "RenderFirstFrame");
            return t;
        }

    });
    static ExecutorService renderCurrentFrameService = Executors.newCachedThreadPool(new ThreadFactory() {

        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "RenderCurrentFrame");
            return t;
        }

    });

    /**
     * Last bundle fetched by any render path; setImageBundle falls back to it for sizing when it
     * is handed a null bundle.
     */
    LansatorImageBundle bundle = null;

    private boolean isFullscreen = false;
    /**
     * Fractional frame index of the last frame actually drawn; it changes only when a non-null
     * bundle was obtained.
     */
    float currentlyVisibleImageIndex = 0;
    float parallaxX = 0;
    float parallaxY = 0;
    /**
     * Reused output point for processMotionData, zeroed before each motion call and only touched
     * under frameStateLock.
     */
    private CGPoint mNewParallax = new CGPoint(0, 0);

    LansatorDescriptor item = null;

    RenderListener renderListener = null;
    private Runnable renderFirstFrameRunnable;
    private Runnable renderCurrentFrameRunnable;
    private TiltListener tiltListener;

    /**
     * updateProcessedBounds signals ready only when last minus first exceeds this; for example
     * first 10 and last 14 gives 4, which is enough, while last 13 is not.
     */
    private int MIN_LOADED_FRAMES = 3;

    /**
     * Guards readyToRender and the listener callbacks in setRenderReady.
     */
    Object renderLock = new Object();
    /**
     * Serializes the two force-render Runnables and the motion path, which all write bundle,
     * parallax and the visible index.
     */
    private final Object frameStateLock = new Object();
    private boolean readyToRender = false;
    private String pendingLansatorId = "";
    private boolean processingCompletePending = false;
    /**
     * Guards processingCompletePending and pendingLansatorId as one pair.
     */
    Object processingPendingLock = new Object();


    /**
     * A frame counts as present when any of the four image variants exists and is writable; the
     * checks short-circuit in the order high native, low native, high compressed, low compressed.
     */
    private boolean doesFileExist(int frameIndex) {

        return  ((new File(item.pathToNativeImage(frameIndex, DpaWorkItem.Resolution.HIGH)).exists() && (new File(item.pathToNativeImage(frameIndex, DpaWorkItem.Resolution.HIGH)).canWrite())) ||
                (new File(item.pathToNativeImage(frameIndex, DpaWorkItem.Resolution.LOW)).exists() && (new File(item.pathToNativeImage(frameIndex, DpaWorkItem.Resolution.LOW)).canWrite())) ||
                (new File(item.pathToCompressedImage(frameIndex, DpaWorkItem.Resolution.HIGH)).exists() && (new File(item.pathToCompressedImage(frameIndex, DpaWorkItem.Resolution.HIGH)).canWrite())) ||
                (new File(item.pathToCompressedImage(frameIndex, DpaWorkItem.Resolution.LOW)).exists() && (new File(item.pathToCompressedImage(frameIndex, DpaWorkItem.Resolution.LOW)).canWrite()))
        );
    }


    private boolean isReadyToRender() {
        synchronized (renderLock) {
            return readyToRender;
        }
    }

    /**
     * Builds a LansatorClass from the descriptor's Magic data for remote items; a null descriptor
     * yields null.
     */
    public static LansatorClass populateLansatorObject(LansatorDescriptor fd) {
        if (fd == null) {
            return null;
        }
        LansatorClass fc = new LansatorClass();
        Magic magic = fd.getMagic();

        fc.setThumbnailIndex(magic.getThumbnailIndex());
        fc.setStartFrame(magic.getStartFrame());
        fc.setEndFrame(magic.getEndFrame());
        // A negative end frame falls back to the number of processed frames.
        if (magic.getEndFrame() < 0) fc.setEndFrame(magic.getNumProcessedFrames());
        fc.setNumberOfProcessedFrames(magic.getNumProcessedFrames());
        fc.setWhetherRecordedWithFrontCamera(magic.getFrontCamera() > 0);
        fc.setThumbnailIndex(magic.getThumbnailIndex());
        fc.setDirectionX(magic.getDirectionX());
        fc.setDirectionY(magic.getDirectionY());
        fc.setCurvature(magic.getCurvature());

        int rotationMode = magic.getRotation_mode();
        // Mode 2 gives vertical gravity; other modes give horizontal gravity whose sign depends on
        // the camera. For example, a back camera in mode 1 gives gravityX 1, and a front camera in
        // mode 1 gives -1.
        switch (rotationMode) {
            case 2:
                fc.setGravityX(0);
                if (magic.getHoriz()) {
                    fc.setGravityY(-1);
                } else {
                    fc.setGravityY(1);
                }
                break;
            case 0:
            case 1:
            default:
                fc.setGravityY(0);
                // For a default mode other than 0 or 1 none of these branches match, so gravityX
                // is left unset.
                if (fc.wasRecordedUsingFrontCamera() && rotationMode == 0) {
                    fc.setGravityX(1);
                } else if (!fc.wasRecordedUsingFrontCamera() && rotationMode == 1) {
                    fc.setGravityX(1);
                } else if (fc.wasRecordedUsingFrontCamera() && rotationMode == 1) {
                    fc.setGravityX(-1);
                } else if (!fc.wasRecordedUsingFrontCamera() && rotationMode == 0) {
                    fc.setGravityX(-1);
                }
                break;
        }
        fc.setStabilizationDataFrameOffset(magic.getStabilizationDataFrameOffset());

        Size processedSize = new Size();
        processedSize.width = magic.getWidth();
        processedSize.height = magic.getHeight();
        fc.setProcessedSize(processedSize);

        Size cameraSize = new Size();
        cameraSize.width = magic.getCameraWidth();
        cameraSize.height = magic.getCameraHeight();
        fc.setCameraSize(cameraSize);

        // File names come from the slice index; for example, slice 2 uses lansator_mjpeg_slice2.index
        // and lansator_mjpeg_slice2.mp4.
        for (int i = 0; i < magic.getNoSlices(); i++) {
            LansatorSlice slice = new LansatorSlice();
            slice.setIndex(i);
            slice.setStart_frame(magic.getSliceStartFrame(i));
            slice.setEnd_frame(magic.getSliceEndFrame(i));
            slice.setIndex(i);
            // The H264 name comes from the shared server pattern filled with the slice index.
            slice.setH264_file_name(String.format(GlobalConstants.g_SERVER_H264_PATTERN, i));
            slice.setIndex_file_name("lansator_mjpeg_slice" + i + ".index");
            slice.setMjpeg_file_name("lansator_mjpeg_slice" + i + ".mp4");
            fc.addSlice(slice);
        }
        return fc;
    }


    /**
     * Only sets flags and never clears them; unlike doesFileExist it checks existence alone, not
     * writability. It starts at the first slice's start frame and stops before the processed frame
     * count.
     */
    private void readLastProgress(LansatorDescriptor item, boolean[] processedFrames) {

        // mark every frame that already has an image file on disk
        for (int i = item.getMagic().getSliceStartFrame(0); i < item.getMagic().getNumProcessedFrames(); i++) {
            String lowCompressed = item.pathToCompressedImage(i, DpaWorkItem.Resolution.LOW);
            String highCompressed = item.pathToCompressedImage(i, DpaWorkItem.Resolution.HIGH);
            String lowNative = item.pathToNativeImage(i, DpaWorkItem.Resolution.LOW);
            String highNative = item.pathToNativeImage(i, DpaWorkItem.Resolution.HIGH);
            if ((new File(lowCompressed)).exists() || (new File(lowNative)).exists() ||
                    (new File(highCompressed)).exists() || (new File(highNative)).exists()) {
                processedFrames[i] = true;
            }
        }
    }

    /**
     * True once the loaded range spans more than one frame, for example first 4 and last 5.
     */
    public boolean areFramesLoaded() {
        return (lansatorViewer.getLastFrame() > lansatorViewer.getFirstFrame());
    }


    /**
     * Both fields change under the same lock as the readers, so the flag is never seen with
     * another lansator's id.
     */
    public void clearPending() {
        synchronized (processingPendingLock) {
            processingCompletePending = false;
            pendingLansatorId = "";
        }
    }

    /**
     * The Runnable is built once on first use and reused on every later call; each call only
     * submits it again.
     */
    public void forceRenderCurrentFrame() {
        if (renderCurrentFrameRunnable == null) {
            renderCurrentFrameRunnable = new Runnable() {

                public void run() {
                    synchronized (frameStateLock) {
                    BooleanWithPool didRenderRef = BooleanWithPool.obtain();
                    didRenderRef.setElement(false);

                    lansatorViewer.resetDrawingState();

                    UpdateInformation info = UpdateInformation.obtain();
                    // The pooled object may come back with old fields, so the image flag is set
                    // explicitly here.
                    info.shouldUpdateImage = true;

                    float currentlyVisibleImageIndex = lansatorViewer.getVisibleImageIndex();
                    // A negative viewer index means nothing has been shown yet, so the thumbnail
                    // frame is used (clamped to 0) and the IMU state is reset to it so later
                    // motion starts from that frame.
                    if (currentlyVisibleImageIndex < 0) {
                        currentlyVisibleImageIndex = Math.max(lansatorViewer.lansator.getThumbnailIndex(), 0);
                        lansatorViewer.resetIMUInformationToFrame(currentlyVisibleImageIndex);
                    }

                    CGHelpers.CATransform3D trans;

                    boolean canRender = false;
                    if (currentlyVisibleImageIndex >= 0) {
                        // The field is overwritten here, so a null result leaves setImageBundle
                        // with nothing to size from; it then returns -1 and draws nothing.
                        bundle = lansatorViewer.getImageBundle(currentlyVisibleImageIndex, didRenderRef.getValidframe());
                        canRender = true;
                    } else {
                        // we can still render the transformation even without an image
                        canRender = lansatorViewer.acquireRenderingLock();
                    }

                    if (canRender && (currentlyVisibleImageIndex >= 0 || info.shouldUpdateTransform)) {
                        trans = lansatorViewer.getTransformForParallaxX(parallaxX, parallaxY);

                        LansatorFrameHelper.this.setImageBundle(bundle, trans, true);
                    }

                    // The visible index is recorded only when an image was found, so a failed
                    // fetch keeps the previous index.
                    if (bundle != null) {
                        LansatorFrameHelper.this.currentlyVisibleImageIndex = currentlyVisibleImageIndex;
                    } else if (didRenderRef.getElement() == true) {
                    }

                    // Both pooled objects go back to their pools; they must not be used after
                    // this.
                    didRenderRef.recycle();
                    info.recycle();
                    }
                }
            };
        }
        renderCurrentFrameService.submit(renderCurrentFrameRunnable);
    }


    /**
     * Shows the thumbnail frame with zero parallax and resets the IMU state to it. Like
     * forceRenderCurrentFrame, the Runnable is created once and resubmitted on each call.
     */
    public void forceRenderFirstFrame() {
        if (renderFirstFrameRunnable == null) {
            renderFirstFrameRunnable = new Runnable() {

                public void run() {
                    synchronized (frameStateLock) {
                    BooleanWithPool didRenderRef = BooleanWithPool.obtain();
                    didRenderRef.setElement(true);

                    lansatorViewer.resetDrawingState();

                    float currentlyVisibleImageIndex = Math.max(lansatorViewer.lansator.getThumbnailIndex(), 0);
                    lansatorViewer.resetIMUInformationToFrame(currentlyVisibleImageIndex);

                    CGHelpers.CATransform3D trans;

                    bundle = lansatorViewer.getImageBundle(currentlyVisibleImageIndex, didRenderRef.getValidframe());
                    // Falls back to frame 0 when the thumbnail frame has no image yet.
                    if (bundle == null) bundle = lansatorViewer.getImageBundle(0, didRenderRef.getValidframe());

                    // Parallax is zeroed in the shared fields too, so the next motion or swipe
                    // frame starts from the unshifted view.
                    parallaxX = 0;
                    parallaxY = 0;

                    trans = lansatorViewer.getTransformForParallaxX(parallaxX, parallaxY);
                    LansatorFrameHelper.this.setImageBundle(bundle, trans, true);

                    if (bundle != null) {
                        LansatorFrameHelper.this.currentlyVisibleImageIndex = currentlyVisibleImageIndex;
                    } else if (didRenderRef.getElement() == true) {
                    }

                    didRenderRef.recycle();
                    }
                }
            };
        }
        renderFirstFrameService.submit(renderFirstFrameRunnable);
    }

    public int getLoadedFramesEnd() {
        if (lansatorViewer == null) {
            return -1;
        }
        return lansatorViewer.getLastFrame();
    }

    public int getLoadedFramesStart() {
        if (lansatorViewer == null) {
            return -1;
        }
        return lansatorViewer.getFirstFrame();
    }

    /**
     * True only when completion was marked for this exact id; marking a different lansator later
     * replaces the stored id.
     */
    public boolean getProcessingPending(String lansatorId) {
        synchronized (processingPendingLock) {
            return (processingCompletePending && pendingLansatorId.equals(lansatorId));
        }
    }

    /**
     * Builds a new viewer for the item and sets its starting frame range. The tilt listener is
     * applied again because the viewer instance is new.
     */
    public void initLansatorViewer(LansatorDescriptor item, boolean isFullscreen) {
        // clean up the previous lansator viewer, if any
        if (lansatorViewer != null) {
            // The old viewer's resources are released before it is replaced.
            lansatorViewer.cleanup();
        } else {
            lansatorViewer = new LansatorViewer();
        }

        // we want to reinit from scratch
        lansatorViewer = new LansatorViewer();
        lansatorViewer.setTiltListener(tiltListener);

        LansatorClass fc;

        // A local item is read from its cache directory and the viewer builds the LansatorClass
        // itself; a remote item's LansatorClass is built from the descriptor's Magic.
        if (item.isLocal) {
            lansatorViewer.initWithLansatorDirectory(item.pathToCache(), item.lansatorId, isFullscreen);
            fc = lansatorViewer.getLansator();
        } else {
            fc = populateLansatorObject(item);
            lansatorViewer.initWithLansator(fc, item.pathToCache(), item.lansatorId, item, isFullscreen);
        }
        lansatorViewer.setTweeningEnabled(true);
        lansatorViewer.setMotionEnabled(true);

        // Uses the helper's visible index, which initWithItem resets to 0 before calling here.
        lansatorViewer.resetIMUInformationToFrame(currentlyVisibleImageIndex);

        // Local frames are all on disk, so the range is every frame, 0 to count minus 1, and
        // rendering is signalled ready at once.
        if (item.isLocal) {
            lansatorViewer.setFirstFrame(0);
            lansatorViewer.setLastFrame(lansatorViewer.getLansator().getNumberOfProcessedFrames() - 1);
            Log.d(TAG, "lansatorId: " + item.lansatorId + " | LOCAL | start frame: " + lansatorViewer.getFirstFrame() + " last frame: " + lansatorViewer.getLastFrame());
            setRenderReady(true);
        } else {
            // For a remote item the range starts as the single frame at the thumbnail slice's
            // start; updateProcessedBounds then widens it from the progress arrays and from files
            // on disk.
            int startFrame = fc.getSlice(item.getMagic().getThumbSlice()).getStart_frame();
            int lastFrame = fc.getSlice(item.getMagic().getThumbSlice()).getStart_frame();
            lansatorViewer.setFirstFrame(startFrame);
            lansatorViewer.setLastFrame(lastFrame);
            updateProcessedBounds(startFrame, lastFrame);
        }


    }

    public void initWithItem(LansatorDescriptor item, TweeningView v, boolean isFullscreen) {

        // setRenderReady checks the item field, which still holds the previous item here, so on
        // the first call no stop is signalled.
        setRenderReady(false);

        // store the tweening view and item
        tweeningView = v;
        this.item = item;

        this.isFullscreen = isFullscreen;

        // reset 
        parallaxX = 0;
        parallaxY = 0;

        currentlyVisibleImageIndex = 0;
        bundle = null;

        // Both arrays must exist before initLansatorViewer, because for a remote item it calls
        // updateProcessedBounds, which indexes them.
        processedFrames = null;
        processedSlices = null;
        if (item.getMagic() != null) {
            processedFrames = new boolean[item.getMagic().getNumProcessedFrames()];
            processedSlices = new boolean[item.getMagic().getNoSlices()];

        }
        initLansatorViewer(item, isFullscreen);
    }

    public void markAllSlicesProcessed() {
        for (int i = 0; i < item.getMagic().getNoSlices(); i++) {
            markSliceProcessed(i);
        }
    }

    public void markProcessingComplete(String lansatorId) {
        synchronized (processingPendingLock) {
            processingCompletePending = true;
            pendingLansatorId = lansatorId;
        }
    }

    /**
     * Records one finished frame and moves the end of the loaded range forward through consecutive
     * finished frames. It never lowers the first frame.
     */
    public void markProgress(int totalNumberOfFrames, int frameNumber) {

        // A frame is recorded only if it is at or after the thumbnail slice start and at or
        // outside the current range edges. Frames strictly inside the range are already loaded and
        // are ignored.
        if (item.getMagic() != null
                && frameNumber >= item.getMagic().getSliceStartFrame(item.getMagic().getThumbSlice())
                && (frameNumber <= lansatorViewer.getFirstFrame() || frameNumber >= lansatorViewer.getLastFrame())) {
            try {
                processedFrames[frameNumber] = true;
            } catch (ArrayIndexOutOfBoundsException e) {
                // An index beyond the array is logged and dropped, so the range is left unchanged.
                Log.w("markProgress", "OUT OF BOUNDS. processedFrames.length=" + processedFrames.length + " frame=" + frameNumber);
                DLog.printErrorWithStackTrace(e);
                return;
            }
        } else {
            return;
        }

        if (item != null && lansatorViewer != null) {

            int thumbSliceStart = item.getMagic().getSliceStartFrame(item.getMagic().getThumbSlice());
            int thumbSliceEnd = item.getMagic().getSliceEndFrame(item.getMagic().getThumbSlice());

            // Outside fullscreen the range may only grow up to the thumbnail slice end.
            if (isFullscreen || frameNumber <= thumbSliceEnd) {
                if (frameNumber >= thumbSliceStart) {
                    // Advances one frame at a time and stops at the first gap. For example, with
                    // last 10 and frameNumber 13, frames 11, 12 and 13 done moves last to 13, but
                    // if 12 is missing it stops at 11.
                    for (int i = lansatorViewer.getLastFrame(); i < frameNumber; i++) {
                        if (processedFrames[i + 1]) {
                            lansatorViewer.setLastFrame(i + 1);
                        } else break;
                    }
                }
            }
        }

    }

    /**
     * Marks the slice and its frames from the slice start up to but not including the slice end;
     * the viewer range itself moves only in a later updateProcessedBounds.
     */
    public void markSliceProcessed(int sliceIndex) {
        if (item != null && lansatorViewer != null) {
            if (item.isLocal || item.getMagic() != null) {
                // The array is created on demand when initWithItem left it null.
                if (processedSlices == null) {
                    processedSlices = new boolean[item.getMagic().getNoSlices()];
                }
                processedSlices[sliceIndex] = true;
                int startFrame = item.getMagic().getSliceStartFrame(sliceIndex);
                int endFrame = item.getMagic().getSliceEndFrame(sliceIndex);
                for (int frame = startFrame; frame < endFrame; frame++) {
                    processedFrames[frame] = true;
                }
            }

        }

    }

    /**
     * Sets the loaded range to exactly the thumbnail slice's start and end frames.
     */
    public void markThumbSliceProcessed() {
        lansatorViewer.setFirstFrame(item.getMagic().getSliceStartFrame(item.getMagic().getThumbSlice()));
        lansatorViewer.setLastFrame(item.getMagic().getSliceEndFrame(item.getMagic().getThumbSlice()));
    }

    /**
     * Returns the truncated frame index on success, -1 without a viewer, -2 while motion is off
     * and cannot be turned back on, and -3, -4 or -5 when nothing could be drawn. The motion data
     * decides both the frame and the parallax.
     */
    public int renderFrameForMotion(MotionManager.MotionPacket motionPacket) {

        // Only logs a warning; the call still proceeds on the main thread.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            DLog.w("UITHREAD", "renderFrameForMotion | Warning: This function should not be getting called on the main thread!");
        }

        if (lansatorViewer == null) {
            // this is not a critical error
            return -1;

        } else if (!lansatorViewer.motionEnabled && !lansatorViewer.checkForReEnablingMotion()) {
            // this is not a critical error
            return -2;

        } else {

            if (!item.isLocal) {
                // Widens the loaded range from the progress arrays and files on disk before the
                // frame is chosen, so newly written frames become reachable.
                updateProcessedBounds(getLoadedFramesStart(), getLoadedFramesStart());
            }

            synchronized (frameStateLock) {
            // renderFrameForSwipe does nothing while this is false; it is set back to true before
            // returning.
            lansatorViewer.swipesEnabled = false;

            mNewParallax.x = 0;
            mNewParallax.y = 0;

            float currentlyVisibleImageIndex;

            BooleanWithPool didRenderRef = BooleanWithPool.obtain();

            UpdateInformation info = UpdateInformation.obtain();

            // Fills mNewParallax and info as side outputs and returns the fractional frame index,
            // negative when no frame applies.
            currentlyVisibleImageIndex = lansatorViewer.processMotionData(motionPacket, mNewParallax, info);

            // This scales mNewParallax to length g_MAX_PARALLAX while keeping its direction. For
            // example, (3,4) has length 5; with a max of 2.5 it becomes (1.5,2). parallaxX/Y are
            // copied after this step.
            float parallaxDistance = (float) Math.sqrt(mNewParallax.x * mNewParallax.x
                    + mNewParallax.y * mNewParallax.y);
            if (parallaxDistance > GlobalConstants.g_MAX_PARALLAX) {
                float a = GlobalConstants.g_MAX_PARALLAX / parallaxDistance;
                mNewParallax.x *= a;
                mNewParallax.y *= a;
            }

            parallaxX = mNewParallax.x;
            parallaxY = mNewParallax.y;

            CGHelpers.CATransform3D trans;
            boolean canRender = false;
            if (currentlyVisibleImageIndex >= 0) {
                // Overwriting the field means a null bundle here also clears the fallback that
                // setImageBundle would use for sizing.
                bundle = lansatorViewer.getImageBundle(currentlyVisibleImageIndex, didRenderRef.getValidframe());
                canRender = true;
            } else {
                // we can still render the transformation even without an image
                canRender = lansatorViewer.acquireRenderingLock();
            }

            // Truncation toward zero, for example 12.7 becomes 12.
            int res = (int) currentlyVisibleImageIndex;
            if (canRender && (currentlyVisibleImageIndex >= 0 || info.shouldUpdateTransform)) {

                trans = lansatorViewer.getTransformForParallaxX(parallaxX, parallaxY);
                setImageBundle(bundle, trans, true);
            } else {
                // Later checks overwrite earlier ones, so -5 takes priority. For example, an index
                // of -1 with no transform update gives -4, then -5.
                if (!canRender) {
                    res = -3;
                }
                if (currentlyVisibleImageIndex < 0) {
                    res = -4;
                }
                if (!info.shouldUpdateTransform) {
                    res = -5;
                }
            }

            if (bundle != null) {
                this.currentlyVisibleImageIndex = currentlyVisibleImageIndex;
            } else if (didRenderRef.getElement() == true) {
            }

            lansatorViewer.swipesEnabled = true;
            info.recycle();
            didRenderRef.recycle();
            return res;
            }
        }
    }

    /**
     * Ignored while a motion frame is in progress. Until the gesture ends, motion input is turned
     * off so the swipe alone drives the frame.
     */
    public void renderFrameForSwipe(float x, float y, LansatorViewer.GestureState state) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            DLog.w("UITHREAD", "renderFrameForSwipe | Warning: This function should not be getting called on the main thread!");
        }
        if (lansatorViewer.swipesEnabled) {

            if (!item.isLocal) {
                updateProcessedBounds(getLoadedFramesStart(), getLoadedFramesStart());
            }

            if (state != GestureState.HAS_ENDED) {
                lansatorViewer.motionEnabled = false;
            }

            float currentlyVisibleImageIndex;
            CGHelpers.CATransform3D trans;

            CGPoint cons = new CGPoint(0, 0);
            CGPoint vel = new CGPoint(0, 0);
            vel.x = x;
            vel.y = y;
            // A component above 250 in magnitude zeroes both, for example (300, 10) becomes (0,
            // 0), so a fast fling moves nothing.
            if (Math.abs(vel.x) > 250 || Math.abs(vel.y) > 250) {
                vel.y = 0;
                vel.x = 0;
            }

            UpdateInformation info = UpdateInformation.obtain();

            // processSwipe writes the parallax offset into cons and returns the frame index.
            currentlyVisibleImageIndex = lansatorViewer.processSwipe(tweeningView, state, vel, cons, info);

            parallaxX = cons.x;
            parallaxY = cons.y;

            trans = lansatorViewer.getTransformForParallaxX(parallaxX, parallaxY);

            this.renderImageWithTransform(currentlyVisibleImageIndex, trans, info);

            if (state == GestureState.HAS_ENDED) {
                lansatorViewer.motionEnabled = true;
            }
            info.recycle();
        }
    }

    /**
     * With a valid index it fetches and draws that frame, keeping the previous visible index if no
     * image is found. With a negative index it only re-queues the transform when the viewer asks
     * for it and the rendering lock is acquired.
     */
    public void renderImageWithTransform(float currentlyVisibleImageIndex, CATransform3D transform, UpdateInformation info) {
        if (currentlyVisibleImageIndex >= 0) {
            BooleanWithPool didRenderRef = BooleanWithPool.obtain();
            bundle = lansatorViewer.getImageBundle(currentlyVisibleImageIndex, didRenderRef.getValidframe());

            if (bundle != null) {
                this.currentlyVisibleImageIndex = currentlyVisibleImageIndex;
                setImageBundle(bundle, transform, true);
            }
            didRenderRef.recycle();
        } else if (info.shouldUpdateTransform) {
            // we can still render the transformation even without an image
            boolean canRender = lansatorViewer.acquireRenderingLock();

            if (canRender) {
                // Passing null makes setImageBundle queue only the matrix, sized from the last
                // stored bundle.
                setImageBundle(null, transform, false);
            }
        }
    }

    /**
     * Returns a status code: 0 means the image and matrix were queued, -1 means no bundle or no
     * image in it, -2 means no viewer or tweening view, and -6 means the view has no renderer. A
     * null bundle queues only the matrix, sized by the helper's current bundle: -7 when it was
     * queued and -8 when the view is hidden or has no renderer. The caller of the swipe and motion
     * paths ignores these codes.
     */
    int setImageBundle(LansatorImageBundle bundle, CATransform3D transform, boolean shouldUploadImages) {

        // Size comes from the new bundle, or from the last stored one on a transform-only update.
        LansatorImageBundle sizeBundle = bundle != null ? bundle : this.bundle;
        if (sizeBundle != null && (sizeBundle.getImage0() != null || sizeBundle.getImage1() != null)) {
            if (lansatorViewer != null && tweeningView != null) {

                Matrix matrix = new Matrix();

                CGSize imageSize = sizeBundle.imageSize();
                CGSize viewbounds = new CGSize(tweeningView.getWidth(), tweeningView.getHeight());
                // Scale that fits the image size into the view bounds, as computed by the viewer.
                float scale = lansatorViewer.getScaleForImageSize(imageSize, viewbounds);

                CATransform3D scaleTransform = CGHelpers.CATransform3DMakeAffineTransform(CGHelpers.CGAffineTransformMakeScale(scale, scale));
                // The parallax transform is combined with the fit scale so both apply to the image
                // before it is centered.
                CATransform3D finalTransform = CGHelpers.CATransform3DConcat(transform, scaleTransform);

                float[] mat = new float[9];
                // Converts the 3D transform into the nine values of a 3x3 Android matrix, using
                // the image size.
                CGHelpers.CATransform3DToAndroidMatrix(finalTransform, mat, imageSize);
                matrix.setValues(mat);

                // Default rotation is 90. A remote item rotating with gravity uses 180 for mode 1,
                // keeps 90 for mode 2 and uses 0 otherwise. Otherwise a fullscreen orientation of
                // 180 gives -90 and any other value keeps 90.
                int rotationDegrees = 90;
                if (item != null && !item.isLocal && item.getMagic() != null && lansatorViewer.rotateWithGravity) {
                    switch (item.getMagic().getRotation_mode()) {
                        case 1:
                            rotationDegrees = 180;
                            break;
                        case 2:
                            break;
                        case 0:
                        default:
                            rotationDegrees = 0;
                            break;
                    }
                } else {
                    switch (lansatorViewer.getLansator().getFullScreenOrientation()) {
                        case 180:
                            rotationDegrees = -90;
                            break;
                        case 90:
                        case 270:
                        default:
                            break;
                    }
                }

                // Android pre operations act on points first and post operations last. Each point
                // is moved so the image center is at the origin, then transformed, scaled and
                // rotated about it, then moved to the view center. For example, with a 640x480
                // image in a 1080x1920 view, the center (320, 240) lands on (540, 960) when the
                // transform adds no shift.
                matrix.postRotate(rotationDegrees);
                matrix.preTranslate(-(float) imageSize.width / 2, -(float) imageSize.height / 2);
                matrix.postTranslate((float) viewbounds.width / 2, (float) viewbounds.height / 2);

                float[] matRender = new float[9];
                matrix.getValues(matRender);

                if (bundle == null) {
                    // we still need to render the transformation change even if we don't have a new image
                    if (tweeningView != null && tweeningView.renderer_ != null && tweeningView.getVisibility() == View.VISIBLE) {
                        tweeningView.renderer_.setImageMatrixPending(matrix);
                        tweeningView.requestRender();   // forces redraw
                        return -7;
                    } else {
                        return -8;
                    }
                } else {
                    if (tweeningView != null && tweeningView.renderer_ != null) {
                        // Hands the images to the renderer's pending state, tagged with the item
                        // id, or null when there is no item.
                        bundle.uploadToPending(tweeningView.renderer_, item != null ? item.lansatorId : null);

                        // set the matrix
                        tweeningView.renderer_.setImageMatrixPending(matrix);

                        // request to render
                        tweeningView.requestRender();

                        return 0;
                    } else {
                        return -6;
                    }
                }
            } else {
                return -2;
            }
        } else {
            return -1;
        }
    }

    /**
     * Sets both ends directly with no ordering or bounds check.
     */
    public void setLoadedRange(int firstFrame, int lastFrame) {
        lansatorViewer.setFirstFrame(firstFrame);
        lansatorViewer.setLastFrame(lastFrame);
    }


    public void setRenderListener(RenderListener renderListener) {
        this.renderListener = renderListener;
    }

    /**
     * When there is no item or listener, the flag itself is not updated either. Otherwise the
     * matching callback fires on every call, even if the value is unchanged, and it runs while
     * renderLock is held.
     */
    public void setRenderReady(boolean ready) {
        synchronized (renderLock) {

            // only send if we have an item
            if (item != null && renderListener != null) {
                readyToRender = ready;
                if (readyToRender) {
                    renderListener.onRenderReady();
                } else {
                    renderListener.onStopRender();

                }
            }

        }

    }

    /**
     * Stored so that viewers created later in initLansatorViewer receive the listener too.
     */
    public void setTiltListener(TiltListener tiltListener) {
        this.tiltListener = tiltListener;
        if (lansatorViewer != null) {
            lansatorViewer.setTiltListener(tiltListener);
        }
    }

    /**
     * Widens the viewer's loaded range from slice flags, frame flags and files found on disk.
     * Outside fullscreen it stays within the thumbnail slice. It also marks fully covered slices
     * and may signal render ready.
     */
    public void updateProcessedBounds(int startFrame, int lastFrame) {

        // Both candidates start at -1, meaning nothing has been found yet.
        int largestEndFrame = -1, smallestStartFrame = -1;
        int maxSlice = item.getMagic().getNoSlices() - 1;
        int thumbSlice = item.getMagic().getThumbSlice();

        // Walks the slices after the thumbnail slice while each is processed; the candidate end is
        // the last such slice's end. For example, with thumbnail 2 and slices 3 and 4 done but not
        // 5, it is slice 4's end.
        for (int i = item.getMagic().getThumbSlice(); i < maxSlice; i++) {
            if (processedSlices[(i + 1)]) {
                largestEndFrame = item.getMagic().getSliceEndFrame(i + 1);
            } else {
                break;
            }
        }
        // Walks backward the same way; the candidate start is the earliest slice in the unbroken
        // processed run before the thumbnail slice.
        for (int i = item.getMagic().getThumbSlice(); i > 0; i--) {
            if (processedSlices[(i - 1)]) {
                smallestStartFrame = item.getMagic().getSliceStartFrame(i - 1);
            } else {
                break;
            }
        }

        // loop left
        int i = lansatorViewer.getFirstFrame();
        // Steps below the first frame while the previous frame is known or found on disk,
        // replacing the slice candidate. Outside fullscreen it stops at the thumbnail slice start.
        while (i > 0 && (isFullscreen || i > item.getMagic().getSliceStartFrame(thumbSlice))) {

            if (processedFrames[i - 1]) {
                smallestStartFrame = i - 1;
            } else if (doesFileExist(i - 1)) {
                // A file found on disk is recorded so later passes skip the disk check.
                processedFrames[i - 1] = true;
                smallestStartFrame = i - 1;
            } else {
                break;
            }
            i--;
        }

        // loop right
        i = lansatorViewer.getLastFrame();
        // Steps past the last frame the same way, up to the final processed frame and, outside
        // fullscreen, up to the thumbnail slice end.
        while (i < item.getMagic().getNumProcessedFrames() - 1 && (isFullscreen || i < item.getMagic().getSliceEndFrame(thumbSlice))) {

            if (processedFrames[i + 1]) {
                largestEndFrame = i + 1;
            } else if (doesFileExist(i + 1)) {
                processedFrames[i + 1] = true;
                largestEndFrame = i + 1;
            } else {
                break;
            }
            i++;
        }

        for (i = 0; i < item.getMagic().getNoSlices(); i++) {
            int sliceStartFrame = item.getMagic().getSliceStartFrame(i);
            int sliceEndFrame = item.getMagic().getSliceEndFrame(i);

            // Uses the viewer range from before this call's extension, so slices covered only by
            // the new bounds are marked on a later call.
            if (sliceStartFrame >= lansatorViewer.getFirstFrame() && sliceEndFrame <= lansatorViewer.getLastFrame()) {
                processedSlices[i] = true;
            }
        }

        // Also uses the range from before the extension below. For example, first 0 and last 3
        // does not signal, even if the range grows to 10 here; a later call will.
        if ((lansatorViewer.getLastFrame() - lansatorViewer.getFirstFrame()) > MIN_LOADED_FRAMES) {
            setRenderReady(true);
        }

        // The end only ever grows; a candidate at or below the current last frame is ignored.
        if (largestEndFrame > 0 && largestEndFrame > lansatorViewer.getLastFrame()) {
            lansatorViewer.setLastFrame(largestEndFrame);
        }
        // A start candidate of -1 means none was found; frame 0 may be applied as a start.
        if (smallestStartFrame >= 0 && smallestStartFrame < lansatorViewer.getFirstFrame()) {
            lansatorViewer.setFirstFrame(smallestStartFrame);
        }
    }
}
