/*
 * Shows a feed item in a LansatorImageView that is created lazily once the cell's size is known,
 * loads items on a shared background handler, and starts or stops playback as the cell's feed
 * position enters or leaves the visible range. The size comes from onLayout; when the image view
 * cannot be created yet, a load is marked pending and retried on the next layout. Event-bus
 * events, registered when the image view is created and unregistered on detach, drive loading,
 * progress text and release. Overlay and progress views are looked up in the parent, and changes
 * made from async events are posted to the UI thread.
 */
package com.beltevik.lansator.views.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.R;
import com.beltevik.lansator.activities.TabActivity;
import com.beltevik.lansator.core.viewer.LansatorImageView;

import java.util.ArrayList;

import org.greenrobot.eventbus.ThreadMode;

import unnamed.AppLog;
import unnamed.BackgroundHandler;
import unnamed.EventSubscription;
import unnamed.FeedClickListener;
import unnamed.FeedItem;
import unnamed.GalleryItem;
import unnamed.ItemChangedEvent;
import unnamed.ItemKey;
import unnamed.ItemLoadedEvent;
import unnamed.ItemReleasedEvent;
import unnamed.LoadOptions;
import unnamed.LoadRequest;
import unnamed.LoadRunnable;
import unnamed.MediaFragment;
import unnamed.OverlayHideRunnable;
import unnamed.OverlayShowRunnable;
import unnamed.PageVisibilityEvent;
import unnamed.ParentFragment;
import unnamed.PlaybackController;
import unnamed.PlayerListener;
import unnamed.ProgressUpdateRunnable;
import unnamed.SliceProgressEvent;
import unnamed.StateChangeEvent;
import unnamed.ViewState;
import unnamed.ViewUtils2;

/**
 * Feed item view that hosts a {@link LansatorImageView}.
 */

public class FeedImageView extends FrameLayout {
    private static final String TAG = FeedImageView.class.getSimpleName();

    /**
     * Created lazily by getLogger, and load tasks are posted to its handler with their view as the
     * token. release() removes only its own view's tasks, and only when the handler already exists.
     */
    private static BackgroundHandler logger;
    /**
     * Synchronized because scheduleLoad is reached from async event handlers as well as the main
     * thread, and two callers could otherwise each create a handler.
     */
    private static synchronized BackgroundHandler getLogger() {
        if (logger == null) {
            logger = new BackgroundHandler(TAG, -8);
        }
        return logger;
    }
    public LansatorImageView imageView = null;
    public FeedItem item = null; // item to be displayed
    public GalleryItem galleryItem = null; // gallery item corresponding to feed item
    public ViewState viewState = new ViewState();

    private boolean listenerRegistered = false; // for event bus
    /**
     * Cached size in pixels; 0 means unknown, and ensureImageView refuses to create the image view
     * until a nonzero height is known.
     */
    private int height = 0;
    private int width = 0;
    public FeedItem boundItem; // item currently bound to the view
    /**
     * Created once per view and applied to the view and its image view by setClick.
     */
    private View.OnClickListener clickListener = new FeedClickListener(this);
    public int startPosition = 0; // first visible position of the containing list
    public int visibleCount = 3; // number of currently visible items including this one
    public LoadOptions loadOptions;
    public boolean preloadEnabled = false;

    public TabActivity tabActivity;
    /**
     * -1 until setPositionInFeed is called; with startPosition 0, -1 fails the visibility check,
     * so playback does not start.
     */
    private int positionInFeed = -1;
    public ParentFragment parentFragment = null;
    private boolean square = false;

    /**
     * Shared by ItemChangedEvent versions and SliceProgressEvent byte counts, so an event of
     * either kind is dropped when its number equals the last one seen of either kind.
     */
    private long lastEventId = 0;
    /**
     * Last percentage shown; it starts at -1 so the first computed percentage differs from it.
     */
    private long lastProgress = -1;

    /**
     * Set when a load could not create the image view yet; onLayout clears it and schedules the
     * load again.
     */
    private boolean pendingLoad = false;

    public FeedImageView(Context context) {
        this(context, null);
    }

    public FeedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FeedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public static FeedItem getItem(FeedImageView view) {
        return view.item;
    }

    public static FeedItem setBoundItem(FeedImageView view, FeedItem boundItem) {
        view.boundItem = boundItem;
        return boundItem;
    }

    /**
     * Shows or hides the overlay of the given view.
     * Returns false when there is no overlay or when it was just hidden.
     */
    public static boolean updateOverlay(FeedImageView view, boolean hide) {
        boolean result = false;
        View overlay = view.findOverlayView();
        if (overlay != null) {
            // GONE is neither VISIBLE nor INVISIBLE, so a GONE overlay is made VISIBLE when hide
            // is false and made INVISIBLE when hide is true.
            if (overlay.getVisibility() != VISIBLE && !hide) {
                overlay.setVisibility(VISIBLE);
            } else if (overlay.getVisibility() != INVISIBLE && hide) {
                overlay.setVisibility(INVISIBLE);
                return result;
            }
            result = true;
        }
        return result;
    }

    public static FeedItem getBoundItem(FeedImageView view) {
        return view.boundItem;
    }

    public static ParentFragment getParentFragment(FeedImageView view) {
        return view.parentFragment;
    }

    public static int getStartPosition(FeedImageView view) {
        return view.startPosition;
    }

    public static int getVisibleCount(FeedImageView view) {
        return view.visibleCount;
    }

    public static int getPositionInFeed(FeedImageView view) {
        return view.positionInFeed;
    }

    /**
     * Sets the ItemKey for the detailed Image View
     * @param itemKey the ItemKey
     */
    public void setItem(ItemKey itemKey) {
        // Release and relayout happen only when there is no current item or key, or the key names
        // a different lansator. The same lansator keeps its current playback. This method never assigns
        // item.
        if (item == null || itemKey == null || itemKey.lansatorId != item.lansatorId) {
            release();
            requestLayout();
        }
        // Reapplies the current item's thumbnail, which has no effect while the image view does
        // not exist.
        applyItemSource();
    }

    public void setItem(FeedItem item, boolean playVideo) {
        this.item = item;
        // The thumbnail is applied before the load is scheduled, and if scheduleLoad creates the
        // image view, ensureImageView applies it again after addView.
        applyItemSource();
        // Always requests playback regardless of playVideo; playVideo only decides whether the
        // progress text is hidden.
        scheduleLoad(true, null);
        if (playVideo) {
            final View toHideView = findProgressText();
            if (toHideView != null) {
                toHideView.setVisibility(INVISIBLE);
            }
        }
    }

    public void setGalleryItem(GalleryItem galleryItem) {
        this.galleryItem = galleryItem;
    }

    public final void release() {
        // Removes only this view's queued load tasks, because they were posted with this view as
        // the token; the handler is not created just to be cleared.
        if (logger != null) {
            logger.getHandler().removeCallbacksAndMessages(this);
        }
        final LansatorImageView view = imageView;
        if (view != null) {
            view.setPlaying(false);
            view.stopPlayback();
            view.releaseResources();
        }
    }

    /**
     * Returns whether the overlay should be shown, which is when there is no image view or it is
     * not playing, and false when no overlay is found. The visibility change is posted to the UI
     * thread because callers include async event handlers.
     */
    private boolean updateOverlayVisibility() {
        final View overlay = findOverlayView();
        boolean show = false;
        if (overlay == null) {
            return show;
        }


        if (imageView != null && imageView.playing) {
            show = false;
        } else {
            show = true;
        }

        if (overlay.getVisibility() != VISIBLE && show) {
            ((Activity) getContext()).runOnUiThread(new OverlayShowRunnable(this,overlay));
        } else if (overlay.getVisibility() != INVISIBLE && !show) {
            ((Activity) getContext()).runOnUiThread(new OverlayHideRunnable(this, overlay));
        }

        return show;
    }

    public final boolean isPositionVisible() {
        // The range is half-open: with startPosition 4 and visibleCount 3, positions 4, 5 and 6
        // are visible and 7 is not.
        return positionInFeed >= startPosition && positionInFeed < startPosition + visibleCount;
    }

    /**
     * refresh playback for  current view
     */
    public final void refreshPlayback() {
        // Nothing starts while the app is in the background, the image view is missing, or the
        // position is off screen, but the overlay is still matched to the playing state at the
        // end.
        if (imageView != null && !AppController.isInBackground()) {
            // start playback
            if (isPositionVisible()) {
                if (!imageView.playing) {
                    if (imageView != null) {
                        imageView.setPlaying(true);
                    }
                    // Runs right after the playing flag is set, so the overlay is already being
                    // hidden when playback resumes.
                    updateOverlayVisibility();
                }
                if (imageView != null) {
                    imageView.resumePlayback();
                }

                if (imageView != null) {
                    imageView.requestRender();
                }
            }
        }
        updateOverlayVisibility();
    }

    /**
     * Stops and frees the player but, unlike release, neither clears the playing flag nor removes
     * queued load tasks.
     */
    private void resetPlayer() {
        if (imageView != null) {
            imageView.stopPlayback();
            imageView.releaseResources();
        }
        updateOverlayVisibility();
    }


    // ITEM LOADING

    private void applyItemSource() {
        // Needs an image view, an item and a thumbnail with an image; otherwise the thumbnail
        // waits for a later call, such as the one after the image view is added.
        if (imageView != null && item != null && item.thumbnail != null) {
            if (item.thumbnail.image != null) {
                imageView.setThumbnail(item.thumbnail.image);
            }
        }
    }

    /**
     * Returns true when an image view exists or was just created. Creation needs a height: the
     * cached one, or the current getHeight, in which case width also comes from getWidth. With
     * initViews, used from onLayout, the view is added in layout; otherwise it is added normally
     * and gets the current thumbnail.
     */
    private boolean ensureImageView(boolean initViews) {
        if (imageView == null) {
            if (height == 0) {
                if (getHeight() != 0) {
                    height = getHeight();
                    width = getWidth();
                } else {
                    return false;
                }
            }
            try {
                if (square) {
                    // For square cells the width is forced to the height, e.g. a 300 by 400 size
                    // becomes 400 by 400.
                    width = height;
                }

                imageView = new LansatorImageView(getContext(), width, height, initViews);
            } catch (RuntimeException e) {
                // A failed construction leaves no image view and returns false, so callers mark
                // the load pending.
                imageView = null;
                return false;
            }

            // Add the imageView to self. But to prevent invalidating parent, use addInLayout
            if (initViews) {
                // Index 0 puts the image view below the cell's other children.
                addViewInLayout(imageView, 0, getLayoutParams());
            } else {
                try {
                    addView(imageView);
                    applyItemSource();
                } catch (Exception e) {}
            }

            imageView.setListener(new PlayerListener(FeedImageView.this));
            imageView.setLoadOptions(loadOptions);

            // Prevents registering twice with the event bus; onDetachedFromWindow unregisters and
            // resets the flag.
            if (!listenerRegistered) {
                listenerRegistered = true;
                AppController.eventBus.register(this);
            }
        }
        return true;
    }


    // LIFECYCLE
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing boundItem makes onLayout see item != boundItem after the view is attached
        // again, so the item is loaded again.
        boundItem = null;
        release();
        if (imageView != null) {
            LansatorImageView view = imageView;
            // A local item clears the controller's local-playback flag before its player is
            // stopped.
            if (view.item != null && view.item.isLocal) {
                PlaybackController.getInstance().localPlayback = false;
            }
            view.stopPlayback();
            view.releaseResources();
            // The image view's references to the listener, click listener, options and item are
            // cleared before it is removed, and a new image view is created on a later layout.
            view.listener = null;
            view.clickListener = null;
            view.loadOptions = null;
            view.item = null;
            removeView(imageView);
            imageView = null;
        }
        // Unregisters even when no image view was ever created; resetting the flag lets
        // ensureImageView register again.
        AppController.eventBus.unregister(this);
        listenerRegistered = false;
        setOnTouchListener(null);
        super.onDetachedFromWindow();

    }

    /**
     * The body adds nothing, so none of this view's children are reported to accessibility
     * services.
     */
    @Override
    public void addChildrenForAccessibility(ArrayList<View> childrenForAccessibility) {
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {


        // Needs a positive bottom and either a new height or a changed layout. height and width
        // take the laid-out size. The cast requires a TabActivity context.
        if (!isInEditMode() && bottom > 0 && (height != bottom - top || changed)) {
            tabActivity = (TabActivity) getContext();
            // set the right size
            height = bottom - top;
            width = right - left;

            // Creation may fail here when the size is still unusable; the pending-load check below
            // still runs.
            ensureImageView(true);

            if (changed && imageView != null) {
                // The image view is given the whole cell, from 0,0 to the new width and height.
                imageView.layout(0, 0, width, height);
            }

            // A load runs when one was deferred, or when item differs from boundItem, for example
            // after a detach or an ItemReleasedEvent cleared boundItem.
            if (pendingLoad || item != boundItem) {
                pendingLoad = false;
                scheduleLoad(true, null);
            }

            applyItemSource();
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
        } catch (RuntimeException e) {

        }
    }

    @Override
    public void getLocationOnScreen(int[] location) {
        super.getLocationOnScreen(location);

    }

    // UI HELPING


    public final View findOverlayView() {
        // Looks in the parent, first for the play icon layout and then for the play layout, and
        // returns null when neither is found.
        final ViewGroup parentView = (ViewGroup) getParent();
        View ov = ViewUtils2.findView(parentView,R.id.play_icon_layout);
        if (ov == null) {
            ov = ViewUtils2.findView((ViewGroup) getParent(), R.id.play_layout);
        }

        return ov;
    }

    private TextView findProgressText() {
        final ViewGroup parentView = (ViewGroup) getParent();

        // Looks in the parent, first for the progress text and then for the loading progress text.
        TextView progressBar = (TextView) ViewUtils2.findView(parentView, R.id.progress_text);
        if (progressBar == null) {
            progressBar = (TextView) ViewUtils2.findView((ViewGroup) getParent(), R.id.loading_progress_text);
        }

        return progressBar;
    }

    public static boolean isSupported() {
        return true;
    }

    public void setClick() {
        this.setOnClickListener(clickListener);
        if (imageView != null) {
            // An image view created later does not get this listener until setClick is called
            // again.
            imageView.setClickListener(clickListener);
        }
    }

    //POSITIONING
    public void setPositionInFeed(int positionInFeed) {
        this.positionInFeed = positionInFeed;
    }

    public void setParentFragment(ParentFragment parentFragment) {
        this.parentFragment = parentFragment;
    }

    // SQARENESS
    public void setSquare(boolean square) {
        this.square = square;
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The height follows the measured width, so a cell 300 wide is measured 300 by 300
        // whatever the height spec was.
        if (square) {
            setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
        }
    }


    @EventSubscription(threadMode = ThreadMode.MAIN)
    public void onEvent(final StateChangeEvent state) {
        // Handled only when the event's fragment key equals the parent fragment's key; without a
        // parent fragment the key is compared with null, so the event is ignored.
        if (state != null && state.fragmentKey != null && state.fragmentKey.equals((parentFragment == null ? null : parentFragment.fragmentKey))) {
            switch (state.type) {
                case 1:
                case 2:
                case 7:
                    scheduleLoad(true, null);
                    break;
                case 3:
                    resetPlayer();
                    break;
                case 4:
                case 5:
                case 6:
                case 8:
                    release();
                    break;
            }
        }
    }

    @EventSubscription(threadMode = ThreadMode.ASYNC)
    public void onEvent(final PageVisibilityEvent event) {
        // Runs on a background thread: becoming visible resets the player rather than starting it,
        // and hiding releases it together with its queued loads.
        if (event.visible) {
            resetPlayer();
        } else {
            release();
        }
    }

    @EventSubscription(threadMode = ThreadMode.ASYNC)
    public void onEvent(final ItemChangedEvent event) {
        // Items are matched by their hashCode field; the version check drops a repeated change
        // event, and the reload it triggers does not request playback.
        if (item != null && lastEventId != event.version && event.request.item.hashCode == item.hashCode) {
            lastEventId = event.version;
            scheduleLoad(false, event.request);
        }
    }

    @EventSubscription(threadMode = ThreadMode.ASYNC)
    public void onEvent(SliceProgressEvent event) {
        if (item != null && event.request.item.hashCode == item.hashCode && lastEventId != event.bytesLoaded) {
            lastEventId = event.bytesLoaded;
            // A slice index at or past the end of the list is logged and ignored.
            if (item.slices.size() <= event.sliceIndex) {
                AppLog.e(TAG, "item.slices.size() < event.sliceIndex " + event);
                return;
            }

            long sliceSize = 0;
            if (event.highRes) {
                sliceSize = item.slices.get(event.sliceIndex).highResSize;
            } else {
                sliceSize = item.slices.get(event.sliceIndex).size;
            }

            if (sliceSize > 0) {
                // Scaled so a complete slice reads 99: 512 of 1024 bytes gives 512 * 99 / 1024,
                // which is 49 after integer division.
                long progress = (event.bytesLoaded * 99)/sliceSize;
                // The text changes only when the percentage does, and through the UI thread
                // because this handler runs on a background thread.
                if (lastProgress != progress) {
                    lastProgress = progress;
                    final TextView progressText = findProgressText();
                    if (progressText != null) {
                        ((Activity)getContext()).runOnUiThread(new ProgressUpdateRunnable(this, progressText, progress));
                    }
                }
            }
        }
    }

    @EventSubscription(threadMode = ThreadMode.ASYNC)
    public void onEvent(final ItemLoadedEvent event) {
        // should load the item?
        if (item != null && !AppController.isInBackground()) {
            // the actually loaded item
            if (event.request.item.hashCode == item.hashCode) {
                if (!ensureImageView(false)) {
                    // When the image view cannot be created yet, the load waits for the next
                    // layout.
                    pendingLoad = true;
                } else {
                    scheduleLoad(true, event.request);
                }
            }
        }
    }

    @EventSubscription(threadMode = ThreadMode.ASYNC)
    public void onEvent(ItemReleasedEvent e) {
        if (item != null && e.itemHash == item.hashCode) {
                // Clearing boundItem makes the next layout with this item load it again.
                boundItem = null;
                updateOverlayVisibility();
                release();
        }
    }

    /**
     * Schedules the loading of the {@link FeedImageView}
     * @param playVideo flag handed to the load task.
     * @param itemCandidate the item to be loaded.
     */
    public final void scheduleLoad(final boolean playVideo, final LoadRequest itemCandidate) {
        // Loads only when there is an item, the app is in the foreground, and the parent fragment
        // is neither paused nor hidden and is active: for a MediaFragment, isPaused and isInactive
        // decide, and for other fragments, hidden and isActive decide. The first clause accepts a
        // null fragment, but the last one rejects it, so nothing loads without a parent fragment.
        if (item != null && !AppController.isInBackground() && (parentFragment == null || (parentFragment instanceof MediaFragment ? !((MediaFragment)parentFragment).isPaused(): !parentFragment.hidden)) && (parentFragment == null ? false : (parentFragment instanceof MediaFragment ? !((MediaFragment)parentFragment).isInactive() : parentFragment.isActive()))) {
            // start download
            if (!ensureImageView(false)) {
                pendingLoad = true;
            } else {
                // The task gets the candidate request, which is null for plain reloads, together
                // with the playback flag.
                final LoadRunnable runnable  = new LoadRunnable(this, itemCandidate, playVideo);

                // Schedule to load
                if (getLogger() != null) {
                    // Posting at the current uptime runs the task as soon as the handler is free,
                    // and using this view as the token lets release remove it.
                    getLogger().getHandler().postAtTime(runnable, this, SystemClock.uptimeMillis());
                }
            }
        }
    }
}
