/*
 * Shows one lansator full screen in a LansatorImageView, with a header of owner, time and place, a
 * footer of like, echo, comment and tilt counts, and a slide-up menu for share, edit, delete,
 * report and export. The descriptor comes from the intent extras. When the screen is opened from a
 * VIEW intent, gotoFullscreenWithId fetches it instead, stores it in AppController and opens a new
 * screen or fragment with it. onStart registers on the event bus and runs initLansator, which
 * builds the viewer and the social views; onResume starts swipe, motion and tilt handling, and
 * onPause stops them and drops the viewer so the next onStart builds a fresh one. Event-bus
 * download and processing events for the current descriptor drive the progress bar and whether the
 * export buttons are enabled. An export pauses DownloadProcessAgent, writes a GIF or MP4 from the
 * thumbnail slice on a worker thread, then restores the controls and resumes the agent's items.
 */
package com.beltevik.lansator.feed;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.beltevik.lansator.AppController;
import com.beltevik.lansator.CountlyEvents;
import com.beltevik.lansator.DLog;
import com.beltevik.lansator.DownloadProcessAgent;
import com.beltevik.lansator.DpaWorkItem;
import com.beltevik.lansator.DpaWorkItemListener;
import com.beltevik.lansator.FeedDecider;
import com.beltevik.lansator.FullScreenActivity;
import com.beltevik.lansator.LansatorDescriptor;
import com.beltevik.lansator.GalleryItem;
import com.beltevik.lansator.IOHelper;
import com.beltevik.lansator.R;
import com.beltevik.lansator.TabActivity;
import com.beltevik.lansator.UploadPresenter;
import com.beltevik.lansator.Viewer.LansatorImageView;
import com.beltevik.lansator.Viewer.TiltListener;
import com.beltevik.lansator.events.EventDownloadComplete;
import com.beltevik.lansator.events.EventDownloadSliceProgress;
import com.beltevik.lansator.events.EventExitFullscreen;
import com.beltevik.lansator.events.EventProcessSliceProgress;
import com.beltevik.lansator.events.EventProcessingComplete;
import com.beltevik.lansator.events.EventProcessingSliceComplete;
import com.beltevik.lansator.events.ShareToIntentEvent;
import com.beltevik.lansator.explore.GalleryEditFragment;
import com.beltevik.lansator.helpers.AppPreferences;
import com.beltevik.lansator.helpers.CustomDateUtils;
import com.beltevik.lansator.helpers.HashTags;
import com.beltevik.lansator.helpers.ImageHelper;
import com.beltevik.lansator.helpers.TiltsDB;
import com.beltevik.lansator.helpers.UIHelper;
import com.beltevik.lansator.util.ComponentUtils;
import com.beltevik.lansator.util.ExportUtil;

import org.json.JSONObject;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FeedFullScreenActivity extends AppCompatActivity implements View.OnSystemUiVisibilityChangeListener {

    static final String TAG = FeedFullScreenActivity.class.getSimpleName();
    private static final boolean VERBOSE = false;
    /**
     * Message code that onSystemUiVisibilityChange queues on mHandler; MyInnerHandler ignores the
     * code and hides the navigation for any message it receives.
     */
    private static final int FULL_SREEN_MSG = 10;
    /**
     * Delay in milliseconds between the system bars reappearing and hideNavigation running;
     * onSystemUiVisibilityChange schedules it.
     */
    private static final long TIME_BEFORE_HIDE_UI = 2000; //ms
    /**
     * Duration in milliseconds of the footer padding animation when the bars appear;
     * SPEED_ANIMATION_HIDE is the slower 600 ms used when they hide.
     */
    private static final int SPEED_ANIMATION_SHOW = 100;
    /**
     * Static, so every instance of this screen shares it. onCreate resets it to false and sets it
     * to true for a VIEW intent. Back presses, user and tag taps, comments and processing-complete
     * events then take their link-mode paths.
     */
    static boolean isCustomProtocol = false;
    public static final int FULLSCREEN_REQUESTCODE = 23978;
    /**
     * Current viewer; onPause sets it to null and the next onStart builds another through
     * initLansator.
     */
    LansatorImageView lansatorImageView = null;
    FeedImageView mParent = null;
    /**
     * Current descriptor. It is null in link mode until the fetched one arrives. Most header,
     * footer and menu code reads it without a null check, so those paths must only run once it is
     * set.
     */
    LansatorDescriptor lansator = null;
    private HashTags hashTags;
    @Inject
    AppPreferences appPreferences;
    /**
     * Work item that haltExport cancels in DownloadProcessAgent when a back press stops an export.
     */
    DpaWorkItem mExportItem;
    TextView description;
    TextView tilts;
    private ImageView likeImageView;
    private TextView likesLabel;
    ImageView echoesImageView;
    private TextView echoesLabel;
    private ImageView commentsImageView;
    private TextView commentsLabel;
    View footer, header;
    ProgressBar progressBar = null;
    /**
     * Static guard for checkAndProcess, shared by all instances: while it is true, another export
     * request does nothing.
     */
    static boolean isProcessing = false;
    public boolean codecBusy = false;
    private Point screenSize = new Point();
    /**
     * Passed to the MP4 export as the encoder choice; nothing in this class sets it, so it stays
     * false.
     */
    private boolean useSwEncoder = false;
    private static final int SPEED_ANIMATION_HIDE = 600;
    /**
     * Layout that holds the viewer; initLansator swaps viewers in it, and the support back-stack
     * listener raises it above fragments.
     */
    private ViewGroup lansatorPlaceHolderLayout;
    View share, fullscreen_mask_top;

    Dialog echoDialog, commentsDialog;
    /**
     * Launcher arguments from the FULL_FEED_LAUNCHER extra; returnToMainFeed sends them back and
     * the comments fragment gets a clone of them.
     */
    private Bundle fullFeedLaunchingFragmentArgs;
    /**
     * Root of the inflated more-menu; prepareMoreOptions removes it from the decor view and
     * inflates a new one each time the menu opens.
     */
    View more_menu;
    private View more_menu_list;

    /**
     * Views of the current more-menu. Every prepareMoreOptions call replaces them, so a reference
     * kept from an earlier menu points at a detached view.
     */
    View more_bg, more_delete, more_copy, more_export, more_export_gif, more_share, more_edit, more_report;
    /**
     * Export row that was tapped, kept so onRequestPermissionsResult can start the export with it
     * after the permission dialog.
     */
    View mClickView;
    private View buttonStopFullscreen = null;
    /**
     * Listener that onResume registers on the viewer and onPause unregisters; it is created once
     * and then reused.
     */
    private TiltListener tiltListener = null;
    /**
     * True while the storage permission dialog is up. The dialog pauses the activity, and this
     * flag keeps onPause from tearing down the viewer.
     */
    private boolean mAskingPermissions = false;
    /**
     * While true, this also blocks the viewer teardown in onPause.
     */
    boolean mSharing = false;

    AlertDialog alertDialog;
    AlertDialog alertDialogError;
    volatile int currentBackStackCount = 0;
    /**
     * Request codes that tell onRequestPermissionsResult whether the export waiting on the
     * permission is a video or a GIF.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS_VIDEO = 123;
    private final int REQUEST_CODE_ASK_PERMISSIONS_GIF = 124;
    /**
     * Set by the export worker and cleared by doExport or haltExport. After the export, doExport
     * checks it to learn whether the export was halted meanwhile.
     */
    boolean mIsExporting = false;
    /**
     * Together with lansatorProcessFinishedEventCalled, decides in prepareMoreOptions whether the
     * export rows start enabled; only both false disables them. It starts true, so export stays
     * enabled until a slice-progress event clears it.
     */
    private boolean lansatorHighResReady = true;
    private boolean lansatorProcessFinishedEventCalled = false;
    /**
     * Handler for FULL_SREEN_MSG. It is created during construction on the main thread, so its
     * messages are handled there.
     */
    private final MyInnerHandler mHandler = new MyInnerHandler(this);
    // Whether the lansator view has already been added to the placeholder layout
    private boolean wasAdded = false;
    /**
     * Delete-confirmation dialog, kept so onStop can dismiss it.
     */
    AlertDialog shareDialog;
    /**
     * Set to this in onCreate and used as the activity for the storage permission check and
     * request.
     */
    Activity mWeakSelf;
    /**
     * Listener that haltExport gives back to DownloadProcessAgent when it is not null.
     */
    DpaWorkItemListener mOldListener;

    /**
     * Reads the descriptor and launcher extras, lays out the header, footer and progress bar
     * through resumeFullscreen, and builds the viewer when none is attached. It runs on every
     * onStart and again from the comments listener, so each step must tolerate repeated calls.
     */
    final void initLansator() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The SEGUE_FULL_FEED_SCREEN extra is cast without a type check. A LansatorDescriptor
            // under LANSATOR_DESCRIPTOR then takes precedence over it.
            Object lansatorObj = extras.get("SEGUE_FULL_FEED_SCREEN");
            if (lansatorObj != null) {
                lansator = (LansatorDescriptor) lansatorObj;
            }
            lansatorObj = extras.get("LANSATOR_DESCRIPTOR");
            if (lansatorObj != null && lansatorObj instanceof LansatorDescriptor) {
                lansator = (LansatorDescriptor) lansatorObj;
            }
            // A missing key leaves the field null; a value of any other type throws
            // ClassCastException at this cast.
            fullFeedLaunchingFragmentArgs = (Bundle) extras.get("FULL_FEED_LAUNCHER");
            // The gallery item marks the screen as opened from a gallery; isGallery and
            // getGalleryItem report on it.
            if (extras.containsKey("FULL_FEED_GALLERY_ITEM")) {
                galleryItem = (GalleryItem) extras.get("FULL_FEED_GALLERY_ITEM");
                openedFromGallery = true;
            }
        }

        // When the shared descriptor stored by gotoFullscreenWithId has the same hashCode, that
        // instance replaces the one from the extras, so this screen and AppController work on one
        // object.
        if (AppController.fullScreenLansatorDescriptor != null && lansator != null
                && lansator.hashCode == AppController.fullScreenLansatorDescriptor.hashCode) {
            lansator = AppController.fullScreenLansatorDescriptor;
        }
        DownloadProcessAgent.getInstance().updateExceptionList(lansator);

        // Does nothing while lansator is null, as it is in link mode before the fetch returns;
        // otherwise it resets the progress bar and fills the header and footer.
        resumeFullscreen();
        // With a navigation bar, the viewer height is the display height plus 48 dp in pixels. If
        // 48 dp converts to 144 px, a display height of 1920 gives a viewer height of 2064. The
        // layout flags in hideSystemUI let content extend under the hidden bar.
        int navBarFactor = 0;
        if (UIHelper.hasNavBar(this)) {
            navBarFactor = UIHelper.convertDpToPixel(48);
        }
        // onPause sets lansatorImageView to null, so the next onStart builds a fresh viewer and adds
        // it to the placeholder. While the view is kept, later calls, such as from the comments
        // listener, only refresh header, footer and progress.
        if (!wasAdded || lansatorImageView == null) {
            wasAdded = true;
            // The playback callbacks do nothing here; this screen follows loading and processing
            // through the event-bus handlers further down.
            lansatorImageView = new LansatorImageView(this, screenSize.x, screenSize.y + navBarFactor, false, true) {

                @Override
                public void lansatorPlaybackDidFinish() {

                }

                @Override
                public void lansatorPlaybackDidUpdateProgress(float progress) {

                }

                @Override
                public void lansatorPlaybackDidStart() {

                }

                @Override
                public void lansatorPlaybackDidBreak() {

                }

                @Override
                public void lansatorPlaybackDidResume() {

                }

                @Override
                public void lansatorPlaybackDidPause() {
                }
            };

            // load the lansator on a background thread
            Runnable loadRunnable = new Runnable() {
                @Override
                public void run() {
                    // Loading runs off the main thread, and only when the framework fragment
                    // manager's back stack is empty. With a framework fragment shown, this call
                    // leaves the viewer unloaded.
                    if (getFragmentManager().getBackStackEntryCount() == 0) {
                        if (lansator != null) {
                            lansatorImageView.initWithLansatorDescriptor(lansator, true);
                        }
                    }
                }
            };
            // The thread starts before the viewer is attached to the placeholder, so loading can
            // overlap the layout pass.
            Thread load = new Thread(loadRunnable);
            load.start();
            // A viewer that onPause dropped is taken out of the placeholder for the new one.
            for (int i = lansatorPlaceHolderLayout.getChildCount() - 1; i >= 0; i--) {
                if (lansatorPlaceHolderLayout.getChildAt(i) instanceof LansatorImageView) {
                    lansatorPlaceHolderLayout.removeViewAt(i);
                }
            }
            lansatorPlaceHolderLayout.addView(lansatorImageView);
        }
    }


    /**
     * Finds the footer views, tints their icons, fills the counts and creates the tilt listener
     * once. It reads lansator without a null check and is called only through setSocialViews.
     */
    final void setFooterViews() {
        likeImageView = (ImageView) findViewById(R.id.fullscreen_like_btn);
        // The icon gets a colour state list, so the selected state that updateLikes sets shows as
        // the liked colour.
        likeImageView.setImageDrawable(UIHelper.getTintedStateDrawable(this, likeImageView
                .getDrawable(), ContextCompat.getColorStateList(this, R.color.like_selector)));

        likesLabel = (TextView) findViewById(R.id.fullscreen_like_number);
        echoesImageView = (ImageView) findViewById(R.id.fullscreen_echo_btn);
        echoesImageView.setImageDrawable(UIHelper.getTintedStateDrawable(this, echoesImageView
                .getDrawable(), ContextCompat.getColorStateList(this, R.color.smoke_but_button)));

        echoesLabel = (TextView) findViewById(R.id.fullscreen_echo_number);
        commentsImageView = (ImageView) findViewById(R.id.fullscreen_comments);
        commentsImageView.setImageDrawable(UIHelper.getTintedStateDrawable(this,
                commentsImageView
                        .getDrawable(), ContextCompat.getColorStateList(this, R.color.smoke_but_button)));
        commentsLabel = (TextView) findViewById(R.id.fullscreen_comment_number);
        tilts = (TextView) findViewById(R.id.tilts_text);

        // Description, likes, echoes, comments and tilts are refreshed in one pass; the update
        // methods also re-attach the click listeners of their views.
        updateDescription();
        updateLikes();
        updateEchoes();
        updateComments();
        updateTilts();


        if (tiltListener == null) {
            // The listener reads the lansator field when it fires, so it counts tilts for whatever
            // descriptor is current. A pan counts as a tilt.
            tiltListener = new TiltListener() {
                @Override
                public void tilted(boolean leftTilt) {
                    FeedImageView.updateTiltCounter(TiltsDB.getInstance(), lansator.lansatorId);
                    updateTilts();
                }

                @Override
                public void panned() {
                    tilted(false);
                }
            };
        }
    }

    /**
     * Wires the share button to open the more menu with both a delete and a report action.
     * shareTap then hides the rows that do not apply to this lansator's owner.
     */
    private void setShare() {
        if (share == null) {
            share = findViewById(R.id.fullscreen_share_btn);
        }
        share.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The first listener confirms and then deletes the local data; the second queues a
                // report.
                shareTap(v, new View.OnClickListener() {


                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(FeedFullScreenActivity.this);

                        builder.setTitle(getResources().getString(R.string.Delete));
                        builder.setMessage(getResources().getString(R.string.R_U_sure))
                                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        String lansatorDirectory = IOHelper.getLansatorDirectory();
                                        // deleteData returns -1 on failure, which shows an error
                                        // and keeps the screen open; any other status shows
                                        // success and closes it. In both cases the dialog is
                                        // dismissed afterwards.
                                        int status = IOHelper.deleteData(lansatorDirectory, false, lansator.lansatorId);
                                        if (status == -1) {
                                            Toast.makeText(FeedFullScreenActivity.this, R.string.error_msg, Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(FeedFullScreenActivity.this, R.string.delete_success, Toast.LENGTH_LONG).show();
                                            finish();
                                        }
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        // Stored in shareDialog so onStop can dismiss it if the screen stops while
                        // the dialog is open.
                        shareDialog = builder.create();
                        shareDialog.setOwnerActivity(FeedFullScreenActivity.this);
                        shareDialog.show();
                    }
                }, new View.OnClickListener() {


                    public void onClick(View v) {
                        // The reported descriptor is the lansator field.
                        FeedDecider.getInstance().enqueue(lansator, DpaWorkItem.REPORT_LANSATOR, null);
                        Toast.makeText(FeedFullScreenActivity.this,
                                getResources()
                                        .getString(R.string.notification_report), Toast.LENGTH_SHORT).show();
                    }
                });

            }
        });
    }

    /**
     * A private lansator gets a toast and nothing is copied. A public one shows the copied toast
     * first and then puts its web address, built from lansatorId, on the clipboard.
     */
    final void copyToClipboard() {
        if (lansator != null) {
            if (lansator.isPrivate) {
                String report = getResources().getString(R.string.report_private);
                Toast.makeText(getApplicationContext(), report, Toast.LENGTH_SHORT).show();
            } else {
                String linkNotification = getResources().getString(R.string.lansator_link_copied);
                Toast.makeText(getApplicationContext(), linkNotification, Toast.LENGTH_SHORT).show();


                // Below Honeycomb only the older text clipboard exists, and it takes plain text;
                // later versions get a labelled plain-text ClipData.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    android.text.ClipboardManager clipboard = (ClipboardManager) getSystemService
                            (Context.CLIPBOARD_SERVICE);
                    clipboard.setText("http://media.example/v/" + lansator.lansatorId);
                } else {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                            getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText
                            ("Lansator link", "http://media.example/v/" + lansator.lansatorId);
                    clipboard.setPrimaryClip(clip);
                }
            }
        }
    }

    final void setHeaderViews() {
        ImageView profilePic = (ImageView) findViewById(R.id.profile_img);
        ImageHelper.loadCircleImage(this, lansator.profilePicture, profilePic, 1);

        View userNameTile = findViewById(R.id.fullscreen_user_text);
        FeedUserItem item = lansator.getOwner();

        // The avatar and the name share one intent; REORDER_TO_FRONT brings an existing
        // TabActivity forward instead of stacking a new one.
        final Intent intent = new Intent(FeedFullScreenActivity.this, TabActivity.class);
        intent.putExtra("SEGUE_WITH_USER", item);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        OnClickListener listener2 = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // doHashTap either starts the intent itself or returns it as this screen's result,
                // depending on link mode.
                doHashTap(intent);
            }
        };
        userNameTile.setOnClickListener(listener2);
        profilePic.setOnClickListener(listener2);

        final TextView name = (TextView) findViewById(R.id.fullscreen_username);
        name.setText("@" + lansator.name);
        // The badge is set in both directions because the header can be redrawn for a changed
        // descriptor.
        if (!lansator.getOwner().isVerified()) {
            findViewById(R.id.fullscreen_verified).setVisibility(View.GONE);
        } else {
            findViewById(R.id.fullscreen_verified).setVisibility(View.VISIBLE);
        }
        final TextView timeStamp = (TextView) findViewById(R.id.fullscreen_sub_text);
        final CharSequence relativeTime;
        // Timestamps are in seconds and are scaled to milliseconds: 1500000000 becomes
        // 1500000000000. An echoed lansator shows the echo time, not the post time.
        if (lansator.isRefyused()) {
            relativeTime = CustomDateUtils.getRelativeTimeSpanString(1000L * lansator
                            .echoTimeStamp,
                    System.currentTimeMillis(), 1L, 2, this);
        } else {
            relativeTime = CustomDateUtils.getRelativeTimeSpanString(1000L * lansator.timeStamp,
                    System.currentTimeMillis(), 1L, 2, this);
        }
        String address = lansator.getAddress();
        final CharSequence relativeTimePlusLoc;
        // The address is added only when it is non-empty and both coordinates are non-zero. "5
        // minutes ago" with the address "Town" becomes "5 minutes ago : Town". A lansator at
        // latitude 0 shows only the time, even with an address.
        if (address != null && !address.isEmpty() && lansator.getLatitude() != 0d && lansator
                .getLongitude() != 0d) {
            relativeTimePlusLoc = relativeTime + " : " + address;
        } else {
            relativeTimePlusLoc = relativeTime;
        }
        timeStamp.setText(relativeTimePlusLoc);

        // setMoreOptions picks delete or report by the ownership at this moment, so it runs again
        // whenever the header is redrawn.
        setMoreOptions();
        setShare();
    }

    /**
     * For the owner's lansator, the more button opens the menu with only a delete action; for
     * others, only a report action. The missing action is passed as null.
     */
    private void setMoreOptions() {
        final ImageView more = (ImageView) findViewById(R.id.fullscreen_more_btn);

        if (lansator.getOwnLansator()) {
            final View.OnClickListener listenerDelete = new View.OnClickListener() {
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(FeedFullScreenActivity.this);
                    builder.setTitle(getResources().getString(R.string.Delete));
                    builder.setMessage(getResources().getString(R.string.R_U_sure))
                            .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    String lansatorDirectory = IOHelper.getLansatorDirectory();
                                    int status = IOHelper.deleteData(lansatorDirectory, false, lansator.lansatorId);
                                    if (status == -1) {
                                        Toast.makeText(FeedFullScreenActivity.this, R.string.error_msg, Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(FeedFullScreenActivity.this, R.string.delete_success, Toast.LENGTH_LONG).show();
                                        // Check if we need to update the gallery. Finish if you need to.
                                        int gallerySize = IOHelper.doesThisLansatorExistInGallery(
                                                lansator.lansatorId, true);
                                        if (gallerySize == 0) {
                                            finish();
                                        }
                                    }
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    shareDialog = builder.create();
                    shareDialog.setOwnerActivity(FeedFullScreenActivity.this);
                    shareDialog.show();
                }
            };
            more.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The delete row gets its listener and the report row a null one.
                    shareTap(v, listenerDelete, null);
                }
            });
        } else {
            final View.OnClickListener listenerReport = new View.OnClickListener() {
                public void onClick(View v) {
                    FeedDecider.getInstance().enqueue(lansator, DpaWorkItem.REPORT_LANSATOR,
                            null);
                    Toast.makeText(FeedFullScreenActivity.this, getResources().getString
                            (R.string.notification_report), Toast.LENGTH_SHORT).show();
                }
            };
            more.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareTap(v, null, listenerReport);
                }
            });
        }
    }

    private void setSocialViews() {
        // runOnUiThread runs the block at once when already on the main thread, so calls from
        // onStart and onActivityResult fill the views before returning. From another thread it is
        // queued.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setHeaderViews();
                setFooterViews();
            }
        });
    }

    private void setGuideViews() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fullscreen_mask_top = findViewById(R.id.fullscreen_mask_top);
                // The guide appears only while the swipe-guide preference is false and the lansator
                // is someone else's. It fades in over 500 ms and fades out over 1000 ms after 5 s.
                if (!appPreferences.getFullScreenSwipeGuide() && !lansator.getOwnLansator()) {
                    ((ViewStub) findViewById(R.id.fullscreen_guide_stub)).inflate();
                    // The guide fades in over 500 ms, and a fade-out over 1000 ms is scheduled 5 s
                    // later.
                    View fullscreenGuide = fullscreen_mask_top;
                    if (fullscreenGuide != null) {
                        fullscreenGuide.setVisibility(View.VISIBLE);
                        fullscreenGuide.setAlpha(0f);
                        fullscreenGuide.animate().alpha(1f).setDuration(500).setListener(null);
                        // hide in 5 secs
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                final View fullscreenGuide = fullscreen_mask_top;
                                // Hide the lansator guide here
                                if (fullscreenGuide != null && fullscreenGuide.getVisibility() == View.VISIBLE) {
                                    fullscreenGuide.animate().alpha(0f).setDuration(1000).setListener(
                                            new AnimatorListenerAdapter() {
                                                @Override
                                                public void onAnimationEnd(Animator animation) {
                                                    if (fullscreenGuide != null) {
                                                        // After the fade-out, the guide is set GONE only if
                                                        // the preference now reads true; otherwise it stays
                                                        // VISIBLE at alpha 0 over the viewer.
                                                        if (appPreferences.getFullScreenSwipeGuide()) {
                                                            fullscreenGuide.setVisibility(View.GONE);
                                                        }
                                                    }
                                                }
                                            });
                                }
                            }
                        }, 5000L);


                    }
                }
            }
        });
    }

    /**
     * Fetches the lansator details and then opens them. With an empty back stack it starts a new
     * instance of this activity. Otherwise it pushes a FullScreenFragment over the current
     * fragments. The "downloading" toast is cancelled only on error; on success it runs out on its
     * own.
     */
    public void gotoFullscreenWithId(String lansatorID) {

        final Toast loadingLansatorToast = Toast.makeText(getApplicationContext(), getResources
                        ().getString(R.string.downloadingLansator),
                Toast.LENGTH_LONG);
        StringBuilder url = new StringBuilder();
        // The query carries the user's token and, unless the user is high profile, an extra q=2
        // parameter.
        url.append("https://www.media.example/api/1.4/data/details/").append
                (lansatorID).append("?access_token=")
                .append(AppController.getMe().getToken())
                .append(AppController.getInstance().isHighProfile() ? "" : "&q=2");
        // Volley calls both listeners on the main thread, so the response handler can start
        // activities and commit fragment transactions directly.
        JsonObjectRequest myLansatorGET = new JsonObjectRequest(Request.Method.GET, url.toString(), null,
                new com.android.volley.Response.Listener<JSONObject>() {

                    @SuppressWarnings("static-access")
                    @Override
                    public void onResponse(JSONObject response) {
                        // The JSON goes through FeedParser into a LansatorItem, and LansatorUtils
                        // turns that into the descriptor the viewer takes.
                        LansatorItem extractionItem = FeedParser.parseLansatorDetails(response);
                        LansatorDescriptor lansator = LansatorUtils.extractLansatorDescFromLansatorItem(extractionItem);
                        // The parsed descriptor is stored in AppController before the new screen
                        // starts. This lets initLansator of that screen swap in this exact instance
                        // by hashCode.
                        lansator.previewId = null;
                        AppController.getInstance().setFullScreenLansatorDescriptor(lansator);
                        if (isBackStackEmpty()) {
                            Intent intent = new Intent(FeedFullScreenActivity.this, FeedFullScreenActivity
                                    .class);
                            // initLansator of the new screen reads this key with an instanceof
                            // check and then swaps in AppController's instance when the hashCodes
                            // match.
                            intent.putExtra("LANSATOR_DESCRIPTOR", lansator);
                            startActivity(intent);
                        } else {
                            Fragment fragment = FullScreenFragment.newInstance2(lansator, TabActivity
                                    .CONSTANTS_FF);
                            segueWithArgs(fragment, (Bundle) null, FullScreenFragment.TAG);
                            hideSystemUI();
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (AppController.VERBOSE) {
                    if (error != null) {
                        DLog.e(TAG, AppController.TAG + error.getMessage());
                    }
                }
                // On failure the downloading toast disappears at once; with verbose logging the
                // error message is also logged.
                loadingLansatorToast.cancel();
            }
        });
        AppController.getInstance().addToRequestQueue(myLansatorGET);
        loadingLansatorToast.show();

    }

    /**
     * True only when neither the framework nor the support fragment manager has back-stack
     * entries; this screen pushes fragments onto both.
     */
    private boolean isBackStackEmpty() {

        int fragmentCount = getFragmentManager().getBackStackEntryCount();
        int supportCount = getSupportFragmentManager().getBackStackEntryCount();

        return fragmentCount == 0 && supportCount == 0;
    }

    /**
     * Opens the page of the user stored in the view's tag.
     */
    public void userNameTap(View view) {
        // The tapped view's tag must hold a FeedUserItem; any other tag type throws
        // ClassCastException.
        FeedUserItem item = (FeedUserItem) view.getTag();
        openUserScreen(item);
    }

    /**
     * In link mode TabActivity is started directly before finishing. Otherwise the intent goes
     * back to the caller with result code 23979 and this screen finishes.
     */
    final void openUserScreen(FeedUserItem item) {
        Intent resultIntent = new Intent(this, TabActivity.class);
        resultIntent.putExtra("SEGUE_WITH_USER", item);
        if (isCustomProtocol) {
            startActivity(resultIntent);
            finish();
        } else {
            setResult(23979, resultIntent);
            finish();
        }

    }

    /**
     * Works out which menu rows fit this lansator, rebuilds the menu, applies the visibility and
     * the listeners, and slides the menu in.
     */
    public void shareTap(View target, final OnClickListener deleteListener, final OnClickListener reportListener) {
        LansatorDescriptor lansator = this.lansator;
        boolean showShare = true;
        boolean showEdit = true;
        boolean showDelete = true;
        boolean showReport = true;
        boolean showExport = true;
        boolean showCopyLink = false;
        // Share is hidden only for a private lansator owned by someone else. Edit and delete show
        // only for the owner and report only for others; export always shows and copy-link never
        // does.
        if (lansator.isPrivate) {
            if (lansator.getOwnLansator()) {
                showShare = true;
            } else {
                showShare = false;
            }
        }
        if (lansator.getOwnLansator()) {
            showEdit = true;
        } else {
            showEdit = false;
        }

        if (lansator.getOwnLansator()) {
            showDelete = true;
        } else {
            showDelete = false;
        }

        if (lansator.getOwnLansator()) {
            showReport = false;
        } else {
            showReport = true;
        }
        // prepareMoreOptions inflates fresh rows, so visibility and listeners must be applied
        // after it; applied before, they would land on the discarded rows.
        prepareMoreOptions();

        more_edit.setVisibility(showEdit ? View.VISIBLE : View.GONE);
        more_delete.setVisibility(showDelete ? View.VISIBLE : View.GONE);
        more_share.setVisibility(showShare ? View.VISIBLE : View.GONE);
        more_export.setVisibility(showExport ? View.VISIBLE : View.GONE);
        more_export_gif.setVisibility(showExport ? View.VISIBLE : View.GONE);
        more_copy.setVisibility(showCopyLink ? View.VISIBLE : View.GONE);
        more_report.setVisibility(showReport ? View.VISIBLE : View.GONE);
        // A null listener leaves a row with no click action, which is what callers pass for the
        // action that does not apply.
        more_delete.setOnClickListener(deleteListener);
        more_report.setOnClickListener(reportListener);
        showMoreMenu();
    }

    /**
     * Ties the delayed hide message to this activity through the weak reference in InnerHandler.
     */
    static class MyInnerHandler extends InnerHandler<FeedFullScreenActivity> {

        public MyInnerHandler(FeedFullScreenActivity activity) {
            super(activity);
        }

        @Override
        public void handleMessage(FeedFullScreenActivity activity, Message msg) {
            // Every message hides navigation; FULL_SREEN_MSG is the only message sent to mHandler.
            activity.hideNavigation();
        }
    }

    /**
     * Changes only the in-memory count. The label picks it up when onBackPressed calls
     * updateComments after a fragment is popped.
     */
    public void increaseCommentNumber() {
        if (lansator != null) {
            lansator.commentsNo = lansator.commentsNo + 1;
        }
    }

    /**
     * A count at or below 0 shows as an empty label in updateComments.
     */
    public void decreaseCommentNumber() {
        if (lansator != null) {
            lansator.commentsNo = lansator.commentsNo - 1;
        }
    }


    /**
     * Injects dependencies, hides the action bars, sets up the layout, back-stack handling and
     * close button, and handles a VIEW intent, all before onStart runs initLansator.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection comes first because setGuideViews and checkAndHideFullScreenSwipe read
        // appPreferences.
        AppController.getInstance().component().inject(this);
        // Both kinds of action bar are hidden, whichever one the theme supplies.
        if (getActionBar() != null)
            getActionBar().hide();
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        setContentView(R.layout.activity_fullscreen_lansator);

        // screenSize must be filled before onStart, where initLansator sizes the viewer from it.
        getWindowManager().getDefaultDisplay().getSize(screenSize);

        // HashTags colours tag links with the theme's tagColor attribute; updateDescription
        // applies it.
        hashTags = new HashTags(UIHelper.getThemeColor(this, R.attr.tagColor));
        // The placeholder must exist before onStart, since initLansator adds the viewer to it
        // without a null check.
        lansatorPlaceHolderLayout = (ViewGroup) findViewById(R.id.full_placeholder_layout);

        // MAKE SURE THAT THE FOLLOWING ID POINTS TO THE RELATIVE LAYOUT OF THE FOOTER
        footer = findViewById(R.id.fullscreen_footer);
        mWeakSelf = this;

        // The close button only finishes; the finish override skips the exit animation.
        final OnClickListener stopFullscreenListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        };

        // When the last support fragment is popped, the lansator layout and the close button are
        // raised above fragment leftovers. The descriptor is reloaded, and the tilt listener is
        // recreated if missing. buttonStopFullscreen is assigned below, before this callback can
        // fire.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Only the pop of the last support fragment gets here; framework fragment changes
                // do not reach this listener.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    lansatorPlaceHolderLayout.bringToFront();
                    buttonStopFullscreen.bringToFront();
                    // reload the lansator
                    if (lansator != null && lansatorImageView != null) {
                        lansatorImageView.resumeAnimation();
                        lansatorImageView.initWithLansatorDescriptor(lansator, true);
                    }
                    // restore the tilt listener
                    if (tiltListener == null) {
                        tiltListener = new TiltListener() {
                            @Override
                            public void tilted(boolean leftTilt) {
                                FeedImageView.updateTiltCounter(TiltsDB.getInstance(), lansator.lansatorId);
                                updateTilts();
                            }

                            @Override
                            public void panned() {
                                tilted(false);
                            }
                        };
                    }
                }
            }
        });
        buttonStopFullscreen = findViewById(R.id.action_bar_icon);
        buttonStopFullscreen.setOnClickListener(stopFullscreenListener);

        Intent intent = getIntent();
        String action = intent.getAction();
        // Reset here because the flag is static, and an earlier link-mode instance can leave it
        // true.
        isCustomProtocol = false;
        // Opened from a link. The current and shared descriptors are cleared so initLansator in
        // onStart has nothing stale to show, and the static flag switches back, comments and user
        // taps to their link-mode paths. The actual descriptor arrives later from
        // gotoFullscreenWithId.
        if (Intent.ACTION_VIEW.equals(action)) {
            // opened through a link: show the lansator it points to
            AppController.getInstance().removeUploadNotification();
            lansator = null;
            AppController.fullScreenLansatorDescriptor = null;
            isCustomProtocol = true;
            // For a VIEW intent, getData holds the opened URI; segueWithUrl parses it and starts
            // the fetch.
            Uri uri = intent.getData();

            try {
                // A malformed URI shows an error and closes the screen.
                segueWithUrl(uri.toString());
            } catch (URISyntaxException exp) {
                Toast.makeText(this, R.string.error_msg, Toast.LENGTH_LONG).show();
                finish();
            }
        }
        // Changes in bar visibility now reach onSystemUiVisibilityChange, which hides the bars
        // again after a delay.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);
    }


    /**
     * In immersive mode an edge swipe brings the bars back and clears the fullscreen flag. That
     * schedules the 2 s hide and raises the footer by 48 dp in 100 ms so it sits above the
     * navigation bar.
     */
    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            mHandler.sendEmptyMessageDelayed(FULL_SREEN_MSG, TIME_BEFORE_HIDE_UI);
            UIHelper.animatePaddingBottom(footer, UIHelper.convertDpToPixel(48), SPEED_ANIMATION_SHOW);
        }

        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == View.SYSTEM_UI_FLAG_FULLSCREEN) {
            // Status bar is hidden, so drop the footer padding.
            UIHelper.animatePaddingBottom(footer, 0, SPEED_ANIMATION_HIDE);
        }
    }

    /**
     * Shows the controls after 1000 ms unless hideNavigationConservative ran in the meantime. The
     * Timer runs on its own thread, and showFullscreenControls moves the UI work to the main
     * thread. Example: a call at time 5000 followed by a hide at 5400 leaves
     * lastTimeHideWasTriggered above 5000, so the unhide is skipped.
     */
    void unhideNavigationConservative() {
        final long when = System.currentTimeMillis();
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                if (lastTimeHideWasTriggered < when) {
                    unhideNavigation();
                }
            }
        }, 1000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 22938 only records an analytics event.
        if (requestCode == 22938) {
            CountlyEvents.registerFacebookShareSuccess();
        }

        // 100 is the request code segueToEdit uses. Privacy, status and address from the edited
        // descriptor are copied onto the current one, and the header and footer are redrawn.
        if (requestCode == 100 && data != null && data.getExtras() != null) {
            LansatorDescriptor tempDesc = (LansatorDescriptor) data.getExtras().get("LansatorDescriptor");
            if(tempDesc!=null){
                lansator.isPrivate=tempDesc.isPrivate;
                lansator.status=tempDesc.status;
                lansator.setAddress(tempDesc.getAddress());
                setSocialViews();
            }
        }

    }

    /**
     * Works like openUserScreen but with result code 23981: link mode starts the intent and
     * finishes, otherwise the intent is returned as this screen's result.
     */
    public void doHashTap(Intent intent) {
        if (isCustomProtocol) {
            startActivity(intent);
            finish();
        } else {
            setResult(23981, intent);
            finish();
        }
    }

    /**
     * Every path that closes this screen, including the close button, deletes and event handlers,
     * comes through here, so none of them plays an exit animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onStart() {
        // The event bus is registered before initLansator so progress events raised while the
        // descriptor loads are not missed. onStop unregisters it.
        super.onStart();
        AppController.eventBus.register(this);
        initLansator();
        // A thumbnail is set only when the descriptor carries a decoded bitmap; otherwise this
        // step sets none.
        boolean hasThumb = lansator != null && lansator.thumb != null && lansator.thumb.bitmap != null;
        if (hasThumb) {
            // initLansator always leaves a viewer here, so the cached thumbnail can be shown while
            // the full lansator loads.
            lansatorImageView.setBlobThumbnailImage(lansator.thumb.bitmap);
            lansatorImageView.setThumbnailVisibility(hasThumb);
        }
    }

    /**
     * The fullscreen flag in AppController is cleared before super.onPause.
     */
    @Override
    public void onPause() {
        AppController.setFullscreenActivity(false);
        super.onPause();
        // The viewer is kept while the permission dialog or a share is in progress. Otherwise
        // input handling and the tilt listener stop, the view is hidden, and the field is cleared
        // so initLansator builds a new viewer on the next onStart. The old view stays in the
        // placeholder until then.
        if (lansatorImageView != null && !mAskingPermissions && !mSharing) {
            mSharing = false;
            lansatorImageView.stopSwipeHandling();
            lansatorImageView.stopMotionHandling();
            lansatorImageView.registerTiltListener(null);
            lansatorImageView.setImageViewVisibility(false);
            lansatorImageView=null;

        }

    }

    @Override
    public void onResume() {
        AppController.setFullscreenActivity(true);
        super.onResume();
        hideSystemUI();
        // The viewer is null here when onPause dropped it and onStart has not run since, so
        // nothing restarts in that case.
        if (lansatorImageView != null) {
            lansatorImageView.setImageViewVisibility(true);
            lansatorImageView.startSwipeHandling();
            lansatorImageView.startMotionHandling();
            lansatorImageView.registerTiltListener(tiltListener);
        }

        // When an export is running, navigation is hidden again and the agent that the export
        // worker paused is resumed.
        if (mIsExporting) {
            hideNavigation();
            DownloadProcessAgent.getInstance().resumeAgent();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Unregisters from the bus to match onStart, and dismisses every dialog field through
     * saveDialogDismiss; some of them can still be null here.
     */
    @Override
    protected void onStop() {
        super.onStop();
        AppController.eventBus.unregister(this);

        UIHelper.saveDialogDismiss(alertDialogError);
        UIHelper.saveDialogDismiss(alertDialog);
        UIHelper.saveDialogDismiss(echoDialog);
        UIHelper.saveDialogDismiss(shareDialog);
        UIHelper.saveDialogDismiss(commentsDialog);
    }

    /**
     * Does nothing unless an export is running. It restores the saved listener, cancels the export
     * work item, resumes the agent's items and clears mIsExporting. The running doExport then
     * returns after its export without showing a result.
     */
    private void haltExport() {
        if (mIsExporting) {
            if (mOldListener != null) {
                DownloadProcessAgent.getInstance().setListener(mOldListener);
            }
            ArrayList<DpaWorkItem> removeList = new ArrayList<>();
            removeList.add(mExportItem);
            DownloadProcessAgent.getInstance().cancelWorkItems(removeList);
            DownloadProcessAgent.getInstance().resumeAllItems();

            mIsExporting = false;
        }
    }

    /**
     * Counts above 0 are formatted for the locale, so 1234 shows as "1,234" in English; 0 or less
     * shows an empty label. The label and the icon both open comments.
     */
    private void updateComments() {
        String numComments = lansator.commentsNo > 0 ? NumberFormat.getInstance().format(lansator.commentsNo) : "";
        commentsLabel.setText(numComments);
        commentsLabel.setOnClickListener(commentsListener);
        commentsImageView.setOnClickListener(commentsListener);
    }

    /**
     * The view is looked up on each call. A non-empty status is shown with tag links; an empty or
     * null one hides the view, and resumeFullscreen sets it VISIBLE again on the next start.
     */
    private void updateDescription() {
        description = (TextView) findViewById(R.id.fullscreen_description);
        String status = lansator.status;
        if (!TextUtils.isEmpty(status)) {
            description.setText(status);
            hashTags.setLinks(description);
        } else {
            description.setVisibility(View.GONE);
        }
    }

    /**
     * The selected state follows isLikedByMe and drives the tinted colour. With 0 likes the label
     * is blank and has no click action.
     */
    final void updateLikes() {
        likeImageView.setOnClickListener(likeListener);
        likeImageView.setSelected(lansator.isLikedByMe());
        String numLikes = lansator.likes > 0 ? NumberFormat.getInstance().format(lansator.likes) : "";
        likesLabel.setText(numLikes);
        if (lansator.likes > 0) {
            likesLabel.setOnClickListener(userLikesListener);
        } else {
            likesLabel.setOnClickListener(null);
        }
    }

    /**
     * Total tilts are the server count plus the local count from TiltsDB; 10 from the server and 3
     * stored locally show 13. The text is set through tilts.post, so callers on any thread can use
     * it. The method does nothing while lansator is null.
     */
    final void updateTilts() {
        if (lansator != null) {
            Integer temp = TiltsDB.getInstance().get(lansator.lansatorId);
            final Integer total = temp != null ? temp + lansator.tilts : lansator.tilts;
            tilts.post(new Runnable() {
                @Override
                public void run() {
                    String tiltString = NumberFormat.getInstance().format(total);
                    if(tiltString!=null) {
                        tilts.setText(tiltString);
                    }
                }
            });
        }

    }


    /**
     * A private lansator shows the not-echoable icon and no count. Otherwise the echoed icon takes
     * a fixed colour when echoed by me and the state colours when not. The label opens the echo
     * dialog only when echoes is above 0, private or not.
     */
    final void updateEchoes() {
        if (lansator.isPrivate) {
            echoesImageView.setImageDrawable(UIHelper.getSupportTintedVectorDrawable(this, R
                    .drawable.ic_not_echoable_vector, ContextCompat.getColor(this,
                    R.color.just_echoed)));
            echoesLabel.setText("");
        } else {
            if (lansator.isRefyusedByMe()) {
                echoesImageView.setImageDrawable(UIHelper.getSupportTintedVectorDrawable(this, R
                        .drawable.ic_echoed_vector, ContextCompat.getColor(this,
                        R.color.just_echoed)));
            } else {
                echoesImageView.setImageDrawable(UIHelper.getSupportTintedVectorDrawable(this, R
                        .drawable.ic_echoed_vector, ContextCompat.getColorStateList(this,
                        R.color.smoke_but_button)));
            }
            String numEchoes = lansator.echoes > 0 ? NumberFormat.getInstance().format(lansator.echoes) : "";
            echoesLabel.setText(numEchoes);
        }

        echoesImageView.setOnClickListener(echoWithGalleries);
        if (lansator.echoes > 0) {
            echoesLabel.setOnClickListener(userEchoesListener);
        } else {
            echoesLabel.setOnClickListener(null);
        }
    }

    /**
     * Does nothing while an export runs, so the controls stay hidden until doExport clears
     * mIsExporting. It makes the viewer's tap hide the system bars; hideNavigation later switches
     * that tap to showing the controls.
     */
    void showFullscreenControls() {
        if (!mIsExporting) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    findViewById(R.id.fullscreen_action_bar).setVisibility(View.VISIBLE);
                    footer.setVisibility(View.VISIBLE);
                    lansatorImageView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hideSystemUI();
                        }
                    });
                }
            });
        }
    }

    /**
     * Hides the action bar and footer on the main thread; the export worker calls it from a
     * background thread.
     */
    final void hideFullscreenControls() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                findViewById(R.id.fullscreen_action_bar).setVisibility(View.GONE);
                footer.setVisibility(View.GONE);
            }
        });
    }

    /**
     * A ViewStub can be inflated only once, and afterwards findViewById no longer finds it, so
     * later calls only fade in the existing guide. It fades in over 500 ms and fades out over 1000
     * ms after 5 s, staying VISIBLE at alpha 0.
     */
    final void showEchoPostGuide() {
        ViewStub echoStub = (ViewStub) findViewById(R.id.fullscreen_echo_upload_stub);
        final View echoUpload;
        if (echoStub != null) {
            echoStub.inflate();
        }
        echoUpload = findViewById(R.id.fullscreen_echo_upload_guide);
        if (echoUpload != null) {
            echoUpload.setVisibility(View.VISIBLE);
            echoUpload.setAlpha(0f);
            echoUpload.animate().alpha(1f).setDuration(500).setListener(null);
            //hide after 5 seconds
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    echoUpload.animate().alpha(0f).setDuration(1000).setListener(null);
                }
            }, 5000L);
        }
    }

    /**
     * The LAYOUT flags let content extend under the bars, the HIDE_NAVIGATION and FULLSCREEN flags
     * hide them, and IMMERSIVE keeps them hidden until an edge swipe, which then reaches
     * onSystemUiVisibilityChange.
     */
    final void hideSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                // hide nav bar
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                // hide status bar
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }

    public GalleryItem getGalleryItem() {

        return galleryItem;
    }

    public void setGalleryItem(GalleryItem item) {

        this.galleryItem = item;
    }

    /**
     * Guests get the guest prompt. Other users hand the descriptor to FeedDecider.updateLikes and
     * see the toast at once; the footer is not redrawn here.
     */
    View.OnClickListener likeListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (AppController.getInstance().isGuest()) {
                UIHelper.guestPromptAlert(FeedFullScreenActivity.this, true);
            } else {
                FeedDecider.getInstance().updateLikes(lansator);

                Toast.makeText(FeedFullScreenActivity.this,
                        getResources().getString(R.string.notification_like), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * A running export is stopped first. In link mode the screen just closes. With fragments on
     * either stack, the top one is popped and the comment count refreshed. Otherwise the default
     * back runs and TabActivity is brought forward.
     */
    @Override
    public void onBackPressed() {
        haltExport();
        if (isCustomProtocol) {
            finish();
        } else if (!isBackStackEmpty()) {
            popFragmentOnTop();
            hideSystemUI();
            // Picks up the changes that increaseCommentNumber and decreaseCommentNumber made while
            // the comments fragment was open.
            updateComments();
        } else {
            super.onBackPressed();
            returnToMainFeed();
        }
    }

    /**
     * The framework stack is tried first; only when it has nothing to pop is the support stack
     * popped, so one back press removes one fragment.
     */
    private void popFragmentOnTop() {
        boolean popped = getFragmentManager().popBackStackImmediate();
        if (!popped) {
            getSupportFragmentManager().popBackStackImmediate();
        }
    }

    /**
     * The launcher arguments go back only when they hold a url entry; the flag brings an existing
     * TabActivity forward.
     */
    private void returnToMainFeed() {
        Intent mFeedIntent = new Intent(this, TabActivity.class);
        if (fullFeedLaunchingFragmentArgs != null && fullFeedLaunchingFragmentArgs.get("url") != null) {
            mFeedIntent.putExtra("SEGUE_TO_HASH_TAGS", fullFeedLaunchingFragmentArgs);
        }
        mFeedIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(mFeedIntent);
    }

    /**
     * The rows exist only after prepareMoreOptions, so both are null-checked. Enabled rows show at
     * full alpha and disabled ones at 0.6, and each changes only when its state differs.
     */
    final void enableExportButtons() {


        if (more_export != null && !more_export.isEnabled()) {
            more_export.setEnabled(true);
            more_export.setAlpha(1f);
        }
        if (more_export_gif != null && !more_export_gif.isEnabled()) {
            more_export_gif.setEnabled(true);
            more_export_gif.setAlpha(1f);
        }
    }

    final void disableExportButtons() {
        if (more_export != null && more_export.isEnabled()) {
            more_export.setEnabled(false);
            more_export.setAlpha(0.6f);
        }
        if (more_export_gif != null && more_export_gif.isEnabled()) {
            more_export_gif.setEnabled(false);
            more_export_gif.setAlpha(0.6f);
        }
    }

    /**
     * Guests get the guest prompt. In link mode a FullScreenFragment for the lansator is pushed
     * first, and the comments fragment goes on top with a clone of the launcher arguments, or
     * empty ones. The title then reads Comments, and initLansator runs again; with a viewer
     * attached it only refreshes header, footer and progress.
     */
    View.OnClickListener commentsListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (AppController.getInstance().isGuest()) {
                UIHelper.guestPromptAlert(FeedFullScreenActivity.this, true);
            } else {

                if (isCustomProtocol) {
                    FullScreenFragment fragment = FullScreenFragment.newInstance(lansator);
                    Bundle args = new Bundle();
                    args.putString("test", "eforward");
                    segueWithArgs(fragment, args, FullScreenFragment.TAG);
                    hideSystemUI();
                }

                Fragment fragment = FullScreenCommentsFragment.newInstance(lansator);
                FullScreenCommentsFragment.setListener(FeedFullScreenActivity.this);
                Bundle args = new Bundle();
                if (fullFeedLaunchingFragmentArgs == null) args = new Bundle();
                else args = (Bundle) fullFeedLaunchingFragmentArgs.clone();
                segueWithArgs(fragment, args, FullScreenCommentsFragment.TAG);

                TextView title = (TextView) findViewById(R.id.fullscreen_titlebar);
                title.setText(getResources().getString(R.string.comments));

                initLansator();

            }
        }
    };

    /**
     * Wraps openUserScreen for one fixed user.
     */
    private OnClickListener getUserClickListener(final FeedUserItem feedUserItem) {
        final OnClickListener listener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                openUserScreen(feedUserItem);
            }
        };
        return listener;
    }

    /**
     * A private lansator gets a toast. Otherwise the echo_likes_dialog layout opens with a single
     * button that dismisses it.
     */
    final View.OnClickListener userLikesListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (lansator != null) {
                if (lansator.isPrivate) {
                    String report = getResources().getString(R.string.report_private);
                    Toast.makeText(FeedFullScreenActivity.this, report, Toast.LENGTH_SHORT).show();
                } else {
                    final android.app.Dialog dialog = new android.app.Dialog(FeedFullScreenActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.echo_likes_dialog);
                    UIHelper.setDialog(dialog);
                    Button likes = (Button) dialog.findViewById(R.id.likesBtn);
                    likes.setTypeface(AppController.visby);
                    likes.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }


            }
        }
    };

    /**
     * Same dialog layout and behaviour as userLikesListener, opened from the echo count.
     */
    final View.OnClickListener userEchoesListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (lansator != null) {
                if (lansator.isPrivate) {
                    String report = getResources().getString(R.string.report_private);
                    Toast.makeText(FeedFullScreenActivity.this, report, Toast.LENGTH_SHORT).show();
                } else {
                    final android.app.Dialog dialog = new android.app.Dialog(FeedFullScreenActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.echo_likes_dialog);
                    UIHelper.setDialog(dialog);
                    Button likes = (Button) dialog.findViewById(R.id.likesBtn);
                    likes.setTypeface(AppController.visby);
                    likes.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }

            }
        }
    };

    /**
     * Adds the fragment over the whole content view, named and back-stacked by its tag.
     * executePendingTransactions runs the transaction at once, so the fragment is attached when
     * this returns. Popping it triggers the support back-stack listener set in onCreate.
     */
    private void segueWithArgs(Fragment newFragment, Bundle args, final String fragmentTag) {
        androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction();

        newFragment.setArguments(args);
        ft.setTransition(androidx.fragment.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.add(android.R.id.content, newFragment, fragmentTag);
        ft.show(newFragment);
        ft.addToBackStack(fragmentTag);

        ft.commit();

        getSupportFragmentManager().executePendingTransactions();

    }

    /**
     * Framework-fragment version, with no transition; its entries go on the framework stack, which
     * isBackStackEmpty and popFragmentOnTop also check.
     */
    private void segueWithArgs(android.app.Fragment newFragment, Bundle args, final String
            fragmentTag) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        newFragment.setArguments(args);
        ft.add(android.R.id.content, newFragment, fragmentTag);
        ft.show(newFragment);
        ft.addToBackStack(fragmentTag);
        ft.commit();

        getFragmentManager().executePendingTransactions();

    }

    /**
     * Hides the keyboard and opens FullScreenActivity in edit mode with request code 100;
     * onActivityResult copies the edited fields back.
     */
    final void segueToEdit(final LansatorDescriptor lansator) {
        DLog.i(TAG, "sequeToEdit " + lansator);
        ComponentUtils.hideSoftKeyboard(this, InputMethodManager.HIDE_NOT_ALWAYS);
        Intent intent = new Intent(this, FullScreenActivity.class);

        intent.putExtra("lansator_id", lansator.lansatorId);

        intent.putExtra("lansator_dir", IOHelper.getLansatorDirectory());
        intent.putExtra("LansatorDescriptor", lansator);
        intent.putExtra("creator", "Edit");
        startActivityForResult(intent, 100);

    }

    /**
     * Opens a new-gallery editor with an empty GalleryItem and this lansator's id.
     * BackStackEntryCount is the framework stack depth after the push: with 0 entries now it is 1.
     */
    final void segueToGallery(final LansatorDescriptor lansator) {
        DLog.i(TAG, "sequeToGallery " + lansator);
        Bundle bundle = new Bundle();
        final GalleryItem item = new GalleryItem();
        item.setFyuses(0);
        bundle.putSerializable("galleryItem", item);
        bundle.putString("lansatorId", lansator.lansatorId);

        GalleryEditFragment.IGalleryCreateListener listener = new GalleryEditFragment.IGalleryCreateListener() {
            @Override
            public void onGalleryCreated(Gallery gallery) {
                GalleryCacheHelper.addLansatorToGallery(FeedFullScreenActivity.this, gallery, lansator);
                // Once the gallery exists, the lansator is added to it and the edit fragment is
                // popped.
                getFragmentManager().popBackStack();
            }
        };
        GalleryEditFragment fragment = new GalleryEditFragment();
        fragment.setIsNewGallery(true);
        fragment.setListener(listener);
        bundle.putInt("BackStackEntryCount", getFragmentManager().getBackStackEntryCount() + 1);
        fragment.setArguments(bundle);
        segueWithArgs(fragment, bundle, "new_gallery");

    }

    /**
     * A malformed string throws URISyntaxException, which onCreate turns into an error toast and
     * finish.
     */
    private void segueWithUrl(String uri) throws URISyntaxException {
        URI mUri = new URI(uri);
        segueWithURI(mUri);
    }

    /**
     * For the host "view", the path minus its leading slash is the id: "/abc" gives "abc". For the
     * web host, a path containing "/v/" is split on "/": "/v/abc" gives "", "v" and "abc", and the
     * third part is the id. Any other host fetches nothing.
     */
    private void segueWithURI(URI uri) {
        if (uri.getHost().equals("view")) {
            gotoFullscreenWithId(uri.getPath().substring(1));
        } else if (uri.getHost().equals("media.example")) {
            if (uri.getPath().contains("/v/")) {
                String[] params = uri.getPath().split("/");
                if (params.length > 2 && params[2] != null)
                    gotoFullscreenWithId(params[2]);
            }
        }
    }

    /**
     * Runs only with a descriptor. The progress bar's maximum is the high-resolution length,
     * against which the download slice handler sets byte counts; the bar starts at 0 and visible.
     * Header, footer and guide are then set up, and the header, description, footer and share
     * views made visible.
     */
    private void resumeFullscreen() {
        if (lansator != null) {
            progressBar = (ProgressBar) findViewById(R.id.progress_inter);
            progressBar.setMax(lansator.totalHighResolutionLength);
            progressBar.setProgress(0);
            if (progressBar.getVisibility() != View.VISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
            }
            // Update header
            setSocialViews();
            setGuideViews();
            description = (TextView) findViewById(R.id.fullscreen_description);
            if (description != null)
                description.setVisibility(View.VISIBLE);

            header = findViewById(R.id.fullscreen_header_view);
            if (header != null)
                header.setVisibility(View.VISIBLE);

            fullscreen_mask_top = findViewById(R.id.fullscreen_mask_top);

            if (footer != null) {
                footer.setVisibility(View.VISIBLE);
            }
            share = findViewById(R.id.fullscreen_share_btn);
            if (share != null)
                share.setVisibility(View.VISIBLE);
        }
    }

    /**************** Eventbus Related Events **************/


    @SuppressWarnings("static-access")
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEvent(EventDownloadComplete downloadEvent) {
        // Delivered on a background thread. For the current descriptor, a finished high-resolution
        // download fills the bar, marks high-res ready and enables export on the main thread.
        // Nothing happens while progressBar is null.
        if (lansator != null && downloadEvent.workItem.lansator.hashCode == lansator.hashCode) {
            if (progressBar != null) {
                if (downloadEvent.workItem.resolution == DpaWorkItem.Resolution.HIGH) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.INVISIBLE);
                            // ProgressBar clamps values above its maximum, so the bar reads full.
                            progressBar.setProgress(progressBar.getMax() + 256);
                            lansatorHighResReady = true;
                            enableExportButtons();
                            updateTilts();
                        }
                    });
                } else {
                    // After a lower-resolution download, the high-resolution download of the same
                    // descriptor is queued; only that one fills the bar.
                    FeedDecider.getInstance().downloadHighResAfterLow(downloadEvent.workItem
                            .lansator);
                }
            }
        }
    }


    /**
     * Runs on the main thread and passes the share event, with this activity, to UploadPresenter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ShareToIntentEvent event) {
        UploadPresenter.shareTo(this, event);
    }


    /**
     * Delivered on a background thread. In link mode the viewer reloads the finished descriptor on
     * this thread. For a matching descriptor, both ready flags are set. On the main thread, the
     * bar then fills, the bottom buttons appear and export is enabled.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEvent(final EventProcessingComplete uploadEvent) {
        if (isCustomProtocol && lansator != null && uploadEvent.dpaWorkItem.lansator.hashCode ==
                lansator.hashCode) {
            if (lansatorImageView != null) {
                lansatorImageView.initWithLansatorDescriptor(lansator, true);
            }
        }
        if (lansator == null || uploadEvent.dpaWorkItem.lansator.hashCode != lansator.hashCode) {
            return;
        }
        lansatorHighResReady = true;
        lansatorProcessFinishedEventCalled = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.INVISIBLE);
                progressBar.setProgress(progressBar.getMax() + 256);
                findViewById(R.id.fullscreen_bottom_buttons).setVisibility(View.VISIBLE);
                enableExportButtons();
                updateTilts();
            }

        });
    }

    /**
     * On the main thread, marks the processed frame of a slice in the viewer and disables export
     * until processing completes; it acts only while a viewer is attached.
     */
    @SuppressWarnings("static-access")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventProcessSliceProgress sliceProgress) {
        if (lansator != null && sliceProgress.dpaWorkItem.lansator.hashCode == lansator.hashCode) {
            if (lansatorImageView != null) {
                lansatorImageView.markProgress(sliceProgress.sliceIndex, sliceProgress.frameIndex);
                lansatorHighResReady = false;
                disableExportButtons();
            }
        }
    }

    /**
     * Delivered on a background thread. Progress is the bytes FeedDecider reports as complete plus
     * this slice's bytes, cast to int: 300000 plus 20000 sets 320000 against the maximum from
     * resumeFullscreen. Showing the bar and disabling export are moved to the main thread.
     */
    @SuppressWarnings("static-access")
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEvent(EventDownloadSliceProgress sliceProgress) {
        if (lansator != null && sliceProgress.dpaWorkItem.lansator.hashCode == lansator.hashCode) {
            if (progressBar != null) {
                int progress = (int) (FeedDecider.getInstance().getDownloadBytesComplete() +
                        sliceProgress.bytes);
                progressBar.setProgress(progress);
                if (progressBar.getVisibility() != View.VISIBLE) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.progress_inter).setVisibility(View.VISIBLE);
                        }
                    });

                }

                lansatorHighResReady = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disableExportButtons();
                    }
                });
            }
        }
    }

    @SuppressWarnings("static-access")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventProcessingSliceComplete sliceComplete) {
        if (lansator == null) {
            return;
        }
        // This event is matched by lansator id string, unlike the others, which compare hashCode.
        if (sliceComplete.id.equals(lansator.lansatorId)) {
            if (lansatorImageView != null) {
                lansatorImageView.markSliceProcessed(sliceComplete.sliceIndex);
            }
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventExitFullscreen event) {
        finish(); // Finish fullscreen
        finish(); // Finish the activity which launched fullscreen
    }

    public void setCodecBusy(boolean busy) {
        codecBusy = busy;
    }

    /**
     * Records the hide time before hiding, so unhideNavigationConservative timers started earlier
     * skip their unhide.
     */
    void hideNavigationConservative() {
        lastTimeHideWasTriggered = System.currentTimeMillis();
        hideNavigation();
    }

    /**
     * Time in milliseconds of the last conservative hide; it is 0 until the first one, so until
     * then every pending unhide runs.
     */
    long lastTimeHideWasTriggered = 0;

    /**
     * Relies on fullscreen_mask_top and lansatorImageView being set. After a hide, tapping the viewer
     * brings the controls back.
     */
    void hideNavigation() {
        // The work runs on the main thread, so the delayed message, onResume and
        // hideNavigationConservative can all call this. showFullscreenControls later gives the
        // viewer back a tap that hides the system bars.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.fullscreen_action_bar).setVisibility(View.GONE);
                findViewById(R.id.fullscreen_action_bar).bringToFront();

                fullscreen_mask_top.setVisibility(View.GONE);
                findViewById(R.id.fullscreen_footer).bringToFront();
                findViewById(R.id.fullscreen_footer).setVisibility(View.GONE);
                findViewById(R.id.fullscreen_description).bringToFront();
                findViewById(R.id.fullscreen_description).setVisibility(View.GONE);
                lansatorImageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        unhideNavigation();
                    }
                });
            }
        });
    }

    void unhideNavigation() {
        showFullscreenControls();
    }

    /**
     * Makes the menu visible and slides its list up from one parent height below, fromY 1 to 0,
     * over 400 ms with deceleration, while the background fades from 0 to 1.
     */
    private void showMoreMenu() {
        more_menu.setVisibility(View.VISIBLE);

        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_PARENT,
                0f);

        AlphaAnimation alphaAnimationIn = new AlphaAnimation(0, 1);
        alphaAnimationIn.setDuration(400);
        more_bg.startAnimation(alphaAnimationIn);

        translateAnimation.setInterpolator(new DecelerateInterpolator());
        translateAnimation.setDuration(400);
        more_menu_list.startAnimation(translateAnimation);
    }

    /**
     * Drops the previous menu from the decor root and inflates a new one, so each opening starts
     * with fresh views; the menu stays INVISIBLE until showMoreMenu. The export rows get their
     * listeners and enabled state first, then the copy, done, background, share and edit rows.
     */
    private void prepareMoreOptions() {
        ViewGroup rootView = (ViewGroup) getWindow().getDecorView().getRootView();
        if (more_menu != null) {
            rootView.removeView(more_menu);
        }
        more_menu = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.feed_menu_list, null, false);
        rootView.addView(more_menu);
        more_menu.setVisibility(View.INVISIBLE);
        View more_done = more_menu.findViewById(R.id.fullscreen_menu_done_button);
        more_bg = more_menu.findViewById(R.id.fullscreen_menu_background);
        more_delete = more_menu.findViewById(R.id.fullscreen_menu_delete);
        more_copy = more_menu.findViewById(R.id.fullscreen_menu_copy);
        more_export = more_menu.findViewById(R.id.fullscreen_menu_export);
        more_export_gif = more_menu.findViewById(R.id.fullscreen_menu_export_gif);
        more_share = more_menu.findViewById(R.id.fullscreen_menu_share);
        more_report = more_menu.findViewById(R.id.fullscreen_menu_report);
        more_edit = more_menu.findViewById(R.id.fullscreen_menu_edit);
        more_menu_list = more_menu.findViewById(R.id.fullscreen_menu_list);


        OnClickListener doneListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMoreMenu();
            }
        };

        View.OnClickListener exportListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleExportClick(v, false);
            }
        };

        View.OnClickListener exportGifListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleExportClick(v, true);
            }
        };

        more_export.setOnClickListener(exportListener);
        more_export_gif.setOnClickListener(exportGifListener);

        // Export starts disabled only when high-res is not ready and processing has not finished;
        // either flag being true enables it.
        if (!lansatorHighResReady && !lansatorProcessFinishedEventCalled) {
            disableExportButtons();
        } else {
            enableExportButtons();
        }

        View.OnClickListener copyListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                copyToClipboard();
                hideMoreMenu();

            }
        };
        more_copy.setOnClickListener(copyListener);
        more_done.setOnClickListener(doneListener);
        more_bg.setOnClickListener(doneListener);
        // Share records the analytics source, closes the menu and shows PublishingFragment as a
        // dialog on the support fragment manager.
        more_share.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                CountlyEvents.eventName = CountlyEvents.LANSATOR_SHARED_FROM;
                CountlyEvents.shareFrom = CountlyEvents.SHARE_FROM_MAIN;
                hideMoreMenu();
                PublishingFragment shareDialog = PublishingFragment.newInstance(lansator, PublishingFragment.LANSATOR_EMITTER);

                FragmentManager fm = getSupportFragmentManager();
                shareDialog.show(fm, TAG);
            }
        });
        more_edit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                segueToEdit(lansator);
                hideMoreMenu();
            }
        });

    }

    /**
     * Acts only while the menu is VISIBLE. Over 400 ms the list slides down by one parent height
     * and the background fades out. When the slide ends the menu becomes INVISIBLE, which turns
     * later calls into no-ops.
     */
    public void hideMoreMenu() {
        if (more_menu != null && more_menu.getVisibility() != View.GONE && more_menu
                .getVisibility() != View.INVISIBLE) {
            TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f,
                    Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f, Animation
                    .RELATIVE_TO_PARENT, 1);
            translateAnimation.setInterpolator(new DecelerateInterpolator());
            translateAnimation.setDuration(400);

            AlphaAnimation alphaAnimationOut = new AlphaAnimation(1, 0);
            alphaAnimationOut.setDuration(400);
            more_bg.startAnimation(alphaAnimationOut);
            more_menu_list.startAnimation(translateAnimation);

            translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    return;
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    more_menu.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    return;
                }
            });
        }


    }

    /**
     * Remembers the tapped row and checks the storage write permission. Without it, the permission
     * dialog is requested with a video or GIF code, and onRequestPermissionsResult continues;
     * mAskingPermissions keeps onPause from dropping the viewer meanwhile. With it, the export
     * starts at once.
     */
    final void handleExportClick(View exportView, boolean asGIF) {
        CountlyEvents.registerFeedExportToGalleryStart();
        mClickView = exportView;
        int permission = ActivityCompat.checkSelfPermission(mWeakSelf, Manifest.permission
                .WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            mAskingPermissions = true;
            ActivityCompat.requestPermissions(mWeakSelf,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    asGIF ? REQUEST_CODE_ASK_PERMISSIONS_GIF : REQUEST_CODE_ASK_PERMISSIONS_VIDEO);
        } else {
            DLog.d(TAG, "Permission granted!");
            startExport(exportView, asGIF);
        }
    }

    /**
     * Builds a non-cancelable wait dialog and an error dialog, both in non-focusable windows. It
     * then closes the menu and shows the wait dialog, and the export itself runs on a new thread.
     */
    void startExport(View exportView, boolean asGIF) {

        AlertDialog.Builder builder = new AlertDialog.Builder(FeedFullScreenActivity.this);
        String title;
        title = asGIF ? getResources().getString(R.string.exportGIF) : getResources().getString
                (R.string.exportVideo);
        builder.setTitle(title);
        builder.setMessage(getResources().getString(R.string.exportingPleaseWait)).setCancelable(false);


        // Kept in a field so the worker's error path, doExport and onStop can dismiss it.
        alertDialog = builder.create();
        alertDialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams
                        .FLAG_WATCH_OUTSIDE_TOUCH);
        alertDialog.setCancelable(false);

        AlertDialog.Builder builder2 = new AlertDialog.Builder(exportView.getContext());
        title = asGIF ? getResources().getString(R.string.exportGIF) : getResources().getString
                (R.string.exportVideo);
        builder2.setTitle(title);
        builder2.setMessage(getResources().getString(R.string.exportingError)).setCancelable(true);

        builder2.setNeutralButton(getResources().getString(R.string.ok), null);
        alertDialogError = builder2.create();
        alertDialogError.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams
                        .FLAG_WATCH_OUTSIDE_TOUCH);

        hideMoreMenu();
        alertDialog.show();

        final boolean finalAsGIF = asGIF;
        Runnable doExportRunnable = new Runnable() {
            @Override
            public void run() {
                // The agent is paused before anything is written. Without writable storage it is
                // resumed and the error dialog replaces the wait dialog. Otherwise the export flag
                // is set, the controls hidden, and checkAndProcess runs on this worker thread.
                DownloadProcessAgent.getInstance().pauseAgent();

                if (UIHelper.isExternalStorageWritable()) {
                    mIsExporting = true;
                    // hideFullscreenControls moves its work to the main thread, since this runs on
                    // the worker.
                    hideFullscreenControls();
                    checkAndProcess(lansator, true, finalAsGIF);
                } else {
                    DownloadProcessAgent.getInstance().resumeAgent();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            alertDialog.dismiss();
                            alertDialogError.show();
                        }
                    });
                }
            }
        };
        new Thread(doExportRunnable).start();
    }

    /**
     * Asks the media scanner to index the new file so gallery apps can list it; the callback only
     * logs.
     */
    private void startScan(String exportedFileLocation) {

        MediaScannerConnection.scanFile(getApplicationContext(),
                new String[]{exportedFileLocation}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String filePath, Uri uri) {
                        DLog.i(TAG, "file " + filePath + " was scanned successfully: " + uri);
                    }
                });
    }

    /**
     * Returns an empty string when there is no lansator.
     */
    final String getLansatorLink() {
        // The web prefix and the id are joined with File.separator, which is "/" on Android.
        String link = "https://www.media.example/v" + File.separator;

        if (lansator != null) {
            return link + lansator.lansatorId;
        }
        return "";
    }

    /**
     * Set in initLansator when the gallery item extra is present.
     */
    boolean openedFromGallery = false;

    GalleryItem galleryItem = null;

    /**
     * The echo icon opens the new-gallery editor for this lansator; guests get the guest prompt
     * and private lansators a toast.
     */
    View.OnClickListener echoWithGalleries = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (AppController.getInstance().isGuest()) {
                UIHelper.guestPromptAlert(FeedFullScreenActivity.this, true);
            } else {
                if (lansator != null) {
                    if (lansator.isPrivate) {
                        String report = getResources().getString(R.string.report_private);
                        Toast.makeText(FeedFullScreenActivity.this, report, Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        segueToGallery(lansator);
                    }
                }


            }
        }
    };

    public boolean isGallery() {
        return galleryItem != null;
    }

    /**
     * Acts only while getFullScreenSwipeGuide returns true: it calls saveFullScreenSwipeGuide and
     * hides the swipe guide view if the layout has one.
     */
    final void checkAndHideFullScreenSwipe() {
        if (appPreferences.getFullScreenSwipeGuide()) {
            appPreferences.saveFullScreenSwipeGuide();
            final View view = findViewById(R.id.fullscreen_swipe_guide);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }

    }

    /**
     * A call while isProcessing is true returns without exporting. The flag is static, and it is
     * cleared after doExport returns, including its early return after a halt.
     */
    final void checkAndProcess(LansatorDescriptor fyuce, boolean autoUpload, boolean asGIF) {
        if (!isProcessing) {
            isProcessing = true;
            doExport(fyuce, autoUpload, asGIF);
            isProcessing = false;
        }
    }

    /**
     * Runs on the export worker thread. It writes the file and reports the result on the main
     * thread. Unless haltExport cleared mIsExporting meanwhile, it then restores the buttons, the
     * controls and the agent.
     */
    private void doExport(final LansatorDescriptor lansator, final boolean saveToGallery, final boolean asGIF) {
        // Source frames come from the lansator's cache folder, "<cache>/<lansatorId>".
        String lansatorLocalDir = IOHelper.getCacheDirectory() + File.separator + lansator.lansatorId;

        // use the thumbnail slice for exporting
        int thumbSlice = lansator.getMagic().getThumbSlice();

        final String indexFile;

        // The export reads only the thumbnail slice. With thumbSlice 2 the index file is
        // "<cache>/<lansatorId>/lansator_mjpeg_slice2.index".
        indexFile = lansatorLocalDir + File.separator + "lansator_mjpeg_slice" + thumbSlice
                + ".index";

        if (saveToGallery) {
            String exportFile;
            boolean retVal;

            // A RuntimeException from either exporter counts as a failed export.
            try {
                if (asGIF) {
                    exportFile = IOHelper.getPictureDirectory() + File.separator + lansator.lansatorId + ".gif";
                    retVal = ExportUtil.exportLansatorAsGIFToGallery(lansator, lansatorLocalDir, indexFile, exportFile);
                } else {
                    exportFile = IOHelper.getVideoDirectory() + File.separator + lansator.lansatorId + ".mp4";
                    retVal = ExportUtil.exportLansatorToGallery(lansator,
                            lansatorLocalDir, indexFile, useSwEncoder, exportFile);
                }
            } catch (RuntimeException e) {
                exportFile = null;
                DLog.e(TAG, e.toString()); // avoid triggering crash since this can fail because of other reasons
                retVal = false;
            }

            // haltExport has already cancelled the work and resumed the agent, so nothing more is
            // shown or restored.
            if (!mIsExporting) {
                return;
            }

            // On failure the error dialog replaces the wait dialog; the cleanup below still runs.
            if (!retVal) {
                CountlyEvents.registerFeedExportToGalleryFailed();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        alertDialog.dismiss();
                        alertDialogError.show();
                    }
                });
            } else {
                // On success the file is handed to the media scanner and the success dialog is
                // built on the main thread.
                final String finalExportFile = exportFile;
                startScan(finalExportFile);

                // The message resource depends on the format and is captured for the dialog built
                // on the main thread.
                final int msg = (asGIF ? R.string.ok_message_save_gif : R.string.ok_message_save_video);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        alertDialog.dismiss();
                        AlertDialog.Builder builder3 = new AlertDialog.Builder(FeedFullScreenActivity.this, R
                                .style.YesNoDialogStyle);
                        String title;
                        title = asGIF ? getResources().getString(R.string.exportGIF) : getResources()
                                .getString(R.string.exportVideo);

                        builder3.setTitle(title).setMessage(msg).setCancelable(true);
                        builder3.setNeutralButton(getResources().getString(R.string.ok), null);
                        final AlertDialog alertDialog3 = builder3.create();

                        alertDialog3.getWindow().setFlags(
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);


                        CountlyEvents.registerFeedExportToGallerySucceeded(true);

                        CountlyEvents.eventName = CountlyEvents.LANSATOR_EXPORTED;
                        // The success event is recorded first; a platinum lansator then opens the
                        // platinum screen in place of the plain success dialog.
                        if (lansator.isPlatinum()) {
                            UIHelper platinumExport = new UIHelper();
                            platinumExport.startPlatinumActivityForResult(FeedFullScreenActivity.this,
                                    UIHelper.PLATINUM_EXPORT);
                        } else {
                            alertDialog3.show();
                        }
                    }
                });
            }
        }

        setCodecBusy(false);

        Context context = getBaseContext();

        // The cleanup runs on the worker after the result UI is queued. The buttons and the wait
        // dialog change on the main thread, then mParent's viewer gets swipes and motion back when
        // there is one, and finally the flag, the controls and the agent's items are restored.
        if (mIsExporting) {
            runOnUiThread(new Runnable() { // UI refresh on the main thread
                @Override
                public void run() {
                    // The export path from startExport passes true, which re-enables export here.
                    if (saveToGallery) {
                        enableExportButtons();
                    } else {
                        disableExportButtons();
                    }

                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }
                }
            });


            if (mParent != null && mParent.getLansatorViewer() != null) {
                mParent.getLansatorViewer().setSwipesEnabled(true);
                mParent.getLansatorViewer().setMotionEnabled(true);
            }
            // Clearing the flag before showFullscreenControls lets that call show the controls;
            // with the flag still set it would do nothing.
            mIsExporting = false;

            showFullscreenControls();
            // Resumes the agent's items that the export worker paused.
            DownloadProcessAgent.getInstance().resumeAllItems();
        }
    }

    /**
     * Fixed-format wrappers around doExport.
     */
    private void doExportGIF(LansatorDescriptor lansator, boolean saveToGallery) {
        doExport(lansator, saveToGallery, true);
    }

    private void doExportVideo(LansatorDescriptor lansator, boolean saveToGallery) {
        doExport(lansator, saveToGallery, false);
    }



    /**
     * Clears mAskingPermissions, then picks the format from the request code. An empty grant
     * array, which a cancelled request gives, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
            grantResults) {
        mAskingPermissions = false;
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS_VIDEO:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startExport(mClickView, false);
                } else {
                    writePermissionsDenied();
                }
                break;
            case REQUEST_CODE_ASK_PERMISSIONS_GIF:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startExport(mClickView, true);
                } else {
                    writePermissionsDenied();
                }
                break;
            default:
                //do nothing
        }
    }

    /**
     * Only logs; the export is not started.
     */
    public void writePermissionsDenied() {
        DLog.d(TAG, "Write permissions denied!");
    }

    /**
     * Reaches its target through a WeakReference, so a delayed message does not keep a finished
     * activity reachable; if the target is gone, the message is dropped.
     */
    static class InnerHandler<T> extends Handler {
        private final WeakReference<T> mActivity;

        /**
         * The no-argument Handler constructor binds to the creating thread's looper, which is the
         * main thread while the activity is constructed.
         */
        public InnerHandler(T activity) {
            super();
            mActivity = new WeakReference<T>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            T activity = mActivity.get();
            if (activity != null) {
                handleMessage(activity, msg);
            }
        }

        /**
         * Handles a message while the referenced activity is still alive.
         */
        public void handleMessage(T activity, Message msg) {
        }
    }
}
