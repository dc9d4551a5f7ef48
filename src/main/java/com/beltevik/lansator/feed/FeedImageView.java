/*
 * Hosts a LansatorImageView inside a FrameLayout feed cell, creating it lazily once layout gives a
 * nonzero size and tearing it down on detach. The descriptor set through setItem is queued with
 * FeedDecider on a background thread. The result is applied back on the UI thread only if the same
 * descriptor is still current. EventBus subscriptions, registered when the inner view is created,
 * drive a two-phase progress percent from download and processing events, and they pause or
 * re-init the view on fragment status and fullscreen transitions. The feed reports its scroll
 * position through touchingTheListView, which pauses cells leaving the visible window and raises
 * the priority of cells entering it; clicking a shown lansator opens FeedFullScreenActivity.
 */
package com.beltevik.lansator.feed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import androidx.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.CountlyEvents;
import com.beltevik.lansator.DLog;
import com.beltevik.lansator.DownloadProcessAgent;
import com.beltevik.lansator.DpaWorkItem;
import com.beltevik.lansator.DpaWorkItem.ItemState;
import com.beltevik.lansator.DpaWorkItem.Resolution;
import com.beltevik.lansator.FeedDecider;
import com.beltevik.lansator.FeedFragment;
import com.beltevik.lansator.LansatorDescriptor;
import com.beltevik.lansator.LansatorViewer;
import com.beltevik.lansator.GalleryItem;
import com.beltevik.lansator.R;
import com.beltevik.lansator.TabActivity;
import com.beltevik.lansator.Viewer.LansatorImageView;
import com.beltevik.lansator.Viewer.TiltListener;
import com.beltevik.lansator.events.EventDownloadSliceProgress;
import com.beltevik.lansator.events.EventLansatorRemoved;
import com.beltevik.lansator.events.EventMovingToFullscreen;
import com.beltevik.lansator.events.EventProcessSliceProgress;
import com.beltevik.lansator.events.EventProcessingComplete;
import com.beltevik.lansator.events.FragmentStatusEvent;
import com.beltevik.lansator.helpers.ViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * State is split between item, the descriptor last assigned, and initedLansator, the one the inner
 * view has confirmed. Most methods compare the two by reference to decide whether to queue, resume
 * or wait. Event handlers are delivered on the main thread, while the queueing and high-resolution
 * requests run on new worker threads.
 */
public class FeedImageView extends FrameLayout {
    private static final String TAG = FeedImageView.class.getSimpleName();
    private static final boolean VERBOSE = false;
    private static final boolean VERBOSE_TIME = false;
    /**
     * Descriptor assigned by setItem; while it is null, init and the progress handlers do nothing.
     */
    LansatorDescriptor item = null;
    /**
     * Set only from the inner view's listener once it shows or already holds item. Cleared by
     * destroyLansatorImageView and EventLansatorRemoved so the next initLansator queues again.
     */
    LansatorDescriptor initedLansator;
    LansatorImageView lansatorImageView;
    /**
     * Kept so that a view built later by createLansatorImageView gets the listener that
     * registerTiltListener stored earlier.
     */
    private TiltListener tiltListener;
    /**
     * Assigned in onLayout from the context cast to TabActivity. It stays null until the first
     * layout with positive height, and until then startFeedFullScreenActivity does nothing.
     */
    private TabActivity weakActivity;
    private GalleryItem galleryItem = null;
    private LansatorViewer mLansatorViewer = new LansatorViewer();
    /**
     * Prevents registering twice with the event bus; reset in onDetachedFromWindow after
     * unregistering.
     */
    private boolean wereEventsRegistered = false;

    public FeedImageView(Context context) {
        this(context, null);
    }

    public FeedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FeedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private boolean createLansatorImageView() {
        return createLansatorImageView(false);
    }

    /**
     * Returns true when an inner view exists or was built now, and false when there is no size yet
     * or the constructor threw. A cached height and weight win over getHeight and getWidth, so a
     * size recorded by onLayout is reused. With checkHeight true the child goes in through
     * addViewInLayout, which requests no new layout pass, so it can run inside onLayout; otherwise
     * addView is used and the thumbnail is applied at once.
     */
    private boolean createLansatorImageView(boolean checkHeight) {
        if (lansatorImageView == null) {
            if (height == 0) {
                if (getHeight() == 0) {
                    return false;
                }

                height = getHeight();
                weight = getWidth();
            }

            try {
                lansatorImageView = new LansatorImageView(getContext(), weight, height, checkHeight);

            } catch (RuntimeException re) {
                // A failed constructor leaves the field null so a later call can retry.
                lansatorImageView = null;
                return false;
            }

            if (checkHeight) {
                addViewInLayout(lansatorImageView, 0, getLayoutParams());
            } else {
                // Exceptions from adding the view or setting the thumbnail are ignored; the view
                // stays assigned and setup continues.
                try {
                    addView(lansatorImageView);
                    loadImageIfNecessary(true);
                } catch (Exception e) {
                }
            }

            // Ties the inner view's shown state to this cell. Shown means the spinner is hidden,
            // item is recorded as initialised and clicks are enabled; hidden means the spinner is
            // shown and clicks are removed.
            lansatorImageView.setListener(new LansatorImageView.Listener() {
                @Override
                public void onVisibilityChange(boolean state) {
                    doSpinnerVisibility(state);
                    if (state) {
                        initedLansator = item;
                        setClick();
                    } else {
                        try {
                            unSetClick();
                        } catch (RuntimeException re) {

                        }
                    }
                }

                @Override
                public void onLansatorAlreadyLoaded() {
                    // Already-loaded content skips the queue: the item is marked initialised and
                    // resumed directly.
                    initedLansator = item;
                    resumeLansatorImageView();

                }

            });

            // Tilt and event-bus registration happen only when the view is first built, so no
            // progress events arrive before that.
            lansatorImageView.registerTiltListener(tiltListener);
            registerEvents();

            return true;
        } else {
            return true;
        }
    }

    private boolean doSpinnerVisibility() {
        View progressView = getInnerProgressBar();
        // Without a progress view in the parent it reports not loading, which lets doClick go
        // ahead.
        if (progressView == null)
            return false;
        // Returns true while loading (no view, or lansator not shown). doClick uses it to block
        // fullscreen and the progress handlers use it to decide whether to show the percent.
        boolean loading = lansatorImageView == null || !lansatorImageView.isLansatorVisible();

        if (progressView.getVisibility() != View.VISIBLE && loading) {
            progressView.setVisibility(View.VISIBLE);
        } else if (progressView.getVisibility() != View.INVISIBLE && !loading) {
            progressView.setVisibility(View.INVISIBLE);
        }
        return loading;
    }

    /**
     * Driven by the listener's reported state rather than by querying the view: loaded hides the
     * spinner and not loaded shows it. Returns false only when no progress view exists or when the
     * spinner was just hidden. Every other case, including no change, returns true.
     */
    final boolean doSpinnerVisibility(boolean loaded) {
        View progressView = getInnerProgressBar();
        if (progressView == null) {
            return false;
        }
        boolean ret = false;
        if (progressView.getVisibility() != View.VISIBLE && !loaded) {
            progressView.setVisibility(View.VISIBLE);
            ret = true;
        } else if (progressView.getVisibility() != View.INVISIBLE && loaded) {
            progressView.setVisibility(View.INVISIBLE);
        } else {
            ret = true;
        }
        return ret;
    }

    /**
     * Asks FeedDecider for the current item at HIGH resolution on a new thread, so the UI thread
     * is not blocked while the fullscreen activity starts. The item field is read when the thread
     * runs, not when it is created.
     */
    private void getHiResLansatorForFullScreen() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                FeedDecider.getInstance().goToFullscreenWithItem(item, Resolution.HIGH);
            }
        };

        thread.start();
    }

    private String getParentFragmentTag() {
        return parentFragment == null ? null : parentFragment.getTag();
    }

    private void initLansator(boolean preferThumbnail) {
        initLansator(preferThumbnail, null);
    }

    /**
     * Runs only with an item, outside fullscreen, and with the parent fragment neither paused nor
     * in background. When item differs from initedLansator it is queued on a worker thread, unless
     * a work item is given. The queue receives mFirstVisibleItem + mVisibleItemCount -
     * positionInFeed; for example, first 4, count 3 and position 5 give 2.
     */
    private void initLansator(final boolean preferThumbnail, final DpaWorkItem inWorkItem) {
        if (item != null && !AppController.getFullscreenActivity() && (!isParentFragmentPaused() && !isParentFragmentInBackground())) {
            if (createLansatorImageView()) {
                // Reference comparison. initedLansator is set only by the view listener, so a
                // descriptor is queued until the view reports it shown or already loaded.
                if (item != initedLansator) {
                    // Captured so the UI-thread callback can tell whether setItem replaced the
                    // field while the queue call ran.
                    final LansatorDescriptor descriptor = item;
                    Thread thread = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            // This local item is the work item, and it shadows the field of the
                            // same name inside both nested runnables.
                            final DpaWorkItem item = (inWorkItem == null ? FeedDecider.getInstance().queueLansatorDescriptor(descriptor, parentFragment, mFirstVisibleItem + mVisibleItemCount - positionInFeed) : inWorkItem);
                            ((Activity) getContext()).runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // Drops a stale result when the cell was rebound to another
                                    // descriptor in the meantime.
                                    if (descriptor != FeedImageView.this.item) {
                                        return;
                                    }

                                    // Not yet processing: stay paused. Progress events and
                                    // EventProcessingComplete call initLansator again later with the
                                    // work item.
                                    if (item.highestSliceState().getLevel() < ItemState.PROCESSING.getLevel()) {
                                        pauseLansatorImageView();
                                    } else {
                                        if (lansatorImageView != null) {
                                            lansatorImageView.initWithLansatorDescriptorFromFeed(descriptor, preferThumbnail);
                                            resumeLansatorImageView();
                                        }
                                    }
                                }
                            });
                        }
                    });

                    thread.start();
                } else {
                    // The descriptor is already initialised, so it is re-inited at once without
                    // queueing, for example after a pause.
                    if (lansatorImageView != null) {
                        lansatorImageView.initWithLansatorDescriptorFromFeed(item, preferThumbnail);
                        resumeLansatorImageView();
                    }
                }
            } else {
                // No size yet, so the view can't be built. The flag makes the next onLayout retry
                // initLansator.
                receivedCompleteBeforeLayout = true;
            }
        }
    }

    /**
     * Inits without preferring the thumbnail, reusing the work item the caller already holds; a
     * null work item falls back to queueing.
     */
    private void initLansatorSimpleStreaming(final DpaWorkItem inWorkItem) {
        initLansator(false, inWorkItem);
    }

    /**
     * Without a parent fragment the cell counts as in background, so initLansator does nothing
     * until setParentFragment is called.
     */
    private boolean isParentFragmentInBackground() {
        return parentFragment == null ? true : parentFragment.isInBackground();
    }

    private boolean isParentFragmentPaused() {
        return parentFragment == null ? false : parentFragment.isPaused();
    }

    /**
     * Called from createLansatorImageView, so registration waits until the inner view exists.
     */
    private void registerEvents() {
        if (!wereEventsRegistered) {
            wereEventsRegistered = true;
            AppController.eventBus.register(this);
        }
    }

    /**
     * Publishes item through AppController.fullScreenLansatorDescriptor and the intent extras,
     * adds the gallery item when present, and starts the activity for a result from the parent
     * activity. It then requests the high-resolution version on a worker thread and records the
     * segue with CountlyEvents.
     */
    private void startFeedFullScreenActivity() {
        if (getParentActivity() != null) {

            AppController.fullScreenLansatorDescriptor = item;
            Intent intent = new Intent(getContext(), FeedFullScreenActivity.class);

            intent.putExtra("SEGUE_FULL_FEED_SCREEN", item);
            intent.putExtra("FULL_FEED_LAUNCHER", getParentFragment()
                    .getArguments());
            if (galleryItem != null) {
                intent.putExtra("FULL_FEED_GALLERY_ITEM", galleryItem);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            getParentActivity().startActivityForResult(intent,
                    23978);

            getHiResLansatorForFullScreen();

            CountlyEvents.registerFeedFullScreenSegue();
        }
    }

    /**
     * Adds no children, so the views inside this cell are not reported to accessibility services.
     */
    @Override
    public void addChildrenForAccessibility(ArrayList<View> outChildren) {

    }

    /**
     * Clears initedLansator first so the next initLansator queues again, then releases and removes
     * the inner view. The null field lets createLansatorImageView build a fresh one.
     */
    public void destroyLansatorImageView() {
        initedLansator = null;
        pauseLansatorImageView();
        if (lansatorImageView != null) {
            lansatorImageView.release();
            removeView(lansatorImageView);
            lansatorImageView = null;
        }

    }

    public void doClick() {
        // Fullscreen opens only once the spinner is hidden, i.e. the lansator is shown.
        if (!AppController.getFullscreenActivity() && !doSpinnerVisibility()) {
            startFeedFullScreenActivity();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
    }

    public LansatorViewer getLansatorViewer() {
        return mLansatorViewer;
    }

    public GalleryItem getGalleryItem() {
        return galleryItem;
    }

    /**
     * Looks up the spinner among the parent's children, trying the grid id before the display id,
     * and returns null when neither exists. The parent must be a ViewGroup.
     */
    public View getInnerProgressBar() {
        View v = ViewHolder.get((ViewGroup) this.getParent(),
                R.id.gridview_progress_bar);
        if (v == null) {
            v = ViewHolder.get((ViewGroup) this.getParent(),
                    R.id.DisplayProgressBar);
        }
        return v;
    }

    /**
     * Uses the same two-id lookup for the percent text that the progress handlers fill in.
     */
    public TextView getInnerProgressPercent() {
        View v = ViewHolder.get((ViewGroup) this.getParent(),
                R.id.gridview_progress_percent);
        if (v == null) {
            v = ViewHolder.get((ViewGroup) this.getParent(),
                    R.id.DisplayProgressPercent);
        }
        return (TextView) v;
    }

    public LansatorDescriptor getItem() {
        return item;
    }

    @Override
    public void getLocationOnScreen(int[] location) {
        super.getLocationOnScreen(location);
    }

    public Activity getParentActivity() {
        return weakActivity;
    }

    public FeedFragment getParentFragment() {
        return parentFragment;
    }

    /**
     * Description text taken from the parent, falling back to the bottom layout id; either result
     * is cast to TextView.
     */
    public TextView getTextView() {
        View v = ViewHolder.get((ViewGroup) this.getParent(), R.id.text_description);
        if (v == null) {
            v = ViewHolder.get((ViewGroup) this.getParent(), R.id.grid_bottom_layout);
        }
        return (TextView) v;
    }

    /**
     * Screen y of the view's top-left corner, taken from the second slot filled by
     * getLocationOnScreen.
     */
    public int getYLocationOnScreen() {
        int[] r = new int[2];
        this.getLocationOnScreen(r);
        return r[1];
    }


    public boolean isFinishedLoading() {
        return true;
    }

    /**
     * A half-open window from the last touchingTheListView call: first 4 and count 3 cover
     * positions 4, 5 and 6. With the defaults (first 0, count 3, position -1) the check is false.
     */
    public boolean isLansatorInTheVisibleArea() {
        return (positionInFeed >= mFirstVisibleItem)
                && (positionInFeed < mFirstVisibleItem + mVisibleItemCount);
    }

    /**
     * Applies the thumbnail only when the inner view, item, thumb and its bitmap all exist;
     * otherwise it does nothing.
     */
    public void loadImageIfNecessary(boolean force) {

        if (lansatorImageView != null && item != null && item.thumb != null
                && item.thumb.bitmap != null) {
            lansatorImageView.setBlobThumbnailImage(item.thumb.bitmap);

            return;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Tears down the inner view, unregisters from the bus and resets the flag, so a reattached
     * cell registers again once createLansatorImageView rebuilds its view. The touch listener is
     * cleared too.
     */
    @Override
    protected void onDetachedFromWindow() {
        destroyLansatorImageView();
        AppController.eventBus.unregister(this);
        wereEventsRegistered = false;
        setOnTouchListener(null);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Runtime errors from super's draw are swallowed so they do not propagate out of the draw
        // pass.
        try {
            super.onDraw(canvas);

        } catch (RuntimeException re) {

        }
    }

    /**
     * When a fullscreen transition starts, the image stays visible while swipe and motion handling
     * stop; otherwise the image is hidden as well.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventMovingToFullscreen event) {
        if (event.start) {
            pauseLansatorImageViewWithVisibility();
        } else {
            pauseLansatorImageView();
        }
    }

    /**
     * Acts only on events whose tag matches the parent fragment's tag. Statuses 1, 2 and 7 re-init
     * preferring the thumbnail; 3 to 6 and 8 pause; any other value is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(FragmentStatusEvent event) {
        if (event != null && event.currentTag != null && event.currentTag
                .equals(getParentFragmentTag())) {
            switch (event.currentStatus) {
                case 1:
                case 2:
                case 7:
                    initLansator(true);
                    break;
                case 3:
                case 4:
                case 5:
                case 6:
                case 8:
                    pauseLansatorImageView();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Last progress value seen. The download handler stores byte counts and the processing handler
     * stores frame indices in it, so both share one dedupe slot.
     */
    long savedPercent = 0;

    // Downloading fills the first half of the progress percentage.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventDownloadSliceProgress event) {
        if (item != null) {
            // savedPercent skips repeated byte counts for the same lansator.
            if (event.dpaWorkItem.lansator.hashCode == item.hashCode
                    && savedPercent != event.bytes) {
                savedPercent = event.bytes;
                TextView percentView = getInnerProgressPercent();
                if (percentView != null) {
                    if (event.sliceIndex < item.slices.size()) {
                        long percent = 0;
                        // The slice length follows the resolution of the download. With 2000 bytes
                        // expected and 500 received, 50 * 500 / 2000 gives 12, shown as 12%.
                        long contentLength = event.isLowResolution ? item.slices.get(event.sliceIndex)
                                .lowResolutionLength : item.slices.get(event.sliceIndex)
                                .highResolutionLength;
                        if (contentLength > 0) {
                            percent = 50 * event.bytes / contentLength;

                            // The percent is shown only while the spinner reports loading.
                            if (doSpinnerVisibility()) {
                                percentView.setText(String.format("%d%%", percent));
                                percentView.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        DLog.e(TAG, "item.slices.size() < event.sliceIndex " + event);
                    }
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventLansatorRemoved event) {
        // When the current lansator is removed, initedLansator is cleared so the next init queues
        // again, the spinner is synced and the view is paused.
        if (item != null) {
            if (event.hashCode() == item.hashCode) {
                initedLansator = null;
                doSpinnerVisibility();
                pauseLansatorImageView();
            }
        }
    }

    // Processing fills the second half of the progress percentage.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventProcessSliceProgress event) {
        if (item != null) {
            if (event.dpaWorkItem.lansator.hashCode == item.hashCode) {
                if (savedPercent != event.frameIndex) {
                    savedPercent = event.frameIndex;
                    TextView percentView = getInnerProgressPercent();
                    if (percentView != null) {

                        long percent = 0;

                        // Streaming init is attempted on each new frame. initLansator decides whether
                        // the view is ready.
                        initLansatorSimpleStreaming(event.dpaWorkItem);

                        // Counts the frames in this slice. For example, start 10 and end 30 give
                        // 20, and frame 20 then yields 50 + 10 * 50 / 20 = 75.
                        int length = item.getMagic().getSliceEndFrame(
                                event.sliceIndex)
                                - item.getMagic().getSliceStartFrame(event.sliceIndex);
                        // A zero-length slice would divide by zero, so no percent is shown for it.
                        if (length != 0) {
                            percent = 50 + (event.frameIndex - (item.getMagic()
                                    .getSliceStartFrame(event.sliceIndex)))
                                    * 50 / length;

                            if (doSpinnerVisibility()) {
                                percentView.setText(String
                                        .format("%d%%", percent));
                                percentView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventProcessingComplete event) {
        // Ignored in fullscreen. For the current lansator it builds the view if it can and inits
        // with the finished work item; without a size, the flag defers init to onLayout.
        if (item != null && !AppController.getFullscreenActivity()) {
            if (event.dpaWorkItem.lansator.hashCode == item.hashCode) {
                if (createLansatorImageView()) {
                    doSpinnerVisibility();
                    initLansator(true, event.dpaWorkItem);
                } else {
                    receivedCompleteBeforeLayout = true;
                }
            }
        }
    }

    /**
     * Size cached from the first layout with positive height; weight holds the width.
     */
    int height = 0;
    int weight = 0;
    /**
     * One listener instance, shared by this view and the inner view through setClick.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            doClick();
        }
    };

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        if (!this.isInEditMode()) {
            // Acts only once the view has a positive height and either the height or the layout
            // changed. The context must be a TabActivity.
            if (bottom - top > 0 && (height != bottom - top || changed)) {
                weakActivity = (TabActivity) getContext();
                height = bottom - top;
                weight = right - left;

                // With checkHeight true the child is added through addViewInLayout, because a
                // layout pass is already running.
                createLansatorImageView(true);
                if (changed && lansatorImageView != null) {
                    lansatorImageView.layout(0, 0, right - left, bottom - top);
                }
                // Retries init when a completion arrived before a size existed, or when the
                // assigned item is not yet initialised.
                if (receivedCompleteBeforeLayout || item != initedLansator) {
                    receivedCompleteBeforeLayout = false;
                    initLansator(true);
                }
                loadImageIfNecessary(true);
            }
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Visible window reported by the list through touchingTheListView; it counts 3 items until the
     * first call.
     */
    int mFirstVisibleItem = 0;
    int mVisibleItemCount = 3;
    private boolean mIsInTheVisibleArea = false;
    /**
     * position of item in the feed starting at 0
     */
    int positionInFeed = -1;
    /**
     * Set by setParentFragment. Its tag filters FragmentStatusEvent, and its paused and background
     * states gate initLansator.
     */
    FeedFragment parentFragment = null;
    private boolean square = false;

    /**
     * With square set, the height is forced to the measured width.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (square) {
            setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
        }
    }

    @Override
    public void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }


    /**
     * Hides the inner image and stops swipe and motion handling, but keeps the view itself.
     */
    public void pauseLansatorImageView() {
        if (lansatorImageView != null) {
            lansatorImageView.setImageViewVisibility(false);
            lansatorImageView.stopSwipeHandling();
            lansatorImageView.stopMotionHandling();
        }

    }

    /**
     * Stops input handling but leaves the image shown, then syncs the spinner.
     */
    public void pauseLansatorImageViewWithVisibility() {

        if (lansatorImageView != null) {
            lansatorImageView.stopSwipeHandling();
            lansatorImageView.stopMotionHandling();
        }

        doSpinnerVisibility();

    }

    /**
     * Pauses and requests layout so onLayout runs again; it re-inits only if its size or
     * layout-changed check passes.
     */
    public void prepareViewer() {
        pauseLansatorImageView();
        requestLayout();
    }

    /**
     * Stored for a view built later, and applied at once to an existing one.
     */
    public void registerTiltListener(TiltListener tiltListener) {
        this.tiltListener = tiltListener;
        if (lansatorImageView != null) {
            lansatorImageView.registerTiltListener(tiltListener);
        }
    }

    /**
     * Acts only for a cell inside the visible window and outside fullscreen: it shows the image if
     * hidden and restarts motion and swipe handling. The final spinner sync runs in every case.
     */
    public void resumeLansatorImageView() {
        if (lansatorImageView != null && !AppController.getFullscreenActivity()) {
            if (isLansatorInTheVisibleArea()) {
                if (!lansatorImageView.isLansatorVisible()) {

                    if (lansatorImageView != null) {
                        lansatorImageView.setImageViewVisibility(true);
                    }
                    doSpinnerVisibility();
                }
                lansatorImageView.startMotionHandling();
                lansatorImageView.startSwipeHandling();
            }
        }
        doSpinnerVisibility();

    }

    public void setClick() {
        setOnClickListener(clickListener);

        if (lansatorImageView != null) {
            lansatorImageView.setClickListener(clickListener);
        }
    }

    public void setGalleryItem(GalleryItem galleryItem) {
        this.galleryItem = galleryItem;
    }

    private boolean receivedCompleteBeforeLayout = false;

    /**
     * Assigns the descriptor, applies its thumbnail and starts init preferring the thumbnail. With
     * clearFullScreenProcess set, the percent text is hidden.
     */
    public void setItem(LansatorDescriptor item, boolean clearFullScreenProcess) {
        if (this.item != null
                && item != null
                && (item == this.item)) {
        }
        this.item = item;
        loadImageIfNecessary(false);
        initLansator(true);
        if (clearFullScreenProcess) {
            View v = getInnerProgressPercent();
            if (v != null) {
                v.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Compares by lansator id only and does not assign item. A different or missing item pauses
     * the viewer and requests layout.
     */
    public void setItem(FeedItem i) {

        if (item == null
                || i == null
                || !item.lansatorId.equals(i.getId())) {

            prepareViewer();
        }
        loadImageIfNecessary(false);
    }

    public void setParentFragment(FeedFragment parentFragment) {
        this.parentFragment = parentFragment;
    }

    public void setPositionInFeed(int position) {
        positionInFeed = position;
    }

    public void setSquare(boolean square) {
        this.square = square;
    }

    /**
     * Stores the visible window and reacts to the cell's visibility transition. Leaving, or
     * staying outside, pauses the view and returns false; staying visible returns false without
     * further work. On entering, the first work item for the lansator id is looked up. If it has
     * not reached PROCESSING, its priority is raised and true is returned, which is the only true
     * result.
     */
    public boolean touchingTheListView(int firstVisibleItem,
                                       int visibleItemCount) {
        mFirstVisibleItem = firstVisibleItem;
        mVisibleItemCount = visibleItemCount;

        boolean wasVisible = mIsInTheVisibleArea;
        mIsInTheVisibleArea = isLansatorInTheVisibleArea();
        if (mIsInTheVisibleArea == false) {

            pauseLansatorImageView();
        } else if (wasVisible == mIsInTheVisibleArea) {
            return false;
        } else {
            String lansatorId = null;
            if (item != null) {
                lansatorId = item.lansatorId;
            }
            // The lansatorId is null when no item is set.
            List<DpaWorkItem> workItems = DownloadProcessAgent.getInstance()
                    .workItems(lansatorId);
            DpaWorkItem dpaWorkItem = null;
            if (workItems.size() > 0) {
                dpaWorkItem = workItems.get(0);
            }
            if (dpaWorkItem != null && dpaWorkItem.highestSliceState().getLevel() < ItemState.PROCESSING.getLevel()) {

                FeedDecider.getInstance().notifyPriorityChangeToHighest(
                        dpaWorkItem);
                return true;
            }

            // A hidden inner view is resumed when it already holds item. Otherwise streaming init
            // runs with the work item, which may be null and then falls back to queueing.
            if (lansatorImageView != null && !lansatorImageView.isLansatorVisible()) {

                if (initedLansator == this.item) {
                    resumeLansatorImageView();

                } else {

                    initLansatorSimpleStreaming(dpaWorkItem);
                }
            }

            // Priority is also raised for an entering item that is already at or past PROCESSING.
            if (dpaWorkItem != null) {
                FeedDecider.getInstance().notifyPriorityChangeToHighest(
                        dpaWorkItem);
            }
        }

        return false;
    }

    /**
     * Removes the shared click listener from both this view and the inner view.
     */
    public void unSetClick() {
        setOnClickListener(null);
        if (lansatorImageView != null) {
            lansatorImageView.setClickListener(null);
        }
    }

}
