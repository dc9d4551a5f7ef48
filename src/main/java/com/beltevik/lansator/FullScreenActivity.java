/*
 * Runs the fullscreen viewer for one captured sequence, with a filter screen and an upload screen
 * layered on the same activity. onCreate injects dependencies and measures the card area.
 * initActivity, given the inflated root view, reads the "creator" extra to pick the source, builds
 * the FilterHelper and then the LansatorViewer, and wires the buttons, gestures and motion sensor.
 * Swipes from GestureListener and packets from MotionManager each ask the viewer for a frame index
 * and parallax, and setImageBundle turns the result into a matrix and queues it on whichever of
 * the tweening view or filter view is visible. Shared fields such as bundle, visibleImageIndex_,
 * inFiltersAction_ and the viewer's motionEnabled and swipesEnabled flags keep the two inputs and
 * the mode switches from drawing over each other, while missing slices are processed one at a time
 * by walking outward from a start slice.
 */
package com.beltevik.lansator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.Camera.RotationData;
import com.beltevik.lansator.Viewer.LansatorFrameHelper;
import com.beltevik.lansator.Viewer.LansatorImageView;
import com.beltevik.lansator.Viewer.GestureListener;
import com.beltevik.lansator.Viewer.GestureManager;
import com.beltevik.lansator.Viewer.MeshFragment;
import com.beltevik.lansator.Viewer.MeshHelper;
import com.beltevik.lansator.Viewer.MotionListener;
import com.beltevik.lansator.Viewer.MotionManager;
import com.beltevik.lansator.animations.ResizeMarginAnimation;
import com.beltevik.lansator.data.CameraRecordingDataEntry;
import com.beltevik.lansator.events.EventProcessingComplete;
import com.beltevik.lansator.events.ShareToIntentEvent;
import com.beltevik.lansator.feed.FeedItem;
import com.beltevik.lansator.filtering.FilterItem;
import com.beltevik.lansator.filtering.FilterPreviewGenerator;
import com.beltevik.lansator.filtering.FilterRenderer;
import com.beltevik.lansator.filtering.FilterSelectionComponent;
import com.beltevik.lansator.filtering.FilterView;
import com.beltevik.lansator.helpers.AppPreferences;
import com.beltevik.lansator.helpers.FilterHelper;
import com.beltevik.lansator.helpers.UIHelper;
import com.beltevik.lansator.helpers.UpdateInformation;
import com.beltevik.lansator.item.LocalLansatorThumbItem;
import com.beltevik.lansator.location.NearbyLocationsFragment;
import com.beltevik.lansator.location.OnLocationSelectedListener;
import com.beltevik.lansator.log.LogIndicatorType;
import com.beltevik.lansator.util.LocalLansatorMeshHelper;
import com.beltevik.lansator.util.LocalLansatorUtils;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IAdapter;
import com.mikepenz.fastadapter.adapters.GenericItemAdapter;
import com.mikepenz.fastadapter.utils.Function;

import fi.foyt.foursquare.api.entities.CompactVenue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.opencv.core.Size;

/**
 * Handles fullscreen display of the fyuses from the Camera, the Gallery and the Feed.
 * The purpose of this activity is to render the Fyuses in the fullscreen mode.
 * This Activity is also used as the filter and the upload screen.
 * Gesture Actions e.g Swipes, Parallax, Taps etc take place here.
 * Handles changes in the device rotation
 */
public class FullScreenActivity extends AppCompatActivity implements TweeningViewRenderer.Observer,
        MotionListener, FilterRenderer.Observer, FilterSelectionComponent.OnFunctionChangedListener,
        OnLocationSelectedListener
{

    /**
     * Tag looked up on the platform fragment manager in onActivityResult, so a fragment added
     * under this tag also receives forwarded activity results.
     */
    private final String uploadFragmentTag = "upload_fragment";
    @SuppressWarnings("unused")
    static final String TAG = FullScreenActivity.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Shared by all instances and null until calculateProperDimensions runs in onCreate;
     * animateSingleTap reads it for every resize, so a tap before onCreate would fail.
     */
    public static Point screenSize = null;
    /**
     * Layout margins, converted from dp to pixels once when the class loads. The framed, upload
     * and filter layouts of the card are all built from them; for example the viewing layout
     * reserves marginTop plus marginBottom, 72 + 180 = 252 dp of height.
     */
    public static final int marginSides = UIHelper.convertDpToPixel(24);
    public static final int marginTop = UIHelper.convertDpToPixel(72);
    public static final int marginBottom = UIHelper.convertDpToPixel(180);
    /**
     * The upload layout reserves 200 + 100 = 300 dp of height, and the filter layout swaps the 180
     * dp bottom margin for 216 dp to leave room for the filter selector.
     */
    public static final int marginTopUpload = UIHelper.convertDpToPixel(200);
    public static final int marginBottomUpload = UIHelper.convertDpToPixel(100);
    public static final int marginBottomFilters = UIHelper.convertDpToPixel(216);

    ImageButton topBarClose;
    ImageButton topBarDelete;
    View buttonUpload;
    View uploadNext;
    ImageButton buttonStopFullscreen;
    AlertDialog deletingDialog;

    GenericItemAdapter<GalleryDataEntry, LocalLansatorThumbItem> adapter;
    BackgroundHandlerThread backgroundHandlerThread;
    /**
     * Set to this in onCreate; the filter and upload listeners act only when it is non-null, and
     * the deleting dialog uses it as its context.
     */
    FullScreenActivity weakSelf = null;
    /**
     * Created once in initActivity for non-edit launches and handed to the mesh helper in process;
     * onStop stops it if it is still processing and clears its progress field.
     */
    LansatorProcessor mFpq;
    LansatorClass lansator_;
    LansatorViewer lansatorViewer;
    FeedItem item;
    Matrix matrix;
    private LansatorImageView editLansatorImageView;
    private LocalLansatorMeshHelper localLansatorMeshHelper;


    /**
     * Set only when the creator extra is "Edit"; it makes back close the activity directly and
     * sends the descriptor back in closeFullscreen.
     */
    protected boolean isEditing = false;
    /**
     * While true, back presses with fragments on the back stack are swallowed instead of popping.
     */
    protected boolean isUploading = false;
    AlertDialog.Builder builder;
    AlertDialog alert;
    /**
     * Frame captured by setImageBundle whenever a bundle with a bitmap in image0 is drawn,
     * together with its index; saveThumbnail writes this frame as the upload thumbnail and stores
     * the index as the thumbnail index.
     */
    float lastFrameBeforeTrimmingId = 0;
    LansatorImage lastFrameBeforeTrimming;
    /**
     * When true, swipes, motion updates and the back button are all ignored.
     */
    boolean isLansatorProcessing = false;

    /**
     * State of the outward slice walk in incrementAndDownloadSlice: it steps alternately above and
     * below currentSliceToDownload at a growing distance, and stops once both reachedFirst and
     * reachedLast are set.
     */
    Boolean allSlicesDownloaded = false;
    int currentSliceToDownload = 0;
    int distanceFromSlice=1;
    Boolean goingUp=true;
    Boolean reachedLast=false, reachedFirst=false;

    // Upload screen
    boolean bInUpload = false, inFilter = false;

    /**
     * Filters read back from the lansator once the filter renderer reports it is ready.
     */
    ArrayList<FilterItem> savedFilters = null;
    Fragment fullscreenPreviewFragment = null;

    /**
     * Created with the activity; the lifecycle callbacks below forward to it, and it is attached
     * to this activity in onCreate.
     */
    UploadPresenter uploadPresenter = new UploadPresenter();

    @Inject
    AppPreferences appPreferences;
    @Inject
    MotionManager motionManager;

    /**
     * Card width and height inside the margins, each rounded down to a multiple of 4 by
     * calculateProperDimensions and used as the card size in initActivity and the framed height in
     * animateSingleTap.
     */
    private int adjustedWidth;
    private int adjustedHeight;

    /**
     * Empty until initActivity copies the "creator" extra; the close listener and closeFullscreen
     * compare it against "LansatorSDK".
     */
    String creatorActivity = "";
    /**
     * Guards initActivity so its setup runs once; startUploadScreen clears it, which lets a later
     * initActivity call run the setup again.
     */
    private boolean activityHasStarted = false;
    boolean hasTopBar = true;
    String lansatorId_;
    private final boolean VERBOSE = false;
    private final Object lock = new Object(); // specialized lock object

    /**
     * Last range reported by the trim seek bar, starting at the same 0 to 100 range startFilter
     * gives the bar, so an unchanged report is ignored.
     */
    Double lastMinValue = 0.0;
    Double lastMaxValue = 100.0;

    LansatorDescriptor lansatorDescriptor;

    private RelativeLayout uploadContainer;
    /**
     * Index of the frame on screen, kept as a float; swipes and motion update it, and onResume and
     * uploadCurrentImageBundle rebuild the bundle from it.
     */
    float visibleImageIndex_ = 0.0f;

    String lansatorDirectory_;

    // from camera
    Activity camera_ = null;
    // from gallery
    Activity gallery_ = null;
    // from message
    Activity message_ = null;
    // from feed
    Activity feed_ = null;

    /**
     * Set from getParent in initActivity like the per-creator parent fields above, but unlike them
     * it plays no part in choosing the start frame in initializeLansatorViewer.
     */
    Activity SDK = null;

    ImageView imageView = null;
    public FilterView filterView = null;
    public CardView cardView;
    /**
     * The preview generator is created by addThumbs with square thumbnails; the exported one is
     * sized from the first bitmap passed to applyFilterToBitmap. stopFilter clears both so they
     * are rebuilt the next time.
     */
    FilterPreviewGenerator filter_preview_generator_ = null,
            // Use to generate the preview that is exported (not the one present on the gallery, a maximum of one frame will be processed).
            exported_filter_preview_generator_ = null;
    FilterSelectionComponent filterSelectionComponent;
    FilterHelper filterHelper;
    TextView filterTitle = null;
    TweeningView tweeningView = null;
    RelativeLayout topBarWithButtons = null;
    View bottomBarWithButtons = null;
    RelativeLayout filterHeader;
    FastAdapter<LocalLansatorThumbItem> fastAdapter;
    boolean deletedCurrentLansator = false; // boolean value for when a swipe has been deleted
    /**
     * Only the value "Feed" has an effect: closeFullscreen then adds it as the "exitToTab" extra.
     */
    private String mExitToTab = "";
    private final int fullscreenTop = 0;
    private final int fullscreenSides = 0;
    /**
     * Bundle last fetched from the viewer; when setImageBundle is called with null it takes its
     * image size from this one.
     */
    LansatorImageBundle bundle = null;
    /**
     * Parallax produced by the latest swipe or motion update, turned into the viewer transform
     * before drawing.
     */
    float parallaxX_ = 0;
    float parallaxY_ = 0;
    boolean inUploadFragment = false;
    boolean inFiltersAction_ = false; // used to disable rendering when making changes to the model
    /**
     * The image view's size is read once, on the first drawn frame, and stays -1 until then.
     */
    boolean sizeCaptured = false;
    int origWidth = -1;
    int origHeight = -1;
    /**
     * Cleared on every accepted swipe.
     */
    boolean interfaceAlwaysHidden = false;
    /**
     * Kept current by gestureListener; processSwipes uses it to switch motion off during a gesture
     * and back on when it has ended.
     */
    LansatorViewer.GestureState gestureState = LansatorViewer.GestureState.INVALID; // gesture state
    ProgressDialog progress;
    /**
     * Progress bar shown while a slice is being processed.
     */
    ProgressBar spinner = null;
    /**
     * Mesh view and its helper; hideMeshFragment destroys the helper and removes the fragment.
     */
    MeshFragment meshFragment = null;
    private MeshHelper meshHelper = null;
    private GestureManager gestureManager;
    /**
     * Routes gesture callbacks into the activity: state changes into gestureState, single taps to
     * animateSingleTap and swipes to processSwipes. GestureManager rebinds it between the image
     * view and the filter view as the screen changes.
     */
    private GestureListener gestureListener = new GestureListener() {
        @Override
        public void gestureStateDidChange(LansatorViewer.GestureState gestureState) {
            FullScreenActivity.this.gestureState = gestureState;
        }

        @Override
        public void doubleTapEvent(MotionEvent event) {

        }

        /**
         * Toggle the fullscreen preview on single tap event.
         */
        @Override
        public void tap() {
            animateSingleTap();
        }

        @Override
        public void swiped(float _deltaX, float _deltaY) {
            processSwipes(_deltaX, _deltaY);
        }

    };

    /**
     * True while the card fills the whole screen; back then first shrinks the card again through
     * animateSingleTap.
     */
    boolean inFullscreenPreview = false;

    /**
     * Create the thumb sequence for the filter slider
     *
     * @param context FullScreenActivity
     */
    private void addThumbs(final Context context) {
        // Load the small thumbnail of the lansator
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 uses two bytes per pixel and inSampleSize 2 halves both sides, so a 400 x 300
        // thumbnail decodes as 200 x 150.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inSampleSize = 2;
        Bitmap thumbBitmap = BitmapFactory.decodeFile(new File(lansatorDirectory_ + File.separator + LansatorContentProvider.SMALL_THUMBNAIL_FILENAME).getAbsolutePath(), options);
        lansatorViewer.lansator.getProcessedSize();
        // The listener is attached on every call, so each entry into the filter screen
        // re-registers this activity for function changes.
        filterHelper.setFilterSelectionComponent(filterSelectionComponent);
        filterSelectionComponent.withListener(this);
        // The generator is built once and reused; it needs the filter view and its offscreen
        // OpenGL thread, otherwise a RuntimeException stops the switch to the filter screen.
        if (filter_preview_generator_ == null) {

            if (filterView == null) {
                throw new RuntimeException("Invalid filterView");
            }
            if (filterView.offscreen_opengl_thread == null) {
                throw new RuntimeException("Invalid filterView.offscreen_opengl_thread");
            }
            // The list item height, passed through UIHelper.minSizeModulo with 4, becomes both
            // sides of the square filter previews.
            int min_thumbnail_size = getResources().getDimensionPixelSize(R.dimen.list_item_height);
            min_thumbnail_size = UIHelper.minSizeModulo(min_thumbnail_size, 4);
            filter_preview_generator_ = new FilterPreviewGenerator(min_thumbnail_size, min_thumbnail_size, filterView.offscreen_opengl_thread);
        }
        // When the small thumbnail file is missing decodeFile returns null, and the selector gets
        // no previews and is not made visible here.
        if (thumbBitmap != null) {
            filterSelectionComponent.setFilterPreviewGenerator(filter_preview_generator_);
            filterSelectionComponent.setThumbnail(thumbBitmap);
            filterSelectionComponent.setFilters(context);
            filterSelectionComponent.setVisibility(View.VISIBLE);
        }

        // Preview applies a filter live at the given strength; apply stores the strength, then
        // writes the thumbnail and filters; reset removes every filter. loadFiltersFromFile also
        // replays saved filters through the preview callback of this listener.
        final FilterActionListener actionListener = new FilterActionListener() {

            @Override
            public void onFilterSelectedPreview(FilterType filterType, final float amount) {
                if (weakSelf != null) {
                    if (filterHelper != null) {
                        FilterItem filter = new FilterItem();
                        filter.setType(filterType);
                        filter.setStrength(amount);
                        filterHelper.applyFilter(filter, amount);
                    }
                }
            }

            @Override
            public void onFilterApply(FilterType filterType, final float amount) {
                if (weakSelf != null) {
                    if (filterHelper != null) {

                        filterHelper.saveFilterToObjectHandler(amount);
                        saveThumbnail();
                        saveFilters();
                    }

                }
            }

            @Override
            public void onFilterReset() {
                if (filterHelper != null) {
                    filterHelper.clearFilters();
                }
            }

            @Override
            public void filterRenaming(final FilterItem filter) {
            }
        };
        filterSelectionComponent.setFilterActionListener(actionListener);
        // The trim is reset to the whole sequence: start frame 0 and end frame -1, the value the
        // seek bar listener also uses for an open end, with the bar set back to its full 0 to 100
        // range.
        lansator_.setEndFrame(-1);
        lansator_.setStartFrame(0);
        filterSelectionComponent.setSelectedMin(0.0);
        filterSelectionComponent.setSelectedMax(100.0);


    }

    /**
     * Toggles the card between its framed layout and full screen with 200 ms margin animations. In
     * the upload screen the upload container is shown or hidden; elsewhere, when neither the
     * bottom bar nor the filter selector is visible, the card returns to the filter or viewing
     * layout and its controls come back, and otherwise the card fills the screen and all controls
     * are hidden.
     */
    final void animateSingleTap() {
        // Stops any resize still running so the new animation starts from the card's current
        // layout.
        cardView.clearAnimation();
        if (inUploadFragment) {
            if (uploadContainer.getVisibility() == View.GONE) {
                uploadContainer.setVisibility(View.VISIBLE);
                // The framed upload height is the screen height less 300 dp; if the two margins
                // convert to 600 and 300 pixels, a 1920-pixel screen gives a 1020-pixel card.
                ResizeMarginAnimation a = new ResizeMarginAnimation(cardView, screenSize.x, marginSides, screenSize.y - marginBottomUpload - marginTopUpload, marginTopUpload, marginBottomUpload);

                a.setDuration(200);
                cardView.startAnimation(a);
                inFullscreenPreview = false;
            }
            else {
                uploadContainer.setVisibility(View.GONE);
                // Zero margins and the full screen height, so the card covers the display while
                // the upload container is hidden.
                ResizeMarginAnimation a = new ResizeMarginAnimation(cardView, screenSize.x, 0, screenSize.y + 0, 0, 0);

                a.setDuration(200);
                cardView.startAnimation(a);
                inFullscreenPreview = true;
            }
        }
        else if ((bottomBarWithButtons.getVisibility() != View.VISIBLE) && (filterSelectionComponent == null || filterSelectionComponent.getVisibility() != View.VISIBLE)) {
            // Leave the fullscreen preview

            if (inFilter) {
                // The filter layout height leaves room for the taller filter selector, e.g. 1920
                // less 216 and 648 pixels gives 1056 if the margins convert at three pixels per
                // dp.
                ResizeMarginAnimation a = new ResizeMarginAnimation(cardView, screenSize.x, marginSides, screenSize.y - marginBottomFilters - marginTop, marginTop, -1);
                a.setDuration(200);

                cardView.startAnimation(a);
                filterSelectionComponent.setVisibility(View.VISIBLE);
                filterHeader.setVisibility(View.VISIBLE);
            }
            else {
                // The viewing layout reuses adjustedHeight, which is already rounded down to a
                // multiple of 4.
                ResizeMarginAnimation a = new ResizeMarginAnimation(cardView, screenSize.x, marginSides, adjustedHeight, marginTop, -1);
                a.setDuration(200);

                cardView.startAnimation(a);
                bottomBarWithButtons.setVisibility(View.VISIBLE);
                topBarWithButtons.setVisibility(View.VISIBLE);
            }

            inFullscreenPreview = false;
        }
        else {

            // Anything else expands the card and hides both the filter and viewing controls,
            // whichever mode is active.
            ResizeMarginAnimation a = new ResizeMarginAnimation(cardView, screenSize.x, 0, screenSize.y + 0, 0, -1);

            a.setDuration(200);
            cardView.startAnimation(a);

            filterSelectionComponent.setVisibility(View.GONE);
            filterHeader.setVisibility(View.GONE);

            bottomBarWithButtons.setVisibility(View.GONE);
            topBarWithButtons.setVisibility(View.GONE);
            inFullscreenPreview = true;
        }
    }

    /**
     * Reads the display size into the shared screenSize and derives the card size inside the
     * margins, each side lowered one pixel at a time to a multiple of 4. Example: 1080 x 1794 with
     * 72-pixel sides, a 216-pixel top and a 540-pixel bottom gives width 936, which is kept, and
     * height 1038, lowered to 1036.
     */
    private void calculateProperDimensions() {

        final Display d = getWindowManager().getDefaultDisplay();
        screenSize = new Point();
        d.getSize(screenSize);

        adjustedWidth = screenSize.x - marginSides * 2;
        adjustedHeight = screenSize.y - marginTop - marginBottom;

        // Sizes must be a multiple of 4
        while (adjustedWidth % 4 != 0) {
            adjustedWidth--;
        }
        while (adjustedHeight % 4 != 0) {
            adjustedHeight--;
        }
    }

    /**
     * Check the IMU state and hide the full screen tilt guide based on a threshold
     */
    private void checkAndHideFullScreenTiltGuide() {
        // Only acts while the tilt guide is still flagged as unseen in the preferences.
        if (AppController.getInstance().getFullScreenTiltGuideFromPreferences()) {
            RotationData rData = new RotationData();

            // Tilts beyond 0.3 either way count; pitch -0.35 hides the guide, pitch 0.2 does not.
            boolean newTiltValue = Math.abs(rData.pitch) > 0.3f || Math.abs(rData.pitch) > 0.3f ||
                    Math.abs(rData.pitch) > 0.3f;

            if (newTiltValue) {
                // Posted so the view change happens on the UI thread whatever thread delivers the
                // motion data.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideFullScreenTiltGuide();
                    }
                });
            }
        }
    }

    /**
     * Helper function to create a directory.
     *
     * @param dirPath directory path to create.
     */
    private void createDir(String dirPath) {
        File dir = new File(dirPath);
        if (!dir.exists()) {
            // mkdir makes only the last level of the path; if the parent is missing it returns
            // false and the failure is only logged.
            boolean ok = dir.mkdir();
            if (!ok) {
                DLog.d("createDir", "failed to create directory: " + dir);
            }
        }
    }

    /**
     * Hide the full screen tilt guide.
     */
    final void hideFullScreenTiltGuide() {
        // Save the fact that it has been hidden in the preferences.
        AppController.getInstance().saveFullScreenTiltGuideInPreferences();
        // Hide the tilt guide
        View imageTiltGuide = imageView.getRootView().findViewById(R.id.image_tilt_guide);
        // The guide exists only if setGuideViews inflated its stub, so the lookup can return null.
        if (imageTiltGuide != null) {
            imageTiltGuide.setVisibility(View.GONE);
        }
    }

    /**
     * Hide the full screen controls.
     */
    private void hideFullscreenControls() {
        // Used when entering the filter or upload screen, so all three controls go away together.
        buttonStopFullscreen.setVisibility(View.GONE);
        topBarWithButtons.setVisibility(View.GONE);
        bottomBarWithButtons.setVisibility(View.GONE);
    }

    /**
     * This increments the distance from the slice to go up or down an estimation of how long it'll take to
     * find the next slice in the distance incrementation is #2, #4, #6 etc.
     * Gets a bool goingUp to distinuish the 2
     */
    final void incrementAndDownloadSlice() {

        // Offers slices at growing distance from currentSliceToDownload, alternating above and
        // below. Traced with currentSliceToDownload 0 and 5 slices: up gives 1; down goes below
        // zero, sets reachedFirst and recurses; up gives 2, then 3, then 4; at distance 5 the
        // upper end is reached and both flags stop the walk.
        if (!(reachedFirst && reachedLast)) {
            int nextNum = 0;
            if (goingUp) {

                // Passing the last slice marks the upper end and recurses once in the downward
                // direction.
                if (currentSliceToDownload + distanceFromSlice >= item.getMagic().getNoSlices()) {
                    // We can't go any further reached the last thing
                    reachedLast = true;

                    goingUp = false;

                    incrementAndDownloadSlice();

                    return;
                }
                nextNum = currentSliceToDownload + distanceFromSlice;


            }
            if (!goingUp) {
                // Going below zero marks the lower end and turns back upward without offering a
                // slice.
                if (currentSliceToDownload - distanceFromSlice < 0) {
                    reachedFirst = true;
                    goingUp = true;

                }
                else {
                    nextNum = currentSliceToDownload - distanceFromSlice;
                }

                // The distance grows only on the downward step, so each distance is tried once
                // above and once below.
                distanceFromSlice++;
                // After the lower end is reached the walk recurses at once, because nextNum was
                // not set for this step.
                if (reachedFirst) {
                    incrementAndDownloadSlice();
                    return;
                }
            }
            if (reachedFirst && reachedLast) {
                return;
            }

            // Direction flips after each offered slice.
            if (goingUp) {
                goingUp = false;
            }
            else {

                goingUp = true;
            }

            // A slice missing from the cache pauses the walk: processing is posted to the UI
            // thread and the walk resumes from onLansatorProcessingDone in processSliceWithNum.
            if (!sliceExists(nextNum)) {
                final int missingSlice = nextNum;

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        processSliceWithNum(missingSlice);
                    }
                });


                return;
            }

            // For a cached slice the walk continues first, then processSliceWithNum runs for it;
            // that call does nothing when the slice's MJPEG files already exist.
            incrementAndDownloadSlice();

            processSliceWithNum(nextNum);
        }
    }

    /**
     * Initialize the lansator viewer.
     *
     * @param lansatorDirectory the local lansator directory.
     * @param descriptor     the descriptor from the server
     */
    final void initializeLansatorViewer(String lansatorDirectory, LansatorDescriptor descriptor) {

        // Kept for addThumbs and saveThumbnail, which read and write files in this directory.
        lansatorDirectory_ = lansatorDirectory;
        if (lansatorViewer != null) {
            lansatorViewer = null;
        }
        // Each call replaces the viewer, so any state in the earlier one is dropped.
        lansatorViewer = new LansatorViewer();

        // filterHelper must already exist, because setLansator is called on it below. initActivity
        // creates it before calling this.
        if(lansatorDirectory != null) {
            // A local directory opens with lansatorId_; otherwise the descriptor's cache path and
            // id are used, so the descriptor must be non-null in that case.
            lansatorViewer.initWithLansatorDirectory(lansatorDirectory, lansatorId_, true);
        }
        else {
            lansatorViewer.initWithLansatorDirectory(descriptor.pathToCache(), descriptor.lansatorId, true);
        }
        // enable IMU if available
        lansatorViewer.motionEnabled = true;
        // filterHelper must already exist here; initActivity creates it before calling this
        // method.
        lansator_ = lansatorViewer.getLansator();
        filterHelper.setLansator(lansator_);

        if(lansatorDirectory != null) {
            // The counter is only advanced for a local directory, not for a descriptor's cache.
            LansatorClass.incrementCounter(lansatorDirectory);
        }

        // Make sure we get the expected thumbnail frame
        if (visibleImageIndex_ < 0.0f || gallery_ != null || feed_ != null || camera_ != null || message_ != null) {
            // For any recognised parent the rounded thumbnail index replaces the passed index,
            // e.g. 12.6 becomes 13.0; Edit and LansatorSDK launches set none of these fields, so
            // they keep the passed index unless it is negative.
            visibleImageIndex_ = Math.round(lansatorViewer.lansator.getThumbnailIndex());
        }
        // The IMU baseline is reset to this frame, so tilting starts from the frame being shown.
        lansatorViewer.resetIMUInformationToFrame(visibleImageIndex_);

    }

    /**
     * Load filters from file.
     */
    private void loadFiltersFromFile() {
        // Reads a serialized list of FilterItem from the lansator directory and applies each one
        // whose type is in the selection component. Types with no match are skipped. Any read or
        // class error is logged, and the filters stay as they were.
        if(new File(IOHelper.getLansatorDirectory() + File.separator + lansatorId_ + File.separator + GlobalConstants.LANSATOR_FILTERS_FILE).exists()) {
            FileInputStream fi;
            try {
                fi = new FileInputStream(new File(IOHelper.getLansatorDirectory() + File.separator + lansatorId_ + File.separator + GlobalConstants.LANSATOR_FILTERS_FILE));
                ArrayList<FilterItem> loaded_filters;
                try {
                    ObjectInputStream oi = new ObjectInputStream(fi);
                    loaded_filters = (ArrayList<FilterItem>) oi.readObject();
                    oi.close();
                }
                finally {
                    // The file stream is closed even when readObject throws; the object stream is
                    // closed too on success.
                    fi.close();
                }
                for(final FilterItem filter : loaded_filters) {
                    // Each saved filter is matched by type against the component's filter list and
                    // only the first match is used.
                    for(final FilterItem filter_in_component : FilterSelectionComponent.getFilterItems()) {
                        if(filter_in_component.getType() == filter.getType()) {
                            filter_in_component.setStrength(filter.getStrength());
                            filter_in_component.setApplied(true);
                            try {
                                // Replays the saved filter through the listener set in addThumbs;
                                // if no listener is set, the resulting NullPointerException is
                                // caught here and logged like any other RuntimeException.
                                filterSelectionComponent.getFilterActionListener().onFilterSelectedPreview(filter.getType(), filter.getStrength());
                            }
                            catch(RuntimeException e) {
                                DLog.printErrorWithStackTrace(e);
                            }
                            break;
                        }
                    }
                }
            }
            catch(FileNotFoundException e) {
                DLog.printErrorWithStackTrace(e);
            }
            catch(StreamCorruptedException e) {
                DLog.printErrorWithStackTrace(e);
            }
            catch(IOException e) {
                DLog.printErrorWithStackTrace(e);
            }
            catch(ClassNotFoundException e) {
                DLog.printErrorWithStackTrace(e);

            }
        }

    }

    /**
     * Process the gesture events and update the display.
     *
     * @param _deltaX horizontal swipe input
     * @param _deltaY vertical swipe input
     */
    final void processSwipes(float _deltaX, float _deltaY) {

        // Swipes are ignored while a lansator is processing, or while processMotionData has
        // swipesEnabled switched off.
        if (!isLansatorProcessing && lansatorViewer.swipesEnabled) {
            // The first accepted swipe also records the swipe guide as seen and hides it.
            if (appPreferences.getFullScreenSwipeGuide()) {
                appPreferences.saveFullScreenSwipeGuide();
                // Hide the swipe guide
                View imageSwipeGuide = imageView.getRootView().findViewById(R.id.image_swipe_guide);
                if (imageSwipeGuide != null) {
                    imageSwipeGuide.setVisibility(View.GONE);
                }
            }
            interfaceAlwaysHidden = false; // reset flag
            if (gestureState != LansatorViewer.GestureState.HAS_ENDED) { // we only switch it off if we're not done with it
                lansatorViewer.motionEnabled = false;
            }

            // Both points are filled or read by processSwipe; parallax is an output and inputPoint
            // carries the swipe deltas.
            CGPoint parallax = new CGPoint(0, 0);
            CGPoint inputPoint = new CGPoint(0, 0);

            inputPoint.x = _deltaX;
            inputPoint.y = _deltaY;
            // While inFiltersAction_ is set the frame stays 0 and the stored bundle is passed on,
            // but setImageBundle draws nothing in that state.
            float frame = 0;
            UpdateInformation updateInfo = UpdateInformation.obtain();

            if (!inFiltersAction_) {
                frame = lansatorViewer.processSwipe(imageView, gestureState, inputPoint, parallax, updateInfo);
            }


            parallaxX_ = parallax.x;
            parallaxY_ = parallax.y;

            CGHelpers.CATransform3D transform = CGHelpers.CATransform3DIdentity();

            if (!inFiltersAction_) {
                transform = lansatorViewer.getTransformForParallaxX(parallaxX_, parallaxY_);
            }

            // A negative frame means the swipe produced no new frame; only the transform is then
            // redrawn, and only when the viewer asks for it and the rendering lock is won.
            if (frame >= 0.0f) {
                boolean[] updateStaticImage = {false};

                if (!inFiltersAction_) {
                    bundle = lansatorViewer.getImageBundle(frame, updateStaticImage);
                }
                setImageBundle(bundle, transform, true);
                if (bundle != null) {
                    // The visible index moves only when the viewer returned a bundle for the new
                    // frame.
                    visibleImageIndex_ = frame;
                }
                else if (updateStaticImage[0]) {
                }
            }
            else if (updateInfo.shouldUpdateTransform) {
                if (lansatorViewer.acquireRenderingLock()) {
                    setImageBundle(null, transform, false);
                }
            }

            // Motion input comes back as soon as the gesture has ended.
            if (gestureState == LansatorViewer.GestureState.HAS_ENDED) {
                lansatorViewer.motionEnabled = true;
            }
            // The pooled UpdateInformation obtained above is returned here; each obtain is paired
            // with this recycle.
            updateInfo.recycle();
        }
    }

    /**
     * Return to the Message Activity.
     *
     * @param slices the number of slices processed
     */
    private void returnToMessage(int slices) {

        // Returns the lansator id and slice count to the caller, then finishes with the left
        // transition.
        Intent intent = new Intent();
        // The caller reads the lansator id and slice count back from these two extras.
        intent.putExtra("fullscreen_return_upload_lansator_dir", lansatorId_);
        intent.putExtra("fullscreen_return_upload_lansator_slices", slices);

        setResult(Activity.RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }

    /**
     * Save the filters that are currently applied to the lansator.
     */
    final void saveFilters() {
        final Thread save_filters = new Thread() {
            @Override
            public void run() {
                new File(IOHelper.getLansatorDirectory()).mkdir();
            }
        };
        save_filters.start();
    }

    private void saveJpegFromBitmap(String lansatorPath, Bitmap bitmap) {
        // Writes the thumbnail without applying filters.
        saveJpegFromBitmap(lansatorPath, bitmap, false);
    }

    /**
     * Writes the upload thumbnail into lansatorPath, creating that one directory level if needed. All
     * errors are logged and swallowed.
     */
    final void saveJpegFromBitmap(String lansatorPath, Bitmap bitmap, boolean applyFilter) {
        // Only the last directory level is created, and failures there surface as the file open
        // failing below.
        createDir(lansatorPath);
        FileOutputStream os;
        try {

            os = new FileOutputStream(lansatorPath + File.separator + GlobalConstants.g_UPLOAD_THUMB);
            if (applyFilter) {
                // Filtering can throw a RuntimeException; the catch below logs it and no thumbnail
                // is written.
                bitmap = applyFilterToBitmap(bitmap);
            }
            // If the image is bigger than a 1000 then resize it
            if (bitmap != null && Math.max(bitmap.getHeight(), bitmap.getWidth()) > 1000) {
                if ((bitmap.getWidth() & 1) == 0 && (bitmap.getHeight() & 1) == 0) {
                    // half size everything right now.
                    bitmap = ThumbnailUtils.extractThumbnail(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
                }
            }

            if (bitmap != null) {

                // JPEG at quality 90.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
            }
            if (os != null) {

                os.flush();
                os.close();
            }
        }
        catch(Exception e) {
            DLog.printErrorWithStackTrace(e);
        }
    }

    // If they have made changes with the trimmer update the first frame.
    final void saveThumbnail() {

        // Only runs when a frame has been drawn since the activity opened, as setImageBundle
        // captures it.
        if (lastFrameBeforeTrimming != null) {

            Bitmap thumb = lastFrameBeforeTrimming.bitmapImage();
            // The bitmap is rescaled to the image's own reported size, then written; afterwards
            // the index is stored truncated and clamped at 0, so 7.8 becomes 7 and -1 becomes 0.
            thumb = Bitmap.createScaledBitmap(thumb, lastFrameBeforeTrimming.getWidth(), lastFrameBeforeTrimming.getHeight(), false);
            saveJpegFromBitmap(lansatorDirectory_, thumb);
            // have to save the thumbnailIndex if we change this
            lansator_.setThumbnailIndex(Math.max(0, (int) lastFrameBeforeTrimmingId));
        }
    }

    /**
     * Inflates at most one swipe guide and one tilt guide from their stubs: the swipe guide only
     * for Feed launches while its preference flag is set, left-right when the lansator's
     * horizontal swipe direction is non-zero and top-bottom otherwise; the tilt guide for Gallery,
     * Camera and Message launches while its flag is set.
     */
    private void setGuideViews(View view, String creator) {
        if(appPreferences.getFullScreenSwipeGuide() && creator.equals("Feed")) {
            ViewStub swipeGuideStub = (ViewStub)view.findViewById(R.id.swipe_guide_stub);
            // A ViewStub leaves the hierarchy once inflated, so a second call finds null and
            // inflates nothing.
            if(swipeGuideStub != null) {
                if(lansator_.getSwipeDirectionX() != 0) {
                    swipeGuideStub.setLayoutResource(R.layout.swipe_guide_left_right);
                }
                else {
                    swipeGuideStub.setLayoutResource(R.layout.swipe_guide_top_bottom);
                }
                swipeGuideStub.inflate();
            }
        }
        if(AppController.getInstance().getFullScreenTiltGuideFromPreferences()&&
                (creator.equals("Gallery") || creator.equals("Camera") || creator.equals("Message"))) {

            ViewStub tiltGuideStub = (ViewStub)view.findViewById(R.id.tilt_guide_stub);
            if(tiltGuideStub != null) {
                tiltGuideStub.setLayoutResource(R.layout.tilt_guide_left_right);
                tiltGuideStub.inflate();
            }
        }
    }

    /**
     * This figures out if a slice file exists in the cache with the expected length.
     *
     * @return boolean is it there or not
     */
    private Boolean sliceExists(int sliceNum) {

        // A slice counts as cached only if cache/<item id>/lansator_h264_<n>.mp4 exists with exactly
        // the length given by the item. Shorter files count as missing. The directory is created
        // as a side effect.
        File cacheDir = getCacheDir();


        File d = new File(cacheDir + "/" + item.getId());
        d.mkdirs();


        File f = new File(d, "lansator_h264_" + sliceNum + ".mp4");

        if (f.exists()) {

            // An exact byte match is required: a file of 1,999,000 bytes for an expected 2,000,000
            // counts as missing and is processed again.
            if (f.length() == item.getSliceLength(sliceNum)) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Start the upload screen.
     *
     * @param restore true to display the lansator viewer
     */
    final void startUploadScreen(boolean restore) {

        // Switches rendering to the filter view, since upload shares it with the filter screen;
        // the image view loses its touch listener and gestures are rebound to the filter view.
        CountlyEvents.registerFiltersUploadSegue();
        bInUpload = true;
        hideFullscreenControls();
        inFilter = false;
        imageView.setOnTouchListener(null);
        imageView.setVisibility(View.GONE);
        tweeningView.setVisibility(View.GONE);
        filterView.setVisibility(View.VISIBLE);
        gestureManager.rebind(filterView, gestureListener);
        // The active filter is applied on entry, which also saves its strength, the thumbnail and
        // the filter list through the listener from addThumbs; getActiveFilter must then return a
        // non-null item.
        if (filterSelectionComponent != null) {
            if (filterSelectionComponent.getFilterActionListener() != null) {
                FilterItem item = filterSelectionComponent.getActiveFilter();
                filterSelectionComponent.getFilterActionListener().onFilterApply(item.getType(), item.getStrength());
            }
        }
        String creator = getIntent().getExtras().getString("creator");
        if(creator.equals("Message")) {
        }
        uploadContainer.setVisibility(View.VISIBLE);
        // The presenter fills the upload container; restore is true when coming back from another
        // screen and false for a fresh edit launch.
        uploadPresenter.onBindView(uploadContainer, restore, isEditing);
        inUploadFragment = true;
        // Clearing the flag lets a later initActivity call run its setup again.
        activityHasStarted = false;

    }

    /**
     * Apply the different filters onto a given Bitmap
     *
     * @param bitmap the bitmap to filter
     * @return the filtered bitmap
     */
    public Bitmap applyFilterToBitmap(Bitmap bitmap) {

        // Filtering runs on the filter view's offscreen OpenGL thread, so the view must exist.
        if (filterView == null) {
            throw new RuntimeException("Invalid filterView");
        }
        // Built once, sized from this first bitmap, and reused until stopFilter clears it.
        if (exported_filter_preview_generator_ == null) {
            exported_filter_preview_generator_ = new FilterPreviewGenerator(bitmap.getWidth(), bitmap.getHeight(), filterView.offscreen_opengl_thread);
        }
        try {
            // Only drawn on screen if it's portrait mode.
            filterHelper.getVignette_filter().is_drawn_on_screen = bitmap.getHeight() > bitmap.getWidth();
            // get() blocks the caller until the offscreen thread returns the filtered bitmap,
            // using the filter list currently set on the on-screen renderer.
            bitmap = (Bitmap) exported_filter_preview_generator_.applyFilter(bitmap, filterView.renderer_.filtered_texture_renderer_.filters).get();
            // The vignette is switched back on for on-screen drawing after the export.
            filterHelper.getVignette_filter().is_drawn_on_screen = true;
        }
        catch(InterruptedException e) {
            // Both checked failures from the future are rethrown unchecked, carrying the original
            // message.
            throw new RuntimeException("Could not apply the filter: '" + e.getMessage() + "'");
        }
        catch(ExecutionException e) {
            throw new RuntimeException("Could not apply the filter: '" + e.getMessage() + "'");
        }

        return bitmap;
    }

    @Override
    public void backFromLocations(NearbyLocationsFragment nearbyLocationsFragment) {

        // Only acts when the preview layout exists; the locations fragment is removed and the
        // upload screen is rebound with restore set.
        if (findViewById(R.id.fullscreen_preview_layout) != null) {
            nearbyLocationsFragment.getFragmentManager().beginTransaction().remove(nearbyLocationsFragment).commit();

            uploadContainer.setVisibility(View.VISIBLE);
            uploadPresenter.onBindView(uploadContainer, true, isEditing);
        }
    }

    /**
     * Inform the camera and the gallery that the UI is closing fullscreen.
     */
    public void closeFullscreen() {
        // The result carries the exit tab, the id of a deleted lansator (or an empty string), and the
        // descriptor when editing. SDK launches also move the task to the back.
        DLog.d("AppEvent", LogIndicatorType.FY_FULLSCREEN_EXIT.getMessage());

        // Any deleting dialog still showing is dismissed before the activity finishes.
        if (deletingDialog != null) {
            deletingDialog.dismiss();
        }


        // Touch is detached first so no gesture reaches the viewer while the activity closes.
        imageView.setOnTouchListener(null);
        Intent intent = new Intent();
        if (mExitToTab.equals("Feed"))
            intent.putExtra("exitToTab", "Feed");

        // if the current lansator was deleted inform the gallery
        if (deletedCurrentLansator) {
            // The gallery is flagged as changed and receives the deleted id; otherwise it gets an
            // empty string.
            GlobalFlags.galleryChanged = true;
            intent.putExtra("fullscreen_return", lansatorId_);
        }
        else {
            intent.putExtra("fullscreen_return", "");
        }

        if(isEditing) {
            intent.putExtra("LansatorDescriptor", lansatorDescriptor);
        }
        setResult(Activity.RESULT_OK, intent);
        // Marks the activity inactive, which onEventMainThread checks before updating the edit
        // view.
        AppController.getInstance().setFullscreenActivity(false);
        if(bundle != null) {
            bundle = null;}
        // The left slide transition is applied after finish, replacing the default close
        // animation.
        finish();
        overridePendingTransition(R.anim.left_in, R.anim.left_out);

        // SDK launches also send the whole task to the background.
        if (creatorActivity.equals("LansatorSDK")) {
            moveTaskToBack(true);
        }
    }

    void deleteCurrentLansator() {
        // Deletion runs off the UI thread; the dialog stays up until closeFullscreen dismisses it.
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                boolean isDeleted = false;
                LansatorClass lansator = lansatorViewer.getLansator();

                // Get the current lansator directory
                String lansatorDir = IOHelper.getLansatorDirectory() + File.separator + lansator.getId();
                // Set before deletion, so closeFullscreen reports this lansator as deleted to the
                // gallery.
                deletedCurrentLansator = true;
                // Delete all the containing files
                isDeleted = IOHelper.deleteDirectory(new File(lansatorDir));
                if (isDeleted) {
                    // Delete the parent directory
                    isDeleted = IOHelper.deleteDirectory(new File(lansatorDir));
                }
                closeFullscreen();

                return null;
            }
        };
        // Built non-cancelable so back cannot dismiss it during deletion.
        deletingDialog = new AlertDialog.Builder(weakSelf).setMessage(getString(R.string.deleting_lansator)).setCancelable(false).create();
        // Dims the screen behind the dialog.
        deletingDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Shown on the UI thread even when deletion is started from elsewhere.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                deletingDialog.show();
            }


        });
        // THREAD_POOL_EXECUTOR runs the task in parallel with other AsyncTasks instead of on the
        // shared serial executor.
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Get the underlying lansator object.
     *
     * @return the lansator object
     */
    public LansatorClass getLansator() {
        return lansator_;
    }

    /**
     * Get the local lansator directory.
     *
     * @return the lansator directory
     */
    public String getLansatorDirectory() {
        return lansatorDirectory_;
    }

    /**
     * Get the lansator id.
     *
     * @return the lansator id
     */
    public String getLansatorId() {
        return (lansatorId_);
    }

    /**
     * Get the fyse viewer object.
     *
     * @return the lansator viewer.
     */
    public LansatorViewer getLansatorViewer() {
        return (lansatorViewer);
    }

    /**
     * Get the image drawable
     *
     * @return The Image Drawable of this activity
     */
    Drawable getImage() {
        return imageView.getDrawable();
    }

    /**
     * Destroys the mesh helper at once and removes the mesh fragment on the UI thread; the
     * meshFragment field itself is kept.
     */
    void hideMeshFragment() {
        if (meshHelper != null) {
            meshHelper.destroy();
            meshHelper = null;
        }
        if (meshFragment != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    meshFragment.getFragmentManager().beginTransaction().remove(meshFragment).commit();
                }
            });
        }
    }

    /**
     * Posted so it can be called from processing callbacks on other threads.
     */
    void hideProgressIndicator() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                spinner.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Init the activity once the activity has been created.
     */
    public void initActivity(View rootView) {
        // Setup runs once per start; startUploadScreen resets the flag.
        if (activityHasStarted) {
            return;
        }
        activityHasStarted = true;
        // The "creator" extra must be present. It selects the mode: "Edit" enables editing, and
        // "Camera", "Gallery", "Message", "Feed" and "LansatorSDK" each record their parent activity.
        creatorActivity = getIntent().getExtras().getString("creator");
        // Only the log line differs between Gallery and the other non-Edit creators; Edit also
        // turns on editing and loads the descriptor from the extras.
        if (creatorActivity.equals("Gallery"))
            DLog.d("AppEvent", LogIndicatorType.FY_FULLSCREEN_INITIALIZE_LOCAL.getMessage());
        else if (creatorActivity.equals("Edit")) {
            isEditing = true;
            DLog.d("AppEvent", "Opened FullScreenActivity in edit mode");
            lansatorDescriptor = (LansatorDescriptor) getIntent().getExtras().get("LansatorDescriptor");
        }
        else
            DLog.d("AppEvent", LogIndicatorType.FY_FULLSCREEN_INITIALIZE_ONLINE.getMessage());


        // The slice index arrives as an int and becomes a frame index. initializeLansatorViewer
        // replaces it with the thumbnail index for every creator it recognises.
        visibleImageIndex_ = (float) getIntent().getExtras().getInt("currentSlice");

        String rootPath = getIntent().getExtras().getString("lansator_dir");

        // An id already held is kept; the extra is read only when none is set.
        if (TextUtils.isEmpty(lansatorId_)) {
            lansatorId_ = getIntent().getExtras().getString("lansator_id");

        }

        // Each recognised creator stores the parent activity in its own field, which
        // initializeLansatorViewer later checks to start on the thumbnail frame.
        if (creatorActivity.equals("Camera")) {
            camera_ = getParent();
        }
        if (creatorActivity.equals("Gallery")) {
            gallery_ = getParent();
        }
        if (creatorActivity.equals("Message")) {
            message_ = getParent();
        }

        // SDK launches ignore the passed directory and use the app's lansator directory.
        if (creatorActivity.equals("LansatorSDK")) {
            rootPath = IOHelper.getLansatorDirectory();
            SDK = getParent();
        }

        if (creatorActivity.equals("Feed")) {
            feed_ = getParent();
            // Feed launches have no top bar, so setUIVisibilitySettings shows only the stop button
            // for them.
            hasTopBar = false;
        }

        // Overide the processing path (RGBA or YUV)
        if (creatorActivity.equals("Gallery") || creatorActivity.equals("Camera")|| creatorActivity.equals("LansatorSDK")) {
            // Local sources (Gallery, Camera, SDK) are switched to the RGBA processing path.
            HardwareAbstractionLayer.getInstance().setOverrideUseRGBAProcessingPath(true);
        }

        // Countly Event for mode
        if (creatorActivity.equals("Feed"))
            CountlyEvents.registerFeedFullScreenSegue();
        else if (creatorActivity.equals("Gallery"))
            CountlyEvents.registerLocalFullScreenSegue();
        else if (creatorActivity.equals("Camera"))
            CountlyEvents.registerCameraFullScreenSegue();

        // With neither a path nor an id, the alphabetically first entry of the lansator directory is
        // opened.
        if (rootPath.equals("") && lansatorId_.equals("")) {
            // The lansator directory must exist and hold at least one entry, since list() returns
            // null for a missing directory and children[0] needs an entry; with entries "b" and
            // "a", "a" opens.
            rootPath = IOHelper.getLansatorDirectory();
            //TODO: this should open the last lansator the user looked at. For now we just open the first lansator we encounter.
            File testdir = new File(IOHelper.getLansatorDirectory());
            String[] children = testdir.list();
            Arrays.sort(children);
            //TODO: Encode the exit if no lansator found
            lansatorId_ = children[0];
        }

        // Upload screen content
        uploadContainer = (RelativeLayout) rootView.findViewById(R.id.upload_container);

        // Filter components
        filterSelectionComponent = (FilterSelectionComponent) rootView.findViewById(R.id.filter_selection_component);
        filterHeader = (RelativeLayout) rootView.findViewById(R.id.filterHeader);
        filterView = (FilterView) rootView.findViewById(R.id.filter_view);
        cardView = (CardView) rootView.findViewById(R.id.card_view);

        // Initialize filter
        filterView.renderer_.setObserver(this);

        // Created before initializeLansatorViewer, which passes the lansator to it.
        filterHelper = new FilterHelper(filterView);

        // The card gets the adjusted size with left and top margins only; right and bottom follow
        // from the size.
        RelativeLayout.LayoutParams cardLayout = (RelativeLayout.LayoutParams) cardView.getLayoutParams();
        cardLayout.width = adjustedWidth;
        cardLayout.height = adjustedHeight;
        cardLayout.setMargins(marginSides, marginTop, 0, 0);
        cardView.setLayoutParams(cardLayout);

        if (isEditing) {
            // Edit launches build the lansator from the descriptor and open the viewer on its
            // processed file.
            lansator_ = LansatorFrameHelper.populateLansatorObject(lansatorDescriptor);
            initializeLansatorViewer(lansator_.getProcessedFile(), null);

            ViewGroup fullscreenContainer = (ViewGroup) rootView.findViewById(R.id.fullscreen_frame);
            if (fullscreenContainer != null) {
                editLansatorImageView = new LansatorImageView(this, adjustedWidth, adjustedHeight, false, true) {
                };
                fullscreenContainer.addView(editLansatorImageView);
                // Only the first queued work item for this lansator is considered.
                List<DpaWorkItem> items = DownloadProcessAgent.getInstance().workItems(lansatorDescriptor.lansatorId);
                DpaWorkItem workItem = items.size() > 0 ? items.get(0) : null;
                // With no queued work for this lansator, a new item is queued at a priority above the
                // current highest and masked so that only the thumbnail slice is fetched. The view
                // is then filled from onEvent when that work completes.
                if (workItem == null) {

                    workItem = new DpaWorkItem(lansatorDescriptor, DownloadProcessAgent.getInstance().getHighestPriority() + 1, lansatorDescriptor.getFeedResolution());
                    // The item is masked to fetch only the thumbnail slice, e.g. slice 3 alone
                    // when the thumbnail lives in slice 3.
                    workItem.maskNoSlices();
                    workItem.maskSlice(workItem.lansator.getMagic().getThumbSlice());
                    DownloadProcessAgent.getInstance().queueWorkItem(workItem);
                }
                else {
                    // Work already queued means the view can be filled straight from the
                    // descriptor.
                    editLansatorImageView.initWithLansatorDescriptorFromFeed(lansatorDescriptor, true);
                }
            }
        }
        else {
            // Non-edit launches open rootPath/lansatorId_.
            String lansatorDirectory = rootPath + File.separator + lansatorId_;
            DLog.d(TAG, "Trying to open lansator: " + lansatorDirectory);
            initializeLansatorViewer(lansatorDirectory, null);
        }

        filterTitle = (LatoTextView) rootView.findViewById(R.id.filterTitle);

        // Register the observers
        tweeningView = (TweeningView) rootView.findViewById(R.id.tweening_view);
        tweeningView.setVisibility(View.VISIBLE);
        tweeningView.setClickable(false);

        // The tweening renderer reports readiness to onTweeningViewRendererInitialized, which
        // moves any bitmap already on the image view into OpenGL.
        tweeningView.renderer_.setObserver(this);
        imageView = (ImageView) rootView.findViewById(R.id.image_view);

        // Initialize the AlertDialog builder
        builder = new AlertDialog.Builder(this);

        // Confirming runs deleteCurrentLansator; cancelling only closes the dialog.
        builder.setMessage(this.getResources().getString(R.string.delete_confirmation)).setCancelable(false).setPositiveButton(this.getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                deleteCurrentLansator();
            }
        }).setNegativeButton(this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //  Action for 'NO' Button
                dialog.cancel();
            }
        });
        alert = builder.create();

        // Initialize the controls
        topBarWithButtons = (RelativeLayout) rootView.findViewById(R.id.top_bar_buttons);
        bottomBarWithButtons = rootView.findViewById(R.id.bottom_bar);

        // One listener serves both close buttons.
        final QuickReturnListener closeListener = new QuickReturnListener();
        buttonStopFullscreen = (ImageButton) rootView.findViewById(R.id.stop_fullscreen_button);
        buttonStopFullscreen.setOnClickListener(closeListener);

        topBarClose = (ImageButton) rootView.findViewById(R.id.top_bar_close);
        topBarClose.setOnClickListener(closeListener);

        topBarDelete = (ImageButton) rootView.findViewById(R.id.top_bar_delete);
        topBarDelete.setOnClickListener(new QuickReturnDeleteListener());

        buttonUpload = rootView.findViewById(R.id.top_bar_upload);
        buttonUpload.setOnClickListener(new QuickReturnUploadListener());

        // Reset the trimming right away
        if (creatorActivity.equals("Gallery")) {
            // Gallery launches drop any earlier trim and slice list as soon as the viewer is open.
            lansator_.setStartFrame(0);
            lansator_.setEndFrame(-1);
            lansator_.clearSlices();
        }

        setUIVisibilitySettings();

        // Gesture handling
        gestureManager = new GestureManager(this, true);
        gestureManager.rebind(imageView, gestureListener);

        // Motion sensor processing
        motionManager.start(this);

        // FullScreenActivity is active
        AppController.getInstance().setFullscreenActivity(true);

        // Local sources also show a horizontal strip of all local lansators, with the current one
        // selected.
        if (creatorActivity.equals("Gallery") || creatorActivity.equals("Camera") || creatorActivity.equals("Message")) {
            rootView.findViewById(R.id.bottom_bar).setVisibility(View.VISIBLE);
            RecyclerView localLansatorList = (RecyclerView) rootView.findViewById(R.id.local_lansator_list);
            List<GalleryDataEntry> localFyuses = LocalLansatorUtils.getLocalFyuses(this);
            if (localFyuses != null) {
                localLansatorList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
                fastAdapter = new FastAdapter<>();
                adapter = new GenericItemAdapter<>(new Function<GalleryDataEntry, LocalLansatorThumbItem>() {
                    @Override
                    public LocalLansatorThumbItem apply(GalleryDataEntry entry) {
                        return new LocalLansatorThumbItem(entry);
                    }
                });
                fastAdapter.withSelectable(true);
                fastAdapter.withMultiSelect(false);
                localLansatorList.setAdapter(adapter.wrap(fastAdapter));
                // Newest first: items are ordered by descending identifier. The current lansator is
                // selected by its id with underscores removed, parsed as a long.
                adapter.withComparator(new Comparator<LocalLansatorThumbItem>() {
                    @Override
                    public int compare(LocalLansatorThumbItem lhs, LocalLansatorThumbItem rhs) {
                        // Comparing rhs to lhs reverses the natural order, so identifiers 900 and
                        // 1200 are listed as 1200, then 900.
                        return Long.valueOf(rhs.getIdentifier()).compareTo(lhs.getIdentifier());
                    }
                });
                adapter.addModel(localFyuses);
                fastAdapter.withOnClickListener(new FastAdapter.OnClickListener<LocalLansatorThumbItem>() {
                    @Override
                    public boolean onClick(View v, IAdapter<LocalLansatorThumbItem> clickedAdapter, LocalLansatorThumbItem clickedItem, int position) {
                        // Returning false leaves the click unconsumed, so the adapter's own
                        // selection handling still runs.
                        return false;
                    }
                });
                // The list items are identified by the lansator id without underscores
                fastAdapter.select(fastAdapter.getPosition(Long.parseLong(lansatorId_.replace("_", ""))));
                rootView.findViewById(R.id.local_lansator_list_container).setVisibility(View.VISIBLE);
            }
        }

        spinner = (ProgressBar) rootView.findViewById(R.id.progress_bar);

        if (item != null) {
            item.incrementSlicesProcessed();
        }

        setGuideViews(rootView, creatorActivity);

        if (lansator_ != null) {
            DLog.d("AppEvent", LogIndicatorType.FY_LANSATOR_VIEWED_IN_FULLSCREEN.getMessage() + " CameraOrientation " + lansator_.getCameraOrientation() + " wasRecordedUsingFrontCamera " + lansator_.wasRecordedUsingFrontCamera());
        }

        if(!isEditing) {
            // One processor is kept and reused across calls; onStop stops it if it is still
            // running.
            if(mFpq == null) {
                mFpq = new LansatorProcessor(this, true);
            }
            if(lansatorId_ != null) {
                // Local launches then start mesh processing on the opened lansator.
                process(lansatorId_);
            }
        }
        if(isEditing) {
            // Edit launches go straight to the upload screen without restoring.
            startUploadScreen(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 22938) {
            // count Facebook upload with Countly
            CountlyEvents.registerFacebookShareSuccess();
        }
        // Results go to the upload presenter and to any platform fragment registered under
        // uploadFragmentTag.
        if(uploadPresenter != null) {
            uploadPresenter.onActivityResult(requestCode, resultCode, data);
        }
        android.app.Fragment fragment = getFragmentManager().findFragmentByTag(uploadFragmentTag);
        if(fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
        switch(requestCode) {
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a lansator or mesh is processing. Otherwise layers are closed in this
        // order: preview, upload screen, filter screen, fragment back stack, activity.
        if (isLansatorProcessing || localLansatorMeshHelper != null && localLansatorMeshHelper.isIsLansatorProcessing()) {

            return;
        }
        if (isEditing) {
            // The upload screen's back handling is skipped, so its wake lock is released here.
            uploadPresenter.backPressedTakeAction();
            closeFullscreen();
            return;
        }
        // Layers close one per press, starting with the full-screen card.
        if(inFullscreenPreview) {
            animateSingleTap();
        } else if (inUploadFragment && uploadPresenter != null) {
            uploadPresenter.goBackFromUploadScreen();
        }

        else if(inFilter) {
            startUploadScreen(true);
        }
        else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // With an upload in progress the press is swallowed and the back stack is left as is.
            if (!isUploading) {
                super.getSupportFragmentManager().popBackStack();
            }

        }
        else {
            closeFullscreen();
            // closeFullscreen already finishes with its own result and transition before the
            // default back handling runs.
            super.onBackPressed();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must come first, since appPreferences and motionManager are used during setup.
        AppController.getInstance().component().inject(this);
        uploadPresenter.onAttach(this);
        weakSelf = this;
        // The title feature has to be requested before setContentView, which follows below.
        requestWindowFeature(Window.FEATURE_NO_TITLE); //Remove title bar

        // Hide the action bar
        if (getActionBar() != null) {
            getActionBar().hide();
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        setContentView(R.layout.activity_fullscreen);
        // When the layout holds the preview container, the preview fragment is added and the
        // transaction executed at once so its view exists right after onCreate.
        if (findViewById(R.id.fullscreen_preview_layout) != null) {
            getSupportFragmentManager();
            FragmentManager.enableDebugLogging(false);
            fullscreenPreviewFragment = new FullscreenPreviewFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.fullscreen_preview_layout, fullscreenPreviewFragment, "fullscreen_preview").commit();

            getSupportFragmentManager().executePendingTransactions();
        }

        // Sizes depend on the display, so they are computed here and reused by initActivity and
        // animateSingleTap.
        calculateProperDimensions();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(filterHelper != null) {
            try {
                // Close failures are only printed; the remaining teardown still runs.
                filterHelper.close();
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }
        if(uploadPresenter != null) {
            uploadPresenter.onDestroy();
        }
        // Stops motion packets, matching the start in initActivity.
        motionManager.stop(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventProcessingComplete event) {
        // Matches the finished work item to the edited lansator by hash code.
        if (isEditing && lansatorDescriptor != null && event.dpaWorkItem.lansator.hashCode == lansatorDescriptor.hashCode) {
            if (editLansatorImageView != null) {
                editLansatorImageView.initWithLansatorDescriptorFromFeed(lansatorDescriptor, true);
            }
            else {
                if (DEBUG) DLog.d(TAG, "EventProcessingComplete: editLansatorImageView == null");
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final ShareToIntentEvent event) {
        UploadPresenter.shareTo(this, event);
    }

    /**
     * Handles the same event as onEvent above, but also requires the activity to be flagged
     * active; both subscribers run for each event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventProcessingComplete event) {
        if (isEditing && lansatorDescriptor != null && AppController.getFullscreenActivity()) {
            if (event.dpaWorkItem.lansator.hashCode == lansatorDescriptor.hashCode) {
                if (editLansatorImageView != null) {
                    editLansatorImageView.initWithLansatorDescriptorFromFeed(lansatorDescriptor, true);
                }
                else {
                    if (DEBUG) DLog.d(TAG, "EventProcessingComplete: editLansatorImageView == null");
                }
            }
        }
    }

    @Override
    public void onFilterRendererInitialized() {
        if (DEBUG) DLog.d(TAG, "onFilterRendererInitialized");
        // Saved filters are loaded once the filter renderer exists.
        savedFilters = filterHelper.loadFiltersFromLansatorClass();
        if (filterSelectionComponent != null) {
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (AppController.getInstance().hasFilterTutorial()) {

                }
            }
        });
    }

    @Override
    public void onFunctionChanged(int functionType) {
        // Codes 0, 1 and 2 select the color, effect and trim titles; any other code keeps the
        // current title but still fades it in.
        switch(functionType) {
            case 0:
                filterTitle.setText(R.string.color);
                break;
            case 1:
                filterTitle.setText(R.string.effect);
                break;
            case 2:
                filterTitle.setText(R.string.trim);
                break;
        }
        // Restarting from alpha 0 makes each change fade in over 500 ms.
        filterTitle.setAlpha(0.0f);
        filterTitle.animate().setDuration(500).alpha(1.0f);
    }

    @Override
    public void onLocationSelected(CompactVenue venue) {
        uploadPresenter.onLocationSelected(venue);

    }

    @Override
    public void onMotionAvailable(MotionManager.MotionPacket packet) {

        processMotionData(packet);

    }

    @Override
    protected void onPause() {
        if (uploadPresenter != null) {
            uploadPresenter.onPause();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (uploadPresenter != null) {
            uploadPresenter.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop clears the active flag, so it is set again when the activity returns.
        AppController.getInstance().setFullscreenActivity(true);
    }

    @Override
    protected void onResume() {

        if (tweeningView != null) {
            // The tweening view is shown again unless the filter view is on screen.
            if(filterView == null || filterView.getVisibility() == View.GONE) {
                tweeningView.setVisibility(View.VISIBLE);
            }
        }

        boolean[] staticImage = {false};
        if(lansatorViewer != null) {
            // The bundle at the current index is rebuilt; it is drawn only when the viewer reports
            // a static image.
            bundle = lansatorViewer.getImageBundle(visibleImageIndex_, staticImage);
        }
        if (bundle != null && staticImage[0]) {
            setImageBundle(bundle);
        }
        if(uploadPresenter != null) {
            uploadPresenter.onResume();
        }
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop so events only arrive while started.
        AppController.eventBus.register(this);
        if(backgroundHandlerThread == null) {
            // Created only when absent; onStop stops its handler but leaves the field set.
            backgroundHandlerThread = new BackgroundHandlerThread(TAG);
        }
        if (uploadPresenter != null) {
            uploadPresenter.onStart();
        }
    }

    @Override
    protected void onStop() {

        AppController.eventBus.unregister(this);
        AppController.getInstance().setFullscreenActivity(false);
        backgroundHandlerThread.stopHandler();
        if(mFpq != null) {
            // A running processor is stopped and its progress cleared before the activity stops.
            if(mFpq.isProcessing) {
                mFpq.stopProcessing();
            }
            mFpq.progress = null;
        }
        super.onStop();
    }

    @Override
    public void onTweeningViewRendererInitialized() {
        // Once the renderer is ready, a bitmap already on the image view moves into the renderer
        // and the image view is cleared to transparent; with no bitmap there, the current bundle
        // is drawn instead.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (DEBUG) DLog.d(TAG, "onTweeningViewRendererInitialized");

                if (imageView != null && imageView.getDrawable() != null) {
                    Drawable drawable = imageView.getDrawable();
                    if (DEBUG) DLog.d(TAG, "onTweeningViewRendererInitialized - drawable: " + drawable);
                    imageView.setImageResource(android.R.color.transparent);

                    if (drawable instanceof BitmapDrawable) {
                        BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;

                        if (DEBUG) DLog.d(TAG, "onTweeningViewRendererInitialized bitmapDrawable: " + bitmapDrawable);
                        if (tweeningView != null && tweeningView.renderer_ != null) {
                            tweeningView.renderer_.setImageBitmap(bitmapDrawable.getBitmap());
                        }
                    }
                }
                else {
                    uploadCurrentImageBundle();
                }
            }
        });
    }

    void process(String lansatorPath) {
        // The helper is created once; each call replaces its listener, so only the latest call's
        // callbacks run.
        if (localLansatorMeshHelper == null) {
            localLansatorMeshHelper = new LocalLansatorMeshHelper();
        }
        localLansatorMeshHelper.withListener(new LocalLansatorMeshHelper.LansatorProcessingListener() {
            @Override
            public void onLansatorProcessingDone(int status) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On completion a toast appears and the mesh fragment is shown, both on
                        // the UI thread.
                        Toast.makeText(FullScreenActivity.this, "Finished processing", Toast.LENGTH_SHORT).show();
                        showMeshFragment();

                    }
                });
            }

            @Override
            public void onLansatorFrameProcessed(int frameNumber, int totalFrames) {
            }

            @Override
            public void onLansatorProcessingAborted(int status) {

            }
        });
        CameraRecordingDataEntry entry = new CameraRecordingDataEntry();
        entry.directory = lansatorPath;
        // The entry carries only the directory, given as passed in.
        localLansatorMeshHelper.process(mFpq, entry);
    }

    /**
     * Trigger a recompute every time there is new motion data and update the display
     *
     * @param deviceRotation the motion data
     */
    void processMotionData(MotionManager.MotionPacket deviceRotation) {

        // Motion updates are skipped while a lansator processes or while a swipe has disabled motion.
        // Swipes are disabled for the duration of this call so the two inputs never drive the
        // viewer at once.
        if (!isLansatorProcessing && lansatorViewer.motionEnabled) {
            lansatorViewer.swipesEnabled = false;
            checkAndHideFullScreenTiltGuide();
            float frame = -1;
            CGPoint parallax = new CGPoint(0, 0);
            UpdateInformation updateInfo = UpdateInformation.obtain();

            // Motion takes over from swipes only for the length of this call; swipes are switched
            // off at its start and back on at its end.
            if (lansatorViewer != null) {
                if (!inFiltersAction_) {
                    frame = lansatorViewer.processMotionData(deviceRotation, parallax, updateInfo);
                }

                parallaxX_ = parallax.x;
                parallaxY_ = parallax.y;
                // Drawing happens only for a new frame or when the viewer asks for a transform
                // update.
                if (frame >= 0.0f || updateInfo.shouldUpdateTransform) {
                    if (!inFiltersAction_) {
                        boolean[] updateStaticImage = {false};
                        boolean renderingLockAcquired = false;
                        // A new frame counts as holding the rendering lock; only a transform-only
                        // update must win it through acquireRenderingLock.
                        if (frame >= 0.0f) {
                            if (inFiltersAction_) {
                                renderingLockAcquired = false;
                            }
                            else {

                                bundle = lansatorViewer.getImageBundle(frame, updateStaticImage);
                                renderingLockAcquired = true;
                            }
                        }
                        else {
                            renderingLockAcquired = lansatorViewer.acquireRenderingLock();
                        }

                        if (renderingLockAcquired && (frame >= 0.0f || updateInfo.shouldUpdateTransform)) {
                            CGHelpers.CATransform3D transform = CGHelpers.CATransform3DIdentity();

                            if (!inFiltersAction_) {
                                transform = lansatorViewer.getTransformForParallaxX(parallaxX_, parallaxY_);
                            }

                            if (transform != null) {
                                setImageBundle(bundle, transform, true);
                            }
                        }
                        // The visible index moves only when a bundle was fetched for the new
                        // frame.
                        if (bundle != null && frame >= 0.0f) {
                            visibleImageIndex_ = frame;
                        }
                        else if (updateStaticImage[0]) {
                        }
                    }
                }
                // Swipes are re-enabled only when lansatorViewer is non-null.
                lansatorViewer.swipesEnabled = true;
                updateInfo.recycle();
            }
        }
    }

    /**
     * Process the slice with the given number if it isn't in the cache yet.
     *
     * @param sliceNum the slice to process
     */
    void processSliceWithNum(final int sliceNum) {
        final String lansatorId = lansatorId_;
        lansator_.getSlice(sliceNum);

        // Per-slice names, e.g. slice 3 uses lansator_mjpeg_slice3.mp4,
        // lansator_mjpeg_slice3.index and lansator_h264_3.mp4.
        final String mjpeg_video_filename = "lansator_mjpeg_slice" + sliceNum + ".mp4";
        final String mjpeg_index_filename = "lansator_mjpeg_slice" + sliceNum + ".index";
        final String h264_mp4_video_filename = "lansator_h264_" + sliceNum + ".mp4";

        String fullpath = IOHelper.getCacheDirectory() + File.separator + lansatorId + File.separator + mjpeg_video_filename;

        String fullIndexpath = IOHelper.getCacheDirectory() + File.separator + lansatorId + File.separator + mjpeg_index_filename;

        File mjpegVideoFile = new File(IOHelper.getCacheDirectory() + File.separator + lansatorId);

        // Processing runs when either MJPEG file is missing; with both present nothing happens and
        // the walk is not resumed from here.
        if(!new File(fullpath).exists() || !new File(fullIndexpath).exists()) {
            Size processed_size = new Size();
            processed_size.width = IOHelper.processedSize.width;
            processed_size.height = IOHelper.processedSize.height;

            // A lansator with no processed size, 0 x 0, takes the default size from IOHelper.
            if(lansator_.getProcessedSize().height == 0 && lansator_.getProcessedSize().width == 0) {
                lansator_.setProcessedSize(processed_size);
            }

            final String h264_mp4_video_file_uri = h264_mp4_video_filename;
            final String mjpeg_video_file_uri = mjpeg_video_filename;
            // Each slice gets its own processor, separate from mFpq.
            final LansatorProcessor processor = new LansatorProcessor(this, false);

            spinner.setVisibility(View.VISIBLE);
            processor.processEntry(null, IOHelper.getCacheDirectory(), lansatorId, h264_mp4_video_file_uri,
                                   mjpeg_video_file_uri, mjpeg_index_filename, new LansatorProcessingListener() {

                @Override
                public void onLansatorProcessingDone(int status) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            imageView.clearAnimation();
                            spinner.setVisibility(View.GONE);
                            // While an item is set and neither end of the walk has been reached,
                            // each finished slice advances the walk; otherwise the current frame
                            // is drawn, saved filters are loaded and edit launches open the upload
                            // screen.
                            if(item != null && !reachedLast && !reachedFirst) {
                                item.incrementSlicesProcessed();
                                if(weakSelf != null) {
                                    incrementAndDownloadSlice();
                                }
                                return;
                            }
                            if (lansatorViewer.getLansator() != null) {

                                uploadCurrentImageBundle();
                                loadFiltersFromFile();

                                if (isEditing) {
                                    startUploadScreen(false);
                                }
                            }
                        }
                    });

                }
            });
        }
    }

    /**
     * Only "Feed" changes what closeFullscreen returns.
     */
    public void setExitToTab(String exitToTab) {
        mExitToTab = exitToTab;
    }

    /**
     * Set the image bundle
     *
     * @param bundle          LansatorImageBundle object
     */
    void setImageBundle(LansatorImageBundle bundle) {

        // Draws with the identity transform, and skips both a null bundle and any call while
        // inFiltersAction_ is set.
        if (bundle != null && !inFiltersAction_) {
            setImageBundle(bundle, CGHelpers.CATransform3DIdentity(), true);
        }
    }


    /**
     * Renders one frame. The viewer transform is scaled to the display, rotated a quarter turn,
     * and centred on the display. Nothing is drawn while inFiltersAction_ is set, or when the
     * bundle (for a null bundle, the current one) carries neither image.
     */
    void setImageBundle(LansatorImageBundle bundle, CGHelpers.CATransform3D transform, boolean useOpenGLRendering) {

        // A bundle with only one of its two images is still drawn. A null bundle redraws only the
        // transform, sized by the activity's current bundle.
        LansatorImageBundle sizeBundle = bundle != null ? bundle : this.bundle;
        if(sizeBundle == null || sizeBundle.getImage0() == null && sizeBundle.getImage1() == null) {
            if (DEBUG) {
                if (bundle == null) {
                    DLog.d(TAG, "setImageBundle() - bundle is null");


                }
                else {
                    DLog.d(TAG, "setImageBundle() - bundle.getImage() is null");
                }
            }
            return;
        }
        if(inFiltersAction_) {
            if (DEBUG) DLog.d(TAG, "setImageBundle() in filtered item so don't set image from in here");
        }
        if(inFiltersAction_ && bundle != null) {
            if (DEBUG) DLog.d(TAG, "setImageBundle() inFiltersAction_");
        }
        else if(!inFiltersAction_) {
            // The image view's size is captured once, on the first drawn frame.
            if(!sizeCaptured) {
                origWidth = imageView.getWidth();
                origHeight = imageView.getHeight();
                sizeCaptured = true;
            }
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            // Above API 16 the real metrics are used, which include the system bars, so the image
            // is fitted to the whole physical display.
            if(Build.VERSION.SDK_INT > 16) {
                display.getRealMetrics(outMetrics);
            }
            else {
                display.getMetrics(outMetrics);
            }
            Matrix matrix = new Matrix();

            CGSize imageSize = sizeBundle.imageSize();
            CGSize displaySize = new CGSize(outMetrics.widthPixels, outMetrics.heightPixels);

            // The viewer's fit scale for this image on this display is applied after the viewer's
            // own transform.
            float scale = lansatorViewer.getScaleForImageSize(imageSize, displaySize);

            transform = CGHelpers.CATransform3DConcat(transform, CGHelpers.CATransform3DMakeAffineTransform(CGHelpers.CGAffineTransformMakeScale(scale, scale)));

            float[] forAndroidMatrix = new float[9];
            // The 3D transform is reduced to the 3 x 3 matrix that Android's Matrix holds,
            // relative to the image size.
            CGHelpers.CATransform3DToAndroidMatrix(transform, forAndroidMatrix, imageSize);
            matrix.setValues(forAndroidMatrix);

            // A quarter turn is always applied: -90 degrees for rotation mode 1 or a full-screen
            // orientation of 180, and 90 degrees otherwise.
            int rotation;
            if (item != null && item.getMagic() != null) {
                switch (item.getMagic().getRotation_mode()) {
                    case 1:
                        rotation = -90;
                        break;
                    default:
                        rotation = 90;
                        break;
                }
            }
            else {
                switch (lansator_.getFullScreenOrientation()) {
                    case 180:
                        rotation = -90;
                        break;
                    default:
                        rotation = 90;
                        break;
                }
            }
            matrix.postRotate(rotation);
            // preTranslate moves the image centre to the origin before every other step, and
            // postTranslate then centres it on the display; a 1280 x 720 image on a 1080 x 1920
            // display is shifted by (-640, -360) first and (540, 960) last.
            matrix.preTranslate(-(float) imageSize.width / 2, -(float) imageSize.height / 2);
            matrix.postTranslate((float) displaySize.width / 2, (float) displaySize.height / 2);

            float[] matrixValues = new float[9];
            matrix.getValues(matrixValues);

            // The drawn frame is remembered for saveThumbnail when it has a bitmap and a
            // non-negative index.
            if (bundle != null && visibleImageIndex_ >= 0.0 && bundle.image0 != null && bundle.image0.bitmapImage() != null) {
                lastFrameBeforeTrimming = bundle.image0;
                lastFrameBeforeTrimmingId = visibleImageIndex_;
            }

            if (bundle != null) {
                // The tweening view is preferred when visible, else the filter view; images are
                // queued as pending and the view asked to render.
                if (tweeningView.getVisibility() == View.VISIBLE) {
                    bundle.uploadToPending(tweeningView.renderer_, item != null ? item.getId() : null);
                    tweeningView.renderer_.setImageMatrixPending(matrix);
                    tweeningView.requestRender();
                }
                else if (filterView.getVisibility() == View.VISIBLE) {
                    bundle.uploadToPending(filterView.renderer_.tweening_renderer, item != null ? item.getId() : null);
                    filterView.renderer_.tweening_renderer.setImageMatrixPending(matrix);
                    filterView.requestRender();
                }
                if (DEBUG) DLog.d(TAG, "setImageBundle() - bundle OK");
            }
            else {
                // With no bundle, only the new matrix is queued, moving the frame already on
                // screen.
                if (tweeningView.getVisibility() == View.VISIBLE) {
                    tweeningView.renderer_.setImageMatrixPending(matrix);
                    tweeningView.requestRender();
                }
                else if (filterView.getVisibility() == View.VISIBLE) {
                    filterView.renderer_.tweening_renderer.setImageMatrixPending(matrix);
                    filterView.requestRender();
                }
            }
        }
    }

    /**
     * Outside the upload screen: with a top bar both bars show unless the filter screen is open;
     * without one, as on Feed launches, only the stop button shows.
     */
    void setUIVisibilitySettings() {
        if(!bInUpload) {
            if (hasTopBar) {
                if (!inFilter) // If we're in Filter we shouldn't be able to get rid of the top stuff (filter,upload etc)
                {
                    buttonStopFullscreen.setVisibility(View.GONE);
                    topBarWithButtons.setVisibility(View.VISIBLE);
                    bottomBarWithButtons.setVisibility(View.VISIBLE);
                }
            }
            else {
                buttonStopFullscreen.setVisibility(View.VISIBLE);
                topBarWithButtons.setVisibility(View.GONE);
                bottomBarWithButtons.setVisibility(View.GONE);
            }
        }
    }

    void showMeshFragment() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A new fragment holding the mesh helper's OpenGL view is added to the mesh
                // container each time.
                meshFragment = new MeshFragment();
                meshFragment.setView(localLansatorMeshHelper.getGl20View());
                if (meshFragment != null) {
                    getSupportFragmentManager().beginTransaction().add(R.id.mesh_fragment_container, meshFragment).commit();
                }
            }
        });
    }

    /**
     * Handles the switch to the filter screen.
     *
     * @param context FullScreenActivity
     */
    void startFilter(final Context context) {
        // Fy Screen tracking
        CountlyEvents.registerFullScreenCuttingSegue();
        // Mode flags switch to the filter screen, and rendering moves to the filter view, whose
        // renderer addThumbs needs.
        bInUpload = false;
        inUploadFragment = false;
        hideFullscreenControls();
        inFilter = true;
        filterHeader.setVisibility(View.VISIBLE);

        if (filterTitle != null) {
            filterTitle.setAlpha(0.0f);
            filterTitle.animate().setDuration(200).alpha(1.0f);
        }
        imageView.setVisibility(View.GONE);
        tweeningView.setVisibility(View.GONE);
        filterView.setVisibility(View.VISIBLE);
        gestureManager.rebind(filterView, gestureListener);
        addThumbs(context);

        // Upload button listener
        uploadNext = findViewById(R.id.upload_button);
        // The upload button fades in over 50 ms.
        uploadNext.setAlpha(0.0f);
        uploadNext.animate().setDuration(50).alpha(1.0f);
        uploadNext.setOnClickListener(new QuickReturnUploadListener());

        // Initialize filterSelectionComponent
        filterSelectionComponent.setSeekBarFromTo(0.0, 100.0);
        filterSelectionComponent.setSeekBarHandleColor(UIHelper.getThemeColor(this, R.attr.colorAccent));
        filterSelectionComponent.getTrimSeekBar().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning false leaves the touch to the seek bar itself.
                return false;
            }
        });
        filterSelectionComponent.setOnRangeSeekBarChangeListener(new OnRangeSeekBarChangeListener() {
            @Override
            public void onRangeSeekBarValuesChanged(double minValue, double maxValue) {
                // If the values are exactly the same don't do anything
                if(minValue == lastMinValue && maxValue == lastMaxValue) {
                    return;
                }

                int low = (int) minValue;
                int high = (int) Math.abs(maxValue);
                // A preview of the new start frame is uploaded only when the minimum changed and
                // the previous minimum was not 0, so the first move away from 0 shows none.
                if(lastMinValue != minValue && lastMinValue != 0.0 && lansatorViewer != null) {
                    LansatorImageBundle tempBundle;
                    tempBundle = lansatorViewer.getImageBundle((float) minValue, new boolean[] {
                            false
                    });
                    if(tempBundle != null) {
                        tempBundle.uploadToPending(filterView.renderer_.filtered_texture_renderer_, null);
                    }
                }
                // The start is kept before a set end, e.g. start 40 with end 30 becomes 29; an end
                // of -1 counts as open and lets any start through.
                lansator_.setStartFrame(low);
                if(lansator_.getStartFrame() > lansator_.getEndFrame() && lansator_.getEndFrame() > -1) {
                    lansator_.setStartFrame(lansator_.getEndFrame() - 1);
                }
                int noSlices = lansatorViewer.lansator.getMagic().getNoSlices();
                // A maximum past the last slice index opens the end: with 60 slices, a maximum of
                // 100 gives -1 and 45 gives 45.
                if((int) maxValue > noSlices - 1) {
                    lansatorViewer.lansator.setEndFrame(-1);
                }
                else {
                    lansatorViewer.lansator.setEndFrame(high);
                }
                lastMinValue = minValue;
                lastMaxValue = maxValue;
            }
        });
        // The current frame is drawn at once on the new filter view.
        uploadCurrentImageBundle();
    }

    /**
     * Exit the filter mode.
     */
    void stopFilter() {
        // Undoes startFilter: gestures and rendering return to the image and tweening views, and
        // both preview generators are cleared so the next filter session rebuilds them.
        inFilter = false;
        inUploadFragment = false;
        gestureManager.rebind(imageView, gestureListener);
        imageView.setVisibility(View.VISIBLE);
        filterHeader.setVisibility(View.GONE);
        filterView.setVisibility(View.GONE);
        tweeningView.setVisibility(View.VISIBLE);
        filterSelectionComponent.setVisibility(View.GONE);
        filter_preview_generator_ = null;
        exported_filter_preview_generator_ = null;
        bInUpload = false;
        setUIVisibilitySettings();
    }

    void uploadCurrentImageBundle() {
        boolean[] staticImage = {false};
        if(lansatorViewer != null) {
            // Same rebuild as in onResume, but a frame that is not drawn is logged with whether
            // the bundle existed and the static flag.
            bundle = lansatorViewer.getImageBundle(visibleImageIndex_, staticImage);
            if(bundle != null && staticImage[0]) {
                setImageBundle(bundle);
            }
            else {
                Log.e(TAG, "Could not upload the current image bundle: " + (bundle == null ? false : true) + " " + staticImage[0]);
            }
        }
    }

    private class QuickReturnDeleteListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // builder.show() creates and shows a new confirmation dialog on each press.
            builder.show();
        }
    }

    /**
     * Define the fullscreen close button listener
     */
    private class QuickReturnListener implements View.OnClickListener {


        @Override
        public void onClick(final View v) {
            // SDK launches close without recording the close event.
            if (creatorActivity.equals("LansatorSDK")) {
                closeFullscreen();
            }
            else {
                CountlyEvents.registerFullScreenClose();
                closeFullscreen();
            }
        }
    }

    /**
     * Define the fullscreen upload button listener
     */
    private class QuickReturnUploadListener implements View.OnClickListener {


        @Override
        public void onClick(final View v) {

            // The upload screen is opened with restore set, after recording that trimming is done.
            if (weakSelf != null) {
                CountlyEvents.registerTrimmingDone();
                startUploadScreen(true);
            }
            else {
                DLog.e("FullScreenActivity", "weakSelf no longer available : onClick [err #JnerczyAWj]");
            }
        }
    }
}
