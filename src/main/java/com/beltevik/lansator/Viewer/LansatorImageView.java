package com.beltevik.lansator.Viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.DLog;
import com.beltevik.lansator.LansatorDescriptor;
import com.beltevik.lansator.LansatorViewer;
import com.beltevik.lansator.HardwareAbstractionLayer;
import com.beltevik.lansator.TweeningView;
import com.beltevik.lansator.TweeningViewRenderer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import javax.inject.Inject;

/**
 * Subclass of FrameLayout which stacks a thumbnail ImageView and a TweeningView
 * used to render fyuses, showing one or the other.
 */
public class LansatorImageView extends FrameLayout implements TweeningViewRenderer.Observer {

    private static final boolean VERBOSE = false;
    static final String TAG = LansatorImageView.class.getSimpleName();

    private static final int MAX_CLICK_DURATION = 180;
    /**
     * One cached pool is shared by all instances. Idle threads are reused, and a new thread named
     * TAG is created when none is free.
     */
    private static ExecutorService executorService = Executors.newCachedThreadPool(
            new ThreadFactory() {

                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, TAG);
                }
            });

    /**
     * Incremented by each constructor to hand out uniqueId values.
     */
    static int id = 0;

    /**
     * The LansatorImageState enumerator represents the different states that a View can have.
     */
    public enum LansatorImageState {
        DEFAULT(0), INITIALIZING(1), INITIALIZED(2);

        private int level;

        LansatorImageState(int level) {
            this.level = level;
        }

        public int getLevel() {
            return level;
        }
    }

    public interface Listener {
        void onVisibilityChange(boolean visible);
        void onLansatorAlreadyLoaded();
    }

    /**
     * The initialization state of the view.
     */
    public volatile LansatorImageState state = LansatorImageState.DEFAULT;

    ImageView thumbnailView = null;
    TweeningView imageView = null;
    LansatorDescriptor lansatorDescriptor = null;
    LansatorFrameHelper frameHelper = null;

    private GestureManager gestureManager = null;
    @Inject
    MotionManager motionManager;

    private GestureListener gestureListener = null;
    private MotionListener motionListener = null;

    private int width = 0;
    private int height = 0;

    boolean fullscreen = false;
    boolean lansatorVisibility = false;

    private int uniqueId = -1;
    Listener mListener;
    TiltListener tiltListener;
    private final Object lock = new Object();
    Integer initedHash = 0;
    private Future task;
    Integer loadingHash = 0;

    private int lastThumbSetIdHash = 0;
    int renderedFirstFrameHash = 0;

    /**
     * A listener for render events, switching between the thumbnail and the lansator view.
     */
    RenderListener renderListener = new RenderListener() {

        @Override
        public void onRenderReady() {
            try {
                if (imageView != null) { // null checks are important because we have queued runnables.
                    if (!lansatorDescriptor.isLocal && !fullscreen) {
                        //Start showing imageview right away after first draw for various thumbnail scenarios
                        if (renderedFirstFrameHash != 0 && renderedFirstFrameHash == lansatorDescriptor.hashCode) {
                            // Only post when the lansator is hidden and visibility was requested.
                            // Repeated ready events then don't queue duplicate runnables or
                            // listener calls.
                            if (!lansatorVisibility && getRequestedVisibility()) {
                                imageView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (!getRequestedVisibility()) {
                                            return;
                                        }
                                        if (imageView != null) {
                                            setVisibilityIfDifferent(imageView, View.VISIBLE);
                                            setVisibilityIfDifferent(thumbnailView, GONE);
                                        }
                                        lansatorVisibility = true;
                                        if (mListener != null) {
                                            mListener.onVisibilityChange(true);
                                        }
                                    }
                                });
                            }
                        } else {
                            // The flag is cleared right away on this thread, before the posted
                            // swap to the thumbnail runs.
                            lansatorVisibility = false;
                            imageView.post(new Runnable() {

                                @Override
                                public void run() {
                                    if (imageView != null) {
                                        setVisibilityIfDifferent(imageView, View.INVISIBLE);
                                        setVisibilityIfDifferent(thumbnailView, View.VISIBLE);
                                    }
                                    if (mListener != null) {
                                        mListener.onVisibilityChange(false);
                                    }
                                }
                            });
                            // This renders the first frame, which sets renderedFirstFrameHash and
                            // re-enters onRenderReady. That nested call takes the branch above
                            // because the hashes now match.
                            renderFirstFrameRunnable();
                        }
                    } else {
                        //For local fyuses and/or fyuses in fullscreen, draw texture as soon as it's ready,
                        //don't need a thumbnail for feed swiping consideration.
                        lansatorVisibility = true;
                        // This branch runs only the first time per descriptor.
                        // renderFirstFrameRunnable sets renderedFirstFrameHash before calling
                        // onRenderReady again, so that nested call skips this block instead of
                        // recursing.
                        if (renderedFirstFrameHash == 0 || renderedFirstFrameHash != lansatorDescriptor.hashCode) {
                            renderFirstFrameRunnable();
                            imageView.post(new Runnable() {

                                @Override
                                public void run() {
                                    if (imageView != null) {
                                        setVisibilityIfDifferent(imageView, View.VISIBLE);
                                        setVisibilityIfDifferent(thumbnailView, GONE);
                                    }
                                }
                            });
                        }
                    }
                }
            } catch (NullPointerException e) {
                DLog.printErrorWithStackTrace(e);
            }
        }

        @Override
        public void onStopRender() {
            try {
                if (imageView != null) { // null checks are important because we have queued runnables.
                    // Only post when the lansator is currently shown, so the listener is not told
                    // twice.
                    if (lansatorVisibility) {
                        imageView.post(new Runnable() {

                            @Override
                            public void run() {
                                if (imageView != null) {
                                    // The flag is cleared on the UI thread together with the view
                                    // swap.
                                    lansatorVisibility = false;
                                    setVisibilityIfDifferent(imageView, View.INVISIBLE);
                                    setVisibilityIfDifferent(thumbnailView, View.VISIBLE);
                                    if (mListener != null) {
                                        mListener.onVisibilityChange(false);
                                    }
                                }
                            }
                        });
                    }
                }
            } catch (NullPointerException e) {
                DLog.printErrorWithStackTrace(e);
            }
        }
    };

    private final Object visibilityLock = new Object();
    private boolean requestedVisibility = false;
    private boolean motionHandlingStarted = false;

    public LansatorImageView(Context context, int width, int height, boolean isLayout) {
        this(context, width, height, isLayout, false);
    }

    public LansatorImageView(Context context, int width, int height, boolean isLayout, boolean fullscreen) {
        super(context);
        // Injection must happen before motionManager is used by start or stop motion handling.
        AppController.getInstance().component().inject(this);

        this.width = width;
        this.height = height;
        this.fullscreen = fullscreen;
        uniqueId = id++;

        // framelayout needs to be programatically injected in.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
        this.setLayoutParams(lp);
        // During a layout pass addViewInLayout is used and no layout is requested; otherwise views
        // are added normally and layout is requested.
        if (!isLayout) {
            this.requestLayout();
        }

        if (thumbnailView == null) {
            thumbnailView = new ImageView(context);
            thumbnailView.setClickable(true);
            thumbnailView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // ACTION_DOWN has duration 0 and is passed on. Later events at least 180 ms
                    // after the down are consumed, so a long press never reaches the click
                    // listener.
                    long duration = event.getEventTime() - event.getDownTime();
                    return duration >= MAX_CLICK_DURATION;
                }
            });

            FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(width, height);
            thumbnailView.setScaleType(ImageView.ScaleType.FIT_XY);
            if (isLayout) {
                // Index 0 keeps the thumbnail beneath the lansator view, which is added at index 1.
                this.addViewInLayout(thumbnailView, 0, lp2);
            } else {
                this.addView(thumbnailView);
                thumbnailView.setLayoutParams(lp2);
                thumbnailView.requestLayout();
            }
        }

        if (imageView == null) {
            imageView = new TweeningView(context);
            // The lansator view is only clickable in fullscreen.
            imageView.setClickable(fullscreen);
            // Renderer initialization calls back into onTweeningViewRendererInitialized, which
            // renders the first frame.
            imageView.renderer_.setObserver(this);

            FrameLayout.LayoutParams lp3 = new FrameLayout.LayoutParams(width, height);
            imageView.setLayoutParams(lp3);
            if (isLayout) {
                this.addViewInLayout(imageView, 1, lp3);
            } else {
                this.addView(imageView);
                imageView.setLayoutParams(lp3);
                imageView.requestLayout();
            }

            // actual view is always hidden by default.
            imageView.setVisibility(View.INVISIBLE);
            lansatorVisibility = false;
        }

        gestureManager = new GestureManager(context);

        gestureListener = new GestureListener() {

            @Override
            public void onSwipe(float x, float y, LansatorViewer.GestureState state) {
                if (frameHelper != null) {
                    frameHelper.renderFrameForSwipe(x, y, state);
                }
                //for children to override if they need it
                processOnSwipe();
            }

            @Override
            public void onSingleTap() {

            }

            @Override
            public void onDoubleTap() {
                //for children to override if they need it
                processOnDoubleTap();
            }

            @Override
            public void onActionDown(MotionEvent event) {
                //for children to override if they need it
                processOnActionDown();
            }

            @Override
            public void onActionUp(MotionEvent event) {
                //for children to override if they need it
                processOnActionUp();
            }
        };

        motionListener = new MotionListener() {

            @Override
            public void onMotionAvailable(MotionManager.MotionPacket packet) {
                if (frameHelper != null) {
                    frameHelper.renderFrameForMotion(packet);
                }
            }
        };
    }

    final boolean getRequestedVisibility() {
        return requestedVisibility;
    }

    /**
     * Providing a clean way to start drawing first frame
     */
    final void renderFirstFrameRunnable() {
        // This is a no-op until both the frame helper and the descriptor are set.
        if (frameHelper != null && lansatorDescriptor != null) {
            frameHelper.clearPending();
            frameHelper.forceRenderFirstFrame();

            if (lansatorDescriptor != null) {
                renderedFirstFrameHash = lansatorDescriptor.hashCode;
            }

            // The hash is set before this callback so that onRenderReady sees the current
            // descriptor as already rendered.
            if (renderListener != null) {
                renderListener.onRenderReady();
            }
            if (imageView != null) {
                // This is posted after any visibility runnables queued by onRenderReady, so it
                // runs after them on the UI thread. A nested onRenderReady only shows the lansator if
                // visibility was already requested.
                imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        setRequestedVisibility(true);
                    }
                });
            }
        }
    }

    //Intended to help coordinate draw thread with ui thread
    final void setRequestedVisibility(boolean value) {
        synchronized (visibilityLock) {
            requestedVisibility = value;
        }
    }

    /**
     * Convenience, assumes imageView or thumbnail view are not null
     * @param view
     * @param visibility
     */
    final void setVisibilityIfDifferent(View view, int visibility) {
        int oldVisibility = view.getVisibility();
        if (oldVisibility != visibility) {
            view.setVisibility(visibility);
        }
    }

    /**
     * End of frames loaded
     *
     * @return
     */
    public int getLoadedFramesEnd() {
        return (frameHelper != null) ? frameHelper.getLoadedFramesEnd() : 0;
    }

    /**
     * Start of frames loaded
     *
     * @return
     */
    public int getLoadedFramesStart() {
        return (frameHelper != null) ? frameHelper.getLoadedFramesStart() : 0;
    }

    /**
     * Initializes the view with the given descriptor on a background thread, or re-renders
     * the first frame if the same descriptor is already set.
     * @param lansatorDescriptor
     * @param fullscreen
     */
    public void initWithLansatorDescriptor(final LansatorDescriptor lansatorDescriptor, final boolean fullscreen) {
        this.fullscreen = fullscreen;

        if (lansatorDescriptor != null) {
            // For the same descriptor hash, re-render the first frame instead of reloading.
            if (this.lansatorDescriptor != null &&
                    this.lansatorDescriptor.hashCode == lansatorDescriptor.hashCode) {
                renderFirstFrameRunnable();
            } else {
                // INITIALIZING is set on the calling thread. INITIALIZED is set by the worker once
                // initWithItem returns.
                state = LansatorImageState.INITIALIZING;
                this.lansatorDescriptor = lansatorDescriptor;
                executorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        frameHelper = new LansatorFrameHelper();
                        // Listeners are attached before initWithItem so render events raised
                        // during initialization reach this view.
                        frameHelper.setRenderListener(renderListener);
                        frameHelper.setTiltListener(tiltListener);
                        if (lansatorDescriptor.isLocal) {
                            // This is a global override on the shared HardwareAbstractionLayer.
                            // release() turns it off again for local fyuses.
                            HardwareAbstractionLayer.getInstance().setOverrideUseRGBAProcessingPath(true);
                        }
                        frameHelper.initWithItem(lansatorDescriptor, imageView, fullscreen);
                        state = LansatorImageState.INITIALIZED;
                    }
                });
            }
        }
    }

    public boolean initWithLansatorDescriptorFromFeed(
            final LansatorDescriptor lansatorDescriptor, final boolean thumbSliceLoaded) {
        boolean inited = false;

        if (lansatorDescriptor != null) {
            inited = true;
            synchronized (lock) {
                // The same descriptor is already loaded. Notify the listener and return without
                // reloading.
                if (initedHash != 0 && initedHash == lansatorDescriptor.hashCode) {
                    if (mListener != null) {
                        mListener.onLansatorAlreadyLoaded();
                    }
                    return inited;
                }

                synchronized (lock) {
                    if (loadingHash != 0 && lansatorDescriptor.hashCode == loadingHash) {
                        return inited;
                    }
                }

                if (task != null) {
                    // Only one feed load runs per view. A pending load for another descriptor is
                    // cancelled with interrupt.
                    task.cancel(true);
                }

                final int hash = lansatorDescriptor.hashCode;
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        // The load is recorded as inited when the task starts, so later calls for
                        // this hash report already loaded even while frames are still loading.
                        synchronized (lock) {
                            if (loadingHash != hash) {
                                return;
                            }
                            initedHash = loadingHash;
                        }
                        System.currentTimeMillis();
                        // Hide the lansator and stop rendering while the frame helper is being
                        // replaced.
                        setImageViewVisibility(false);

                        LansatorFrameHelper helper = new LansatorFrameHelper();
                        helper.setTiltListener(tiltListener);
                        helper.initWithItem(lansatorDescriptor, imageView, false);
                        synchronized (lock) {
                            if (loadingHash != hash) {
                                return;
                            }
                            setFrameHelper(helper);

                            // Display and motion or swipe handling start only if frames are already
                            // loaded. Otherwise the view stays hidden.
                            if (helper.areFramesLoaded()) {
                                if (thumbSliceLoaded) {
                                    markThumbSliceProcessed();
                                }
                                setImageViewVisibility(true);
                                helper.forceRenderCurrentFrame();
                                startMotionHandling();
                                startSwipeHandling();
                            }
                            // Cleared whether or not the frames loaded.
                            loadingHash = 0;
                        }
                    }
                };
                // This is set under lock before submitting. A concurrent call for the same hash
                // then returns early instead of starting a second load.
                loadingHash = lansatorDescriptor.hashCode;
                this.lansatorDescriptor = lansatorDescriptor;
                task = executorService.submit(r);
            }
        }
        // True for any non-null descriptor, including when nothing new was loaded. False only for
        // null.
        return inited;
    }

    /**
     * Gets the current visibility state of the lansator. This is distinct from any child
     * views of the lansator view, like thumbnails & buttons, etc. It is only the visibility
     * value of the local tweening view.
     *
     * @return
     */
    public boolean isLansatorVisible() {
        return lansatorVisibility;
    }

    /**
     * Specifically used for the loading progress ring.
     *
     * @param progress
     * @param total
     */
    public void markProgress(int progress, int total) {
        if (frameHelper != null) {
            frameHelper.markProgress(progress, total);
        }
    }

    /**
     * Signal the completion & valid loading of the lansator slice.
     *
     * @param i
     */
    public void markSliceProcessed(int i) {
        if (frameHelper != null)
            frameHelper.markSliceProcessed(i);
    }

    /**
     * Signal that the thumb slice is available.
     */
    public void markThumbSliceProcessed() {
        if (frameHelper != null)
            frameHelper.markThumbSliceProcessed();
    }

    /**
     * Lays out the children within the stored width and height.
     *
     * @param changed
     * @param left
     * @param top
     * @param right
     * @param bottom
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Children are always laid out at (0,0) to (width,height) from the stored size, ignoring
        // the bounds passed in.
        int withT0 = 0;
        int heightT0 = 0;
        int widthT = width;
        int heightT = height;
        super.onLayout(changed, withT0, heightT0, widthT, heightT);

        if (changed) {
            if (thumbnailView != null) {
                // If the thumbnail still has zero height after layout, the stored size is
                // reapplied and a layout requested.
                if (thumbnailView.getHeight() == 0) {
                    setDimensions(width, height, false);
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = MeasureSpec.getSize(heightMeasureSpec);
        int maximum = 0;
        if (size < maximum) {
            int widthT = width;
            int heightT = height;
            super.onMeasure(widthT, heightT);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        // On a zero height, reapply the stored size without requesting layout during this pass. A
        // new layout is requested on a later loop iteration through a Handler on the current
        // thread.
        if (height == 0) {
            setDimensions(this.width, this.height, true);
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    }

    @Override
    public void onTweeningViewRendererInitialized() {
        // Renderer initialization before any frame helper exists does nothing.
        if (frameHelper != null) {
            renderFirstFrameRunnable();
        }
    }

    /**
     * Children should implement this hook.
     */
    protected void processOnSwipe() {

    }

    /**
     * Children should implement this hook.
     */
    protected void processOnActionDown() {

    }

    /**
     * Children should implement this hook.
     */
    protected void processOnDoubleTap() {

    }

    /**
     * Children should implement this hook.
     */
    protected void processOnActionUp() {

    }

    /**
     * Registers the tilt listener to receive pitch and yaw callbacks.
     *
     * @param tiltListener
     */
    public void registerTiltListener(TiltListener tiltListener) {
        // The listener is stored so helpers created later receive it too.
        this.tiltListener = tiltListener;
        if (frameHelper != null) {
            frameHelper.setTiltListener(tiltListener);
        }
    }

    /**
     * Stops the swipe and motion handling and releases the lansator image views within.
     */
    public void release() {
        // This undoes the global RGBA override set when a local lansator was initialized.
        if (lansatorDescriptor != null && lansatorDescriptor.isLocal) {
            HardwareAbstractionLayer.getInstance().setOverrideUseRGBAProcessingPath(false);
        }
        synchronized (lock) {
            if (task != null) {
                task.cancel(true);
            }
            loadingHash = 0;
        }
        stopSwipeHandling();
        stopMotionHandling();
        // After this, null-guarded methods and queued runnables become no-ops.
        thumbnailView = null;
        imageView = null;
        frameHelper = null;
        lansatorDescriptor = null;
    }

    //Saved to avoid updating same blob
    private transient Bitmap thumbnailSavedReference;

    /**
     * Sets the thumbnail image with another bitmap.
     *
     * @param blob
     * @return true if the thumbnail image is set. False if the blob is null or the same as the saved one.
     */
    public boolean setBlobThumbnailImage(Bitmap blob) {
        boolean isSet = false;
        // The same bitmap instance is skipped and false is returned. If thumbnailView is null, the
        // bitmap is passed on anyway.
        if (thumbnailView != null && blob == thumbnailSavedReference) {
            return isSet;
        }
        return setThumbnailImage(blob);
    }

    /**
     * Helper method which sets the click listener for the child views.
     *
     * @param listener
     */
    public void setClickListener(OnClickListener listener) {
        if (thumbnailView != null) {
            thumbnailView.setOnClickListener(listener);
        }
    }

    public void setDimensions(int width, int height, boolean isLayout) {
        this.width = width;
        this.height = height;

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
        setLayoutParams(lp);
        // One LayoutParams instance is shared by this view and both children. Both children must
        // be non-null, so this cannot be called after release().
        thumbnailView.setLayoutParams(lp);
        imageView.setLayoutParams(lp);
        if (!isLayout) {
            requestLayout();
        }
    }

    public void setFrameHelper(LansatorFrameHelper helper) {
        frameHelper = helper;
        // helper must be non-null.
        frameHelper.setRenderListener(renderListener);
        frameHelper.setTiltListener(tiltListener);
    }

    /**
     * Requests the visibility of the lansator view.
     *
     * @param isVisible
     * @return
     */
    public boolean setImageViewVisibility(boolean isVisible) {
        return setImageViewVisibility(isVisible, null);
    }

    public boolean setImageViewVisibility(boolean imageViewVisible, Bitmap blob) {
        boolean isSet = false;
        if (lansatorDescriptor != null) {
            // Showing only records the request. The actual swap happens in onRenderReady on the UI
            // thread.
            if (imageViewVisible) {
                //This will happen on ui thread to avoid inconsistencies for flicking/moving views
                setRequestedVisibility(true);
            } else {
                // Hiding clears the request, stops rendering, and marks the helper not ready, in
                // that order.
                setRequestedVisibility(false);
                if (renderListener != null) {
                    renderListener.onStopRender();
                }
                if (frameHelper != null) {
                    frameHelper.setRenderReady(false);
                }
            }
            // True only when a descriptor is set.
            isSet = true;
        }
        return isSet;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Sets the mini thumbnail image with a bitmap, scaling it differently than a
     * full size thumbnail. The bitmap must not be null.
     *
     * @param blob
     */
    public boolean setMiniThumbnailImage(Bitmap blob) {
        boolean isSet = false;

        if (thumbnailView != null) {
            // The view has no size yet, so the stored dimensions are applied first.
            if (getHeight() == 0) {
                setDimensions(width, height, false);
            }
            // blob is dereferenced here, so a null bitmap throws when thumbnailView is set.
            float imageWidth = blob.getWidth();
            float imageHeight = blob.getHeight();
            float screenWidth = width;
            float screenHeight = height;
            Matrix matrix = new Matrix();
            float scale;
            boolean isPortrait = false;
            // On a landscape screen, the longer image side is fitted to the screen width. For
            // 800x400 and a 200x200 image, scale is 4 and the 800x800 result is shifted up by 200
            // to center it vertically.
            if (screenWidth > screenHeight) {
                scale = screenWidth / Math.max(imageWidth, imageHeight);
            } else {
                // On a portrait screen, the shorter side is fitted to the width. A landscape image
                // is rotated 90 degrees and shifted right by screenWidth. For 400x800 and a
                // 200x100 image, scale is 4, rotation puts x in -400..0, and the shift brings it
                // to 0..400.
                scale = screenWidth / Math.min(imageWidth, imageHeight);
                isPortrait = imageWidth > imageHeight;
            }
            matrix.setScale(scale, scale);
            if (isPortrait) {
                matrix.postRotate(90);
                matrix.postTranslate(screenWidth, 0);
            } else {
                matrix.postTranslate(0, -(scale * imageHeight - screenHeight) / 2);
            }

            thumbnailView.setScaleType(ImageView.ScaleType.MATRIX);
            thumbnailView.setImageMatrix(matrix);
        }

        isSet = setThumbnailImage(blob);
        return isSet;
    }

    /**
     * Sets the thumbnail image with a bitmap.
     *
     * @param blob
     * @return true if the bitmap is not null
     */
    public boolean setThumbnailImage(Bitmap blob) {
        boolean isSet = false;

        if (blob != null) {
            isSet = true;
            if (thumbnailView != null) {
                // The bitmap is set only once per descriptor hash. Later calls for the same
                // descriptor return true but keep the first image. Without a descriptor it is
                // always set.
                if (lansatorDescriptor == null ||
                        lastThumbSetIdHash == 0 || //first time per instance
                        lansatorDescriptor.hashCode != lastThumbSetIdHash) { //new descriptor?
                    thumbnailView.setImageBitmap(blob);
                    //Keep a reference
                    thumbnailSavedReference = blob;
                    lastThumbSetIdHash = (lansatorDescriptor != null) ? lansatorDescriptor.hashCode : 0;
                }
            }
        }
        return isSet;
    }

    /**
     * Sets the thumbnail image with a drawable instead of a bitmap.
     *
     * @param thumbnail
     */
    public boolean setThumbnailImage(Drawable thumbnail) {
        // Unlike the bitmap version, this ignores the descriptor hash and the saved reference.
        boolean thumbSet = true;
        if (thumbnail == null) {
            thumbSet = false;
        } else {
            if (thumbnailView != null) {
                thumbnailView.setImageDrawable(thumbnail);
            }
        }
        return thumbSet;
    }

    /**
     * Sets the visibility of the thumbnail.
     *
     * @param visible
     * @return
     */
    public boolean setThumbnailVisibility(boolean visible) {
        boolean ok = true;

        if (thumbnailView != null) {
            // Hiding uses GONE, not INVISIBLE.
            setVisibilityIfDifferent(thumbnailView, visible ? View.VISIBLE : View.GONE);

            // hack to have the tween view re-rendered when loading only the thumb
            if (!visible && frameHelper != null) {
                renderFirstFrameRunnable();
            }
        }

        return ok;
    }

    /**
     * Starts the motion manager for the frame view, registering the internal motion listener
     * with the manager to start receiving callbacks.
     * @return true if motion handling has not been started, false otherwise.
     */
    public boolean startMotionHandling() {
        boolean started = false;
        // Idempotent. Only the call that actually starts motion handling returns true.
        if (!motionHandlingStarted) {
            motionManager.start(this.motionListener);
            motionHandlingStarted = true;
            started = true;
        }
        return started;
    }

    public boolean startSwipeHandling() {
        boolean began = false;
        if (imageView != null) {
            gestureManager.start(imageView, gestureListener); // autostarts.
            began = true;
        }
        return began;
    }

    /**
     * Stops the motion manager from querying for sensor changes. This should be called
     * when you do not need motion anymore.
     * @return always false
     */
    public boolean stopMotionHandling() {
        // stop is called even if motion handling was never started.
        motionManager.stop(motionListener);
        motionHandlingStarted = false;
        return motionHandlingStarted;
    }

    public boolean stopSwipeHandling() {
        if (gestureManager != null) {
            gestureManager.stop();
        }
        return true;
    }
}
