package com.beltevik.lansator;

import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.Camera.MotionData;
import com.beltevik.lansator.MJPEGUtils.JPEGFrameExtractor;
import com.beltevik.lansator.Viewer.MotionManager.MotionPacket;
import com.beltevik.lansator.Viewer.TiltListener;
import com.beltevik.lansator.helpers.KPITracker;
import com.beltevik.lansator.helpers.TiltsDB;
import com.beltevik.lansator.helpers.UpdateInformation;

import beltevik.vislib.LansatorSlice;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.opencv.core.Size;

/**
 * Viewing state for one lansator. It turns IMU readings and swipes into a possibly fractional frame
 * index and a parallax offset, and loads frames from native images or MJPEG slices, blending two
 * neighbouring frames while tweening.
 */
public class LansatorViewer {
    public static final int NUM_IMU_READINGS_TO_WAIT_FOR_STABILIZATION = 3;
    public static final int MAX_BAD_FRAMES_TO_SKIP = 5;
    public static final double MAX_SKIP_BEFORE_TWEENING = 5;
    /**
     * Works out to 10; numSteps never exceeds it, and processSwipe uses it as a speed limit in
     * frames per second.
     */
    public static final double MAX_TWEENING_FRAMES = MAX_SKIP_BEFORE_TWEENING * 2;

    /**
     * The new sample's weight is 1 - 0.5.
     */
    public static final float motionLPFParam = 0.5f;
    /**
     * Weight kept from the previous velocity and speed; the new reading gets 0.25.
     */
    public static final double velocityLPFParam = 0.75;

    public static final double PARALLAX_DELTA = 0.1;
    private static final String TAG = "LansatorViewer";

    /**
     * mImageCache holds 2 images and bitmapCache holds twice as many.
     */
    static final int cacheSize = 2;
    private static final boolean VERBOSE = false;
    private static final boolean DEBUG_TWEENING = false;
    private static final boolean DEBUG_QUEUE = false;
    /**
     * About 0.033 s, so at most about 30 draws per second.
     */
    public final static double minTimeBetweenRenderingFrames = 1.0 / 30.0;
    private final Object lock = new Object();
    // time in seconds
    static final double MAX_TIME_BETWEEN_SWIPE_EVENTS = 0.2;
    // the flags that enable/disable motion and swipes
    public boolean motionEnabled;
    public boolean swipesEnabled;
    public boolean tweeningEnabled = true;
    public LansatorClass lansator;
    public boolean rotateWithGravity;
    LansatorViewerState state;
    ArrayList<Boolean> extractorIsLoaded_;
    String directoryName_;
    String lansatorId_;
    List<JPEGFrameExtractor> videoExtractors_;
    float prevPitch_;
    float prevRoll_;
    float prevYaw_;
    /**
     * Stored in the bounded form produced by filterParallaxX and rescaleParallaxX, so it stays
     * within ±g_MAX_PARALLAX.
     */
    float prevParallaxX_;
    float prevParallaxY_;
    int viewWidth_;
    long lastIMUReadingTime_;
    long lastSwipeReadingTime_;
    double lastReadingOfAnyKindTimeInSeconds_;
    long lastDrawTime_;
    int numStableImuReadings_;
    private float[] prevSampleForStabilization_;
    private float[] referenceAttitude_;
    // transform corresponding to gravity when using static orientation.
    CGHelpers.CGAffineTransform gravityOrientation_;
    int firstFrame_;
    /**
     * The motion and swipe handlers treat 0 as no lansator loaded.
     */
    int lastFrame_;
    BeltevikFrameBlender blender_;
    boolean blender_available_;
    int blendImg0Idx_;
    LansatorImage blendImg0_;
    int blendImg1Idx_;
    LansatorImage blendImg1_;
    LansatorImage tmpImg_;
    int tmpImgIdx_;
    private LansatorDescriptor item = null;
    private boolean isFullscreen = false;
    CGPoint deltaPoint = null;
    private boolean isLocal = false;
    private Bitmap cachedJPEGImage;
    private NativeImage cachedNativeImage;
    public boolean loopClosed_ = false;
    private Bitmap[] bitmapCache = null;
    private int bitmapIndex = 0;
    private KPITracker kpiTracker = null;
    private ProfileTimers profileTimers = null;
    private final double NS2S = 1.0 / 1000000000.0;
    private final double    minGyro = 0.035;

    /*package*/ boolean hasAllFrames() {
        // True when the loaded range covers the lansator's start to end frame. A negative end frame
        // means the last processed frame, so 120 processed frames need lastFrame_ >= 119.
        return firstFrame_ <= lansator.getStartFrame() &&
                ((lansator.getEndFrame() < 0) ? lastFrame_ >= lansator.getNumberOfProcessedFrames() - 1
                        : lastFrame_ >= lansator.getEndFrame());
    }

    /*package*/ boolean shouldLoopClose() {
        // Wrapping past the ends is allowed only when every frame is present.
        return loopClosed_ && hasAllFrames();
    }

    /*package*/ boolean frameIsInBounds(float fileNo) {
        return fileNo >= getSoftFirstFrame() && fileNo <= getSoftLastFrame();
    }

    /**
     * Brings a fractional frame back into the soft range. With a closed loop it wraps by the
     * overshoot and ignores tolerance: for the range [0, 99], -3 gives 96 and 102 gives 2. A value
     * more than one span outside stays outside: -150 gives -51. Without a closed loop it clamps
     * using the tolerance: a tolerance of 0.5 turns 101 into 99.5.
     */
    float snapToNearestBounds(float fileNo, float tolerance) {
        if (shouldLoopClose()) {
            if (fileNo < getSoftFirstFrame()) {
                float distanceToBeginning = (getSoftFirstFrame() - fileNo);
                fileNo = getSoftLastFrame() - distanceToBeginning;
            } else if (fileNo > getSoftLastFrame()) {
                float distanceToEnd = (fileNo - getSoftLastFrame());
                fileNo = getSoftFirstFrame() + distanceToEnd;
            }
        } else {
            if (fileNo < getSoftFirstFrame() - tolerance) {
                fileNo = getSoftFirstFrame() - tolerance;
            } else if (fileNo > getSoftLastFrame() + tolerance) {
                fileNo = getSoftLastFrame() + tolerance;
            }
        }
        return fileNo;
    }

    public void setFirstFrame(int first) {
        this.firstFrame_ = first;
    }

    public void setLastFrame(int last) {
        this.lastFrame_ = last;
    }

    /**
     * Returns whether tweening should be enabled. Tweening requires having the blender loaded
     * and the lansator being recorded using the rear camera.
     */
    /*package*/ boolean shouldTweenFrames() {
        // Concave fyuses are never tweened either.
        return tweeningEnabled && blender_available_ && lansator.isConvex() && !lansator.wasRecordedUsingFrontCamera();
    }

    /**
     * Given a float in the range [getSoftFirstFrame() getSoftLastFrame()], this returns the frame
     * id which makes the most sense to snap to.
     */
    public int snapFromTweening(float tweenedFloat) {
        // A velocity of 0 counts as forward. 12.3 gives 12 with a negative velocity and 13
        // otherwise.
        if (state.velocity_ < 0) {
            return (int) Math.floor(tweenedFloat);
        } else {
            return (int) Math.ceil(tweenedFloat);
        }
    }

    /**
     * Picks a whole frame with hysteresis around the visible index. With visible 10, both 9.6 and
     * 10.4 stay at 10, while 10.6 gives 10 and 9.4 gives 9 by truncation.
     */
    int getIndexFromFloat(float fileNo) {
        // if visibleImageIndex_ is -1 then we haven't sent an index back yet, so just return the float
        if (state.visibleImageIndex_ < 0) {
            return (int) fileNo;
        }

        if (Math.abs(fileNo - state.visibleImageIndex_) < 0.5) {
            // if the change is this small just return the current index to avoid unnecessary changes
            // in the drawing code
            return (int) state.visibleImageIndex_;
        } else {
            // otherwise return the highest integer value that is NOT more than fileNo. This is done
            // in order to avoid going out of bounds
            return (int) fileNo;
        }
    }

    public float getVisibleImageIndex() {
        return state.visibleImageIndex_;
    }

    // methods for converting deltas from degrees to points
    float thetaToParallax(double dTheta) {
        return (float) (dTheta * getThetaMultiplier());
    }

    // methods for converting deltas from degrees to frames
    float thetaToFrameJump(double dTheta) {
        return (float) (dTheta * getThetaMultiplier());
    }

    // methods for converting deltas from points to degrees
    float parallaxToTheta(float dP) {
        return (float) (dP / getThetaMultiplier());
    }

    /*package*/ float parallaxToSwipe(float dP) {
        return dP / getSwipeMultiplier();
    }

    // methods for converting deltas from swipe points to frames
    float swipeToFrameJump(float dS) {
        return dS * getSwipeMultiplier();
    }

    /*package*/ float swipeToParallax(float dS) {
        return dS * getSwipeMultiplier();
    }

    float frameJumpToTheta(float dF) {
        return (float) (dF / getThetaMultiplier());
    }

    /*package*/ float frameJumpToSwipe(float dF) {
        return dF / getSwipeMultiplier();
    }

    // Parallax limiting
    /*package*/ void forceParallaxX(CGPoint point) {
        prevParallaxX_ = point.x;
        prevParallaxY_ = point.y;

        // The tilt movement is a rotation around the x and y axes, reset it so that the inner and
        // outer frames overlap again.
        prevPitch_ = 0.0f;
        prevRoll_ = 0.0f;
        prevYaw_ = 0.0f;

        // Ensures that reference attitude is correctly set.
        referenceAttitude_ = null;
    }

    /*package*/ void cropParallaxX(CGPoint point, boolean usingSwipe) {
        // swipes and IMU readings use different direction vectors. at the first and last frame the
        // parallax may only point away from the end; in between, the component along the dominant
        // direction is dropped
        float dX;
        if (usingSwipe) {
            dX = lansator.getSwipeDirectionX();
        } else {
            dX = lansator.getIMUDirectionX();
        }
        float dY;
        if (usingSwipe) {
            dY = lansator.getSwipeDirectionY();
        } else {
            dY = lansator.getIMUDirectionY();
        }

        // The end branches apply only when the visible index equals an end exactly; a fractional
        // index such as 0.4 takes the middle branch. At the first frame only parallax pointing
        // away from that end is kept, so dX > 0 keeps x at 0 or above. The last frame uses the
        // opposite signs.
        if (state.visibleImageIndex_ == getSoftFirstFrame()) {
            if (dX > 0) {
                point.x = Math.max(point.x, 0);
            } else if (dX < 0) {
                point.x = Math.min(point.x, 0);
            }
            if (dY < 0) {
                point.y = Math.max(point.y, 0);
            } else if (dY > 0) {
                point.y = Math.min(point.y, 0);
            }
        } else if (state.visibleImageIndex_ == getSoftLastFrame()) {
            if (dX < 0) {
                point.x = Math.max(point.x, 0);
            } else if (dX > 0) {
                point.x = Math.min(point.x, 0);
            }
            if (dY > 0) {
                point.y = Math.max(point.y, 0);
            } else if (dY < 0) {
                point.y = Math.min(point.y, 0);
            }
        } else {
            // Between the ends, the axis with the larger direction component is zeroed. A tie
            // zeroes y.
            if (Math.abs(dX) > Math.abs(dY)) {
                point.x = 0.0f;
            } else {
                point.y = 0.0f;
            }
        }
    }

    public void copyParallax(LansatorViewer v) {
        // if there is a last view then match its parallax and make sure IMU is also on the same page
        CGPoint zeroPoint = new CGPoint(0.0f, 0.0f);
        if (v != null) {
            // setParallax fills the point with v's stored parallax. This viewer then takes over
            // v's values and resets its own tilt and reference attitude.
            v.setParallax(zeroPoint);
            this.forceParallaxX(zeroPoint);
        }
    }

    /**
     * Writes this viewer's parallax into the point; the viewer itself does not change.
     */
    void setParallax(CGPoint point) {
        point.x = prevParallaxX_;
        point.y = prevParallaxY_;
    }

    void setState(LansatorViewerState state) {
        // motion is paused while the state is swapped
        boolean wasMotionEnabled = this.motionEnabled;
        this.motionEnabled = false;
        this.state = state;
        this.motionEnabled = wasMotionEnabled;
    }

    public void loadTiltsForLansator() {
        kpiTracker.init();
        // A lansator seen for the first time is stored with 0 tilts; otherwise counting continues
        // from the stored value.
        Integer itemCount = TiltsDB.getInstance().get(lansatorId_);

        if (itemCount == null) {
            TiltsDB.getInstance().set(lansatorId_, 0);
        } else {
            kpiTracker.tiltCount = itemCount;
        }
    }

    /**
     * Given a desired abscissa, finds a new value so that the result is in the range
     * [-GlobalConstants.g_MAX_PARALLAX, GlobalConstants.g_MAX_PARALLAX].
     *
     * @param point A desired parallax; it is replaced by one that is in the desired range.
     */
    void filterParallaxX(CGPoint point) {
        // it's a modified sigmoid function that gives GlobalConstants.g_MAX_PARALLAX asymptotically
        point.x = (2.0f * GlobalConstants.g_MAX_PARALLAX) /
                (float) (1 + Math.exp(-2 * point.x / GlobalConstants.g_MAX_PARALLAX)) - GlobalConstants.g_MAX_PARALLAX;
        // This equals g_MAX_PARALLAX * tanh(value / g_MAX_PARALLAX): 0 stays 0, and an input equal
        // to g_MAX_PARALLAX gives about 0.76 of it. In float arithmetic a very large input rounds
        // to the bound itself.
        point.y = (2.0f * GlobalConstants.g_MAX_PARALLAX) /
                (float) (1 + Math.exp(-2 * point.y / GlobalConstants.g_MAX_PARALLAX)) - GlobalConstants.g_MAX_PARALLAX;
    }

    // inverse of filterParallaxX
    void unfilterParallaxX(CGPoint point) {
        // Computes g_MAX_PARALLAX * atanh(value / g_MAX_PARALLAX). The input must lie strictly
        // between -g_MAX_PARALLAX and g_MAX_PARALLAX: at either bound the result is infinite, and
        // beyond them it is NaN.
        point.x = -GlobalConstants.g_MAX_PARALLAX / 2 *
                (float) Math.log(((2 * GlobalConstants.g_MAX_PARALLAX) / (point.x + GlobalConstants.g_MAX_PARALLAX)) - 1);
        point.y = -GlobalConstants.g_MAX_PARALLAX / 2 *
                (float) Math.log(((2 * GlobalConstants.g_MAX_PARALLAX) / (point.y + GlobalConstants.g_MAX_PARALLAX)) - 1);
    }

    /**
     * Rescale the point so that it's magnitude is <= GlobalConstants.g_MAX_PARALLAX.
     */
    /*package*/ void rescaleParallaxX(CGPoint point) {
        // The direction is kept. With a bound of 4, (3, 4) has magnitude 5 and becomes (2.4, 3.2).
        float magnitude = (float) Math.sqrt(point.x * point.x + point.y * point.y);

        if (magnitude > GlobalConstants.g_MAX_PARALLAX) {
            point.x *= GlobalConstants.g_MAX_PARALLAX / magnitude;
            point.y *= GlobalConstants.g_MAX_PARALLAX / magnitude;
        }

    }

    /**
     * Polling entry point. It ends a swipe whose events stopped for more than 0.2 s and returns
     * whether motion is on.
     */
    public boolean checkForReEnablingMotion() {
        if (currentlyInSwipe_ && lastSwipeReadingTime_ > 0) {
            long now = System.currentTimeMillis();
            double dt = (now - lastSwipeReadingTime_) / 1000.0;
            if (dt > MAX_TIME_BETWEEN_SWIPE_EVENTS) {
                endSwipe();
            }
        }
        return motionEnabled;
    }

    /*package*/ void endSwipe() {
        currentlyInSwipe_ = false;
        state.hasTarget_ = false;

        // reset these so if a swipe ended and we were rotating for a frame then the rotation
        // doesn't immediately jump due to differences between new values
        prevPitch_ = 0.0f;
        prevRoll_ = 0.0f;
        prevYaw_ = 0.0f;
        state.prevDeltaPitch_ = 0.0;
        state.prevDeltaRoll_ = 0.0;

        referenceAttitude_ = null;
        lastSwipeReadingTime_ = 0;
        // prevPoint_ may be the caller's CGPoint from the last swipe event, so this also zeroes
        // that object.
        state.prevPoint_.x = 0.0f;
        state.prevPoint_.y = 0.0f;
        // Motion is turned on here regardless of an earlier setMotionEnabled(false).
        motionEnabled = true;
    }

    void reduceParallax(int iters) {
        // iteratively reduce the parallax while motion is enabled
        if (iters > 0 && motionEnabled) {
            // Each step keeps 75% of the parallax: 1.0 becomes 0.75, then 0.5625. Steps run on a
            // new Timer thread, 10 ms apart, and stop once motion is disabled.
            prevParallaxX_ *= 0.75;
            prevParallaxY_ *= 0.75;
            final int remaining = iters - 1;
            final Timer timer = new Timer(true);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    reduceParallax(remaining);
                }
            }, 10);
        }
    }

    boolean currentlyInSwipe_ = false;

    public boolean acquireRenderingLock() {
        // this is a function for coordinating drawing. only one thread at a time gets through the
        // lock, and it returns whether drawing may go ahead, e.g.
        // if (viewer.acquireRenderingLock()) { draw }
        //
        // this also makes sure that it returns FALSE at intervals of less than
        // minTimeBetweenRenderingFrames
        // to ensure low power consumption
        long now = System.currentTimeMillis();

        synchronized (lock) {
            double dt = (now - lastDrawTime_) / 1000.0; // in seconds between updates.
            // The absolute value also rejects a clock that moved back by less than about 33 ms. A
            // lastDrawTime_ of 0 lets the first call through.
            if (Math.abs(dt) < minTimeBetweenRenderingFrames) {
                return false;
            }

            lastDrawTime_ = now;
            return true;
        }
    }

    public void setMotionEnabled(boolean e) { motionEnabled = e; }

    public void setSwipesEnabled(boolean e) { swipesEnabled = e; }

    public void setTweeningEnabled(boolean e) { tweeningEnabled = e; }

    public void setTiltListener(TiltListener tiltListener) {
        this.tiltListener = tiltListener;
    }

    public void resetIMUInformationToFrame(float fileNo) {
        // A negative frame means the thumbnail frame, or frame 0 when there is no lansator.
        if (fileNo < 0.0f) {
            if (lansator != null) {
                fileNo = lansator.getThumbnailIndex();
            } else {
                fileNo = 0.0f;
            }
        }

        referenceAttitude_ = null;
        if (state != null) {
            state.hasTarget_ = false;
            state.targetImageIndex_ = -1;
            state.prevFileNo_ = fileNo;
            // Truncates: 12.7 shows frame 12 while prevFileNo_ keeps 12.7.
            state.visibleImageIndex_ = (int) fileNo;
            state.velocity_ = 0.0f;
            state.prevDeltaPitch_ = 0;
            state.prevDeltaRoll_ = 0;
        }

        prevPitch_ = 0.0f;
        prevRoll_ = 0.0f;
        prevYaw_ = 0.0f;
        imuHasStabilized_ = false;
        prevSampleForStabilization_ = null;
    }

    /**
     * Resets parameters that control motion and UI drawing to their initial states. Does NOT reset the
     * memory that is specific to the Lansator being processed.
     */
    LansatorViewer initBasic() {
        // Allocate cache for bitmap images.
        clearBitmapCache();
        // Old bitmaps are recycled before the array is reused. The array holds cacheSize * 2 = 4
        // bitmaps.
        if (bitmapCache == null) {
            bitmapCache = new Bitmap[cacheSize * 2];
        }
        for (int i = 0; i < cacheSize * 2; i++) {
            bitmapCache[i] = null;
        }

        // lansator, the directory, the frame range and kpiTracker are kept. initWithLansatorDirectory
        // relies on lansator surviving this call.
        state = new LansatorViewerState();
        imuHasStabilized_ = false;
        numStableImuReadings_ = 0;
        prevSampleForStabilization_ = null;
        state.prevFileNo_ = -1;
        state.hasTarget_ = false;
        state.targetImageIndex_ = -1;

        // set the initial state of the flags for motion and swipes
        motionEnabled = true;
        swipesEnabled = true;

        referenceAttitude_ = null;
        rotateWithGravity = false;

        // clear out the blending images too
        blendImg0_ = null;
        blendImg1_ = null;
        initializeCache();
        blendImg0Idx_ = -1;
        blendImg1Idx_ = -1;
        blender_ = null;
        blender_available_ = false;
        loopClosed_ = false;
        tweeningEnabled = true;
        return this;
    }

    LansatorViewer init() {
        lansator = null;
        state = new LansatorViewerState();
        imuHasStabilized_ = false;
        numStableImuReadings_ = 0;
        prevSampleForStabilization_ = null;
        motionEnabled = true;
        swipesEnabled = true;
        referenceAttitude_ = null;
        rotateWithGravity = false;
        blendImg0_ = null;
        blendImg1_ = null;
        firstFrame_ = 0;
        lastFrame_ = 0;
        imuReadingsSinceLastReset_ = 0;
        lastIMUReadingTime_ = 0;
        lastSwipeReadingTime_ = 0;
        currentlyInSwipe_ = false;
        lastReadingOfAnyKindTimeInSeconds_ = 0;

        resetDrawingState();

        // kpiTracker must already exist; only initWithLansator and initWithLansatorDirectory create it.
        kpiTracker.init();

        initializeCache();
        blendImg0Idx_ = -1;
        blendImg1Idx_ = -1;
        blender_ = null;
        blender_available_ = false;
        loopClosed_ = false;
        tweeningEnabled = true;
        return this;
    }

    /*package*/ void prepareExtractor() {
        // Both lists are index-aligned with the lansator's slices and start empty: no extractor, not
        // loaded.
        videoExtractors_ = new ArrayList<JPEGFrameExtractor>();
        extractorIsLoaded_ = new ArrayList<>();
        for (int i = 0; i < lansator.getNumberOfSlices(); i++) {
            videoExtractors_.add(null);
            extractorIsLoaded_.add(new Boolean(false));
        }
    }

    public LansatorViewer initWithLansator(LansatorClass lansator, String path, String prefix, LansatorDescriptor descriptor, boolean isFullscreen) {
        this.item = descriptor;
        initBasic();
        this.isFullscreen = isFullscreen;
        // Feed views turn with gravity; fullscreen views do not.
        this.rotateWithGravity = !isFullscreen;
        this.lansator = lansator;
        state.prevFileNo_ = this.lansator.getThumbnailIndex();
        state.hasTarget_ = false;
        state.targetImageIndex_ = -1;

        if (kpiTracker == null) {
            KPITracker.TILT_TYPE tiltType = isFullscreen ? KPITracker.TILT_TYPE.tiltFromFeedFullScreen : KPITracker.TILT_TYPE.tiltFromFeed;
            kpiTracker = new KPITracker(descriptor.lansatorId, tiltType);
            kpiTracker.init();
        }
        // lansator must be set before this, because the lists are sized by its slice count.
        prepareExtractor();

        // This sets lansatorId_, which loadTiltsForLansator reads.
        updateWithLansatorDirectory(path, descriptor.lansatorId, "");
        gravityOrientation_ = computeGravityOrientation();

        loadTiltsForLansator();
        return this;
    }

    public LansatorViewer initWithLansatorDirectory(String path, String lansatorId, boolean isFullscreen) {
        initBasic();
        this.directoryName_ = path;
        this.lansatorId_ = lansatorId;
        // rotateWithGravity stays false here, as set by initBasic, whatever isFullscreen is.
        this.isFullscreen = isFullscreen;

        if (kpiTracker == null) {
            kpiTracker = new KPITracker(lansatorId, KPITracker.TILT_TYPE.tiltFromLocal);
            kpiTracker.init();
        }

        // An existing lansator is kept. Stored metadata is tried first; failing that, the directory
        // is read and the lansator is marked local. Null is returned when both fail.
        if (lansator == null) {
            lansator = new LansatorClass();
            // fyuses without stored metadata are read from the directory itself
            if (!populateLansator(lansatorId)) {
                isLocal = true;
                if (!lansator.readFromFilePath(path)) {
                    return null;
                }
            } else {
                isLocal = false;
            }
        }

        state.prevFileNo_ = lansator.getThumbnailIndex();
        state.hasTarget_ = false;
        state.targetImageIndex_ = -1;
        prepareExtractor();

        updateWithLansatorDirectory(path, lansatorId, "");
        gravityOrientation_ = computeGravityOrientation();

        loadTiltsForLansator();
        return this;
    }

    private boolean populateLansator(String lansatorId) {
        return populateLansator(AppController.getInstance().getMagicById(lansatorId));
    }

    private boolean populateLansator(Magic magic) {
        if (magic == null) {
            return false;
        }

        lansator.setStartFrame(magic.getStartFrame());
        lansator.setEndFrame(magic.getEndFrame());
        // A negative end frame stands for the last processed frame: 120 frames give 119.
        if (magic.getEndFrame() < 0) {
            lansator.setEndFrame(magic.getNumProcessedFrames() - 1);
        }
        lansator.setNumberOfProcessedFrames(magic.getNumProcessedFrames());
        lansator.setWhetherRecordedWithFrontCamera(magic.getFrontCamera() > 0);
        lansator.setThumbnailIndex(magic.getThumbnailIndex());
        lansator.setDirectionX(magic.getDirectionX());
        lansator.setDirectionY(magic.getDirectionY());
        lansator.setCurvature(magic.getCurvature());

        // derive the gravity vector from the rotation mode and the camera used
        int rotationMode = magic.getRotation_mode();
        // Mode 2 gives vertical gravity, with the sign taken from getHoriz(). Modes 0 and 1 give
        // horizontal gravity whose sign flips with the front camera: rear mode 1 and front mode 0
        // give +1, and the other two give -1. Any other mode leaves gravity X as it was.
        if (rotationMode == 2) {
            lansator.setGravityX(0.0f);
            if (!magic.getHoriz()) {
                lansator.setGravityY(1.0f);
            } else {
                lansator.setGravityY(-1.0f);
            }
        } else {
            lansator.setGravityY(0.0f);
            if (lansator.wasRecordedUsingFrontCamera() && rotationMode == 0) {
                lansator.setGravityX(1.0f);
            } else if (!lansator.wasRecordedUsingFrontCamera() && rotationMode == 1) {
                lansator.setGravityX(1.0f);
            } else if (lansator.wasRecordedUsingFrontCamera() && rotationMode == 1) {
                lansator.setGravityX(-1.0f);
            } else if (!lansator.wasRecordedUsingFrontCamera() && rotationMode == 0) {
                lansator.setGravityX(-1.0f);
            }
        }

        lansator.setStabilizationDataFrameOffset(magic.getStabilizationDataFrameOffset());

        Size processedSize = new Size();
        processedSize.width = magic.getWidth();
        processedSize.height = magic.getHeight();
        lansator.setProcessedSize(processedSize);

        Size cameraSize = new Size();
        cameraSize.width = magic.getCameraWidth();
        cameraSize.height = magic.getCameraHeight();
        lansator.setCameraSize(cameraSize);

        for (int i = 0; i < magic.getNoSlices(); i++) {
            LansatorSlice slice = new LansatorSlice();
            slice.setIndex(i);
            slice.setStart_frame(magic.getSliceStartFrame(i));
            slice.setEnd_frame(magic.getSliceEndFrame(i));
            slice.setIndex(i);
            // Each slice reads files named by its index, such as lansator_mjpeg_slice0.mp4 and
            // lansator_mjpeg_slice0.index.
            slice.setH264_file_name("lansator_h264_" + i + ".mp4");
            slice.setIndex_file_name("lansator_mjpeg_slice" + i + ".index");
            slice.setMjpeg_file_name("lansator_mjpeg_slice" + i + ".mp4");
            lansator.addSlice(slice);
        }
        return true;
    }

    // Extra scale applied while frames are tweened.
    public float getScaleToCoverArtifacts() {
        return (float) (shouldTweenFrames() ? 1.059 : 1.000f);
    }


    /**
     * Scale to make image view aspect ratio fit with the given image.
     */
    public float getScaleForImageSize(CGSize imgSize, CGSize viewSize) {
        // When view and image orientation differ, the image sides are swapped before scaling. The
        // larger ratio is taken so that the image covers the view. A 1000x2000 view and a 720x1280
        // image give max(1.389, 1.5625) = 1.5625, times 1.059 while tweening.
        boolean isViewLandscapeMode = viewSize.width > viewSize.height;
        boolean isImageLandscapeMode = imgSize.width > imgSize.height;
        boolean directionsAreMatching = isViewLandscapeMode == isImageLandscapeMode;
        double camWidth;
        double camHeight;
        if (!directionsAreMatching) {
            camWidth = imgSize.height;
            camHeight = imgSize.width;
        } else {
            camWidth = imgSize.width;
            camHeight = imgSize.height;
        }

        float screenScale = (float) (viewSize.width / camWidth);
        float heightScale = (float) (viewSize.height / camHeight);
        return Math.max(screenScale, heightScale) * getScaleToCoverArtifacts();
    }

    /**
     * Gets the slope that used to convert points to theta.
     *
     * @return The slope.
     */
    double getThetaMultiplier() {
        // Scales by the number of frames per π/3 of rotation, clamped to [57.30, 171.89]. A span
        // of 150 frames gives 143.2. A span of 30 gives 28.6, which is raised to 57.30. A span of
        // 300 gives 286.5, which is lowered to 171.89.
        double mult = (1 + getSoftLastFrame() - getSoftFirstFrame()) / (Math.PI / 3);
        if (mult < 57.29577951308232) {
            mult = 57.29577951308232;
        }

        if (mult > 171.88733853924697) {
            mult = 171.88733853924697;
        }

        return mult;
    }

    /**
     * Gets the slope that used to convert swipes to frame jump.
     *
     * @return The slope.
     */
    float getSwipeMultiplier() {
        // Frames per swipe point: the span over two thirds of the view width, clamped to [0.1,
        // 0.25]. 100 frames on a view 1080 wide give 100 / 712.8 ≈ 0.14. A width of 0, as before
        // any swipe, gives infinity and therefore 0.25.
        float frameToSwipeRatio = ((float) (1 + getSoftLastFrame() - getSoftFirstFrame())) /
                (float) ((float) viewWidth_ * 0.66);

        if (frameToSwipeRatio > 0.25) {
            frameToSwipeRatio = 0.25f;
        }

        if (frameToSwipeRatio < 0.1) {
            frameToSwipeRatio = 0.1f;
        }

        return frameToSwipeRatio;
    }

    public CGHelpers.CATransform3D getTransformForParallaxX(float parallaxX, float parallaxY) {
        return getTransformForParallaxX(parallaxX, parallaxY, false);
    }

    /*package*/ CGHelpers.CATransform3D getTransformForParallaxX(float parallaxX, float parallaxY, boolean rotateQuarterTurn) {
        // Returns null until a lansator is set.
        if (lansator == null) {
            return null;
        }

        // the tilt is fixed at zero; the parallax arguments are not used
        float tiltX = 0.0f;
        float tiltY = 0.0f;
        if (Double.isInfinite(tiltX)) {
            tiltX = 0.0f;
        }
        if (Double.isInfinite(tiltY)) {
            tiltY = 0.0f;
        }
        if (tiltX > GlobalConstants.g_MAX_PARALLAX) {
            tiltX = GlobalConstants.g_MAX_PARALLAX;
        } else if (tiltX < -GlobalConstants.g_MAX_PARALLAX) {
            tiltX = -GlobalConstants.g_MAX_PARALLAX;
        }
        if (tiltY > GlobalConstants.g_MAX_PARALLAX) {
            tiltY = GlobalConstants.g_MAX_PARALLAX;
        } else if (tiltY < -GlobalConstants.g_MAX_PARALLAX) {
            tiltY = -GlobalConstants.g_MAX_PARALLAX;
        }

        boolean convex = lansator.isConvex();
        // Convex gives a depth of -1 and concave gives 1.
        double depth = (!convex ? -1.0 : 1.0) * -1.0;
        if (!lansator.isConvex()) {
            tiltX *= -1.0f;
            tiltY *= -1.0f;
        }

        CGHelpers.CATransform3D perspective = CGHelpers.CATransform3DIdentity();
        // After the factor of 10 below, m34 is -0.05 for convex fyuses and about -0.0667 for
        // concave ones.
        perspective.m34 = convex ? -0.005 : -0.006666666666666667;
        perspective.m34 *= 10.0;
        CGHelpers.CATransform3D shifted = CGHelpers.CATransform3DTranslate(perspective, -0.0, -0.0, -depth);

        // maximum rotation around the y axis in radians: one degree for convex fyuses, half a degree otherwise
        double maxAngleY;
        if (convex) {
            maxAngleY = 0.017453292519943295;
        } else {
            maxAngleY = 0.008726646259971648;
        }
        // With the tilt fixed at zero both angles are zero. The rotations are therefore by zero,
        // and the sine-based translation below is zero.
        double angleX = tiltX / GlobalConstants.g_MAX_PARALLAX * 0.017453292519943295;
        double angleY = tiltY / GlobalConstants.g_MAX_PARALLAX * maxAngleY;
        CGHelpers.CATransform3D rotated = CGHelpers.CATransform3DTranslate(CGHelpers.CATransform3DRotate(CGHelpers.CATransform3DRotate(shifted,
                angleX / 10.0, -1.0, 0.0, 0.0), angleY / 10.0, 0.0, 1.0, 0.0), 0.0, 0.0, depth);

        double radiusX = GlobalConstants.g_MAX_PARALLAX / 3.0f / Math.sin(0.017453292519943295);
        double radiusY = GlobalConstants.g_MAX_PARALLAX / 3.0f / Math.sin(maxAngleY);
        double offsetX = -1.0 * radiusX;
        double offsetY = -1.0 * radiusY;
        if (lansator.getProcessedSize().width != 0.0 && lansator.getProcessedSize().height != 0.0) {
            // scale the offsets relative to a 720x406 frame
            double sizeScale = Math.min(lansator.getProcessedSize().width / 720.0, lansator.getProcessedSize().height / 406.0);
            // The scale is used only strictly between 0.5 and 1.5. A 1080x608 frame gives min(1.5,
            // 1.498) = 1.498, which is applied. A 1440x812 frame gives 2.0, which is ignored.
            if (sizeScale > 0.5 && sizeScale < 1.5) {
                offsetX *= sizeScale;
                offsetY *= sizeScale;
            }
        }
        if (!convex) {
            offsetX *= 1.5;
            offsetY *= 2.5;
        }
        double translationX = offsetX * 2.0;
        double translationY = offsetY * 2.0;

        CGHelpers.CATransform3D transform;
        if (convex) {
            transform = CGHelpers.CATransform3DConcat(CGHelpers.CATransform3DMakeAffineTransform(CGHelpers.CGAffineTransformMakeTranslation(-translationY
                    * Math.sin(angleY), -translationX * Math.sin(angleX))), rotated);
        } else {
            transform = CGHelpers.CATransform3DConcat(CGHelpers.CATransform3DMakeAffineTransform(CGHelpers.CGAffineTransformMakeTranslation(translationY
                    * Math.sin(angleY), translationX * Math.sin(angleX))), rotated);
        }

        // Conjugates the transform by a quarter turn about z, so it acts in axes rotated by 90
        // degrees.
        if (rotateQuarterTurn) {
            return CGHelpers.CATransform3DConcat(CGHelpers.CATransform3DMakeRotation(-1.5707963267948966, 0.0, 0.0, 1.0),
                    CGHelpers.CATransform3DConcat(transform,
                            CGHelpers.CATransform3DMakeRotation(1.5707963267948966, 0.0, 0.0, 1.0)));
        }
        return transform;
    }

    private CGPoint unfilteredParallax = null;
    private CGPoint tempParallax = null;

    boolean imuHasStabilized_ = false;
    int imuReadingsSinceLastReset_ = 0;

    // transform used to map motion and swipes into the lansator's orientation
    CGHelpers.CGAffineTransform computeGravityOrientation() {
        CGHelpers.CGAffineTransform gravityTransformMatrix_ = null;
        // Gravity rotation uses the lansator's own image transform. Otherwise canonical landscape
        // mode turns orientation 180 by π, and every other case keeps the identity.
        if (rotateWithGravity) {
            gravityTransformMatrix_ = lansator.getImageTransform();
        } else if (GlobalConstants.g_SHOULD_ROTATE_LANDSCAPE_CANONICAL) {
            if (lansator.getImageOrientation() == 180) {
                // should rotate landscape images (fyuses shot in landscape mode)
                gravityTransformMatrix_ = CGHelpers.CGAffineTransformMakeRotation(Math.PI);
            } else {
                gravityTransformMatrix_ = CGHelpers.CGAffineTransformIdentity();
            }
        } else {
            gravityTransformMatrix_ = CGHelpers.CGAffineTransformIdentity();
        }
        return gravityTransformMatrix_;
    }

    public void recomputeGravityOrientation() {
        gravityOrientation_ = computeGravityOrientation();
    }

    /**
     * Returns whether the frame has to be taken from the MJPEG slices because no native image exists.
     */
    public boolean useCompressionPathForFrame(int frameId) {
        // Without a descriptor no native path can be built, so frames always come from the MJPEG
        // slices. A native image at either resolution is enough to use the native path.
        if (item == null) {
            return true;
        }
        File nativeImage = new File(item.pathToNativeImage(frameId, DpaWorkItem.Resolution.HIGH));
        File nativeImageLow = new File(item.pathToNativeImage(frameId, DpaWorkItem.Resolution.LOW));
        boolean nativeImageExists = nativeImage.exists();
        boolean nativeImageLowExists = nativeImageLow.exists();
        return !(nativeImageExists || nativeImageLowExists);
    }

    LansatorImage[] mImageCache = null;
    int[] idxCache = null;
    int[] cachePriority = null;

    // returns an integer-valued image, either corresponding to an image
    // in the cache, or a new one that was recently loaded
    public LansatorImage getIntegerValuedImage(int idx, boolean loadedInfo[]) {
        LansatorImage outputImage = null;
        if (useCompressionPathForFrame(idx)) {
            Size lansatorSize = lansator.getProcessedSize();

            // The MJPEG path needs the processed size to decode. With a zero width or height
            // nothing is loaded and null is returned.
            if (lansatorSize.width != 0 && lansatorSize.height != 0) {
                outputImage = getIntegerValuedImage((Bitmap) null, idx, loadedInfo);
                reportProfileTimers();
            }
        } else {
            outputImage = getIntegerValuedImage((NativeImage) null, idx, loadedInfo);
            reportProfileTimers();
        }
        return outputImage;
    }

    private void reportProfileTimers() {
    }

    public void createExtractorForSlice(String path, int sliceIdx) {
        if (lansator != null) {
            LansatorSlice curSlice = lansator.getSlice(sliceIdx);
            String mjpegfname = path + File.separator + curSlice.getMjpeg_file_name();
            String indextfname = path + File.separator + curSlice.getIndex_file_name();
            // An extractor is built only when its slot is neither marked loaded nor filled, so
            // repeated calls reuse the first one.
            if ((extractorIsLoaded_ == null || !extractorIsLoaded_.get(sliceIdx))
                    && (videoExtractors_ == null || videoExtractors_.get(sliceIdx) == null)) {
                JPEGFrameExtractor mjpegFE = new JPEGFrameExtractor();
                if (mjpegFE == null) {
                    videoExtractors_.set(sliceIdx, null);
                    extractorIsLoaded_.set(sliceIdx, false);
                } else {
                    mjpegFE.initWithFileName(mjpegfname, path, indextfname);
                    videoExtractors_.set(sliceIdx, mjpegFE);
                    if (extractorIsLoaded_ != null) {
                        extractorIsLoaded_.set(sliceIdx, true);
                    }
                }
            }
        }
    }

    public LansatorImage getIntegerValuedImage(Bitmap inputImage, int idx, boolean loadedInfo[]) {
        // Loading does file I/O. On the main thread it still runs, but logs a warning.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            DLog.w("UITHREAD", "getIntegerValuedImage - JPEG | Warning: This function should not be getting called on the main thread!");
        }

        int sliceIdx = 0;
        if (lansator.getNumberOfSlices() == 0) {
            lansator.updateWithDefaultSlices();
        }

        for (; sliceIdx < lansator.getNumberOfSlices(); sliceIdx++) {
            LansatorSlice curSlice = lansator.getSlice(sliceIdx);
            String imageName = "";
            boolean isTemp = false;
            // Only the slice holding idx is used. idx goes to the extractor as an absolute frame
            // number, together with the slice index.
            if ((idx >= curSlice.getStart_frame()) && (idx <= curSlice.getEnd_frame())) {
                if ((videoExtractors_ != null) && (sliceIdx < videoExtractors_.size())) {
                    isTemp = false;
                    if (item != null) {
                        if (!isLocal) {
                            // Fullscreen prefers the high resolution and falls back to low; the
                            // feed does the reverse. When neither file exists, null is returned.
                            if (isFullscreen) {
                                imageName = item.pathToCompressedImage(idx, DpaWorkItem.Resolution.HIGH);
                                isTemp = true;
                                if (!new File(imageName).exists()) {
                                    imageName = item.pathToCompressedImage(idx, DpaWorkItem.Resolution.LOW);
                                    isTemp = false;
                                    if (!new File(imageName).exists()) {
                                        return null;
                                    }
                                }
                            } else {
                                imageName = item.pathToCompressedImage(idx, DpaWorkItem.Resolution.LOW);
                                isTemp = false;
                                if (!new File(imageName).exists()) {
                                    imageName = item.pathToCompressedImage(idx, DpaWorkItem.Resolution.HIGH);
                                    isTemp = true;
                                    if (!new File(imageName).exists()) {
                                        return null;
                                    }
                                }
                            }
                        } else {
                            // Local fyuses use the high resolution name under directoryName_
                            // without checking that the file exists.
                            imageName = directoryName_ + File.separator + LansatorDescriptor.nameOfCompressedImage(idx,
                                    DpaWorkItem.Resolution.HIGH);
                            isTemp = true;
                        }
                    }
                    JPEGFrameExtractor extractor = videoExtractors_.get(sliceIdx);
                    if ((extractor == null) && (item != null)) {
                        createExtractorForSlice(item.pathToCache(), sliceIdx);
                        extractor = videoExtractors_.get(sliceIdx);
                    }

                    if (extractor != null) {
                        inputImage = extractor.getImage(sliceIdx, inputImage, imageName, idx, true, (int) lansator.getProcessedSize().width, (int) lansator.getProcessedSize().height, true);
                    }
                }
                if (inputImage == null) {
                    return null;
                }
                loadedInfo[0] = true;
                break;

            }
        }
        // If idx lies in no slice, loadedInfo is left as it was and the passed inputImage is
        // wrapped unchanged. That image is null when called from the dispatching overload.
        LansatorImage loadedImage = new LansatorImage(inputImage);
        return loadedImage;
    }

    /**
     * Clamps to the soft range, then reads from the slice holding the frame, indexed relative to
     * the slice start: frame 75 in a slice starting at 60 is read as 15. A frame in no slice
     * leaves loadedInfo true and returns outBytes unchanged.
     */
    public byte[] getYUVbytes(byte[] outBytes, int imgID, boolean loadedInfo[]) {
        loadedInfo[0] = true;
        if (imgID < getSoftFirstFrame()) {
            imgID = getSoftFirstFrame();
        }
        if (imgID > getSoftLastFrame()) {
            imgID = getSoftLastFrame();
        }
        if (lansator.getNumberOfSlices() == 0) {
            lansator.updateWithDefaultSlices();
        }
        for (int i = 0; i < lansator.getNumberOfSlices(); i++) {
            LansatorSlice curSlice = lansator.getSlice(i);
            if ((imgID >= curSlice.getStart_frame()) && (imgID <= curSlice.getEnd_frame())) {
                // A slice whose extractor is not loaded reports loadedInfo false and returns
                // outBytes as passed in.
                if (extractorIsLoaded_.get(i)) {
                    JPEGFrameExtractor extractor = videoExtractors_.get(i);
                    String filename = IOHelper.getLansatorDirectory() + File.separator + lansatorId_ +
                            File.separator + LansatorDescriptor.nameOfCompressedImage(imgID, DpaWorkItem.Resolution.HIGH);
                    outBytes = extractor.getImage(filename, outBytes, imgID - curSlice.getStart_frame(),
                            (int) lansator.getProcessedSize().width, (int) lansator.getProcessedSize().height);
                } else {
                    DLog.i("getImage", "frame will NOT be loaded!");
                    loadedInfo[0] = false;
                }
                break;
            }
        }
        return outBytes;
    }

    public LansatorImage getIntegerValuedImage(NativeImage inputImage, int idx, boolean loadedInfo[]) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            DLog.w("UITHREAD", "getIntegerValuedImage - NATIVE | Warning: This function should not be getting called on the main thread!");
        }

        int sliceIdx = 0;
        LansatorImage retImg = null;
        for (; sliceIdx < lansator.getNumberOfSlices(); sliceIdx++) {
            LansatorSlice curSlice = lansator.getSlice(sliceIdx);
            if ((idx >= curSlice.getStart_frame()) && (idx <= curSlice.getEnd_frame())) {
                break;
            }
        }
        if (item == null) {
            return null;
        }

        boolean isTemp = false;
        if (!isLocal) {
            String imageName = "";
            // Uses the same resolution preference as the MJPEG path. Feed views try low then high,
            // and return null when neither exists.
            if (isFullscreen) {
                imageName = item.pathToNativeImage(idx, DpaWorkItem.Resolution.HIGH);
                isTemp = true;
                if (!new File(imageName).exists()) {
                    imageName = item.pathToNativeImage(idx, DpaWorkItem.Resolution.LOW);
                    isTemp = false;
                    if (!new File(imageName).exists()) {
                        return null;
                    }
                }
            } else {
                imageName = item.pathToNativeImage(idx, DpaWorkItem.Resolution.LOW);
                isTemp = false;
                if (!new File(imageName).exists()) {
                    imageName = item.pathToNativeImage(idx, DpaWorkItem.Resolution.HIGH);
                }
                isTemp = true;
                if (!new File(imageName).exists()) {
                    return null;
                }
            }

            NativeImage inBuf = getNativeImage(idx, imageName);
            if (inBuf != null) {
                return new LansatorImage(inBuf);
            }
            DLog.w(TAG, "request to load nonexistent lansator image " + imageName);
            // When loading fails, the caller's image is used if one was given, and null otherwise.
            if (inputImage != null) {
                return new LansatorImage(inputImage);
            } else {
                return retImg;
            }
        } else {
            // Local fyuses use the high resolution name directly under directoryName_.
            String imageName = directoryName_ + File.separator + LansatorDescriptor.nameOfNativeImage(idx, DpaWorkItem.Resolution.HIGH);
            NativeImage inBuf = getNativeImage(idx, imageName);
            if (inBuf != null) {
                return new LansatorImage(inBuf);
            }
            DLog.w(TAG, "request to load nonexistent lansator image " + imageName);
            if (inputImage != null) {
                return new LansatorImage(inputImage);
            } else {
                return retImg;
            }
        }
    }

    private NativeImage getNativeImage(int idx, String imageName) {
        NativeImage img = null;
        // Outside tweening only one native image is shown at a time, so the previous image's bytes
        // are passed back to the loader. While tweening, blendImg0_ and blendImg1_ are held at
        // once, so each load gets no buffer to share.
        if (shouldTweenFrames()) {
            img = NativeImage.loadNativeImageFromFile(imageName, null);
        } else {
            cachedNativeImage = NativeImage.loadNativeImageFromFile(imageName, cachedNativeImage == null ? null : cachedNativeImage.getBytes());
            img = cachedNativeImage;
        }
        return img;
    }

    // Methods that compute and apply the transformations for the current frame
    // Note that the indices and images are formatted below:
    // blendImg0Idx_ and blendImg0_ are the lower index
    // blendImg1Idx_ and blendImg1_ are the higher index
    public LansatorImageBundle getImageBundle(float currentFloat, boolean isLoaded[]) {
        // A tolerance of 0 clamps an open loop to the soft range and wraps a closed one. A
        // negative result means there is no valid frame: with the range [0, -1] left when no slice
        // loaded, any value ≥ 0 becomes -1.
        float newFileNo = snapToNearestBounds(currentFloat, 0);
        if (newFileNo < 0) {
            // no valid frame to show
            return null;
        }

        // Tilts are counted before the rendering throttle, so every request is recorded, including
        // those dropped below.
        kpiTracker.computeAndRecordTiltsForLansator(lansatorId_, (int) newFileNo, lansator.getNumberOfProcessedFrames(), getNumberOfLoadedFrames(), tiltListener);

        // At most one bundle is produced per 1/30 s. A dropped request returns null, the same as a
        // failed load.
        if (!acquireRenderingLock()) {
            return null;
        }

        // Keep this as the last rendered index so we don't re-render unnecessarily
        state.lastRenderedIndex_ = newFileNo;

        // if the image is integer-valued then we can simply return the current filename
        if (!shouldTweenFrames() || (Math.abs(newFileNo - Math.round(newFileNo)) < 1e-3)) {
            // A value within 1e-3 of a whole frame, such as 12.0004, takes this single-image path
            // even while tweening.
            int idxToLoad = getIndexFromFloat(newFileNo);
            blendImg0_ = getIntegerValuedImage(idxToLoad, isLoaded);
            if (blendImg0_ == null) {
                return null;
            }
            blendImg0Idx_ = idxToLoad;
            return new LansatorImageBundle(blendImg0_, idxToLoad);
        } else {
            // blender_ is reached only when shouldTweenFrames() holds, which requires
            // blender_available_.
            BlendingInformation info = blender_.queryBlendingInfoForFrameId(newFileNo);

            boolean loadedImg0Info[] = new boolean[1];
            boolean loadedImg1Info[] = new boolean[1];

            if ((info == null)) {
                // for fast swiping etc images might not be loaded if we are suddenly at a new index
                int loadFileNo = getIndexFromFloat(newFileNo);
                LansatorImage loadedImage = getIntegerValuedImage(loadFileNo, isLoaded);
                if (loadedImage == null) {
                    return null;
                }
                return new LansatorImageBundle(loadedImage, loadFileNo);
            }

            // This keeps already loaded images when the pair arrives in the other order. Held (12,
            // 13) and requested (13, 14) are swapped to (13, 12), so only slot 1 is reloaded, with
            // frame 14.
            if ((info.frame_id_0 == blendImg1Idx_) || (info.frame_id_1 == blendImg0Idx_)) {
                tmpImgIdx_ = blendImg0Idx_;
                tmpImg_ = blendImg0_;
                blendImg0Idx_ = blendImg1Idx_;
                blendImg0_ = blendImg1_;
                blendImg1Idx_ = tmpImgIdx_;
                blendImg1_ = tmpImg_;
            }

            // Each slot is reloaded only when its index differs from the requested one.
            if (!(blendImg0Idx_ == info.frame_id_0)) {
                blendImg0_ = getIntegerValuedImage(info.frame_id_0, loadedImg0Info);
                if (blendImg0_ == null) {
                    return null;
                }
                blendImg0Idx_ = info.frame_id_0;
            }

            if (!(blendImg1Idx_ == info.frame_id_1)) {
                blendImg1_ = getIntegerValuedImage(info.frame_id_1, loadedImg1Info);
                if (blendImg1_ == null) {
                    return null;
                }
                blendImg1Idx_ = info.frame_id_1;
            }

            CGHelpers.CGAffineTransform blendImg0Trans = info.transform_0;
            CGHelpers.CGAffineTransform blendImg1Trans = info.transform_1;

            LansatorImageBundle outputBundle = null;
            if ((blendImg0_ == null) || (blendImg1_ == null)) {
                if (blendImg0_ == null) {
                    // we stopped somewhere in between because we couldn't load frames fast enough
                }
                if (blendImg1_ == null) {
                    // we stopped somewhere in between because we couldn't load frames fast enough
                }
            } else {
                // Blend transforms refer to the processed size, and the loaded image may be a
                // different size. A processed width of 720 and an image 360 wide give a scale of
                // 2. Each transform is conjugated by this scale so that it applies to the image's
                // own pixels.
                CGHelpers.CGAffineTransform actualImgSizeToProcessedImgSize = CGHelpers.CGAffineTransformMakeScale(
                        (double) lansator.getProcessedSize().width / (double) blendImg0_.getWidth(),
                        (double) lansator.getProcessedSize().height / (double) blendImg0_.getHeight());
                CGHelpers.CGAffineTransform blendImg0TransNew = CGHelpers.CGAffineTransformConcat(actualImgSizeToProcessedImgSize, CGHelpers.CGAffineTransformConcat(blendImg0Trans, CGHelpers.CGAffineTransformInvert(actualImgSizeToProcessedImgSize)));
                CGHelpers.CGAffineTransform blendImg1TransNew = CGHelpers.CGAffineTransformConcat(actualImgSizeToProcessedImgSize, CGHelpers.CGAffineTransformConcat(blendImg1Trans, CGHelpers.CGAffineTransformInvert(actualImgSizeToProcessedImgSize)));

                outputBundle = new LansatorImageBundle();
                outputBundle.image0 = blendImg0_;
                outputBundle.alpha0 = info.alpha_0;
                outputBundle.trans0 = blendImg0TransNew;
                outputBundle.image1 = blendImg1_;
                outputBundle.alpha1 = info.alpha_1;
                outputBundle.trans1 = blendImg1TransNew;
                outputBundle.idx0 = info.frame_id_0;
                outputBundle.idx1 = info.frame_id_1;
                if ((outputBundle.image0 == null) || (outputBundle.image1 == null)) {
                    if (outputBundle.image0 == null) {

                    }
                    if (outputBundle.image1 == null) {

                    }
                    outputBundle = null;
                }
            }
            return outputBundle;
        }
    }

    public LansatorImage getImage(float currentFloat, boolean isLoaded[]) {
        LansatorImageBundle bundle = getImageBundle(currentFloat, isLoaded);
        LansatorImage imgOut = null;
        if (bundle != null) {
            // Flattens the blended pair into one bitmap. Returns null when no bundle is produced,
            // throttled calls included.
            imgOut = new LansatorImage(bundle.flattenToBitmap());
        }
        return imgOut;
    }

    public float processMotionData(MotionData attitude, CGPoint outParalax) {
        return processMotionData(attitude, outParalax, null);
    }

    public float processMotionData(MotionData data, CGPoint outParalax, UpdateInformation updateInformation) {
        if (updateInformation != null) {
            updateInformation.shouldUpdateImage = false;
            updateInformation.shouldUpdateTransform = false;
        }

        if (!motionEnabled) {
            return -1;
        }

        // A range ending at frame 0 also counts as not loaded here.
        if (lastFrame_ == 0) {
            // lansator isn't loaded yet, don't return anything
            return -1;
        }

        // reset the out paralax now in case we need to return early (no point in having cruft stay
        // in this vector)
        outParalax.x = 0.0f;
        outParalax.y = 0.0f;

        // get the current time in order to compute the current velocity
        long curIMUReadingTime = System.currentTimeMillis();

        // the time between readings comes from the sensor event timestamps
        long sensorEventTime = data.rotationTimestampNS;

        // Sensor timestamps are in nanoseconds and NS2S turns them into seconds. On the first
        // reading lastIMUReadingTime_ is 0, so this gap is huge and only the cap below keeps it in
        // check.
        double dt_between_events_in_seconds = (sensorEventTime - lastIMUReadingTime_) * NS2S;

        // avoid ridiculously small update intervals
        if (data.updateInterval < 0.01) {
            // This writes into the caller's MotionData, so the 0.01 s floor stays in that object.
            data.updateInterval = 0.01;
        }

        // The gap is capped at five update intervals. An interval of 0.02 s gives a cap of 0.1 s,
        // so a pause in readings cannot become one large jump.
        double updateIntervalForDTAdjustment = 5.0 * data.updateInterval;

        // handles IMU readings that are too far apart
        double dt_in_seconds = Math.min(dt_between_events_in_seconds, updateIntervalForDTAdjustment);

        // if the intended rotation is very small then ignore it
        final double minimumGyroRotation = minGyro;
        // Rates at or below minGyro (0.035) in magnitude count as zero, so small sensor noise
        // moves neither the frame nor the parallax.
        double pitch = Math.abs(data.rotation.pitch) > minimumGyroRotation ? data.rotation.pitch * dt_in_seconds : 0.0;
        double roll = Math.abs(data.rotation.roll) > minimumGyroRotation ? data.rotation.roll * dt_in_seconds : 0.0;

        // low-pass filter the deltas
        double pitch_norm = 0.5 * state.prevDeltaPitch_ +
                (1.0 - motionLPFParam) * pitch;
        // Each delta is averaged with the previous filtered delta: a previous 0.02 and a new 0.04
        // give 0.03. The 0.5 on the previous term is fixed, so it matches motionLPFParam only
        // while that stays 0.5.
        double roll_norm = 0.5 * state.prevDeltaRoll_ +
                (1.0 - motionLPFParam) * roll;

        // These are stored before the gravity rotation, so the next reading blends with values in
        // device axes.
        state.prevDeltaPitch_ = pitch_norm;
        state.prevDeltaRoll_ = roll_norm;

        // Typically the normalized IMU reading represents the CW (clockwise) rotation around 1
        // of the 3 axes; e.g. roll is the rotation around the axis parallel to the sides of the phone

        lastIMUReadingTime_ = sensorEventTime;

        // The rotation applies only when the recorded gravity is mostly horizontal. It turns the
        // (roll, pitch) pair as a 2D vector using the a, b, c, d entries of the affine transform.
        if (((rotateWithGravity) || (GlobalConstants.g_SHOULD_ROTATE_LANDSCAPE_CANONICAL)) && (Math.abs(lansator.getGravityX()) > Math.abs(lansator.getGravityY()))) {
            if (gravityOrientation_ == null) {
                recomputeGravityOrientation();
            }
            if (!(gravityOrientation_ == null)) {
                double pitch_norm_temp = pitch_norm;
                double roll_norm_temp = roll_norm;
                // rotate the (roll, pitch) deltas by the gravity transform
                roll_norm = gravityOrientation_.a * roll_norm_temp + gravityOrientation_.b * pitch_norm_temp;
                pitch_norm = gravityOrientation_.c * roll_norm_temp + gravityOrientation_.d * pitch_norm_temp;
            }
        }

        if (unfilteredParallax == null) {
            // reused to avoid repeated allocations
            unfilteredParallax = new CGPoint(0.0f, 0.0f);
        }
        unfilteredParallax.x = prevParallaxX_;
        unfilteredParallax.y = prevParallaxY_;

        // Parallax is stored in its bounded, filtered form. Going back to the unbounded form lets
        // increments add linearly, and the filter below maps the sum back inside the bound. The
        // stored value must lie strictly within ±g_MAX_PARALLAX for this inverse to stay finite.
        unfilterParallaxX(unfilteredParallax);

        // convert to parallax
        float dPx = -thetaToParallax(roll_norm);
        // Roll is negated for x and pitch is used as is. processSwipe uses the same signs.
        float dPy = thetaToParallax(pitch_norm);

        // add to parallax increment
        outParalax.x = dPx + unfilteredParallax.x;
        outParalax.y = unfilteredParallax.y + dPy;

        if (tempParallax == null) {
            tempParallax = new CGPoint(0.0f, 0.0f);
        }
        tempParallax.x = outParalax.x;
        tempParallax.y = outParalax.y;

        // bound the parallax
        cropParallaxX(tempParallax, false);
        // Cropping happens first, while the value is still unbounded, so a zeroed axis stays zero
        // because the filter maps 0 to 0. The rescale then limits the combined magnitude, which
        // the per-axis filter does not.
        filterParallaxX(tempParallax);
        rescaleParallaxX(tempParallax);

        outParalax.x = tempParallax.x;
        outParalax.y = tempParallax.y;

        // precompute the delta values
        float dDx = outParalax.x - prevParallaxX_;
        float dDy = outParalax.y - prevParallaxY_;

        // largest change of the parallax
        float paralaxChange = Math.max(Math.abs(dDx), Math.abs(dDy));

        // update parallax stuff
        if (((paralaxChange > PARALLAX_DELTA) || (lastDrawTime_ == 0)) && (updateInformation != null)) {
            // A lastDrawTime_ of 0 means nothing has been drawn yet, so the first reading always
            // asks for a transform.
            updateInformation.shouldUpdateTransform = true;
        }
        prevParallaxX_ = outParalax.x;
        prevParallaxY_ = outParalax.y;

        // now figure out the new frame ID to set to based on the appropriate number of frames
        float delFile;
        // Frames move by the projection of the filtered rotation onto the IMU direction. A
        // multiplier of 143.2, roll_norm 0.01 and direction (1, 0) give 1.43 frames.
        delFile = thetaToFrameJump(roll_norm * lansator.getIMUDirectionX() +
                pitch_norm * lansator.getIMUDirectionY());


        // Velocity uses wall-clock milliseconds, not the sensor time. It shares that clock with
        // processSwipe through lastReadingOfAnyKindTimeInSeconds_.
        double currentTimeInSeconds = (double) curIMUReadingTime / 1000;

        updateVelocityWithDelta(delFile, currentTimeInSeconds);

        float newFileNo = delFile + state.prevFileNo_;
        // With a closed loop the sum is left as is. Running past an end is wrapped further down,
        // once the visible index leaves the bounds.
        if (!shouldLoopClose()) {
            // if not loop closed, then just clip the file no to the bounds
            newFileNo = snapToNearestBounds(newFileNo, 0);
        }
        // Whether this call reports a change depends on the index drawn last, not on the previous
        // visible index.
        float old_last_rendered = state.lastRenderedIndex_;

        // the new file no depends only on the IMU
        state.prevFileNo_ = newFileNo;
        boolean tweenFrames = shouldTweenFrames();
        if (!tweenFrames) {
            // Without tweening the target is a whole frame. 12.7 becomes 12 unless the visible
            // index is within 0.5 of it.
            newFileNo = getIndexFromFloat(newFileNo);
        }

        // A new target is set only when the index moved by more than 0.01 or no target is active.
        // Repeated near-identical readings therefore keep the current step size.
        if ((Math.abs(newFileNo - state.targetImageIndex_) > 0.01) || !state.hasTarget_) {
            if (state.visibleImageIndex_ < 0) {
                // a negative value means we don't have a current image, so just go with this one
                state.visibleImageIndex_ = snapToNearestBounds(newFileNo, 0);
                // if the visible index changed then return it to be drawn
                if ((old_last_rendered != state.visibleImageIndex_) || (lastDrawTime_ == 0)) {
                    if (updateInformation != null) {
                        updateInformation.shouldUpdateImage = true;
                    }
                    return state.visibleImageIndex_;
                } else {
                    return -1; // wasteful function call
                }
            } else {
                state.targetImageIndex_ = newFileNo;
                state.hasTarget_ = true;

                // step at most MAX_SKIP_BEFORE_TWEENING frames at a time, using no more than
                // MAX_TWEENING_FRAMES steps
                int numSteps = (int) Math.min(Math.ceil(Math.abs(newFileNo - state.visibleImageIndex_) / MAX_SKIP_BEFORE_TWEENING), MAX_TWEENING_FRAMES);
                // Example: visible 10 and target 23 give 13/5, rounded up to 3 steps of 4.33. A
                // distance of 80 would need 16 steps but is capped at 10 steps of 8. When the new
                // index equals the visible one, numSteps is 0 and this gives NaN. No step is taken
                // in that case, because the two are already equal.
                state.stepSizeTowardsTargetImageIndex_ = Math.abs(newFileNo - state.visibleImageIndex_) / numSteps;
            }
        }

        // A step of 4.33 becomes 5, so whole frames are always stepped.
        if (!tweenFrames) {
            // if not tweening, step size is always an integer for clarity
            state.stepSizeTowardsTargetImageIndex_ = (int) Math.ceil(state.stepSizeTowardsTargetImageIndex_);
        }

        if (state.hasTarget_) {
            // here's where we increment the visible image index
            if (state.visibleImageIndex_ < state.targetImageIndex_) {
                // The step is capped at the remaining distance, so the index never passes the
                // target.
                state.visibleImageIndex_ += Math.min(state.stepSizeTowardsTargetImageIndex_, state.targetImageIndex_ - state.visibleImageIndex_);
            } else if (state.visibleImageIndex_ > state.targetImageIndex_) {
                state.visibleImageIndex_ -= Math.min(state.stepSizeTowardsTargetImageIndex_, state.visibleImageIndex_ - state.targetImageIndex_);
            }

            // make sure the file ids are snapped back within bounds
            if (!frameIsInBounds(state.visibleImageIndex_)) {
                // With a closed loop this wraps to the other end. prevFileNo_ follows, so the next
                // reading continues from the wrapped position.
                state.visibleImageIndex_ = snapToNearestBounds(state.visibleImageIndex_, 0);
                state.prevFileNo_ = state.visibleImageIndex_;
                state.targetImageIndex_ = snapToNearestBounds(state.targetImageIndex_, 0);
            }

            // Being within 0.05 of the target, as with 22.97 against 23, counts as arrived.
            if (Math.abs(state.visibleImageIndex_ - state.targetImageIndex_) < 0.05) {
                // at this point the target has been reached so reset the has target flag
                state.visibleImageIndex_ = state.targetImageIndex_;
                state.hasTarget_ = false;
            }

            if (shouldTweenFrames()) {
                // when tweening stops, snap the visible index to a whole frame
                if (tweenFrames) {
                    state.wasTweening_ = true;
                } else {
                    if (state.wasTweening_) {
                        // This rounds toward the direction of the velocity, so the snap does not
                        // step back against the motion.
                        state.visibleImageIndex_ = snapFromTweening(state.visibleImageIndex_);
                        state.prevFileNo_ = state.visibleImageIndex_;
                        state.wasTweening_ = false;
                    }
                    // when tweening is false, round the visible image index
                    state.visibleImageIndex_ = (int) Math.round(state.visibleImageIndex_);
                }
            }

            // ONLY return the result if the visible image index changed by a non-negligible amount
            if ((Math.abs(old_last_rendered - state.visibleImageIndex_) > 0.01) || (lastDrawTime_ == 0)) {
                // -1 tells the caller there is nothing new to draw. Before the first draw
                // (lastDrawTime_ 0) the index is always reported.
                if (updateInformation != null) {
                    updateInformation.shouldUpdateImage = true;
                }
                return state.visibleImageIndex_;
            } else {
                return -1; // wasteful function call
            }
        } else {
            return -1;
        }
    }

    /**
     * Follows the same steps as the MotionData overload, reading the MotionPacket fields instead.
     * The comments there apply line for line.
     */
    public float processMotionData(MotionPacket data, CGPoint outParalax, UpdateInformation updateInformation) {
        if (updateInformation != null) {
            updateInformation.shouldUpdateImage = false;
            updateInformation.shouldUpdateTransform = false;
        }

        // This must run before the motionEnabled check. A swipe turns motion off and only endSwipe
        // turns it back on, so a swipe whose events stopped arriving would keep motion off until
        // the next swipe event.
        checkForReEnablingMotion();
        if (!motionEnabled) {
            return -1;
        }

        if (lastFrame_ == 0) {
            // lansator isn't loaded yet, don't return anything
            return -1;
        }

        // reset the out paralax now in case we need to return early (no point in having cruft stay
        // in this vector)
        outParalax.x = 0.0f;
        outParalax.y = 0.0f;

        // get the current time in order to compute the current velocity
        long curIMUReadingTime = System.currentTimeMillis();

        // the time between readings comes from the sensor event timestamps
        long sensorEventTime = data.timestamp;

        double dt_between_events_in_seconds = (sensorEventTime - lastIMUReadingTime_) * NS2S;

        // avoid ridiculously small update intervals
        if (data.interval < 0.01) {
            // This writes into the caller's packet, so the 0.01 s floor stays in that object.
            data.interval = 0.01;
        }

        double updateIntervalForDTAdjustment = 5.0 * data.interval;

        // handles IMU readings that are too far apart
        double dt_in_seconds = Math.min(dt_between_events_in_seconds, updateIntervalForDTAdjustment);

        // if the intended rotation is very small then ignore it
        final double minimumGyroRotation = minGyro;
        double pitch = Math.abs(data.pitch) > minimumGyroRotation ? data.pitch * dt_in_seconds : 0.0;
        double roll = Math.abs(data.roll) > minimumGyroRotation ? data.roll * dt_in_seconds : 0.0;

        // low-pass filter the deltas
        double pitch_norm = 0.5 * state.prevDeltaPitch_ +
                (1.0 - motionLPFParam) * pitch;
        double roll_norm = 0.5 * state.prevDeltaRoll_ +
                (1.0 - motionLPFParam) * roll;

        state.prevDeltaPitch_ = pitch_norm;
        state.prevDeltaRoll_ = roll_norm;

        // Typically the normalized IMU reading represents the CW (clockwise) rotation around 1
        // of the 3 axes; e.g. roll is the rotation around the axis parallel to the sides of the phone

        lastIMUReadingTime_ = sensorEventTime;

        if (((rotateWithGravity) || (GlobalConstants.g_SHOULD_ROTATE_LANDSCAPE_CANONICAL)) && (Math.abs(lansator.getGravityX()) > Math.abs(lansator.getGravityY()))) {
            if (gravityOrientation_ == null) {
                recomputeGravityOrientation();
            }
            if (!(gravityOrientation_ == null)) {
                double pitch_norm_temp = pitch_norm;
                double roll_norm_temp = roll_norm;
                // rotate the (roll, pitch) deltas by the gravity transform
                roll_norm = gravityOrientation_.a * roll_norm_temp + gravityOrientation_.b * pitch_norm_temp;
                pitch_norm = gravityOrientation_.c * roll_norm_temp + gravityOrientation_.d * pitch_norm_temp;
            }
        }

        if (unfilteredParallax == null) {
            // reused to avoid repeated allocations
            unfilteredParallax = new CGPoint(0.0f, 0.0f);
        }
        unfilteredParallax.x = prevParallaxX_;
        unfilteredParallax.y = prevParallaxY_;

        unfilterParallaxX(unfilteredParallax);

        // convert to parallax
        float dPx = -thetaToParallax(roll_norm);
        float dPy = thetaToParallax(pitch_norm);

        // add to parallax increment
        outParalax.x = dPx + unfilteredParallax.x;
        outParalax.y = unfilteredParallax.y + dPy;

        if (tempParallax == null) {
            tempParallax = new CGPoint(0.0f, 0.0f);
        }
        tempParallax.x = outParalax.x;
        tempParallax.y = outParalax.y;

        // bound the parallax
        cropParallaxX(tempParallax, false);
        filterParallaxX(tempParallax);
        rescaleParallaxX(tempParallax);

        outParalax.x = tempParallax.x;
        outParalax.y = tempParallax.y;

        // precompute the delta values
        float dDx = outParalax.x - prevParallaxX_;
        float dDy = outParalax.y - prevParallaxY_;

        // largest change of the parallax
        float paralaxChange = Math.max(Math.abs(dDx), Math.abs(dDy));

        // update parallax stuff
        if (((paralaxChange > PARALLAX_DELTA) || (lastDrawTime_ == 0)) && (updateInformation != null)) {
            updateInformation.shouldUpdateTransform = true;
        }
        prevParallaxX_ = outParalax.x;
        prevParallaxY_ = outParalax.y;

        // now figure out the new frame ID to set to based on the appropriate number of frames
        float delFile;
        delFile = thetaToFrameJump(roll_norm * lansator.getIMUDirectionX() +
                pitch_norm * lansator.getIMUDirectionY());


        double currentTimeInSeconds = (double) curIMUReadingTime / 1000;

        updateVelocityWithDelta(delFile, currentTimeInSeconds);

        float newFileNo = delFile + state.prevFileNo_;
        if (!shouldLoopClose()) {
            // if not loop closed, then just clip the file no to the bounds
            newFileNo = snapToNearestBounds(newFileNo, 0);
        }
        float old_last_rendered = state.lastRenderedIndex_;

        // the new file no depends only on the IMU
        state.prevFileNo_ = newFileNo;
        boolean tweenFrames = shouldTweenFrames();
        if (!tweenFrames) {
            newFileNo = getIndexFromFloat(newFileNo);
        }

        if ((Math.abs(newFileNo - state.targetImageIndex_) > 0.01) || !state.hasTarget_) {
            if (state.visibleImageIndex_ < 0) {
                // a negative value means we don't have a current image, so just go with this one
                state.visibleImageIndex_ = snapToNearestBounds(newFileNo, 0);
                // if the visible index changed then return it to be drawn
                if ((old_last_rendered != state.visibleImageIndex_) || (lastDrawTime_ == 0)) {
                    if (updateInformation != null) {
                        updateInformation.shouldUpdateImage = true;
                    }
                    return state.visibleImageIndex_;
                } else {
                    return -1; // wasteful function call
                }
            } else {
                state.targetImageIndex_ = newFileNo;
                state.hasTarget_ = true;

                // step at most MAX_SKIP_BEFORE_TWEENING frames at a time, using no more than
                // MAX_TWEENING_FRAMES steps
                int numSteps = (int) Math.min(Math.ceil(Math.abs(newFileNo - state.visibleImageIndex_) / MAX_SKIP_BEFORE_TWEENING), MAX_TWEENING_FRAMES);
                state.stepSizeTowardsTargetImageIndex_ = Math.abs(newFileNo - state.visibleImageIndex_) / numSteps;
            }
        }

        if (!tweenFrames) {
            // if not tweening, step size is always an integer for clarity
            state.stepSizeTowardsTargetImageIndex_ = (int) Math.ceil(state.stepSizeTowardsTargetImageIndex_);
        }

        if (state.hasTarget_) {
            // here's where we increment the visible image index
            if (state.visibleImageIndex_ < state.targetImageIndex_) {
                state.visibleImageIndex_ += Math.min(state.stepSizeTowardsTargetImageIndex_, state.targetImageIndex_ - state.visibleImageIndex_);
            } else if (state.visibleImageIndex_ > state.targetImageIndex_) {
                state.visibleImageIndex_ -= Math.min(state.stepSizeTowardsTargetImageIndex_, state.visibleImageIndex_ - state.targetImageIndex_);
            }

            // make sure the file ids are snapped back within bounds
            if (!frameIsInBounds(state.visibleImageIndex_)) {
                state.visibleImageIndex_ = snapToNearestBounds(state.visibleImageIndex_, 0);
                state.prevFileNo_ = state.visibleImageIndex_;
                state.targetImageIndex_ = snapToNearestBounds(state.targetImageIndex_, 0);
            }

            if (Math.abs(state.visibleImageIndex_ - state.targetImageIndex_) < 0.05) {
                // at this point the target has been reached so reset the has target flag
                state.visibleImageIndex_ = state.targetImageIndex_;
                state.hasTarget_ = false;
            }

            if (shouldTweenFrames()) {
                // when tweening stops, snap the visible index to a whole frame
                if (tweenFrames) {
                    state.wasTweening_ = true;
                } else {
                    if (state.wasTweening_) {
                        state.visibleImageIndex_ = snapFromTweening(state.visibleImageIndex_);
                        state.prevFileNo_ = state.visibleImageIndex_;
                        state.wasTweening_ = false;
                    }
                    // when tweening is false, round the visible image index
                    state.visibleImageIndex_ = (int) Math.round(state.visibleImageIndex_);
                }
            }

            // ONLY return the result if the visible image index changed by a non-negligible amount
            if ((Math.abs(old_last_rendered - state.visibleImageIndex_) > 0.01) || (lastDrawTime_ == 0)) {
                if (updateInformation != null) {
                    updateInformation.shouldUpdateImage = true;
                }
                return state.visibleImageIndex_;
            } else {
                return -1; // wasteful function call
            }
        } else {
            return -1;
        }
    }

    /**
     * Low-pass filters the velocity and speed estimates with the latest frame delta.
     */
    /*package*/ void updateVelocityWithDelta(double delta, double curTimeInSeconds) {
        // The first reading only records its time, because there is no earlier reading to measure
        // against.
        if ((lastReadingOfAnyKindTimeInSeconds_ > 0)) {
            double dt_in_seconds = (curTimeInSeconds - lastReadingOfAnyKindTimeInSeconds_);
            // Gaps of 1 ms or less are skipped to avoid dividing by a near-zero time. The time is
            // still recorded below.
            if (dt_in_seconds > 0.001) {
                double velDelta = delta / dt_in_seconds;

                double newVelocity = velocityLPFParam * state.velocity_ +
                        (1 - velocityLPFParam) * velDelta;

                // On a change of direction the velocity stops at zero instead of blending through
                // it. Velocity 10 with a reading of -20 gives 0.75*10 + 0.25*(-20) = 2.5, which is
                // held at 0.
                if (state.velocity_ > 0 && velDelta < 0) {
                    state.velocity_ = Math.min(newVelocity, 0);
                } else if (state.velocity_ < 0 && velDelta > 0) {
                    state.velocity_ = Math.max(newVelocity, 0);
                } else {
                    state.velocity_ = newVelocity;
                }

                // Speed is filtered the same way but unsigned, so it does not drop on reversals.
                // processSwipe compares it with MAX_TWEENING_FRAMES.
                state.speed_ = velocityLPFParam * state.speed_ +
                        (1 - velocityLPFParam) * (Math.abs(velDelta));
            }
        }

        lastReadingOfAnyKindTimeInSeconds_ = curTimeInSeconds;
    }

    public float processSwipe(View parent, GestureState gestureState, CGPoint currentPoint, CGPoint outParalax) {
        return processSwipe(parent, gestureState, currentPoint, outParalax, null);
    }

    /**
     * Maps one swipe event to a frame index and parallax. Returns the index to draw, or -1 when
     * nothing changed or no frame range is set. currentPoint is changed in place and kept as the
     * previous point.
     */
    public float processSwipe(View parent, GestureState gestureState, CGPoint currentPoint, CGPoint outParalax, UpdateInformation updateInformation) {
        if (lastFrame_ == 0) {
            // didn't initialize yet
            return -1;
        }

        // if enough time has passed then end the swipe
        long curTimeInMillis = System.currentTimeMillis();
        // A gap of more than 0.2 s means the earlier swipe ended without a HAS_ENDED event. It is
        // closed before this event starts a new one.
        if (lastSwipeReadingTime_ > 0) {
            double dt = (curTimeInMillis - lastSwipeReadingTime_) / 1000.0;
            if (dt > MAX_TIME_BETWEEN_SWIPE_EVENTS) {
                endSwipe();
            }
        }
        lastSwipeReadingTime_ = curTimeInMillis;

        // if the state is 'has started' then we need to reset the motion in order to ignore any
        // fluctuations
        if (gestureState == GestureState.HAS_STARTED) {
            // IMU input is ignored for the whole swipe; endSwipe turns it back on.
            motionEnabled = false;
            state.prevPoint_.x = 0.0f;
            state.prevPoint_.y = 0.0f;
            state.hasTarget_ = false;
        }

        boolean justStartedSwiping = false;
        if (!currentlyInSwipe_) {
            justStartedSwiping = true;
            // here's the first swipe event. we should cancel any user interactions we're tracking
            // with the parent since we know we shouldn't be capturing anything else
            parent.cancelLongPress();
        }
        currentlyInSwipe_ = true;
        // Swipe-to-frame and swipe-to-parallax scaling depend on this width, and it is set only
        // here.
        viewWidth_ = parent.getWidth();

        // null the referenceAttitude_ so next time it's enabled it's initialized properly
        referenceAttitude_ = null;
        prevPitch_ = 0.0f;
        prevRoll_ = 0.0f;
        prevYaw_ = 0.0f;

        if (updateInformation != null) {
            updateInformation.shouldUpdateImage = false;
            updateInformation.shouldUpdateTransform = false;
        }

        // the point is flipped and then rotated into the lansator's orientation so that the delta
        // can be mapped to frames along the swipe direction
        currentPoint.x *= -1;
        currentPoint.y *= -1;
        if (((rotateWithGravity) || (GlobalConstants.g_SHOULD_ROTATE_LANDSCAPE_CANONICAL)) && (Math.abs(lansator.getGravityX()) > Math.abs(lansator.getGravityY()))) {
            if (gravityOrientation_ == null) {
                recomputeGravityOrientation();
            }
            if (!(gravityOrientation_ == null)) {
                float px = (float) (gravityOrientation_.a * currentPoint.x + gravityOrientation_.b * currentPoint.y);
                float py = (float) (gravityOrientation_.c * currentPoint.x + gravityOrientation_.d * currentPoint.y);
                currentPoint.x = px;
                currentPoint.y = py;
            }
        }

        if (justStartedSwiping) {
            // the first event of a swipe has no previous point, so it starts with a zero delta
            state.prevPoint_ = currentPoint;
        }

        if (deltaPoint == null) {
            deltaPoint = new CGPoint(0.0f, 0.0f);
        }
        deltaPoint.x = currentPoint.x - state.prevPoint_.x;
        deltaPoint.y = currentPoint.y - state.prevPoint_.y;

        float dSweep = lansator.getSwipeDirectionX() * deltaPoint.x +
                lansator.getSwipeDirectionY() * deltaPoint.y;
        // A multiplier of 0.14 and a 50-point sweep along the swipe direction give 7 frames.
        float deltaFileNo = swipeToFrameJump(dSweep);

        // update the velocity estimate with the frame delta
        double currentTimeInSeconds = (double) curTimeInMillis / 1000;

        updateVelocityWithDelta(deltaFileNo, currentTimeInSeconds);

        // get the new frame id and clip to the boundaries because swipes have to stop when you
        // reach the margins.
        float newFileNo = snapToNearestBounds(state.prevFileNo_ + deltaFileNo, 0.5f);
        // The snap above uses a tolerance of 0.5, so an open loop can run half a frame past either
        // end; a closed loop wraps instead. Any IMU target is dropped, because the swipe sets the
        // index directly.
        state.hasTarget_ = false;
        boolean indexChanged = false;
        // With visible index 10, a float of 10.4 or 9.6 keeps 10, so small swipes do not flicker
        // between frames.
        int newIdx = getIndexFromFloat(newFileNo);

        // compute the new parallax from the swipe delta and bound it the same way as for motion
        float xDisplacement = -swipeToParallax(deltaPoint.x);
        // The signs match the motion path: x is negated and y is not. The same unfilter, crop,
        // filter and rescale steps keep the result within ±g_MAX_PARALLAX.
        float yDisplacement = swipeToParallax(deltaPoint.y);

        CGPoint updatedParallax = new CGPoint(prevParallaxX_, prevParallaxY_);
        unfilterParallaxX(updatedParallax);

        updatedParallax.x += xDisplacement;
        updatedParallax.y += yDisplacement;

        cropParallaxX(updatedParallax, true);
        filterParallaxX(updatedParallax);
        rescaleParallaxX(updatedParallax);

        outParalax.x = updatedParallax.x;
        outParalax.y = updatedParallax.y;

        // finally see if we need to compute the transform and reloadFile the image
        if (Math.max(Math.abs(outParalax.x - prevParallaxX_),
                Math.abs(outParalax.y - prevParallaxY_)) > PARALLAX_DELTA) {
            if (updateInformation != null) {
                updateInformation.shouldUpdateTransform = true;
            }
        }
        prevParallaxX_ = outParalax.x;
        prevParallaxY_ = outParalax.y;

        if (newIdx != state.visibleImageIndex_) {
            state.visibleImageIndex_ = newIdx;
            indexChanged = true;
        }
        referenceAttitude_ = null;

        state.prevFileNo_ = newFileNo;
        // The point is stored by reference, so prevPoint_ and the caller's point are the same
        // object until the next event.
        state.prevPoint_ = currentPoint;

        // The final position is kept in prevFileNo_. IMU motion, turned back on by endSwipe, then
        // continues from where the finger stopped.
        if (gestureState == GestureState.HAS_ENDED) {

            state.prevFileNo_ = newFileNo;
            endSwipe();
        }

        if (shouldTweenFrames()) {
            // Frames are blended only while the swipe lasts and the filtered speed is at most 10
            // frames per second. Otherwise a whole frame is chosen in the direction of motion.
            boolean tweenFrames = (gestureState != GestureState.HAS_ENDED) && !(state.speed_ > MAX_TWEENING_FRAMES);
            if (tweenFrames) {
                // indicate tweening has been enabled for future frames
                state.wasTweening_ = true;
            } else {
                if (state.wasTweening_) {
                    newIdx = snapFromTweening(newFileNo);
                    state.visibleImageIndex_ = newIdx;
                    state.prevFileNo_ = newIdx;
                    state.wasTweening_ = false;
                }
                newFileNo = newIdx;
            }

            if (updateInformation != null) {
                updateInformation.shouldUpdateImage = true;
                updateInformation.shouldUpdateTransform = true;
            }
            // While tweening is possible, both update flags are always set and the index is
            // returned even when it did not change.
            return newFileNo;
        } else {
            // ONLY return the result if the visible image index changed
            if (!indexChanged) {
                // wasteful function call
                return -1;
            } else {
                if (updateInformation != null) {
                    updateInformation.shouldUpdateImage = true;
                }
                return (int) newFileNo;
            }
        }

    }

    public void resetDrawingState() {
        // A lastDrawTime_ of 0 lets the next rendering request through, and makes the next motion
        // reading report its index and transform. An index of -1 marks that no image is shown yet.
        lastDrawTime_ = 0;
        if (state != null) {
            state.prevFileNo_ = -1.0f;
            state.hasTarget_ = false;
            state.targetImageIndex_ = -1;
            state.visibleImageIndex_ = -1;
            state.lastRenderedIndex_ = -1;
        }

        prevRoll_ = 0.0f;
        prevPitch_ = 0.0f;
        prevYaw_ = 0.0f;
    }

    public int getFirstFrame() {
        return firstFrame_;
    }

    public int getLastFrame() {
        return lastFrame_;
    }

    public int getOrientation() {
        // Without gravity rotation only ±90 is returned: a fullscreen orientation of 180 gives 90,
        // and anything else gives -90.
        return rotateWithGravity ? lansator.getImageOrientation() : (lansator.getFullScreenOrientation() == 180 ? 90 : -90);
    }

    public LansatorClass getLansator() {
        return lansator;
    }

    public void updateWithLansatorDirectory(String path, String lansatorId) {
        updateWithLansatorDirectory(path, lansatorId, null);
    }

    void updateWithLansatorDirectory(String path, String lansatorId, String relPathToLansator) {
        if (videoExtractors_ == null || extractorIsLoaded_ == null) {
            prepareExtractor();
        }
        this.directoryName_ = path;
        this.lansatorId_ = lansatorId;

        // A blender is created only when the tweening data file exists. Without it, tweening stays
        // off for this lansator.
        File tweeningFilename = new File(directoryName_ + File.separator + GlobalConstants.g_TWEENING_DATA_FILE);
        if (tweeningFilename.exists()) {
            blender_ = new BeltevikFrameBlender(directoryName_, lansator);
            if (!blender_.loadedSuccessfully()) {
                blender_ = null;
                blender_available_ = false;
            } else {
                blendImg0Idx_ = -1;
                blendImg1Idx_ = -1;
                blender_available_ = true;
            }
        } else {
            blender_ = null;
            blender_available_ = false;
        }
        // Default slices change the slice count, so the per-slice lists are rebuilt to match
        // before the loop indexes them.
        if (lansator.getNumberOfSlices() == 0) {
            lansator.updateWithDefaultSlices();
            prepareExtractor();
        }

        loopClosed_ = lansator.isLoopClosed();

        // load extractors for each video present in the lansator
        for (int slicei = 0; slicei < lansator.getNumberOfSlices(); slicei++) {
            // Lists shorter than the slice count stop the method here, before firstFrame_ and
            // lastFrame_ are updated.
            if ((extractorIsLoaded_ == null) || (extractorIsLoaded_.size() < lansator.getNumberOfSlices())) {
                DLog.e("updateWithLansatorDirectory", "ExtractorIsLoaded size is invalid.");
                return;
            }

            if (!extractorIsLoaded_.get(slicei)) {
                LansatorSlice curSlice = lansator.getSlice(slicei);
                String mjpegfname = path + File.separator + curSlice.getMjpeg_file_name();
                String indextfname = path + File.separator + curSlice.getIndex_file_name();

                File mjpegFile = new File(mjpegfname);
                boolean mjpegExists = mjpegFile.exists();
                File indexFile = new File(indextfname);
                boolean indextExists = indexFile.exists();
                if (mjpegExists && indextExists) {
                    // Local fyuses read one MJPEG file under the directory instead of the
                    // per-slice name, but the slice's files must still exist.
                    if (isLocal) {
                        mjpegfname = directoryName_ + File.separator + GlobalConstants.g_LANSATOR_MJPEG;
                    }
                    JPEGFrameExtractor mjpegFE = new JPEGFrameExtractor();
                    mjpegFE.initWithFileName(mjpegfname, path, indextfname);
                    if (mjpegFE == null) {
                        videoExtractors_.set(slicei, null);
                        extractorIsLoaded_.set(slicei, false);
                    } else {
                        if (videoExtractors_ != null) {
                            videoExtractors_.set(slicei, mjpegFE);
                        }
                        if (extractorIsLoaded_ != null) {
                            if (extractorIsLoaded_.get(slicei) != null) {
                                extractorIsLoaded_.set(slicei, true);
                            }
                        }
                    }
                } else {
                    videoExtractors_.set(slicei, null);
                    extractorIsLoaded_.set(slicei, false);
                }
            }
        }

        boolean videosFound = false;
        int maxFrame = 0;
        int minFrame = Integer.MAX_VALUE;
        // The frame range spans all loaded slices: slices [0, 59] and [60, 119] give 0..119.
        for (int slicei = 0; slicei < lansator.getNumberOfSlices(); slicei++) {
            if ((extractorIsLoaded_ != null) && extractorIsLoaded_.get(slicei)) {
                LansatorSlice curSlice = lansator.getSlice(slicei);
                if (curSlice.getStart_frame() < minFrame) {
                    minFrame = curSlice.getStart_frame();
                }
                if (curSlice.getEnd_frame() > maxFrame) {
                    maxFrame = curSlice.getEnd_frame();
                }
                videosFound = true;
            }
        }

        // With no slice loaded the range becomes [0, -1], which getImageBundle treats as having no
        // valid frame.
        if (videosFound == false) {
            minFrame = 0;
            maxFrame = -1;
        }

        this.firstFrame_ = minFrame;
        // The end of the range is capped at the processed frame count.
        this.lastFrame_ = Math.min(maxFrame, lansator.getNumberOfProcessedFrames());

        referenceAttitude_ = null;

        state.hasTarget_ = false;
        state.targetImageIndex_ = -1;

        loadTiltsForLansator();
    }

    /**
     * @return The number of frames loaded in this viewer. To find the total number of frames, check
     * getNumberOfProcessedFrames() first.
     */
    private int getNumberOfLoadedFrames() {
        // This is the difference of the soft ends, one less than the inclusive count: a range of
        // 10..100 gives 90.
        int totalFrames = getSoftLastFrame() - getSoftFirstFrame();
        int loadedFrames;
        if (lansator != null && lansator.getNumberOfProcessedFrames() > 0) {
            loadedFrames = Math.min(totalFrames, lansator.getNumberOfProcessedFrames());
        } else {
            loadedFrames = totalFrames;
        }

        return loadedFrames;
    }

    /**
     * The soft range is the loaded range intersected with the lansator's trim. Loaded 0..119 with
     * start 10 and end 100 gives 10..100. A negative end frame leaves only the loaded limit.
     */
    public int getSoftFirstFrame() {
        if (lansator != null) {
            return Math.max(firstFrame_, lansator.getStartFrame());
        } else {
            return firstFrame_;
        }
    }

    public int getSoftLastFrame() {
        if (lansator != null && lansator.getEndFrame() >= 0) {
            return Math.min(lastFrame_, lansator.getEndFrame());
        } else {
            return lastFrame_;
        }
    }

    /**
     * Releases the extractors and recycles the bitmaps held. The extractor lists become null;
     * updateWithLansatorDirectory recreates them.
     */
    public void cleanup() {
        if (videoExtractors_ != null) {
            for (int slicei = 0; slicei < videoExtractors_.size(); slicei++) {
                JPEGFrameExtractor curVidEx = videoExtractors_.get(slicei);
                if (curVidEx != null) {
                    curVidEx.cleanup();
                }
            }
            videoExtractors_ = null;
        }

        if (extractorIsLoaded_ != null) {
            int loadArraySize = extractorIsLoaded_.size();
            for (int loadedArrIter = 0; loadedArrIter < loadArraySize; loadedArrIter++) {
                extractorIsLoaded_.set(loadedArrIter, null);
            }
            extractorIsLoaded_ = null;
        }

        if (blendImg0_ != null) {
            if (blendImg0_.bitmapImage() != null) {
                if (!blendImg0_.bitmapImage().isRecycled()) {
                    blendImg0_.bitmapImage().recycle();
                }
                blendImg0_ = null;
            }
        }

        if (blendImg1_ != null) {
            if (blendImg1_.bitmapImage() != null) {
                if (!blendImg1_.bitmapImage().isRecycled()) {
                    blendImg1_.bitmapImage().recycle();
                }
                blendImg1_ = null;
            }
        }

        if (tmpImg_ != null) {
            if (tmpImg_.bitmapImage() != null) {
                if (!tmpImg_.bitmapImage().isRecycled()) {
                    tmpImg_.bitmapImage().recycle();
                }
                tmpImg_ = null;
            }
        }

        if (mImageCache != null) {
            for (int img = 0; img < mImageCache.length; img++) {
                if (mImageCache[img] != null) {
                    Bitmap bitmap = mImageCache[img].bitmapImage();
                    if (bitmap != null) {
                        if (!bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                    }
                }
                mImageCache[img] = null;
            }
            mImageCache = null;
        }

        clearBitmapCache();
        cachedNativeImage = null;

        if (cachedJPEGImage != null) {
            cachedJPEGImage.recycle();
            cachedJPEGImage = null;
        }
    }


    /**
     * Clears all bitmaps in the bitmap cache so that memory can be freed.
     */
    private void clearBitmapCache() {
        if (bitmapCache != null) {
            for (int i = 0; i < bitmapCache.length; i++) {
                if (bitmapCache[i] != null) {
                    bitmapCache[i].recycle();
                    bitmapCache[i] = null;
                }
            }
        }
    }

    void initializeCache() {
        if ((mImageCache == null) || (mImageCache.length != cacheSize)) {
            mImageCache = new LansatorImage[cacheSize];
        }

        if ((idxCache == null) || (idxCache.length != cacheSize)) {
            idxCache = new int[cacheSize];
        }

        if ((cachePriority == null) || (cachePriority.length != cacheSize)) {
            cachePriority = new int[cacheSize];
        }

        // Empty slots hold index -1, and priorities start as 0..cacheSize-1.
        for (int cacheIdx = 0; cacheIdx < cacheSize; cacheIdx++) {
            mImageCache[cacheIdx] = null;
            idxCache[cacheIdx] = -1;
            cachePriority[cacheIdx] = cacheIdx;
        }
    }

    /**
     * Moves value to the last slot and shifts the others forward: [0, 1] with 0 added becomes [1,
     * 0]. A value not already present overwrites the last entry: [0, 1] with 5 added becomes [0,
     * 5].
     */
    void addToPriorityQueue(int value) {
        int cIdx = 0;
        for (int nIdx = 0; nIdx < cacheSize; nIdx++) {
            if (cachePriority[nIdx] != value) {
                cachePriority[cIdx] = cachePriority[nIdx];
                cIdx++;
            }
        }
        cachePriority[cacheSize - 1] = value;
    }

    // prints a textual representation of the priority queue
    void printQueue(String prefixToPrint) {
        String out = "[";
        for (int i = 0; i < cachePriority.length; i++) {
            out = out + idxCache[cachePriority[i]];
            out = out + ",";
        }
        out = out + "]";
        Log.i("queue", prefixToPrint + ": " + out);
    }

    private TiltListener tiltListener = null;

    void saveToJpeg(String loc, Bitmap bitmapImage, int frameId) {
        FileOutputStream out = null;

        try {
            // Writes loc_frameId.jpg at quality 100. Failures are logged and otherwise ignored.
            String fname = loc + "_" + frameId + ".jpg";
            out = new FileOutputStream(fname);
            bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            Log.v("Error", e.toString());
        } finally {
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (Throwable ignore) {
                }
            }
        }
    }

    public enum GestureState {
        HAS_STARTED,
        HAS_ENDED,
        /**
         * Any other state, INVALID included, is handled as a mid-swipe event.
         */
        INVALID
    }

    class ProfileTimers {
        JPEGPath jpegPath;
        NativePath nativePath;

        ProfileTimers() {
            jpegPath = new JPEGPath();
            nativePath = new NativePath();
        }

        private void report() {
            jpegPath.report();
            nativePath.report();
        }

        final void reportNonzero(com.beltevik.lansator.util.Timer timer) {
            // Only stopped timers that counted something are logged.
            if (!timer.isRunning() && timer.getCount() > 0L) {
                DLog.i("LansatorViewer", "PROFILE " + timer.toString(true));
            }
        }

        class JPEGPath {
            private com.beltevik.lansator.util.Timer loadFeed;
            private com.beltevik.lansator.util.Timer loadFullscreen;

            JPEGPath() {
                loadFeed = new com.beltevik.lansator.util.Timer("JPEGPath.loadFeed");
                loadFullscreen = new com.beltevik.lansator.util.Timer("JPEGPath.loadFullscreen");
            }

            final void report() {
                reportNonzero(loadFeed);
                reportNonzero(loadFullscreen);
            }
        }

        class NativePath {
            private com.beltevik.lansator.util.Timer loadFeed;
            private com.beltevik.lansator.util.Timer loadFullscreen;

            NativePath() {
                loadFeed = new com.beltevik.lansator.util.Timer("NativePath.loadFeed");
                loadFullscreen = new com.beltevik.lansator.util.Timer("NativePath.loadFullscreen");
            }

            final void report() {
                reportNonzero(loadFeed);
                reportNonzero(loadFullscreen);
            }
        }
    }

}
