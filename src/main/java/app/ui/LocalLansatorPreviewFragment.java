/*
 * Shows one locally saved lansator from the path in the fragment arguments, with its last upload
 * time and buttons to delete, share and export it. onViewCreated wires the buttons, switches to
 * fullscreen and starts loading the file into localLansatorView. When loading succeeds, a
 * main-thread post switches back to info mode, which sizes the card and sends the title through
 * the callback. Fields keep the dialogs, permission manager and export task so onDestroy can
 * dismiss or cancel them. A tap on the view toggles fullscreen and a double tap closes the screen
 * through the presenter.
 */
package app.ui;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import app.common.RequestBuilder;
import app.common.RequestListener;
import app.config.AppConstants;
import app.feed.menu.SpanClickHandler;
import app.feed2.AnalyticsEvents;
import app.feed2.AppLog;
import app.feed2.MediaExporter;
import app.feed2.UploadLog;
import app.lansator.control.GestureListener;
import app.model.Marker;
import app.model2.Preferences;
import app.request.fragment.FragmentRequestManagerRetriever;
import app.share.Enableable;
import app.share.RowOptions;
import app.ui.callbacks.SimplePopupDialog;
import app.ui.items.OwnGalleryItem;
import app.util.MediaUtils;
import app.util.PermissionManager;
import app.util.ViewUtils;
import app.util2.StringUtil;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.R;
import com.beltevik.sdk.common.ext.LansatorDescriptor;
import com.beltevik.sdk.viewer.LansatorException;
import com.beltevik.sdk.viewer.internal.sdk.manager.RequestManagerRetriever;
import com.beltevik.sdk.viewer.view.LocalAppLansatorView;

import app.util.AppUtils;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.NavigableMap;

/**
 * Preview of one locally stored lansator with delete, share and export actions. As Enableable,
 * isEnabled leaves fullscreen first and reports whether it did.
 */
public class LocalLansatorPreviewFragment extends BaseFragment2 implements Enableable {

    public TextView lastUploadedText;
    public LocalAppLansatorView localLansatorView;

    public AlertDialog deleteDialog;
    public PermissionManager permissionHelper;
    public SimplePopupDialog<OwnGalleryItem> exportPopup;
    public MediaExporter.ExportTask exportTask;
    public boolean fullscreen = false;

    public int lansatorViewHeight;

    public View bottomButtons;
    public View mainContent;
    public CardView cardView;
    public View deleteButton;
    public View exportButton;
    public View shareButton;

    /**
     * Falls back to the last path segment of the lansator path when no id argument is set, so
     * "/dir/abc" gives "abc". The fallback is evaluated even when an id argument exists, so the
     * path argument must always be present.
     */
    public String getLocalLansatorId() {
        return getArguments().getString("BUNDLE_LOCAL_LANSATOR_ID",
                getLocalLansatorPath().substring(getLocalLansatorPath().lastIndexOf("/") + 1));
    }

    /**
     * All other data is derived from this path: the id fallback, getLansatorData, the placeholder
     * and the image load.
     */
    public String getLocalLansatorPath() {
        return getArguments().getString("BUNDLE_LOCAL_LANSATOR");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.local_lansator_preview_fragment, container, false);

        // Bottom padding keeps the layout above the navigation bar.
        view.setPadding(0, 0, 0, ViewUtils.getNavigationBarHeight(getContext()));

        // Card height used in info mode: screen height minus the status bar minus 70dp, which
        // matches the 70dp bottom margin set in setFullscreen. For example, a 2000px screen with a
        // 60px status bar at 3x density gives 2000 - 60 - 210 = 1730px.
        lansatorViewHeight = ViewUtils.getScreenHeight(getContext()) - ViewUtils.getStatusBarHeight(getContext()) - ViewUtils.dpToPx(70f);

        mainContent = view.findViewById(R.id.main_content);

        bottomButtons = view.findViewById(R.id.bottomButtons);
        deleteButton = view.findViewById(R.id.delete);
        exportButton = view.findViewById(R.id.export);
        shareButton = view.findViewById(R.id.share);

        // View.getForeground exists only from API 23, hence the version check before masking the
        // share button's ripple.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final Drawable foreground = shareButton.getForeground();
            ViewUtils.setRippleMask(view.getContext(), foreground, R.drawable.mask_round_16dp);
        }

        lastUploadedText = (TextView) view.findViewById(R.id.lastUploaded);

        this.cardView = view.findViewById(R.id.localLansatorCardView);
        this.localLansatorView = (LocalAppLansatorView) view.findViewById(R.id.localLansator);
        this.localLansatorView.setRotateWithGravity(false);
        this.localLansatorView.setEnforceAspectRatio(false);
        // The placeholder is read from the file named by the lansator data's key and is shown
        // until the real content loads.
        this.localLansatorView.setPlaceHolder(AppUtils.loadPlaceHolder(new File(getLansatorData().getKey())));

        this.localLansatorView.setTouchListener(new GestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                presenter.close();
                return super.onDoubleTap(e);
            }
        });

        Bundle arguments = getArguments();
        // The flag is written back into the arguments when the entrance animation ends, so a
        // recreated view with the same arguments does not add the animation listener again.
        if (!arguments.getBoolean("BUNDLE_ANIMATE_DONE", false)) {
            AppUtils.addAnimationListener(view, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    Bundle arguments = getArguments();
                    arguments.putBoolean("BUNDLE_ANIMATE_DONE", true);
                    super.onAnimationEnd(animation);
                }
            });
        }
        // getRootWindowInsets needs API 23, and it returns null until the container is attached.
        // In both of those cases the bottom margin is left as inflated.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (container != null) {
                if (container.getRootWindowInsets() != null) {
                    WindowInsets insets = container.getRootWindowInsets();

                    ViewGroup.MarginLayoutParams params =
                            (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                    params.bottomMargin = insets.getSystemWindowInsetBottom();
                    view.setLayoutParams(params);
                }
            }

        }
        return view;
    }

    @Override
    public void onDestroy() {
        // Releases everything the fragment opened: the delete dialog, the permission manager and
        // the export popup. A running export is cancelled with interruption so it does not keep
        // working after the fragment is gone.
        ViewUtils.dismissSafely(deleteDialog);
        PermissionManager.closeQuietly(permissionHelper);
        if (exportPopup != null && exportPopup.isShowing()) {
            exportPopup.dismiss();
        }
        if (exportTask != null && !exportTask.isCancelled()) {
            exportTask.cancel(true);
            exportTask = null;
        }
        super.onDestroy();
    }

    /**
     * Fullscreen lets the card fill the parent and hides the buttons. Info mode restores
     * lansatorViewHeight with 36dp top and 70dp bottom margins and refreshes the title. The field is
     * written last, after the layout params change.
     */
    public final void setFullscreen(boolean fullscreen) {
        ViewGroup.MarginLayoutParams mainContentParams =
                (ViewGroup.MarginLayoutParams) mainContent.getLayoutParams();
        RelativeLayout.LayoutParams cardViewParams =
                (RelativeLayout.LayoutParams) cardView.getLayoutParams();

        if (!fullscreen) {
            // switch back to showing info
            mainContentParams.bottomMargin = ViewUtils.getNavigationBarHeight(
                    getContext());
            // lansatorViewHeight was computed in onCreateView, so this method must not run before
            // the view has been created.
            cardViewParams.height = lansatorViewHeight;
            cardViewParams.topMargin = ViewUtils.dpToPx(36);
            cardViewParams.bottomMargin = ViewUtils.dpToPx(70f);

            bottomButtons.setVisibility(View.VISIBLE);
            // Info mode republishes the title, back button and hidden badge through the callback.
            updatePreviewInfo();
        } else {
            mainContentParams.bottomMargin = 0;
            cardViewParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            cardViewParams.topMargin = 0;
            cardViewParams.bottomMargin = 0;

            bottomButtons.setVisibility(View.GONE);
            // Fullscreen sends only a visibility flag and no title, so the title shown in info
            // mode is replaced until updatePreviewInfo runs again.
            RowOptions options = new RowOptions();
            options.visible = true;
            callback.onOptionsChanged(options);
        }
        this.fullscreen = fullscreen;
    }

    @Override
    public void onResume() {
        super.onResume();
        updatePreviewInfo();
    }

    /**
     * Builds the toolbar options from the lansator id. It does nothing while no callback is
     * attached, so it is also called from onResume to refresh once the fragment is active.
     */
    public final void updatePreviewInfo() {
        if (callback == null) {
            return;
        }
        // try to format date/time of lansator
        String title;
        String lansatorId = getLocalLansatorId();
        try {
            // An id that matches the pattern yyyyMMdd_HHmmss is shown as a localized date. If
            // parsing fails, the catch shows the raw id instead.
            final SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
            long time = format.parse(lansatorId).getTime();

            DateFormat dateInstance = SimpleDateFormat.getDateInstance();
            title = dateInstance.format(time);
        } catch (Exception ignored) {
            title = lansatorId;
        }
        RowOptions options = new RowOptions();
        options.title = title;
        options.setShowBack(true);
        options.showBadge = false;
        options.showText = false;
        callback.onOptionsChanged(options);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Upload history is keyed by the name of the lansator data.
        final NavigableMap<String, Long> uploads =
                UploadLog.readUploads(getLansatorData().getName());
        // Shows the entry with the highest key. Its value is the upload time in milliseconds, and
        // its key is the lansator opened on tap.
        if (uploads.size() > 0) {
            final Map.Entry<String, Long> entry = uploads.lastEntry();
            String lastUpload = getString(R.string.m_LANSATOR_LAST_UPLOAD) + " " +
                    SimpleDateFormat.getDateInstance().format(new Date(entry.getValue()));
            lastUploadedText.setText(lastUpload);
            lastUploadedText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    presenter.openLansator(entry.getKey());
                }
            });
        } else {
            // An empty history shows the never-uploaded text and registers no click handler.
            lastUploadedText.setText(getString(R.string.m_LANSATOR_NEVER_UPLOADED));
        }
        // The confirmation dialog cannot be cancelled by tapping outside it. Yes calls
        // deleteLansator, which replaces deleteDialog with a progress dialog, and No cancels the
        // dialog.
        this.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(getResources().getString(R.string.m_CONFIRM_SINGLE_DELETION_TEXT)).setCancelable(false).setPositiveButton(
                        getResources().getString(R.string.m_YES),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                deleteLansator();
                            }
                        }
                ).setNegativeButton(getResources().getString(R.string.m_NO), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                deleteDialog = builder.create();
                deleteDialog.show();
            }
        });
        this.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sharing opens the detail screen for the same path. The string and flag identify
                // this screen as the caller.
                presenter.openLocalLansatorDetail(getLocalLansatorPath(), "localLansatorPreview", true);
            }
        });
        this.exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // onChildClick receives the identifier of the tapped item, and these identifiers
                // are set on the items added below.
                exportPopup = ItemActions.showPopupDialog(view, false, false, false, false, false, true, true, new SpanClickHandler() {
                    @Override
                    public boolean onChildClick(View anchor, int itemId, int position) {
                        // The fragment may be detached, or the lansator not loaded, by the time an
                        // item is clicked. In those cases nothing is exported.
                        if (!AppUtils.isFragmentAlive(LocalLansatorPreviewFragment.this)) {
                            return false;
                        }
                        final LocalAppLansatorView lansatorView = localLansatorView;
                        if (lansatorView == null || lansatorView.getLocalLansatorData() == null) {
                            return false;
                        }
                        final LansatorDescriptor lansatorData = lansatorView.getLocalLansatorDataDescriptor();
                        // Each output name is the lansator id plus a quality suffix. GIFs go to
                        // the pictures directory and MP4s to the lansator movies directory, so id
                        // "abc" with item 8 writes picturesDir/abc_high.gif.
                        final String fileBase = MediaUtils.getPicturesDir() + File.separator + lansatorData.lansatorId;
                        final String videoBase = MediaUtils.getLansatorDirectory(Environment.DIRECTORY_MOVIES) + File.separator + lansatorData.lansatorId;
                        // ids match the menu items added below
                        switch (itemId) {
                            // The last two constructor arguments are true for the MP4 items and
                            // for the high-quality items respectively.
                            case 7: {
                                // Only the latest task is kept in the field, so onDestroy cancels only
                                // the most recent export.
                                exportTask = new MediaExporter.ExportTask(getActivity(), localLansatorView, lansatorData,
                                        StringUtil.concatStrings(fileBase, "_low.gif"), false, false);
                                exportTask.execute();
                                break;
                            }
                            case 8: {
                                exportTask = new MediaExporter.ExportTask(getActivity(), localLansatorView, lansatorData,
                                        StringUtil.concatStrings(fileBase, "_high.gif"), false, true);
                                exportTask.execute();
                                break;
                            }
                            case 9: {
                                exportTask = new MediaExporter.ExportTask(getActivity(), localLansatorView, lansatorData,
                                        StringUtil.concatStrings(videoBase, "_low.mp4"), true, false);
                                exportTask.execute();
                                break;
                            }
                            case 10: {
                                exportTask = new MediaExporter.ExportTask(getActivity(), localLansatorView, lansatorData,
                                        StringUtil.concatStrings(videoBase, "_high.mp4"), true, true);
                                exportTask.execute();
                                break;
                            }
                        }
                        // Returns false for every item, including identifiers that no case
                        // handles.
                        return false;
                    }
                });
                // The export items are added only when requestPermission returns true. In that
                // case the popup's first adapter entry is removed and items 7, 8 and 10 are
                // appended in that order.
                if (permissionHelper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, true, false)) {
                    exportPopup.adapter.remove(0);
                    OwnGalleryItem gifLow = new OwnGalleryItem();
                    gifLow.withIdentifier(7L);
                    gifLow.title = getString(R.string.m_EXPORT_GIF) + " (Low Quality, Fast)";
                    exportPopup.adapter.add(gifLow);
                    OwnGalleryItem gifHigh = new OwnGalleryItem();
                    gifHigh.withIdentifier(8L);
                    gifHigh.title = getString(R.string.m_EXPORT_GIF) + " (High Quality, Slower)";
                    exportPopup.adapter.add(gifHigh);
                    OwnGalleryItem videoHigh = new OwnGalleryItem();
                    videoHigh.withIdentifier(10L);
                    videoHigh.title = getString(R.string.m_EXPORT_VIDEO_PREVIEW) + " (High Quality, Slower)";
                    exportPopup.adapter.add(videoHigh);

                }
            }
        });
        // A single tap toggles between fullscreen and info mode using the current field value.
        this.localLansatorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setFullscreen(!fullscreen);
            }
        });

        // Starts in fullscreen, so the buttons and info stay hidden until the file has loaded.
        setFullscreen(true);

        RequestBuilder builder = RequestManagerRetriever.instance
                .getRetriever(FragmentRequestManagerRetriever.class)
                .get(LocalLansatorPreviewFragment.this)
                .load(new File(getLocalLansatorPath()));
        // The file is loaded through the request manager tied to this fragment and is marked
        // cacheable.
        builder.setCacheable(true);
        builder.listener = new RequestListener() {
            @Override
            public void onProgress(int percent) {

            }

            @Override
            public boolean onLoadFailed(LansatorException exception, Object model) {
                return false;
            }

            @Override
            public boolean onResourceReady(Object model) {
                // The switch to info mode is posted to the main handler so the layout change runs
                // on the UI thread.
                AppController.instance.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        setFullscreen(false);
                    }
                });
                return false;
            }
        };
        builder.intoView(localLansatorView);
        // With auto-play enabled, storage permission is requested up front instead of waiting for
        // the export button.
        if (permissionHelper != null) {
            if (AppConstants.enableAutoPlay) {
                permissionHelper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, true, false);
            }
        }
    }

    /**
     * Deletes in the background while a "deleting" dialog that cannot be cancelled is shown. The
     * background task closes the screen when it finishes.
     */
    public final void deleteLansator() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // The data is loaded again on the worker thread from the path argument.
                final Preferences lansatorData = getLansatorData();
                // The Marker event is posted only when the lansator data reports it was deleted.
                if (lansatorData.delete(getContext())) {
                    AppController.eventBus.post(new Marker());
                }
                // This log line is written whether or not delete reported success.
                AppLog.logDebug("delete", "Deleted file.");

                // The dialog is dismissed and the presenter closed only if the activity is still
                // alive. Otherwise no UI work is posted.
                if (AppUtils.isActivityAlive(getActivity())) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ViewUtils.dismissSafely(deleteDialog);
                            presenter.close();
                        }
                    });
                }
                // The analytics event is recorded after each delete attempt, successful or not.
                AnalyticsEvents.recordEvent("FullscreenTapDelete", 1);
            }
        });
        // The progress dialog is shown only while the context is valid, and it replaces the
        // confirmation dialog in deleteDialog so onDestroy and the worker dismiss the current one.
        if (AppUtils.isValidContext(getContext())) {
            deleteDialog = new AlertDialog.Builder(getContext())
                    .setMessage(getString(R.string.m_DELETING))
                    .setCancelable(false)
                    .create();
            final Window window = this.deleteDialog.getWindow();
            if (window != null) {
                // Dims the screen behind the progress dialog.
                window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                        WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
            this.deleteDialog.show();
        }
    }

    /**
     * Loads the data from the path on every call; the fragment keeps no copy of the result.
     */
    public Preferences getLansatorData() {
        return AppUtils.loadLansatorData(getLocalLansatorPath());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if (permissionHelper != null) {
            // Permission results are forwarded so the manager can finish the requests made by the
            // export button and by auto-play.
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate so that it exists before onViewCreated and the export button use it.
        this.permissionHelper = new PermissionManager(this);
    }

    @Override
    public boolean isEnabled() {
        if (fullscreen) {
            setFullscreen(false);
            return true;
        } else {
            return false;
        }
    }
}
