/*
 * Shows one lansator full screen: the user moves through its slices by touch or device motion,
 * adjusts filters, and opens an upload panel to post it. onCreate sizes the card from the screen,
 * and initActivity reads the intent extras, loads the data through a fresh ViewState, wires the
 * buttons and starts tilt tracking and a channel request. handleTouch and onMotion both turn input
 * into a slice value, fetch that slice's ImageBundle and hand it to applyBundleTransform.
 * applyBundleTransform builds a centring, rotating matrix and uploads the bundle to whichever of
 * the tweening or filter views is visible. openUploadPanel switches from preview to the filter
 * view and fills the shared UploadController, while onBackPressed, exitActivity and the lifecycle
 * methods unwind that state. Static accessors let helper classes such as the listeners and
 * runnables read and write the activity's private fields.
 */
package com.beltevik.lansator.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.R;
import com.beltevik.lansator.core.filtering.FilterSelectionComponent;
import com.beltevik.lansator.core.filtering.FilterView;
import com.beltevik.lansator.core.viewer.LansatorImageView;
import com.beltevik.lansator.opengl.TweeningView;
import com.beltevik.lansator.services.location.LansatorLocationBackgroundService;
import com.beltevik.lansator.views.widgets.LatoTextView;
import com.beltevik.sdk.common.ext.Magic;

import fi.foyt.foursquare.api.entities.CompactVenue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.greenrobot.eventbus.ThreadMode;

import unnamed.ResultCallbackManager;
import unnamed.PreviewSizeMode;
import unnamed.FeedRefreshFlags;
import unnamed.AppEventType;
import unnamed.FullScreenFyuseImageView;
import unnamed.SelfTiltGuideHider;
import unnamed.PrepareUploadTask;
import unnamed.ProgressDialogShower;
import unnamed.RenderRequestRunnable;
import unnamed.AdjustmentRefreshRunnable;
import unnamed.DiscardChangesListener;
import unnamed.FullScreenWorkerThread;
import unnamed.FullScreenChannelListener;
import unnamed.FilterParamsReleaser;
import unnamed.FullScreenRenderListener;
import unnamed.SaveChangesListener;
import unnamed.ControlsToggleListener;
import unnamed.ShareButtonListener;
import unnamed.LikeButtonListener;
import unnamed.CommentButtonListener;
import unnamed.LastPostedClickListener;
import unnamed.FyuseExportRunnable;
import unnamed.CardResizeAnimation;
import unnamed.GravitySample;
import unnamed.AnalyticsTracker;
import unnamed.LoadRequest;
import unnamed.FyuseData;
import unnamed.SliceImage;
import unnamed.ImageBundle;
import unnamed.ChannelContext;
import unnamed.ViewState;
import unnamed.ViewMode;
import unnamed.PlaybackController;
import unnamed.FilterProgram;
import unnamed.FilterSetting;
import unnamed.OffscreenRenderer;
import unnamed.FilterApplyTask;
import unnamed.FilterRenderer;
import unnamed.FilterRenderCallback;
import unnamed.FilterCategoryCallback;
import unnamed.FilterType;
import unnamed.FyuseDataFactory;
import unnamed.TiltCallback;
import unnamed.TiltController;
import unnamed.GlResource;
import unnamed.PendingRender;
import unnamed.MotionCallback;
import unnamed.EventRegistry;
import unnamed.MotionSample;
import unnamed.ItemLoadedEvent;
import unnamed.UploadStatusEvent;
import unnamed.FullScreenPreviewFragment;
import unnamed.PreferenceStore;
import unnamed.BackgroundHandler;
import unnamed.Transforms;
import unnamed.Transform;
import unnamed.FilterPreview;
import unnamed.CameraConfig;
import unnamed.ImageLoader;
import unnamed.ChannelRequest;
import unnamed.PermissionManager;
import unnamed.ViewUtils;
import unnamed.TouchResult;
import unnamed.ShareTarget;
import unnamed.VenueCallback;
import unnamed.Vector2;
import unnamed.FrameSize;
import unnamed.ChannelItem;
import unnamed.UploadSettings;
import unnamed.FeedItem;
import unnamed.PostHistory;
import unnamed.UserProfile;
import unnamed.PreviewCallback;
import unnamed.GlTaskRunner;
import unnamed.UploadController;
import unnamed.CardMarginAnimation;
import unnamed.ShareTargetsButtonListener;
import unnamed.LocationClearListener;
import unnamed.LocationPickListener;
import unnamed.CaptionWatcher;
import unnamed.UploadCloseListener;
import unnamed.UploadOptionsListener;
import unnamed.PlacemarkLookupRunnable;
import unnamed.LocationRequestRunnable;
import unnamed.PrivacyToggleListener;
import unnamed.ShareTargetSelectListener;
import unnamed.LocationProvider;
import unnamed.PreviewResult;
import unnamed.Analytics;
import unnamed.AppLog;
import unnamed.LoadingDialogs;
import unnamed.BitmapLoader;
import unnamed.PlaceDetails;
import unnamed.BottomSheetPicker;
import unnamed.PlacePickerResults;
import unnamed.EventSubscription;
import unnamed.ParentFragment;
import unnamed.FragmentLogging;

/**
 * Full-screen viewer and editor for one lansator. Setup happens in two stages: onCreate fixes the
 * card size, and initActivity(rootView) binds the views and loads the data. The class receives
 * filter render and category changes, motion samples, venue picks and preview completion through
 * the interfaces it implements.
 */
public class FullScreenActivity extends BaseActivity implements
        FilterRenderCallback,
        FilterCategoryCallback,
        MotionCallback,
        VenueCallback,
        PreviewCallback {

    /**
     * Serves as the log tag, as the name of the BackgroundHandler created in onStart, and as the
     * value returned by getTag.
     */
    private static final String TAG = FullScreenActivity.class.getSimpleName();

    // self references for callbacks
    private FullScreenActivity self = null;
    /**
     * Built by showProgressDialog and dismissed in exitActivity. Helper classes reach it through
     * getProgressDialog.
     */
    private AlertDialog progressDialog;
    /**
     * Holds the non-cancelable yes/no "save changes" dialog built in initActivity.
     * SaveChangesListener and DiscardChangesListener handle its two buttons.
     */
    public AlertDialog errorDialog;
    /**
     * When true, exitActivity puts lansatorId into the "fullscreen_return" extra and sets
     * FeedRefreshFlags.fullscreenReturned. Otherwise that extra is an empty string.
     */
    public boolean returnToFeed = false;
    /**
     * Only the value "Feed" has an effect: exitActivity then adds an "exitToTab" extra with that
     * value.
     */
    public String exitTab = "";
    /**
     * Set only when the creator is "Edit". It switches loading to the descriptor's processed file,
     * skips the channel request, opens the upload panel at once, and makes back exit directly.
     */
    public boolean editMode = false;
    public String lansatorId;
    /**
     * The path most recently passed to loadLansatorFromPath. saveCurrentThumbnail writes the
     * thumbnail file into this directory.
     */
    public String lansatorPath;
    private boolean backStackLocked = false;

    /**
     * The bundle for the most recently requested slice. handleTouch, onMotion, onResume and
     * uploadCurrentBundle refresh it, and exitActivity clears it.
     */
    public ImageBundle imageBundle = null;
    /**
     * Replaced with the loader's data on every loadLansatorFromPath call. The same object is also
     * handed to filterRenderer.data and copied into the upload controller when the panel opens.
     */
    public FyuseData lansatorData;
    /**
     * Read from the "LansatorDescriptor" extra in edit mode and returned to the caller in
     * exitActivity. onEvent compares its hashCode with incoming load events.
     */
    public FeedItem lansatorDescriptor;

    public View contentView;
    /**
     * The OpenGL preview used while viewing. openUploadPanel hides it and onResume shows it again
     * unless the filter view is visible.
     */
    public TweeningView tweeningView = null;
    /**
     * Takes over rendering once the upload panel is open. applyBundleTransform draws into its
     * renderer target whenever the tweening view is not visible.
     */
    public FilterView filterView = null;
    /**
     * Wraps filterView. Its data field must point at lansatorData, because
     * onFilterAdjustmentUpdated reads the selected filter and adjustments from there.
     */
    public FilterPreview filterRenderer;
    public RelativeLayout filterRow;
    public CardView cardView = null;
    public FilterSelectionComponent filterSelector;
    public Double minSlice = 0.0;
    public Double maxSlice = 100.0;
    /**
     * The slice that is currently shown. It changes only when a non-null bundle was fetched for a
     * non-negative slice value, and loadLansatorFromPath may replace it with the thumbnail index.
     */
    public float currentSlice = 0.0F;
    /**
     * touchX and touchY keep the mapped position that sliceAt or sliceFor wrote into outValue.
     * That position is then passed to transformAt to obtain the display transform.
     */
    private float touchX = 0.0F;
    private float touchY = 0.0F;
    /**
     * The slice that the bitmap in imageBundleHolder came from. saveCurrentThumbnail stores it as
     * the thumbnail index.
     */
    private float sliceIndex = 0.0F;
    /**
     * Created anew by every loadLansatorFromPath call. Its idle and touchEnabled flags decide
     * whether touch and motion input is processed at all.
     */
    public ViewState sliceLoader;
    /**
     * The last displayed SliceImage that had a non-null bitmap. It is the source that
     * saveCurrentThumbnail scales and writes.
     */
    private SliceImage imageBundleHolder;
    /**
     * While true, handleTouch, onMotion and onBackPressed ignore their input.
     */
    private boolean transitioning = false;

    /**
     * Read from the "skipPreview" extra, defaulting to false. When true, back exits the activity
     * at once.
     */
    public boolean skipPreview = false;
    /**
     * Set by openUploadPanel. After that updateControlVisibility does nothing, and onPause
     * refreshes the post button.
     */
    public boolean previewDisabled = false;
    /**
     * When true, back reopens the upload panel and togglePanel uses the filter-selector layout.
     */
    public boolean showingFilters = false;
    public TiltController tiltController;
    public ImageView previewImageView = null;
    /**
     * Created only in edit mode and added to the fyuseimage_vg group. Load events call
     * showLansator on it.
     */
    private LansatorImageView lansatorView;
    public OffscreenRenderer primaryFilter = null;
    /**
     * Created lazily by applyFilter at the size of the first bitmap it receives, sharing
     * filterView's GL context, and reused afterwards.
     */
    public OffscreenRenderer secondaryFilter = null;
    private ParentFragment previewFragment = null;
    /**
     * One controller per activity. onCreate sets its activity back-reference, openUploadPanel
     * fills its views, and onDestroy cleans it up and clears the references.
     */
    private UploadController uploadController = new UploadController();
    /**
     * The "creator" extra. It selects the logging, parent bookkeeping, analytics, visible panels,
     * guides and exit behaviour.
     */
    private String creatorSource = "";
    public TextView titleText = null;
    /**
     * False when the creator is "Feed". In that case updateControlVisibility shows only the show
     * button.
     */
    private boolean showControls = true;

    private ImageButton showButton;
    private ImageButton hideButton;
    private ImageButton shareButton;
    private View likeButton;
    private View commentButton;
    private RelativeLayout uploadPanel;

    private View infoPanel = null;
    private View actionPanel = null;
    /**
     * maxWidth and maxHeight hold the card size computed in onCreate, each rounded down to a
     * multiple of 4.
     */
    private int maxWidth;
    private int maxHeight;
    /**
     * Shown by startExport and dismissed in onStop through ViewUtils.dismissSafely.
     */
    public Dialog loadingDialog;
    /**
     * The export thread started by startExport. onStop interrupts it, and helpers read it through
     * getLoadThread.
     */
    private Thread loadThread;
    /**
     * Created in onStart when it is absent and quit in onStop.
     */
    private BackgroundHandler trackingSession;
    /**
     * Set by openUploadPanel. It makes back dismiss the upload controller and makes togglePanel
     * switch between the upload layouts.
     */
    public boolean uploadVisible = false;
    /**
     * Holds a ViewMode value. It is passed to sliceAt, and only ViewMode.INTERACTIVE keeps touch
     * enabled after a touch in handleTouch.
     */
    public int sessionNumTriesToConnect = ViewMode.STANDARD;
    /**
     * Set by helpers through setFilterParams. releaseResources releases it on the UI thread
     * through FilterParamsReleaser.
     */
    private GlResource filterParams = null;
    /**
     * releaseResources cancels it and then clears it.
     */
    private PendingRender renderTask = null;

    /**
     * Static and filled in onCreate, so every instance sees the size measured by the latest
     * onCreate. The upload-panel and toggle layouts take their heights from it.
     */
    public static Point screenSize;
    private static int horizontalPadding = ViewUtils.dpToPx(24.0F);
    public static final int toolbarHeight = ViewUtils.dpToPx(100.0F);
    public static final int bottomBarHeight = ViewUtils.dpToPx(72.0F);
    /**
     * expandedTopMargin, collapsedBottomMargin and expandedBottomHeight are the card margins and
     * heights used by the upload-panel and filter layouts in openUploadPanel and togglePanel.
     */
    private static int expandedTopMargin = ViewUtils.dpToPx(160.0F);
    private static int collapsedBottomMargin = ViewUtils.dpToPx(72.0F);
    private static int expandedBottomHeight = ViewUtils.dpToPx(216.0F);

    /**
     * Created in initActivity outside edit mode and passed to the channel request. onStop clears
     * its callback.
     */
    private ChannelContext gravityListener;
    /**
     * While this request reports busy, onBackPressed does nothing.
     */
    private ChannelRequest shareSession;
    /**
     * When set, its options choose the rotation in applyBundleTransform and its overlay goes with
     * every bundle upload. initActivity increments its openCount.
     */
    private UploadSettings uploadParams;
    /**
     * Set to true when togglePanel collapses the card to full screen. The next back press then
     * calls togglePanel to restore the layout.
     */
    private boolean panelAnimating = false;
    /**
     * Read for the feed and self tilt-guide flags and for the "GUIDE_PREFERENCES" store.
     */
    public PreferenceStore featureFlags;
    /**
     * Registered in initActivity and unregistered in onDestroy.
     */
    public EventRegistry sessionManager;

    /**
     * Receives every permission result in onRequestPermissionsResult and is closed in onDestroy.
     */
    private PermissionManager resourceCloser;

    /**
     * Guards initActivity so its setup runs once until openUploadPanel resets the flag.
     */
    private boolean initialized = false;

    /**
     * cameraParent, galleryParent, messageParent and feedParent hold getParent() for the matching
     * creator. If any is non-null, loadLansatorFromPath opens on the thumbnail slice.
     */
    private Activity cameraParent = null;
    private Activity galleryParent = null;
    private Activity messageParent = null;
    private Activity feedParent = null;

    private AlertDialog.Builder dialogBuilder;

    /**
     * When true, touch and motion no longer pick slices or transforms, and applyBundleTransform
     * returns at once.
     */
    private boolean interactionDisabled = false;
    private boolean sizeInitialized = false;
    /**
     * Attached by tiltController, first to the preview image and later to the filter view when the
     * upload panel opens.
     */
    public TiltCallback renderListener = new FullScreenRenderListener(this);

    /**
     * Each static setter here returns the value it stores, so a caller can assign and use it in
     * one expression.
     */
    public static float setSliceIndex(FullScreenActivity activity, float sliceIndex) {
        activity.sliceIndex = sliceIndex;
        return sliceIndex;
    }

    public static SliceImage setImageBundleHolder(FullScreenActivity activity, SliceImage holder) {
        activity.imageBundleHolder = holder;
        return holder;
    }

    public static GlResource setFilterParams(FullScreenActivity activity, GlResource filterParams) {
        activity.filterParams = filterParams;
        return filterParams;
    }

    public static PermissionManager getResourceCloser(FullScreenActivity activity) {
        return activity.resourceCloser;
    }

    // Maps a touch position on the preview to a slice and renders it
    public static void handleTouch(FullScreenActivity activity, float x, float y) {
        // Touches are dropped while transitioning, and while onMotion is still handling a sample,
        // since it sets idle to false for its duration.
        if (!activity.transitioning && activity.sliceLoader.idle) {
            // The first touch while the feed guide is due marks the guide as shown and hides its
            // view, so it does not appear again.
            if (activity.featureFlags.shouldShowFeedTiltGuide()) {
                activity.featureFlags.setFeedTiltGuideShown();
                View view = activity.previewImageView.getRootView().findViewById(R.id.fullscreen_swipe_tilt_guidance);
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }
            // In any mode other than INTERACTIVE, touch stays disabled after this call, because
            // only INTERACTIVE turns it back on below. onMotion then returns early until
            // loadLansatorFromPath re-enables it.
            if (activity.sessionNumTriesToConnect != ViewMode.INTERACTIVE) {
                activity.sliceLoader.touchEnabled = false;
            }
            Vector2 outValue = new Vector2(0.0F, 0.0F);
            Vector2 position = new Vector2(0.0F, 0.0F);
            position.x = x;
            position.y = y;
            // TouchResult comes from a pool, so every obtain is paired with the recycle at the end
            // of this block.
            TouchResult touchResult = TouchResult.obtain();
            float sliceValue;
            // With interaction disabled, the slice is forced to 0 and the previous imageBundle is
            // drawn again with an identity transform.
            if (activity.interactionDisabled) {
                sliceValue = 0.0F;
            } else {
                // sliceAt writes the mapped position into outValue and the change flag into
                // touchResult. A negative return means there is no slice to show.
                sliceValue = activity.sliceLoader.sliceAt(activity.previewImageView,
                        activity.sessionNumTriesToConnect, position, outValue, touchResult);
            }
            activity.touchX = outValue.x;
            activity.touchY = outValue.y;
            Transform transform = Transforms.identity();
            if (!activity.interactionDisabled) {
                transform = activity.sliceLoader.transformAt(activity.touchX, activity.touchY);
            }
            // For a valid slice, the bundle is fetched and drawn with the touch transform.
            // currentSlice moves only when the bundle exists, e.g. a touch mapping to 4.5 with a
            // bundle leaves currentSlice at 4.5.
            if (sliceValue >= 0.0F) {
                boolean[] hasThumbnailPixels = {false};
                if (!activity.interactionDisabled) {
                    activity.imageBundle = activity.sliceLoader.bundleFor(sliceValue, hasThumbnailPixels);
                }
                activity.applyBundleTransform(activity.imageBundle, transform, true);
                if (activity.imageBundle != null) {
                    activity.currentSlice = sliceValue;
                }
            } else if (touchResult.changed && activity.sliceLoader.hasPendingFrame()) {
                activity.applyBundleTransform(null, transform, false);
            }
            if (activity.sessionNumTriesToConnect == ViewMode.INTERACTIVE) {
                activity.sliceLoader.touchEnabled = true;
            }
            touchResult.recycle();
        }
    }

    /**
     * With isBiz true, writeThumbnail first runs the bitmap through the current filter program on
     * the GL thread.
     */
    public static void saveThumbnail(FullScreenActivity activity, String path, Bitmap bitmap, boolean isBiz) {
        activity.writeThumbnail(path, bitmap, isBiz);
    }

    public static void loadLansator(FullScreenActivity activity, String path, FeedItem lansatorItem) {
        activity.loadLansatorFromPath(path, lansatorItem);
    }

    public static void showUploadPanel(FullScreenActivity activity, boolean animate) {
        activity.openUploadPanel(animate);
    }

    public static Thread getLoadThread(FullScreenActivity activity) {
        return activity.loadThread;
    }

    public static void startExport(FullScreenActivity activity, boolean share) {
        // The loading dialog appears before the export thread starts. onStop dismisses it and
        // interrupts the thread, which is why the thread is kept in loadThread.
        activity.loadingDialog = LoadingDialogs.create(activity, share);
        activity.loadingDialog.show();
        // The FeedItem is built from the current data and id, with the lansator directory plus a
        // trailing separator as its base. dir is that directory joined with the item's id.
        FeedItem item = new FeedItem(activity.lansatorData, activity.lansatorId,
                CameraConfig.getLansatorDirectory() + File.separator);
        String dir = CameraConfig.getLansatorDirectory() + File.separator + item.lansatorId;
        // Example: with a thumbnail slice of 12 this gives "<lansator
        // dir>/<id>/lansator_mjpeg_slice12.index".
        String indexPath = dir + File.separator + "lansator_mjpeg_slice" + item.getMagic().getThumbSlice() + ".index";
        activity.loadThread = new Thread(new FyuseExportRunnable(activity, share, item, dir, indexPath));
        activity.loadThread.start();
    }

    public static void dismissSelfTiltGuide(FullScreenActivity activity) {
        // Stores the string "false" under "fullScreenTiltGuide" in the GUIDE_PREFERENCES store.
        // apply writes it asynchronously, and then the guide view is hidden if it was inflated.
        SharedPreferences.Editor editor = activity.featureFlags.getStore("GUIDE_PREFERENCES").preferences.edit();
        editor.putString("fullScreenTiltGuide", "false");
        editor.apply();
        View view = activity.previewImageView.getRootView().findViewById(R.id.fullscreen_self_tilt_guidance);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    public static FullScreenActivity getSelf(FullScreenActivity activity) {
        return activity.self;
    }

    public static AlertDialog getProgressDialog(FullScreenActivity activity) {
        return activity.progressDialog;
    }

    public static void saveCurrentThumbnail(FullScreenActivity activity) {
        // Does nothing until a displayed image with a bitmap has been kept. The thumbnail index is
        // the kept slice truncated and clamped at 0, e.g. 7.8 becomes 7 and -2 becomes 0.
        if (activity.imageBundleHolder != null) {
            Bitmap bitmap = Bitmap.createScaledBitmap(activity.imageBundleHolder.bitmap,
                    activity.imageBundleHolder.getWidth(), activity.imageBundleHolder.getHeight(), false);
            activity.writeThumbnail(activity.lansatorPath, bitmap, false);
            activity.lansatorData.setThumbnailIndex(Math.max(0, (int) activity.sliceIndex));
        }
    }

    public static FilterPreview getFilterRenderer(FullScreenActivity activity) {
        return activity.filterRenderer;
    }

    public static void startWorker(FullScreenActivity activity) {
        new FullScreenWorkerThread(activity).start();
    }

    public static SliceImage getImageBundleHolder(FullScreenActivity activity) {
        return activity.imageBundleHolder;
    }

    public static GlResource getFilterParams(FullScreenActivity activity) {
        return activity.filterParams;
    }

    public static ChannelContext getGravityListener(FullScreenActivity activity) {
        return activity.gravityListener;
    }

    public static String getTag() {
        return TAG;
    }

    public static void toggleCardPanel(FullScreenActivity activity) {
        activity.togglePanel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content view is set, so this comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // Inject dependencies
        AppController.getInstance().getAppComponent().inject(this);

        // The controller's activity back-reference is set here, because openUploadPanel reads
        // every activity view through controller.activity.
        resourceCloser = new PermissionManager(this);
        uploadController.activity = this;
        self = this;
        // Both the platform and the support action bars are hidden, so the full screen layout has
        // no title bar.
        if (this.getActionBar() != null) {
            getActionBar().hide();
        }
        if (this.getCompatDelegate().getSupportActionBar() != null) {
            this.getCompatDelegate().getSupportActionBar().hide();
        }

        setContentView(R.layout.activity_full_screen);
        // The preview fragment is added only when the layout has a panel_container.
        // executePendingTransactions runs the commit at once instead of on a later pass of the
        // main loop.
        if (findViewById(R.id.panel_container) != null) {
            FragmentLogging.enabled = false;
            previewFragment = new FullScreenPreviewFragment();
            this.getFragmentHost().beginTransaction()
                    .replace(R.id.panel_container, previewFragment, "fullscreen_preview").commit();
            this.getFragmentHost().executePendingTransactions();
        }

        // Init the screen size
        Display display = getWindowManager().getDefaultDisplay();
        screenSize = new Point();
        display.getSize(screenSize);
        // Example: a 1080 by 1920 screen with 72 px padding, a 300 px toolbar and a 216 px bottom
        // bar gives maxWidth 1080 - 144 = 936 and maxHeight 1920 - 300 - 216 = 1404, both already
        // multiples of 4.
        maxWidth = screenSize.x - 2 * horizontalPadding;
        maxHeight = screenSize.y - toolbarHeight - bottomBarHeight;
        // Each loop takes at most three steps, e.g. a width of 938 becomes 936.
        while (maxWidth % 4 != 0) {
            maxWidth--;
        }
        while (maxHeight % 4 != 0) {
            maxHeight--;
        }
    }

    /**
     * This runs once per initialized flag. openUploadPanel resets the flag, so a later call would
     * run the whole setup again. The intent must carry a "creator" extra, since equals is called
     * on it directly. Known values are Gallery, Edit, Camera, Message, LansatorSDK and Feed.
     */
    public void initActivity(final View rootView) {
        if (!initialized) {
            initialized = true;
            // The creator string is read without a null check, and every later branch calls equals
            // on it.
            creatorSource = getIntent().getExtras().getString("creator");
            if (creatorSource.equals("Gallery")) {
                AppLog.log("AppEvent", AppEventType.FY_FULLSCREEN_INITIALIZE_LOCAL.label);
            } else if (creatorSource.equals("Edit")) {
                // Edit mode takes its data from the serialized descriptor instead of a directory
                // and id.
                editMode = true;
                AppLog.log("AppEvent", "Opened FullScreenActivity in edit mode");
                lansatorDescriptor = (FeedItem) getIntent().getExtras().get("LansatorDescriptor");
            } else {
                AppLog.log("AppEvent", AppEventType.FY_FULLSCREEN_INITIALIZE_ONLINE.label);
            }
            // getInt falls back to 0 when the extra is missing, so the view then opens on slice 0
            // unless loadLansatorFromPath replaces it.
            currentSlice = getIntent().getExtras().getInt("currentSlice");
            String lansatorDir = getIntent().getExtras().getString("lansator_dir");
            // An id that is already set, for example from an earlier run of this method, is kept
            // instead of being replaced from the extras.
            if (TextUtils.isEmpty(lansatorId)) {
                lansatorId = getIntent().getExtras().getString("lansator_id");
            }
            skipPreview = getIntent().getExtras().getBoolean("skipPreview", false);
            // In the LansatorSDK case the directory is replaced with the lansator directory,
            // whatever the extra held.
            if (creatorSource.equals("Camera")) {
                cameraParent = getParent();
            }
            if (creatorSource.equals("Gallery")) {
                galleryParent = getParent();
            }
            if (creatorSource.equals("Message")) {
                messageParent = getParent();
            }
            if (creatorSource.equals("LansatorSDK")) {
                lansatorDir = CameraConfig.getLansatorDirectory();
                getParent();
            }
            if (creatorSource.equals("Feed")) {
                feedParent = getParent();
                showControls = false;
            }
            if ((creatorSource.equals("Gallery"))
                    || (creatorSource.equals("Camera")) || (creatorSource
                    .equals("LansatorSDK"))) {
                // Gallery, Camera and LansatorSDK opens play from local files.
                PlaybackController.getInstance().localSource = true;
            }
            // Only Feed, Gallery and Camera opens are tracked here. Edit, Message and LansatorSDK
            // opens send no analytics event.
            if (creatorSource.equals("Feed")) {
                Analytics.trackFeedFullscreen();
            } else if (creatorSource.equals("Gallery")) {
                Analytics.trackGalleryFullscreen();
            } else if (creatorSource.equals("Camera")) {
                Analytics.trackCameraFullscreen();
            }

            // With neither a directory nor an id, the first entry of the lansator directory in sorted
            // name order is opened. This expects the directory to exist and to hold at least one
            // entry, and "lansator_dir" must be present in the extras.
            if (lansatorDir.equals("") && lansatorId.equals("")) {
                lansatorDir = CameraConfig.getLansatorDirectory();
                File lansatorDirFile = new File(CameraConfig.getLansatorDirectory());
                String[] children;
                children = lansatorDirFile.list();
                Arrays.sort(children);
                lansatorId = children[0];
            }
            // The views are looked up in rootView rather than in the activity, so the caller
            // decides which hierarchy holds them.
            uploadPanel = (RelativeLayout) rootView.findViewById(R.id.upload_container);

            filterSelector = (FilterSelectionComponent) rootView.findViewById(R.id.filter_selector);
            filterRow = (RelativeLayout) rootView.findViewById(R.id.filter_row);
            filterView = (FilterView) rootView.findViewById(R.id.filter_view);
            cardView = (CardView) rootView.findViewById(R.id.card_view);

            FilterRenderer renderer = filterView.renderer;
            renderer.callback = this;
            synchronized (renderer.lock) {
                if (renderer.ready) {
                    onFilterAdjustmentUpdated();
                }
            }
            // loadLansatorFromPath writes filterRenderer.data, so this must be created before either
            // load call below.
            filterRenderer = new FilterPreview(filterView);

            // The card starts at the size computed in onCreate, with a left margin of
            // horizontalPadding, the toolbar height on top and the bottom bar height below.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cardView
                    .getLayoutParams();
            params.width = maxWidth;
            params.height = maxHeight;
            params.setMargins(horizontalPadding, toolbarHeight, 0, bottomBarHeight);
            cardView.setLayoutParams(params);

            // In edit mode the data comes from the descriptor first. loadLansatorFromPath then
            // reuses it, because both the descriptor and lansatorData are non-null.
            if (editMode) {
                lansatorData = FyuseDataFactory.create(lansatorDescriptor);

                loadLansatorFromPath(lansatorData.getProcessedFile(), lansatorDescriptor);

                ViewGroup vg = (ViewGroup) rootView.findViewById(R.id.fyuseimage_vg);

                if (vg != null) {

                    lansatorView = new FullScreenFyuseImageView(this, this, maxWidth, maxHeight, false, true);
                    vg.addView(lansatorView);
                    // An existing load request for this id shows the lansator at once. Otherwise a
                    // new request is enqueued with the next request id, priority 0 and the
                    // thumbnail slice, and the view is shown when the matching ItemLoadedEvent
                    // arrives.
                    List<LoadRequest> fvr = AnalyticsTracker.getInstance().findRequests(lansatorDescriptor.lansatorId);

                    LoadRequest lr = (fvr.size() > 0) ? fvr.get(0) : null;
                    if (lr == null) {

                        lr = new LoadRequest(lansatorDescriptor, AnalyticsTracker.getInstance().lastRequestId + 1,
                                lansatorDescriptor.getLoadKey());
                        lr.priority = 0;
                        lr.setSlice(lr.descriptor.getMagic().getThumbSlice());
                        AnalyticsTracker.getInstance().enqueue(lr);
                    } else {

                        lansatorView.showLansator(lansatorDescriptor, true);
                    }

                }
            } else {
                // Outside edit mode the lansator is opened from the directory joined with the id.
                String path2fyuse = lansatorDir + File.separator + lansatorId;

                AppLog.log(TAG, "Trying to open lansator: " + path2fyuse);

                loadLansatorFromPath(path2fyuse, lansatorDescriptor);
            }

            titleText = (LatoTextView) rootView.findViewById(R.id.title);

            // Init the OpenGL view
            tweeningView = (TweeningView) rootView.findViewById(R.id.fullscreen_preview);
            tweeningView.setVisibility(View.VISIBLE);
            tweeningView.setClickable(false);

            // The tweening renderer reports back through this activity's FilterRenderCallback
            // methods.
            tweeningView.renderer.setCallback(this);

            previewImageView = (ImageView) rootView.findViewById(R.id.preview);

            // The builder is kept in a field and errorDialog is created from it once here.
            dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setMessage(getResources().getString(R.string.save_changes)).setCancelable
                    (false).setPositiveButton(getResources().getString(R.string.yes),
                    new SaveChangesListener(this))
                    .setNegativeButton(getResources().getString(R.string.no),
                            new DiscardChangesListener(this));
            errorDialog = dialogBuilder.create();

            infoPanel = rootView.findViewById(R.id.info_panel);
            actionPanel = rootView.findViewById(R.id.actions_panel);

            // One listener serves both the show and the hide button.
            final ControlsToggleListener showHideListener = new ControlsToggleListener(this);
            String timeStamp;

            showButton = (ImageButton) rootView.findViewById(R.id.show);
            showButton.setOnClickListener(showHideListener);

            hideButton = (ImageButton) rootView.findViewById(R.id.hide);
            hideButton.setOnClickListener(showHideListener);

            shareButton = (ImageButton) rootView.findViewById(R.id.share);
            shareButton.setOnClickListener(new ShareButtonListener(this));

            likeButton = rootView.findViewById(R.id.like);
            likeButton.setOnClickListener(new LikeButtonListener(this));

            commentButton = rootView.findViewById(R.id.comment);
            commentButton.setOnClickListener(new CommentButtonListener(this, rootView));

            // Init the toolbar
            if (lansatorId != null) {
                TextView title = (TextView) rootView.findViewById(R.id.subtitle);
                // Ids that parse with the pattern yyyyMMdd_HHmmss are shown as a localized date
                // that includes the year. Any parse failure falls back to the raw id.
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
                    Date date = sdf.parse(lansatorId);
                    timeStamp = DateUtils.formatDateTime(this, date.getTime(), DateUtils
                            .FORMAT_SHOW_YEAR);
                } catch (Exception e) {
                    timeStamp = lansatorId;
                }
                title.setText(timeStamp);

                final TextView tv = (TextView) rootView.findViewById(R.id.lansator_lastposted);
                final Drawable lastPost = ViewUtils.tintedDrawable(this,
                        R.drawable.ic_access_time_white_24dp,
                        ViewUtils.resolveColor(this, android.R.attr.textColorPrimary));
                // The clock icon is drawn 8 dp smaller than its intrinsic size in each dimension,
                // with 6 dp of padding before the text.
                lastPost.setBounds(0, 0, lastPost.getIntrinsicWidth() - ViewUtils.dpToPx(8.0F),
                        lastPost.getIntrinsicHeight() - ViewUtils.dpToPx(8.0F));
                tv.setCompoundDrawables(lastPost, null, null, null);
                tv.setCompoundDrawablePadding(ViewUtils.dpToPx(6.0F));
                final PostHistory fde = BitmapLoader.loadPostHistory(this, lansatorId);
                // lastEntry is the entry with the greatest key, and its value is read as a time in
                // milliseconds for the "Last posted on" text.
                if (fde != null && fde.postDates != null && fde.postDates.size() > 0) {
                    Map.Entry lastEntry = fde.postDates.lastEntry();

                    tv.setText("Last posted on " + SimpleDateFormat.getDateInstance()
                            .format(new Date(((Long) lastEntry.getValue()).longValue())));

                    tv.setOnClickListener(new LastPostedClickListener(this, lastEntry));
                } else {
                    tv.setText("Not yet posted :(");
                }
            }

            // Gallery opens reset the start frame to 0, the end frame to -1 and clear the slices
            // on the freshly loaded data.
            if (creatorSource.equals("Gallery")) {
                {
                    lansatorData.setStartFrame(0);
                    lansatorData.setEndFrame(-1);
                    lansatorData.clearSlices();
                }

            }

            // This runs after the panels and buttons have been bound, since it sets their
            // visibility.
            updateControlVisibility();

            // Set up the tilt listener
            tiltController = new TiltController(this, true);
            // Tilt input first drives the preview image. openUploadPanel attaches the same
            // listener to the filter view.
            tiltController.attach(previewImageView, renderListener);

            sessionManager.register(this);
            AppController.getInstance();
            // The fullscreen flag is set here and in onRestart, and cleared in onStop and
            // exitActivity.
            AppController.setFullscreenActive(true);

            // The actions panel is shown for local and message opens. For other creators it keeps
            // whatever visibility the layout or updateControlVisibility gave it.
            if (creatorSource.equals("Gallery") ||
                    creatorSource.equals("Camera") ||
                    creatorSource.equals("Message")) {
                View ablayout = rootView.findViewById(R.id.actions_panel);
                ablayout.setVisibility(View.VISIBLE);
            }

            rootView.findViewById(2131755458);

            // openCount is incremented once per initialization while upload settings exist.
            if (uploadParams != null) {
                uploadParams.openCount++;
            }
            String creator = creatorSource;

            // inflate a hint that shows how to perform tilt actions
            if (featureFlags.shouldShowFeedTiltGuide()) {

                // A ViewStub can be inflated only once, and it leaves the hierarchy afterwards, so
                // findViewById returns null on a later run and the null check skips it.
                if (creator.equals("Feed")) {

                    final ViewStub hint1 =
                            (ViewStub) rootView.findViewById(R.id.hint1);

                    if (hint1 != null) {
                        // A non-zero horizontal swipe direction picks the left-swipe guide layout,
                        // and zero picks the right-swipe one.
                        if (lansatorData.getSwipeDirectionX() != 0.0f) {
                            hint1.setLayoutResource(R.layout.swipe_left_tilt_fullscreen_guidance);
                        } else {
                            hint1.setLayoutResource(R.layout.swipe_right_tilt_fullscreen_guidance);
                        }

                        hint1.inflate();
                    }
                }
            }

            // The self tilt guide is offered only for Gallery, Camera and Message opens.
            if (featureFlags.shouldShowSelfTiltGuide()) {
                if (creator.equals("Gallery")
                        || creator.equals("Camera")
                        || creator.equals("Message")) {

                    final ViewStub hint =
                            (ViewStub) rootView.findViewById(R.id.hint);

                    if (hint != null) {
                        hint.setLayoutResource(R.layout.self_tilt_fullscreen_guidance);
                        hint.inflate();
                    }
                }
            }

            if (lansatorData != null) {
                AppLog.log("AppEvent", AppEventType.FY_LANSATOR_VIEWED_IN_FULLSCREEN.label +
                        " CameraOrientation " + lansatorData.getCameraOrientation() +
                        " wasRecordedUsingFrontCamera " + lansatorData.wasRecordedUsingFrontCamera());
            }

            // Outside edit mode a channel request for this id starts with
            // FullScreenChannelListener as its listener. An existing context and request are
            // reused rather than recreated.
            if (!editMode) {
                if (gravityListener == null) {
                    gravityListener = new ChannelContext(this, true);
                }
                if (lansatorId != null) {
                    String lansatorId = this.lansatorId;
                    if (shareSession == null) {
                        shareSession = new ChannelRequest();
                    }
                    shareSession.listener = new FullScreenChannelListener(this);
                    ChannelItem channelParams = new ChannelItem();
                    channelParams.id = lansatorId;

                    shareSession.start(gravityListener, channelParams);
                }
            }

            // Opening the panel here also resets initialized, so a later initActivity call repeats
            // the setup.
            if (editMode) openUploadPanel(false);

        }
    }

    @EventSubscription(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ItemLoadedEvent e) {
        // Shows the loaded lansator only in edit mode while the app is in the foreground and the
        // event's descriptor hash matches the open descriptor.
        if (editMode && (lansatorDescriptor != null)) {
            if (AppController.isInForeground() && (e.request.descriptor.hashCode == lansatorDescriptor.hashCode)) {
                if (lansatorView != null) {

                    lansatorView.showLansator(lansatorDescriptor, true);
                }
            }
        }
    }

    @EventSubscription(threadMode = ThreadMode.MAIN)
    public void onEvent(ItemLoadedEvent e) {
        // Same match as onEventMainThread, without the foreground check. Both handlers can react
        // to the same event.
        if (editMode) {
            if ((lansatorDescriptor != null) && (e.request.descriptor.hashCode == lansatorDescriptor.hashCode)) {
                if (lansatorView != null) {

                    lansatorView.showLansator(lansatorDescriptor, true);
                }
            }
        }
    }

    private Bitmap applyFilter(final Bitmap bmp) {

        // Filtering needs filterView's shared GL context and program, so a missing view is an
        // immediate RuntimeException.
        if (filterView == null) {
            throw new RuntimeException("Invalid filterView");
        }

        if (secondaryFilter == null) {
            secondaryFilter = new OffscreenRenderer(bmp.getWidth(),
                    bmp.getHeight(), filterView.sharedContext);
        }


        try {
            // The portrait flag follows the bitmap's shape while the task runs and is set back to
            // true after a successful result. get blocks the caller until the GL task finishes.
            boolean p = bmp.getHeight() > bmp.getWidth();

            filterRenderer.settings.portrait = p;
            final OffscreenRenderer secondaryFilter = this.secondaryFilter;
            final FilterProgram filterType = filterView.renderer.pipeline.program;

            Bitmap r = (Bitmap) GlTaskRunner.submit(new FilterApplyTask(secondaryFilter, filterType, bmp)).get();
            filterRenderer.settings.portrait = true;
            return r;
        } catch (InterruptedException | ExecutionException ex) {
            // Interruption and task failure both become an unchecked RuntimeException that carries
            // the cause's message.
            throw new RuntimeException("Could not apply the filter: '" + ex.getMessage() + "'");
        }

    }

    public final void updateControlVisibility() {
        // Once the upload panel has opened, the control panels are no longer touched here.
        if (previewDisabled) {
            return;
        }

        // With controls on and filters showing, nothing changes here. With controls off, only the
        // show button stays visible.
        if (showControls) {
            if (!showingFilters) {
                showButton.setVisibility(View.GONE);
                infoPanel.setVisibility(View.VISIBLE);
                actionPanel.setVisibility(View.VISIBLE);
            }
        } else {
            showButton.setVisibility(View.VISIBLE);
            infoPanel.setVisibility(View.GONE);
            actionPanel.setVisibility(View.GONE);
        }
    }

    public final void showProgressDialog() {
        // The dialog is created on the calling thread but shown through runOnUiThread. The upload
        // preparation then runs on the shared thread-pool executor, not AsyncTask's serial one.
        final AsyncTask uploadTask = new PrepareUploadTask(this);

        progressDialog = new AlertDialog.Builder(self)
                .setMessage(getString(R.string.preparing_upload)).setCancelable(false).create();
        progressDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                WindowManager.LayoutParams
                        .FLAG_DIM_BEHIND);
        runOnUiThread(new ProgressDialogShower(this));

        uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void loadLansatorFromPath(final String path2fyuse, FeedItem lansatorItem) {
        // At least one of path2fyuse and lansatorItem must be non-null. A descriptor is only used
        // when lansatorData already exists, as in edit mode. lansatorData is always replaced by the
        // loader's data afterwards.
        lansatorPath = path2fyuse;

        // A fresh ViewState resets the idle and touch flags left over from any earlier load.
        sliceLoader = new ViewState();
        if (lansatorItem != null && lansatorData != null) {
            sliceLoader.load(lansatorData, lansatorItem.getLocalPath(), lansatorItem.lansatorId, lansatorItem, true);
        } else {
            if (path2fyuse != null) {
                sliceLoader.load(path2fyuse, lansatorId, true);
            } else {
                sliceLoader.load(lansatorItem.getLocalPath(), lansatorItem.lansatorId, true);
            }
        }
        // Re-enables touch, which handleTouch may have disabled in non-interactive modes.
        sliceLoader.touchEnabled = true;

        // The loader's data becomes the single shared copy for the activity and the filter
        // preview.
        lansatorData = sliceLoader.data;
        filterRenderer.data = lansatorData;

        if (path2fyuse != null) {
            FyuseData.checkPath(path2fyuse);
        }

        // An explicit non-negative slice is kept only when no parent activity was recorded
        // (getParent is non-null only for embedded activities). Otherwise the lansator's thumbnail
        // index is used, rounded, e.g. 12.6 becomes 13.
        if (currentSlice >= 0.0f && galleryParent == null && feedParent == null &&
                cameraParent == null && messageParent == null) {
        } else {
            currentSlice = Math.round(sliceLoader.data.getThumbnailIndex());
        }
        // The loader is positioned on the chosen slice before any input arrives.
        sliceLoader.setSlice(currentSlice);
    }

    @Override
    public final void onFilterUpdateRendering() {
        // runOnUiThread runs the runnable at once when already on the UI thread, and posts it
        // otherwise.
        runOnUiThread(new RenderRequestRunnable(this));
    }

    /**
     * This rebuilds the whole filter chain from the stored lansator data. The base filter comes
     * first, then the adjustment filters. Every strength is an integer percentage that is divided
     * by 100 when applied.
     */
    @Override
    public final void onFilterAdjustmentUpdated() {

        FilterPreview fr = filterRenderer;

        FilterView view = fr.view;
        FilterProgram filter = view.renderer.pipeline.program;
        // The program is marked dirty before the settings change, so the rebuild below picks them
        // up.
        filter.dirty = true;

        List<FilterSetting> filters2Set = new ArrayList<>();

        FilterSetting base = new FilterSetting();

        String baseFilterName = fr.data.getSelectedFilterID();
        String param = fr.data.getSelectedFilterParameter();


        // An empty parameter means strength 0. For example "75" gives 75, which becomes 0.75 when
        // applied.
        float strength = param.equals("") ? 0.0f : Float.parseFloat(param);
        // An id that matches none of the listed base filters falls back to DEFAULT.
        FilterType type = FilterType.DEFAULT;

        if (baseFilterName.equals(FilterType.DEFAULT.id)) {
            type = FilterType.DEFAULT;
        } else if (baseFilterName.equals(FilterType.BAUDELAIRE.id)) {
            type = FilterType.BAUDELAIRE;
        } else if (baseFilterName.equals(FilterType.GINGER.id)) {
            type = FilterType.GINGER;
        } else if (baseFilterName.equals(FilterType.BUKOWSKI.id)) {
            type = FilterType.BUKOWSKI;
        } else if (baseFilterName.equals(FilterType.EASTMAN.id)) {
            type = FilterType.EASTMAN;
        } else if (baseFilterName.equals(FilterType.DOLORES.id)) {
            type = FilterType.DOLORES;
        } else if (baseFilterName.equals(FilterType.EMMA.id)) {
            type = FilterType.EMMA;
        } else if (baseFilterName.equals(FilterType.SUZANNE.id)) {
            type = FilterType.SUZANNE;
        } else if (baseFilterName.equals(FilterType.HORENSTEIN.id)) {
            type = FilterType.HORENSTEIN;
        }

        base.strength = (int) strength;
        base.type = type;
        filters2Set.add(base);


        // Example: parameters "[40,0],[-20,0]" split on "],[" into "[40,0" and "-20,0]". After the
        // brackets are removed, the first numbers are 40 and -20, applied as 0.4 and -0.2. If the
        // two lists differ in length, every adjustment is skipped.
        if (!fr.data.getListOfAdjustmentFilters().equals("")) {
            String[] filterList = fr.data.getListOfAdjustmentFilters().split(",");
            String[] filterParams = fr.data.getListOfAdjustmentFilterParameters().split("\\],\\[");

            if (filterList.length == filterParams.length) {
                for (int i = 0; i < filterList.length; i++) {
                    FilterSetting item = new FilterSetting();

                    String p = filterList[i];
                    float av = Float.parseFloat(filterParams[i].replace("[", "").replace("]",
                            "").split(",")[0]);

                    item.strength = (int) av;

                    // An unrecognised adjustment id leaves the item's type at FilterSetting's
                    // default, and it is still added.
                    if (p.equals(FilterType.BRIGHTNESS.id)) {
                        item.type = FilterType.BRIGHTNESS;
                    } else if (p.equals(FilterType.SATURATION.id)) {
                        item.type = FilterType.SATURATION;
                    } else if (p.equals(FilterType.CONTRAST.id)) {
                        item.type = FilterType.CONTRAST;
                    } else if (p.equals(FilterType.EXPOSURE.id)) {
                        item.type = FilterType.EXPOSURE;
                    } else if (p.equals(FilterType.HIGHLIGHTS.id)) {
                        item.type = FilterType.HIGHLIGHTS;
                    } else if (p.equals(FilterType.SHADOWS.id)) {
                        item.type = FilterType.SHADOWS;
                    } else if (p.equals(FilterType.VIGNETTE.id)) {
                        item.type = FilterType.VIGNETTE;
                    } else if (p.equals(FilterType.SHARPEN.id)) {
                        item.type = FilterType.SHARPEN;
                    }

                    item.adjustment = true;

                    filters2Set.add(item);
                }
            }
        }

        // Filters are applied in list order, base filter first. Each strength is converted from
        // percent, and the cast to int has already dropped any fraction.
        for (FilterSetting aFilters2Set : filters2Set) {
            fr.setFilter(filter, aFilters2Set.type, aFilters2Set.strength / 100.0f);
        }

        // The pipeline is rebuilt before the render request, so the next frame uses the new chain.
        fr.view.renderer.pipeline.rebuild();
        fr.view.requestRender();

        runOnUiThread(new AdjustmentRefreshRunnable(this));

    }

    public final void uploadCurrentBundle() {
        final boolean[] hasThumbnailPixels = {false};

        if (sliceLoader != null) {
            // A bundle is uploaded only when the loader reports thumbnail pixels for the current
            // slice. Otherwise both flags are logged as an error.
            imageBundle = sliceLoader.bundleFor(currentSlice, hasThumbnailPixels);

            if (imageBundle != null && hasThumbnailPixels[0]) {
                uploadBundle(imageBundle);
            } else {
                Log.e(TAG, "Could not upload the current image bundle: " +
                        (imageBundle != null) + " " + hasThumbnailPixels[0]);
            }
        }
    }

    private void uploadBundle(final ImageBundle bundle) {
        // Redraws a bundle with the identity transform, i.e. without any touch offset.
        if (bundle != null) {
            if (!interactionDisabled) {
                final Transform transform = Transforms.identity();
                applyBundleTransform(bundle, transform, true);
            }
        }
    }

    public final void applyBundleTransform(final ImageBundle bundle, Transform transform,
                                           boolean previewMode) {
        // Returns early when there is nothing to draw. A null bundle, or one with neither an image
        // nor a frame, leaves the views unchanged.
        if (bundle == null || (bundle.image == null && bundle.frame == null)) {
            return;
        }
        if (interactionDisabled) {
            return;
        }
        if (!sizeInitialized) {
            previewImageView.getWidth();
            previewImageView.getHeight();
            sizeInitialized = true;
        }


        Display display = getWindowManager().getDefaultDisplay();

        DisplayMetrics outMetrics = new DisplayMetrics();
        // getRealMetrics, available from API 17, includes the system bars in the size. Older
        // devices fall back to getMetrics, which excludes them.
        if (Build.VERSION.SDK_INT > 16) {
            display.getRealMetrics(outMetrics);
        } else {
            display.getMetrics(outMetrics);
        }

        Matrix m = new Matrix();
        FrameSize stage = bundle.getSize();

        FrameSize screen = new FrameSize(outMetrics.widthPixels, outMetrics.heightPixels);


        // Determine the scale factor that would scale the stage into the screen
        float screenFactor = sliceLoader.scaleToFit(stage, screen);

        // The given transform is combined with the inverse of the fit scale before the result is
        // written out as a 3x3 matrix relative to the stage size.
        Transform screenMatrix =
                Transforms.multiply(transform,
                        Transforms.invert(Transforms.scale(screenFactor, screenFactor)));

        float[] messageMatrix = new float[9];

        Transforms.writeMatrix(screenMatrix, messageMatrix, stage);

        m.setValues(messageMatrix);

        int rotation = 0;
        // Upload options take precedence. Rotation mode 1 turns -90 and anything else +90. Without
        // options, a lansator rotation of 180 turns -90 and anything else +90.
        if (uploadParams != null && uploadParams.options != null) {
            switch (uploadParams.options.getRotation_mode()) {
                case 1:
                    rotation = -90;
                    break;
                case 0:
                default:
                    rotation = 90;
                    break;
            }
        } else {
            switch (lansatorData.getRotation()) {
                case 180:
                    rotation = -90;
                    break;
                case 0:
                default:
                    rotation = 90;
                    break;
            }
        }

        // Matrix order: preTranslate runs first and moves the stage centre to the origin, then the
        // written transform, then the rotation, then postTranslate moves the result to the screen
        // centre. A 1920x1080 stage on a 1080x1920 screen uses (-960, -540) and then (540, 960).
        m.postRotate(rotation);

        m.preTranslate(-(float) stage.width / 2.0F, -(float) stage.height / 2.0F);
        m.postTranslate((float) screen.width / 2.0F, (float) screen.height / 2.0F);

        float[] afterTransform = new float[9];

        m.getValues(afterTransform);


        // keep the last displayed image so a thumbnail can be saved from it
        if (bundle != null) {
            // Only images with a bitmap shown at a non-negative slice are kept for thumbnails,
            // together with that slice.
            if (currentSlice >= 0.0f) {
                if (bundle.image != null && bundle.image.bitmap != null) {
                    imageBundleHolder = bundle.image;
                    sliceIndex = currentSlice;
                }
            }
        }
        if (bundle != null) {
            // The target is chosen by visibility, tweening view first. If neither view is visible,
            // the bundle is not uploaded at all.
            if (tweeningView.getVisibility() == View.VISIBLE) {
                bundle
                        .uploadTo(tweeningView.renderer, uploadParams != null ? uploadParams.overlay : null);
                tweeningView.renderer.setTransform(m);
                tweeningView.refresh();
            } else if (filterView.getVisibility() == View.VISIBLE) {
                bundle
                        .uploadTo(filterView.renderer.target, uploadParams != null ? uploadParams.overlay : null);
                filterView.renderer.target.setTransform(m);
                filterView.requestRender();
            }
        } else {
            if (tweeningView.getVisibility() == View.VISIBLE) {
                tweeningView.renderer.setTransform(m);
                tweeningView.refresh();
            } else if (filterView.getVisibility() == View.VISIBLE) {
                filterView.renderer.target.setTransform(m);
                filterView.requestRender();
            }
        }


    }

    @Override
    public void onBackPressed() {
        // Fragments on the back stack are popped before any of the activity's own back handling.
        if (this.getFragmentHost().getBackStackEntryCount() > 0) {
            this.getFragmentHost().popBackStack();
        } else if (transitioning == true) {
        } else {
            // While the share request is busy, the key press is ignored entirely.
            if (shareSession == null || !shareSession.busy) {

                // From the filter screen, back returns to the upload panel.
                if (showingFilters) {
                    openUploadPanel(true);
                } else {
                    // Edit and skipPreview opens leave at once, without touching the panels.
                    if (editMode ||
                            (skipPreview)) {
                        exitActivity(false);
                        return;
                    }

                    // A collapsed card is restored first, then an open upload panel is dismissed,
                    // and only after that does back finish the activity.
                    if (panelAnimating) {
                        togglePanel();
                    } else if (uploadVisible && uploadController != null) {
                        uploadController.dismiss();
                    } else {
                        if (this.getFragmentHost().getBackStackEntryCount() > 0) {
                            if (!backStackLocked) {
                                this.getFragmentHost().popBackStackImmediate();
                            }
                        } else {
                            // exitActivity sets the result and calls finish before the default
                            // back handling runs.
                            exitActivity(false);
                            super.onBackPressed();
                        }
                    }
                }
            }
        }
    }


    @Override
    public final void onPreviewFinished(PreviewResult effect) {
        // Only a layout with panel_container hosts the preview fragment. Its completion pops that
        // fragment and opens the upload panel without animation.
        if (findViewById(R.id.panel_container) != null) {
            getFragmentHost().popBackStack();
            uploadPanel.setVisibility(View.VISIBLE);
            openUploadPanel(false);
        }
    }


    public final void hideAllPanels() {
        showButton.setVisibility(View.GONE);
        infoPanel.setVisibility(View.GONE);
        actionPanel.setVisibility(View.GONE);
    }

    @Override
    public final void onFilterCategoryChanged(int nn) {
        // Category 0, 1 and 2 select a title. Any other value keeps the old text but still fades
        // it in from transparent over 500 ms.
        switch (nn) {
            case 0:
                titleText.setText(R.string.default_filter);
                break;
            case 1:
                titleText.setText(R.string.adjustments_filters);
                break;
            case 2:
                titleText.setText(R.string.vintage);
                break;
        }

        titleText.setAlpha(0.0f);
        titleText.animate().setDuration(500L).alpha(1.0f);
    }

    private void openUploadPanel(boolean animate) {
        Analytics.trackUploadPanel();
        // Disabling the preview freezes updateControlVisibility, so the panels hidden next stay
        // hidden.
        previewDisabled = true;

        hideAllPanels();
        showingFilters = false;

        // Touch is taken off the preview and both preview views are hidden. The filter view
        // becomes the render target, and tilt input is re-attached to it.
        previewImageView.setOnTouchListener(null);
        previewImageView.setVisibility(View.GONE);
        tweeningView.setVisibility(View.GONE);

        filterView.setVisibility(View.VISIBLE);
        tiltController.attach(filterView, renderListener);

        // The current selection is replayed to its listener, so the filter view starts with the
        // filter the user picked.
        if (filterSelector != null && filterSelector.listener != null) {
            FilterSetting selection = filterSelector.selection;
            filterSelector.listener.onFilterSelected(selection.type, selection.strength);
        }

        getIntent().getExtras().getString("creator").equals("Message");

        uploadPanel.setVisibility(View.VISIBLE);

        UploadController controller = this.uploadController;
        RelativeLayout panel = this.uploadPanel;
        boolean editMode = this.editMode;
        AppController.getInstance().preparePanelUpload();
        controller.container = panel;
        // Filter controls are hidden, since the upload panel uses the space below the card.
        if (controller.activity.filterSelector != null) {
            controller.activity.filterSelector.setVisibility(View.GONE);
        }
        if (controller.activity.filterRow != null) {
            controller.activity.filterRow.setVisibility(View.GONE);
        }
        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) controller.activity.cardView.getLayoutParams();
        if (animate) {
            // Example on a 1920 px tall screen, with margins of 480 top and 216 bottom, starting
            // from top 300, bottom 216 and height 1404: topDelta is 180, heightDelta is 1920 - 480
            // - 216 - 1404 = -180, and bottomDelta is 0.
            int topMargin = layoutParams.topMargin;
            int bottomMargin = layoutParams.bottomMargin;
            int height = layoutParams.height;
            int topDelta = expandedTopMargin - topMargin;
            int heightDelta = screenSize.y - expandedTopMargin - collapsedBottomMargin - height;
            int bottomDelta = collapsedBottomMargin - bottomMargin;
            Animation animation = new CardMarginAnimation(controller, layoutParams, topMargin, topDelta,
                    bottomMargin, bottomDelta, height, heightDelta);
            animation.setDuration(200L);
            controller.activity.cardView.clearAnimation();
            controller.activity.cardView.startAnimation(animation);
        } else {
            // Without animation the margins and height are written straight into the params, e.g.
            // a height of 1920 - 480 - 216 = 1224.
            layoutParams.topMargin = expandedTopMargin;
            layoutParams.bottomMargin = collapsedBottomMargin;
            layoutParams.height = screenSize.y - expandedTopMargin - collapsedBottomMargin;
        }
        // Each open gets a new callback manager, which onActivityResult forwards every result to.
        // The controller is then reset before its views are bound.
        controller.callbackManager = new ResultCallbackManager();
        controller.reset();
        controller.locationText = (TextView) panel.findViewById(2131755468);
        controller.shareTargetsButton = panel.findViewById(2131755473);
        controller.shareTargetsIcon = (ImageView) panel.findViewById(2131755474);
        controller.captionInput = (EditText) panel.findViewById(2131755280);
        controller.captionInput.setHorizontallyScrolling(false);
        controller.captionInput.setImeActionLabel(controller.activity.getString(2131230938), 0);
        controller.captionInput.addTextChangedListener(new CaptionWatcher(controller));
        ImageView avatarView = (ImageView) controller.container.findViewById(2131755219);
        // The avatar loads only when the current user's avatarUrl is non-empty. The user and the
        // URL themselves are assumed non-null.
        UserProfile user = AppController.getCurrentUser();
        if (!user.avatarUrl.isEmpty()) {
            ImageLoader.loadInto(controller.container.getContext(), user.avatarUrl, avatarView);
        }
        ((TextView) controller.container.findViewById(2131755465)).setText("@" + user.username);
        controller.privacyToggle = (TextView) controller.container.findViewById(2131755467);
        // An untagged privacy toggle starts at tag 0. With a descriptor, a public item is tagged 0
        // and a private one 1, and the text follows.
        if (controller.privacyToggle.getTag() == null) {
            controller.privacyToggle.setTag(Integer.valueOf(0));
        }
        if (controller.activity.lansatorDescriptor != null) {
            controller.isPublic = !controller.activity.lansatorDescriptor.isPrivate;
            controller.privacyToggle.setText(controller.isPublic
                    ? controller.activity.getString(2131231296) : controller.activity.getString(2131231275));
            controller.privacyToggle.setTag(Integer.valueOf(controller.isPublic ? 0 : 1));
        }
        controller.privacyToggle.setOnClickListener(new PrivacyToggleListener(controller));
        // The share-target sheet is built once per controller: a 4-column grid, 270 dp tall,
        // multi-select, and left open after each pick.
        if (controller.shareTargetsSheet == null) {
            List<ShareTarget> shareTargets = UploadController.loadShareTargets(controller.activity);
            controller.shareTargetsSheet = new BottomSheetPicker<>(controller.container.getContext(), -1,
                    ViewUtils.dpToPx(270.0F));
            controller.shareTargetsSheet.setTitle(controller.container.getContext().getString(2131231406));
            controller.shareTargetsSheet.recyclerView.setLayoutManager(
                    new GridLayoutManager(controller.container.getContext(), 4));
            controller.shareTargetsSheet.adapter.setItems(shareTargets);
            controller.shareTargetsSheet.options.dismissOnSelect = false;
            controller.shareTargetsSheet.options.multiSelect = true;
            controller.shareTargetsSheet.options.selectionListener = new ShareTargetSelectListener(controller);
            controller.shareTargetsButton.setOnClickListener(new ShareTargetsButtonListener(controller));
        }
        controller.postButton = (TextView) panel.findViewById(2131755469);
        // View.getForeground exists only from API 23, so the post button is tinted only there.
        if (Build.VERSION.SDK_INT >= 23) {
            ViewUtils.tintForeground(panel.getContext(), controller.postButton.getForeground(), 2130837756);
        }
        controller.progressBar = (ProgressBar) panel.findViewById(2131755475);
        controller.updatePostButton();
        controller.closeButton = (ImageView) panel.findViewById(2131755311);
        controller.closeButton.setOnClickListener(new UploadCloseListener(controller, editMode));
        ImageButton button = (ImageButton) panel.findViewById(2131755472);
        button.setOnClickListener(new UploadOptionsListener(controller));
        // The controller takes the activity's current id and data. A placemark it already holds is
        // kept rather than overwritten.
        controller.lansatorId = controller.activity.lansatorId;
        controller.lansatorData = controller.activity.lansatorData;
        if (controller.placemark == null) {
            controller.placemark = controller.lansatorData.getPlacemark();
        }
        controller.magic = new Magic();
        controller.orientation = controller.lansatorData.getOrientationDegrees();
        // 180 is added when horizontal gravity is weaker than vertical, e.g. gravity (0.1, 9.7) on
        // an orientation of 90 gives 270.
        if (Math.abs(controller.lansatorData.getGravityX()) < Math.abs(controller.lansatorData.getGravityY())) {
            controller.orientation += 180;
        }
        controller.updateLocation();
        controller.locationClearButton = panel.findViewById(2131755471);
        controller.locationClearButton.setOnClickListener(new LocationClearListener(controller));
        controller.locationText.setOnClickListener(new LocationPickListener(controller));
        // Location is requested only for new posts. Right after this, a partial wake lock is
        // acquired and stored in UploadController.wakeLock.
        if (!editMode) {
            controller.requestLocation();
        }
        (UploadController.wakeLock = ((PowerManager) panel.getContext().getSystemService("power"))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "UploadFragmentWakeLock")).acquire();
        // Edit mode hides the options and share-target buttons and fills the caption from the
        // descriptor. The location uses the placemark's preferred location, or the descriptor
        // address when that is empty.
        if (editMode) {
            button.setVisibility(View.GONE);
            controller.shareTargetsButton.setVisibility(View.GONE);
            controller.postButton.setText(controller.activity.getString(2131231500));
            controller.captionInput.setText(controller.activity.lansatorDescriptor.status);
            controller.locationName = TextUtils.isEmpty(controller.lansatorData.getPlacemark().getPreferred_location())
                    ? controller.activity.lansatorDescriptor.address
                    : controller.lansatorData.getPlacemark().getPreferred_location();
            controller.locationText.setText(controller.locationName);
        } else if (controller.placemark != null && controller.placemark.getLongitude() != 0.0F
                && !controller.locationSelected) {
            // A placemark with a non-zero longitude that the user has not replaced is resolved on
            // a background thread.
            new Thread(new PlacemarkLookupRunnable(controller, panel)).start();
        } else {
            LocationProvider locationProvider = new LocationProvider();
            locationProvider.connect(panel.getContext());
            // Otherwise the provider connects first, and the location request is posted 1 ms later
            // to the current thread's looper.
            new Handler().postDelayed(new LocationRequestRunnable(controller, locationProvider), 1L);
        }

        uploadVisible = true;
        initialized = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (uploadController != null) {
            UploadController uc = uploadController;
            if (uc.callbackManager != null) {
                // The upload controller's callback manager sees every result before the
                // code-specific handling.
                uc.callbackManager.onActivityResult(requestCode, resultCode, data);
            }
            switch (requestCode) {
                case 46572:
                    // For this request code, place picking ends. On RESULT_OK the picked details
                    // are read from the result data. An exception from applyPlacemark is swallowed
                    // and leaves locationSelected false, but the location text is still refreshed.
                    uc.pickingPlace = false;
                    if (resultCode == RESULT_OK) {
                        uc.pickedPlace = PlaceDetails.from(PlacePickerResults.read(uc.container.getContext(), data));
                        try {
                            uc.applyPlacemark(uc.placemark);
                            uc.locationSelected = true;
                        } catch (Exception e) {
                        }
                        uc.updateLocation();
                    }
                    break;
                default:
                    break;
            }
        }

        // Results are also passed to an "upload_fragment" when one is attached.
        ParentFragment targetFragment = getFragmentHost().findFragmentByTag("upload_fragment");
        if (targetFragment != null) {
            targetFragment.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Closes the viewer and reports back to the caller. "fullscreen_return" carries the lansator id
     * only when returnToFeed is set, otherwise "". Edit mode also returns the descriptor. Unless
     * skipUploadWarning is true, this controller's entry is removed from the pending uploads.
     */
    public final void exitActivity(boolean skipUploadWarning) {

        AppLog.log("AppEvent", AppEventType.FY_FULLSCREEN_EXIT.label);

        // The progress dialog and the touch listener are removed before the activity finishes.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        previewImageView.setOnTouchListener(null);
        Intent returnIntent = new Intent();
        if (exitTab.equals("Feed")) {
            returnIntent.putExtra("exitToTab", "Feed");
        }
        if (returnToFeed) {
            FeedRefreshFlags.fullscreenReturned = true;
            returnIntent.putExtra("fullscreen_return",
                    lansatorId);
        } else {
            returnIntent.putExtra("fullscreen_return", "");
        }

        if (editMode) {
            returnIntent.putExtra("LansatorDescriptor", lansatorDescriptor);
        }

        if (!skipUploadWarning) {
            if (uploadController != null && uploadController.uploadJob != null &&
                    uploadController.uploadJob.entry != null) {
                AppController.getPendingUploads().remove(uploadController.uploadJob.entry);
            }
        }
        // The result must be set before finish for the caller to receive it.
        setResult(RESULT_OK, returnIntent);
        AppController.getInstance();
        AppController.setFullscreenActive(false);

        if (imageBundle != null) {
            imageBundle = null;
        }

        finish();
        // The exit animation is overridden directly after finish, which is when Android applies
        // it.
        overridePendingTransition(R.anim.fragment_pop_enter, R.anim.fragment_pop_exit);
        // Opens from LansatorSDK also move the whole task to the back after finishing.
        if (creatorSource.equals("LansatorSDK")) {
            moveTaskToBack(true);
        }
    }


    @Override
    protected void onStop() {
        // Matches the register call in onStart, so events stop while the activity is not visible.
        AppController.eventBus.unregister(this);

        AppController.getInstance();
        AppController.setFullscreenActive(false);

        // Besides quitting the handler, the channel callback is cleared, the loading dialog is
        // dismissed, and any export thread is interrupted.
        trackingSession.quit();
        if (gravityListener != null) {
            gravityListener.callback = null;
        }
        ViewUtils.dismissSafely(loadingDialog);
        if (loadThread != null) {
            loadThread.interrupt();
        }
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        // Both renderer and permission manager are closed. An IOException from either is only
        // printed and does not stop the rest of the teardown.
        super.onDestroy();
        if (filterRenderer != null) {
            try {
                filterRenderer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (resourceCloser != null) {
            try {
                resourceCloser.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The controller is cleaned up and its activity and container references are cleared, so
        // it no longer points at the destroyed activity.
        if (uploadController != null) {
            UploadController uc = uploadController;
            uc.cleanup();

            if (uc.locationHelper != null) {
                uc.locationHelper.stop();
            }
            uc.activity = null;
            uc.container = null;

        }

        // Pairs with the register call made in initActivity.
        sessionManager.unregister(this);
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Registration here pairs with the unregister in onStop.
        AppController.eventBus.register(this);
        if (trackingSession == null) {
            trackingSession = new BackgroundHandler(TAG);
        }

        // UploadController.resumeSession is static, so the check only requires that this activity
        // holds a controller.
        if (uploadController != null) {
            UploadController.resumeSession();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        AppController.getInstance();
        // Sets the fullscreen flag again after onStop cleared it.
        AppController.setFullscreenActive(true);
    }

    @Override
    protected void onPause() {
        if (uploadController != null) {
            UploadController uc = uploadController;
            // With the upload panel open, the post button is refreshed. The location helper stops
            // unless a place pick is under way, and background location updates stop.
            if (uc.activity != null && uc.activity.previewDisabled) {
                uc.updatePostButton();
            }
            if (!uc.pickingPlace && uc.locationHelper != null) {
                uc.locationHelper.stop();
            }
            if (uc.activity != null) {
                LansatorLocationBackgroundService.stopUpdates(uc.activity);
            }
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The tweening view comes back unless the filter view is showing, and the current slice is
        // redrawn when it has thumbnail pixels.
        if (tweeningView != null) {
            if (filterView == null || filterView.getVisibility() == View.GONE)
                tweeningView.setVisibility(View.VISIBLE);
        }

        final boolean[] hasThumbnailPixels = {false};

        if (sliceLoader != null) {
            imageBundle = sliceLoader.bundleFor(currentSlice, hasThumbnailPixels);
        }

        if (imageBundle != null && hasThumbnailPixels[0]) {
            uploadBundle(imageBundle);
        }

        // The post button is refreshed only when the controller has flagged that it needs it.
        if (uploadController != null && uploadController.needsRefresh) {
            uploadController.updatePostButton();
        }

        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (uploadController != null) {
            UploadController uc = uploadController;
            switch (requestCode) {
                // For request code 102, background location updates start when the first result is
                // 0, the value Android uses for a granted permission.
                case 102:
                    if (grantResults.length > 0 && grantResults[0] == 0) {
                        LansatorLocationBackgroundService.startUpdates(uc.container.getContext());
                    }
                    break;
                default:
                    break;
            }
        }
        // Every result is also passed to the permission manager before the default handling.
        if (resourceCloser != null) {
            resourceCloser.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void writeThumbnail(String path, Bitmap bitmap, boolean isBiz) {
        File filed = new File(path);
        // mkdir creates only the last path element, and a failure is only logged. The file open
        // that follows then throws, and that exception is logged too.
        if (!filed.exists()) {
            if (!filed.mkdir()) {
                AppLog.log("createDir", "failed to create directory: " + filed);
            }
        }
        FileOutputStream fileMoutputStream = null;
        try {
            fileMoutputStream = new FileOutputStream(path + File.separator + PreviewSizeMode.THUMBNAIL_FILE);
            Bitmap discoverThumbnail = null;
            if (isBiz) {
                discoverThumbnail = applyFilter(bitmap);
            } else {
                discoverThumbnail = bitmap;
            }
            // Images larger than 1000 px on their long side are halved when both sides are even.
            // For example 1920x1080 becomes 960x540, while 1921x1080 is kept.
            if (discoverThumbnail != null && Math.max(discoverThumbnail.getHeight(), discoverThumbnail
                    .getWidth
                            ()) > 1000) {
                if ((discoverThumbnail.getWidth() & 1) == 0 && (discoverThumbnail.getHeight() & 1) == 0) {
                    // downscale large even-sized images by half
                    discoverThumbnail =
                            ThumbnailUtils.extractThumbnail(discoverThumbnail, discoverThumbnail
                                            .getWidth() / 2,
                                    discoverThumbnail.getHeight() / 2);

                }
            }
            if (discoverThumbnail != null) {
                // The thumbnail is written as JPEG at quality 90 to the fixed thumbnail file name
                // inside path.
                discoverThumbnail.compress(Bitmap.CompressFormat.JPEG, 90, fileMoutputStream);
            }

            if (fileMoutputStream != null) {
                fileMoutputStream.flush();
                fileMoutputStream.close();
            }

        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            if (fileMoutputStream != null) {
                try {
                    fileMoutputStream.close();
                } catch (IOException e) {
                    AppLog.logException(e);
                }
            }
        }
    }

    @Override
    public final void onVenueSelected(final CompactVenue venue) {
        // Venue picks are handed straight to the upload controller.
        uploadController.onVenueSelected(venue);
    }


    public final void releaseResources() {
        // A pending render is cancelled at once, while the GL parameters are released on the UI
        // thread.
        if (renderTask != null) {
            renderTask.cancel();
            renderTask = null;
        }

        if (filterParams != null) {
            runOnUiThread(new FilterParamsReleaser(this));
        }
    }


    private void togglePanel() {
        cardView.clearAnimation();

        // With the upload panel showing, the panel is hidden and the card grows to full screen.
        // With it hidden, the panel comes back and the card returns to the upload layout.
        if (uploadVisible) {
            if (uploadPanel.getVisibility() != View.GONE) {
                uploadPanel.setVisibility(View.GONE);
                CardResizeAnimation exitAnimation = new CardResizeAnimation(cardView, screenSize.x,
                        0, screenSize.y + 0,
                        0,
                        0);

                exitAnimation.setDuration(200L);
                cardView.startAnimation(exitAnimation);
                panelAnimating = true;
                return;
            } else {
                uploadPanel.setVisibility(View.VISIBLE);

                CardResizeAnimation exitAnimation = new CardResizeAnimation(cardView, screenSize.x,
                        horizontalPadding, screenSize.y - collapsedBottomMargin - expandedTopMargin,
                        expandedTopMargin,
                        collapsedBottomMargin);
                exitAnimation.setDuration(200L);
                cardView.startAnimation(exitAnimation);
            }
        } else {
            // Visible action or filter panels are hidden and the card grows to full screen.
            // panelAnimating stays true so the next back press restores it.
            if (actionPanel.getVisibility() == View.VISIBLE || (filterSelector != null && filterSelector.getVisibility() == View.VISIBLE)) {
                CardResizeAnimation exitAnimation = new CardResizeAnimation(cardView, screenSize.x,
                        0, screenSize.y + 0,
                        0,
                        0);

                exitAnimation.setDuration(200L);
                cardView.startAnimation(exitAnimation);
                filterSelector.setVisibility(View.GONE);
                filterRow.setVisibility(View.GONE);
                actionPanel.setVisibility(View.GONE);
                infoPanel.setVisibility(View.GONE);
                panelAnimating = true;

                return;
            } else {
                if (showingFilters) {
                    // The filter layout keeps the toolbar on top and leaves expandedBottomHeight
                    // below, e.g. 1920 - 648 - 300 = 972 px of card height.
                    CardResizeAnimation exitAnimation = new CardResizeAnimation(cardView, screenSize.x,
                            horizontalPadding, screenSize.y - expandedBottomHeight - toolbarHeight,
                            toolbarHeight,
                            expandedBottomHeight);
                    exitAnimation.setDuration(200L);
                    cardView.startAnimation(exitAnimation);
                    filterSelector.setVisibility(View.VISIBLE);
                    filterRow.setVisibility(View.VISIBLE);

                } else {
                    // The viewing layout returns to the maxHeight card between toolbar and bottom
                    // bar and shows the info and action panels.
                    CardResizeAnimation exitAnimation = new CardResizeAnimation(cardView, screenSize.x,
                            horizontalPadding, maxHeight, toolbarHeight,
                            bottomBarHeight);
                    exitAnimation.setDuration(200L);
                    cardView.startAnimation(exitAnimation);
                    actionPanel.setVisibility(View.VISIBLE);
                    infoPanel.setVisibility(View.VISIBLE);
                }
            }
        }

        // Reached only by the restoring branches, which is why collapsed states return early.
        panelAnimating = false;
    }

    @EventSubscription(threadMode = ThreadMode.MAIN)
    public void onEvent(final UploadStatusEvent event) {
        // Upload progress and results are handled entirely by UploadController's static handler.
        UploadController.handleEvent(this, event);
    }

    @Override
    public final void onMotion(MotionSample touch) {
        boolean hasThumbnailPixels = false;
        // Motion is dropped while transitioning, before any load, or while touch is disabled.
        if (transitioning) {
            return;
        }

        if (sliceLoader == null) {
            return;
        }
        if (!sliceLoader.touchEnabled) {
            return;
        }
        if (!transitioning) {

            // Clearing idle for the duration makes handleTouch ignore touches until this sample is
            // finished.
            sliceLoader.idle = false;

            if (featureFlags.shouldShowSelfTiltGuide()) {
                GravitySample gd = new GravitySample();
                if (Math.abs(gd.value) > 0.3f || Math.abs(gd.value) > 0.3f || Math.abs(gd.value) > 0.3f) {
                    runOnUiThread(new SelfTiltGuideHider(this));
                }
            }
            // -1 means no slice, and it stays so when interaction is disabled.
            float sliceValue = -1f;

            Vector2 outValue = new Vector2(0.0f, 0.0f);

            TouchResult disposableHolder = TouchResult.obtain();

            if (!interactionDisabled) {
                sliceValue = sliceLoader.sliceFor(touch, outValue, disposableHolder);
            }

            touchX = outValue.x;
            touchY = outValue.y;

            if (sliceValue >= 0.0f || disposableHolder.changed) {
                if (!interactionDisabled) {
                    boolean[] hasThumbnailStorageRef = null;

                    // A valid slice fetches its bundle. Without one, a redraw happens only if the
                    // loader has a pending frame, and then the previous imageBundle is drawn with
                    // the new transform.
                    if (sliceValue >= 0.0f) {

                        hasThumbnailStorageRef = new boolean[]{false};

                        if (!interactionDisabled) {
                            imageBundle = sliceLoader.bundleFor(sliceValue, hasThumbnailStorageRef);

                            hasThumbnailPixels = true;
                        }
                    } else {
                        hasThumbnailPixels = sliceLoader.hasPendingFrame();
                    }

                    if (hasThumbnailPixels && (sliceValue >= 0.0f || disposableHolder.changed)) {

                        Transform disposable = Transforms.identity();
                        if (!interactionDisabled) {
                            disposable = sliceLoader.transformAt(touchX, touchY);
                        }
                        // A null transform from transformAt skips drawing for this sample.
                        if (disposable != null) {
                            applyBundleTransform(imageBundle, disposable, true);
                        }
                    }
                    // currentSlice follows only valid slices that produced a bundle.
                    if (imageBundle != null && sliceValue >= 0.0f) {
                        currentSlice = sliceValue;
                    }
                }
            }
            // idle is restored and the pooled TouchResult is returned on every path that got past
            // the early returns.
            sliceLoader.idle = true;
            disposableHolder.recycle();
        }
    }

}
