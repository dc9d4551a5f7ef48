/*
 * Shows one lansator record full screen: it binds the owner header, like, echo and comment
 * counters, the sharer avatars and an options popup over a RemoteAppLansatorView, and fades that
 * overlay in on a timer. The record comes from the fragment arguments or is fetched by id in
 * loadLansator, which onResume posts each time; loadImage then starts the view load and
 * loadDetails binds the views and shows the overlay. Like and echo taps change the shared lansator
 * record locally, redraw through updateLikes, updateEchoes and updateActivity, and then call the
 * API, and a failed like is rolled back. EventBus events for comments, metadata, reloads and
 * exports arrive only between onStart and onStop, and FullscreenHandler and the system UI listener
 * tell the host, through uiCallback, whether to show the options row.
 */
package app.ui;

import org.greenrobot.eventbus.Subscribe;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import android.view.inputmethod.InputMethodManager;
import com.bumptech.glide.Glide;
import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.adapters.ItemAdapter;
import com.mikepenz.fastadapter.items.AbstractItem;

import app.util.PreferencesManager;
import app.util.PermissionManager;
import app.util.AppUtils;
import app.util.AbTests;
import app.util.MediaUtils;
import app.util.RequestCounter;
import app.util.SnackbarHelper;
import app.util.TextLinkifier;
import app.util.ViewUtils;
import app.lansator.control.GestureListener;
import app.common.RequestBuilder;
import app.common.RequestListener;
import app.common.model.FyuseResource;
import app.config.FeatureFlags;
import app.di.AppComponent;
import app.di.Navigator;
import app.api.LansatorApi;
import app.model.ExportRequest;
import app.model.MetaHolder;
import app.model.LengthHolder;
import app.model.ReloadEvent;
import app.model.Toggle;
import app.model2.FeedUserItem;
import app.model2.LansatorRecord;
import app.model2.GalleryItem;
import app.model2.UserProfile;
import app.share.Enableable;
import app.share.RowOptions;
import app.ui.callbacks.SimplePopupDialog;
import app.ui.items.OwnGalleryItem;
import app.feed2.AnalyticsEvents;
import app.feed2.AppLog;
import app.feed2.MediaExporter;
import app.feed.menu.OnEchoChangedListener;
import app.feed.menu.SpanClickHandler;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.R;
import com.beltevik.lansator.activities.TabActivity;
import com.beltevik.sdk.viewer.view.RemoteAppLansatorView;
import com.beltevik.sdk.common.ext.LansatorDescriptor;
import com.beltevik.sdk.viewer.LansatorException;
import com.beltevik.sdk.viewer.internal.sdk.manager.RequestManagerRetriever;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class FullscreenFragment extends Fragment
    implements View.OnSystemUiVisibilityChangeListener, Enableable
{

    public static final              String  TAG                      = FullscreenFragment.class.getSimpleName();
    /**
     * Static, so it is shared by every instance; when true, isEnabled forwards the back press to
     * the activity before doing anything else.
     */
    public static                    boolean exitOnBack               = false;
    public PermissionManager    permissionHelper;
    public String              activityCountText;
    public RowOptions.Callback uiCallback;
    public PreferencesManager  sessionStore;
    public Navigator           lansatorActions;
    public View                rootView, headerView, footerView, maskTopView;
    public TextView            descriptionView;
    public ImageView           similarButton;
    public View                optionsView;
    public TextView            likesCounterText;
    public View                likesCounterIcon;
    public ImageView           likeButton;
    public TextView            likeCountView;
    public ImageView           echoButton;
    public TextView            echoCountView;
    public ImageView           commentButton;
    public TextView            commentCountView;
    public TextLinkifier       overlayHelper;
    public Dialog              errorDialog, actionDialog, shareDialog;
    public SimplePopupDialog<OwnGalleryItem> optionsPopup;
    public MediaExporter.ExportTask exportTask;
    public RemoteAppLansatorView  lansatorView;
    /**
     * Stays null until loadLansator takes it from the arguments or from a details response; most
     * binding methods dereference it without a check, so they must run only after it is set.
     */
    public LansatorRecord         lansator = null;
    /**
     * Becomes true when the view's resource is ready; it is passed to the options popup each time
     * the popup opens.
     */
    public boolean             isRefreshed = false;
    /**
     * Holds the fragment through a WeakReference, so delayed messages such as the 2000 ms overlay
     * message do not keep a destroyed fragment reachable.
     */
    public final FullscreenHandler uiHandler = new FullscreenHandler(this);
    public SnackbarHelper      snackbarHelper = new SnackbarHelper();
    /**
     * Turns touches on the lansator view into overlay timing: a touch-down either restarts the
     * overlay timer or refreshes, scrolls and flings cancel the timer and dismiss the swipe guide,
     * and a double tap leaves the screen.
     */
    public GestureListener gestureListener = new GestureListener()
    {
        // Set on each fling or scroll and cleared on the next touch-down, so handleMotion restarts
        // the overlay timer only for gestures that moved.
        public boolean scrolled = false;

        @Override public boolean onDown(MotionEvent e)
        {
            // A header alpha of exactly 0 means the overlay is faded out, so the 500 ms timer is
            // started to fade it back in; otherwise the tap is handled as an overlay tap, which
            // schedules a refresh.
            scrolled = false; if (headerView != null && headerView.getAlpha() == 0F) { scheduleHide(); } else { onOverlayTap(); }

            return super.onDown(e);
        }

        @Override public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY)
        {
            // Removing hideRunnable stops a pending overlay fade-in while the user drags;
            // handleMotion posts it again once the gesture is reported.
            scrolled = true; handler.removeCallbacks(hideRunnable); hideSwipeGuide(FullscreenFragment.this);
            return super.onFling(event1, event2, velocityX, velocityY);
        }

        @Override public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY)
        {
            scrolled = true; handler.removeCallbacks(hideRunnable); hideSwipeGuide(FullscreenFragment.this);
            return super.onScroll(event1, event2, distanceX, distanceY);
        }

        // Runs the restart only after a scroll or fling, so each motion report after dragging
        // pushes the 500 ms fade-in back again.
        @Override public void handleMotion(MotionEvent event)
        {
            if (scrolled) { scheduleHide(); }
        }

        // A double tap closes the screen through the activity's back handling, the same path as
        // the floating close button.
        @Override public boolean onDoubleTap(MotionEvent event)
        {
            getActivity().onBackPressed(); return super.onDoubleTap(event);
        }

        @Override public void onLongPress(MotionEvent event)
        {

        }
    };
    /**
     * Main-thread handler used only for the 500 ms hideRunnable; scheduleHide removes the pending
     * run before posting, so at most one is waiting.
     */
    public Handler              handler         = new Handler();
    /**
     * Despite its name, this runs onOverlayTimeout, which calls showOverlay and fades the overlay
     * views back to full alpha.
     */
    public Runnable             hideRunnable    = new Runnable() { @Override public void run()
    {
        onOverlayTimeout();
    }};
    /**
     * Opens the activity feed for the current record; it is attached by updateActivity only when
     * there is at least one sharer.
     */
    public View.OnClickListener onActivityClick = v -> lansatorActions.openFeed(lansator.lansatorId);
    public View.OnClickListener onLikeClick = new View.OnClickListener()
    {
        @Override public void onClick(View v)
        {
            // Likes are toggled locally and redrawn before the request is sent. If it fails, the
            // local state is taken back and redrawn.
            v.setSelected(true); LansatorRecord fd = lansator; if (AppController.instance.checkLoginOrRedirect())
        {
            // Flips likedByMe and moves the count by one in the same direction, so both stay in
            // step before the request leaves; an unlike skips the follow prompt.
            if (fd.likedByMe)
            {
                fd.likes--; lansator.likedByMe = false;
            } else { AnalyticsEvents.recordEvent("FeedLikeAction", 1); ++fd.likes; lansator.likedByMe = true;
                // Each like of this owner's content bumps a per-username counter; the follow
                // snackbar appears only once that counter passes the threshold RequestCounter
                // checks.
                String toFollow = lansator.owner.userName; RequestCounter.increment(toFollow);
                // The prompt is offered only for owners who are neither followed nor the current
                // user.
                if (!lansator.owner.isFollowed() && !lansator.owner.isSelf() && RequestCounter.isOverThreshold(toFollow))
                {
                    Snackbar snackbar = snackbarHelper.showSnackbar(getActivity().findViewById(R.id.root), getString(R.string.m_ENJOYING_THEIR_FYUSES_FOLLOW),
                        getString(R.string.m_FOLLOW), Snackbar.LENGTH_LONG, new OwnerCallback(FullscreenFragment.this));
                    snackbar.addCallback(new OwnerSnackbarCallback(FullscreenFragment.this));
                    snackbar.setActionTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent)); ViewUtils.styleSnackbar(snackbar);

                    // Removing the counter after the snackbar is shown makes the count start again
                    // from zero, so the prompt needs a new run of likes before it returns.
                    RequestCounter.counts.remove(toFollow);
                }
            }
            updateLikes();
            // A like by a user who has no entry in the sharers list adds one, so the avatar row in
            // updateActivity includes them at once; an unlike leaves the list as it is.
            LansatorRecord lansatorRecord = lansator; boolean userEntryRequired = lansatorRecord.hasNoCurrentUserEntry();

            if (lansatorRecord.likedByMe && userEntryRequired) { lansatorRecord.addCurrentUserEntry(); }
            updateActivity();

            // The liked state is captured here so the error handler knows which way to reverse,
            // even if the record changes before the response comes back.
            final boolean liked = fd.likedByMe;
            LansatorApi.likeLansator(lansator.lansatorId, response ->
            {

            }, error ->
            {
                // Example: a like moved likes from 4 to 5 with liked true; on error likedByMe
                // becomes false and likes goes back to 4. For an unlike the count goes back up by
                // one.
                fd.likedByMe = !liked; fd.likes += liked ? -1 : 1; fd.refreshRefyuse();
                // The record has already been reverted; the views are redrawn only while the
                // context is still valid.
                if (!AppUtils.isValidContext(getContext())) { return; }
                updateLikes(); updateActivity();
            });
        }
        }
    };
    public final View.OnClickListener onLikesCountClick   = v -> lansatorActions.showLikes(lansator.lansatorId);
    public final View.OnClickListener onEchoesCountClick  = v -> lansatorActions.showEchoes(lansator.lansatorId);
    /**
     * Comment button and count share this listener; it opens the comments dialog only for a
     * logged-in user, since checkLoginOrRedirect handles the other case.
     */
    public View.OnClickListener onCommentClick = new View.OnClickListener()
    {
        @Override public void onClick(View v)
        {
            if (AppController.instance.checkLoginOrRedirect())
            {
                lansatorActions.showDialog(CommentsDialog.newInstance(lansator).setDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override public void onDismiss(DialogInterface dialogInterface)
                    {
                        // When the comments dialog closes, the host is told to show the options
                        // row again with no badge, the same state onResume sets.
                        RowOptions.Callback callback = uiCallback;
                        if (callback != null)
                        {
                            RowOptions options = new RowOptions();
                            options.showBadge = false; options.visible = true;

                            callback.onOptionsChanged(options);
                        }

                        // Clearing activeDialog re-enables onSystemUiVisibilityChange, which
                        // returns early while any dialog is recorded here.
                        lansatorActions.activeDialog = null;
                    }
                }));
            }
        }
    };
    /**
     * Builds the options popup for the current record and routes each entry's type to an action;
     * the popup is kept in optionsPopup so case 6, loadImage and onStop can reach it.
     */
    public final View.OnClickListener onOptionsClick = new View.OnClickListener()
    {
        @Override public void onClick(View v)
        {
            // Sharing is allowed for public records and for the user's own records, even private
            // ones.
            LansatorRecord record = lansator; if (record == null) { return; }
            boolean shareable = !record.isPrivate || record.isOwnLansator;
            boolean mine = lansator.isOwnLansator;
            // The own-record flag decides several popup arguments together, and isRefreshed is
            // passed so the popup is built with the current load state.
            optionsPopup = ItemActions.showPopupDialog(v, !mine, shareable, false, mine, mine, true, isRefreshed, new SpanClickHandler()
            {
                @Override public boolean onChildClick(View view, int type, int position)
                {
                    // Clicks that arrive after the fragment is gone are dropped and reported as
                    // not handled.
                    if (!AppUtils.isFragmentAlive(FullscreenFragment.this)) { return false; }
                    // Paths are built before the switch because cases 7 to 10 all need them. For
                    // example, lansatorId "abc" gives "<pictures dir>/abc_low.gif" in case 7 and
                    // "<movies lansator dir>/abc_high.mp4" in case 10.
                    String gifBase = MediaUtils.getPicturesDir() + File.separator + lansator.lansatorId;
                    String videoBase = MediaUtils.getLansatorDirectory(Environment.DIRECTORY_MOVIES) + File.separator + lansator.lansatorId;
                    AlertDialog.Builder builder;

                    // The type value picks one action; only case 6 returns true, every other case
                    // and the dead-fragment check fall through to return false.
                    switch (type)
                    {
                    // Report: asks for confirmation in a dialog; ReportLansatorListener handles
                    // the confirm button.
                    case 1:
                    {
                        // getResources() needs an attached fragment, so the dialog is skipped when
                        // it is not added.
                        if (!isAdded()) { break; }
                        builder = new AlertDialog.Builder(view.getContext());
                        builder.setTitle(getResources().getString(R.string.m_REPORT_ENTRY)); builder
                            .setMessage(getResources().getString(R.string.m_REPORT_ENTRY_MSG)).setCancelable(false)
                            .setPositiveButton(getResources().getString(R.string.m_REPORT), new ReportLansatorListener(FullscreenFragment.this))
                            .setNegativeButton(getResources().getString(R.string.m_CANCEL), new DialogCancelListener(FullscreenFragment.this));

                        // The dialog is stored in actionDialog so onStop can dismiss it if the
                        // screen stops while it is open.
                        actionDialog = builder.create(); actionDialog.setCanceledOnTouchOutside(true);
                        actionDialog.show(); break;
                    }
                    // Share: sends a text/plain chooser intent holding a fixed message and the URL
                    // built by MediaExporter.buildShareUrl.
                    case 2:
                    {
                        if (lansator != null)
                        {
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND); sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.m_SHARE_CHECK_OUT_LANSATOR)
                                + " " + MediaExporter.buildShareUrl(lansator)); sendIntent.setType("text/plain");
                            FullscreenFragment.this.startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.m_SHARE)));
                        }
                        break;
                    }
                    // Copy link: the analytics event is recorded before the private check, so it
                    // counts blocked attempts too.
                    case 3:
                    {
                        AnalyticsEvents.recordEvent("FeedCopyDirectLink", 1);

                        LansatorDescriptor current = lansator; if (current == null) { break; }
                        // Private records get a toast and no link is copied.
                        if (current.isPrivate)
                        {
                            String message = getResources().getString(R.string.m_CANNOT_SHARE_PRIV);
                            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                            break;
                        }
                        String message = getResources().getString(R.string.m_SHARE_COPY_LINK_CLIPBOARD);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

                        ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        // The clipboard entry is plain text: a fixed link prefix followed by the
                        // record's lansatorId.
                        clipboardManager.setPrimaryClip(ClipData.newPlainText("Lansator link", "https://share.example/v/" + lansator.lansatorId));
                        break;
                    }
                    // Edit: hands the record to openEditor, which hides the keyboard before
                    // navigating.
                    case 4:
                    {
                        openEditor(lansator);
                        break;
                    }
                    // Delete: confirmation dialog; ConfirmDeleteListener takes the confirm path
                    // and handleDeleteResponse deals with the server reply.
                    case 5:
                    {
                        if (!isAdded()) { break; }
                        builder = new AlertDialog.Builder(view.getContext());
                        builder.setTitle(getResources().getString(R.string.m_DELETE_ENTRY)); builder
                            .setMessage(getResources().getString(R.string.m_DELETE_ENTRY_MSG)).setCancelable(false)
                            .setPositiveButton(getResources().getString(R.string.m_DELETE), new ConfirmDeleteListener(FullscreenFragment.this))
                            .setNegativeButton(getResources().getString(R.string.m_CANCEL), new CancelDialogListener(FullscreenFragment.this));

                        actionDialog = builder.create();
                        actionDialog.setCanceledOnTouchOutside(true); actionDialog.show(); break;
                    }
                    case 6:
                    {
                        // replace the export entry with the concrete export choices
                        if (permissionHelper.requestPermission("android.permission.WRITE_EXTERNAL_STORAGE", true, false))
                        {
                            // The clicked entry is removed by its position, then three entries are
                            // appended with identifiers 7, 8 and 10, the same numbers the export
                            // cases below switch on.
                            optionsPopup.adapter.remove(position);
                            ItemAdapter<OwnGalleryItem> adapter = optionsPopup.adapter;
                            OwnGalleryItem lowGif = new OwnGalleryItem();
                            lowGif.withIdentifier(7L);
                            lowGif.title = FullscreenFragment.this.getString(R.string.m_EXPORT_GIF) + " (Low Quality, Fast)";
                            adapter.add(new OwnGalleryItem[] { lowGif });
                            adapter = optionsPopup.adapter;
                            OwnGalleryItem highGif = new OwnGalleryItem();
                            highGif.withIdentifier(8L);
                            highGif.title = FullscreenFragment.this.getString(R.string.m_EXPORT_GIF) + " (High Quality, Slower)";
                            adapter.add(new OwnGalleryItem[] { highGif });
                            adapter = optionsPopup.adapter;
                            OwnGalleryItem highVideo = new OwnGalleryItem();
                            highVideo.withIdentifier(10L);
                            highVideo.title = FullscreenFragment.this.getString(R.string.m_EXPORT_VIDEO_PREVIEW) + " (High Quality, Slower)";
                            adapter.add(new OwnGalleryItem[] { highVideo });
                        }
                        // Returning true here, unlike every other path, reports the click as
                        // handled after the list changes; without permission the list is left as
                        // it is.
                        return true;
                    }
                    // Export cases 7 to 10 differ only in file suffix and two flags: the first
                    // flag is true for the .mp4 paths and the second for the _high paths.
                    case 7:
                    {
                        // The task is kept in exportTask so onResume can schedule refreshes while
                        // it runs and onDestroy or isEnabled can cancel it.
                        exportTask = new MediaExporter.ExportTask(getActivity(), lansatorView, lansator, gifBase + "_low.gif", false, false);
                        exportTask.execute(); break;
                    }
                    case 8:
                    {
                        exportTask = new MediaExporter.ExportTask(getActivity(), lansatorView, lansator, gifBase + "_high.gif", false, true);
                        exportTask.execute(); break;
                    }
                    case 9:
                    {
                        exportTask = new MediaExporter.ExportTask(getActivity(), lansatorView, lansator, videoBase + "_low.mp4", true, false);
                        exportTask.execute(); break;
                    }
                    case 10:
                    {
                        exportTask = new MediaExporter.ExportTask(getActivity(), lansatorView, lansator, videoBase + "_high.mp4", true, true);
                        exportTask.execute(); break;
                    }
                    default: { break; }
                    }

                    return false;
                }
            });
        }
    };
    /**
     * Toggles the echo through ItemActions and, when the change is reported back, redraws the echo
     * button, the like state and the avatar row.
     */
    public View.OnClickListener onEchoClick = new View.OnClickListener()
    {
        @Override public void onClick(View v)
        {
            ItemActions.toggleEcho(v, lansator, feedItem, lansatorActions, hasFeedItem(), fromFeed, new OnEchoChangedListener()
            {
                @Override public void onEchoChanged(LansatorRecord record, boolean enabled)
                {
                    // The callback may arrive after the fragment is detached; in that case nothing
                    // is redrawn.
                    if (!AppUtils.isValidContext(getContext())) { return; }
                    // The echo guide is shown only when the reported state is not enabled; the
                    // echo views are then redrawn from the record ItemActions changed.
                    if (!enabled) { showEchoGuide(FullscreenFragment.this); } updateEchoesFrom(FullscreenFragment.this);
                    lansator.refreshLike(); updateActivity();
                }
            });
        }
    };
    /**
     * Set to true only when the arguments carry a gallery item, and passed with feedItem to the
     * echo toggle.
     */
    public boolean     fromFeed = false;
    public GalleryItem feedItem = null;

    public static View findRootView(FullscreenFragment fullscreenFragment, int id) { return fullscreenFragment.rootView.findViewById(id); }

    /**
     * Follows the record's owner from the header button and removes that button with a fade.
     */
    public static void followUser(FullscreenFragment fullscreenFragment)
    {
        View followView = fullscreenFragment.findView(R.id.followUser);
        // Clearing the listener first stops repeated taps from sending more follow requests during
        // the 300 ms fade.
        followView.setOnClickListener(null);
        // The owner is marked followed locally before the request, so bindUserHeader and the
        // like-threshold check treat them as followed at once.
        fullscreenFragment.lansator.owner.setFollowed(true);
        AppUtils.setFollowing(fullscreenFragment.lansator.owner.userName, true, response -> { }, new SwipeHintDismissListener(fullscreenFragment));
        followView.animate().alpha(0F).setDuration(300).withEndAction(new HideViewTask(fullscreenFragment, followView)).start();
    }

    /**
     * Shows the echo guide once: inflating the stub replaces it in the hierarchy, so later calls
     * find no stub and reuse the inflated box.
     */
    public static void showEchoGuide(FullscreenFragment fullscreenFragment)
    {
        ViewStub echoGuideBoxStub = (ViewStub) fullscreenFragment.findView(R.id.echoGuideBoxStub);
        if (echoGuideBoxStub != null) { echoGuideBoxStub.inflate(); } View echoView = fullscreenFragment.findView(R.id.echoGuideBox);
        if (echoView != null)
        {
            // Starting from alpha 0 gives a 500 ms fade-in; a FadeOutRunnable is posted 5000 ms
            // later with the same view.
            echoView.setVisibility(View.VISIBLE); echoView.setAlpha(0F);
            echoView.animate().alpha(1F).setDuration(500).setListener(null);
            new Handler().postDelayed(new FadeOutRunnable(fullscreenFragment, echoView), 5000);
        }
    }

    /**
     * Runs on the first scroll or fling while the swipe-guide preference is enabled: it writes
     * "false" for fullScreenSwipeGuide in the guide preferences and hides the guide box.
     */
    public static void hideSwipeGuide(FullscreenFragment fullscreenFragment)
    {
        if (fullscreenFragment.sessionStore.isFullScreenSwipeGuideEnabled())
        {
            PreferencesManager sessionStore = fullscreenFragment.sessionStore; sessionStore.putString2(sessionStore.getGuidePreferences(),
                "fullScreenSwipeGuide", "false"); View swipeGuideBox = fullscreenFragment.findView(R.id.swipeGuideBox);
            if (swipeGuideBox != null) { swipeGuideBox.setVisibility(View.GONE); }
        }
    }

    /**
     * The task is posted only while an activity is attached, because runOnUiThread needs it.
     */
    public static void runOnUiIfAttached(FullscreenFragment fullscreenFragment)
    {
        if (fullscreenFragment.getActivity() != null) { fullscreenFragment.getActivity().runOnUiThread(new SwipeGuideTask(fullscreenFragment)); }
    }

    /**
     * Finds the record to show and starts loading it; it is called from onResume each time, and
     * returns quickly through the null check once a record is held.
     */
    public static void loadLansator(FullscreenFragment fullscreenFragment)
    {
        Bundle args = fullscreenFragment.getArguments();
        // Arguments are read only while no record is held, so a record fetched earlier is not
        // replaced on a later resume.
        if (args != null && fullscreenFragment.lansator == null)
        {
            // The instanceof test also rejects null. A stored value of another type leaves lansator
            // unset.
            Object o = args.get("LANSATOR_DESCRIPTOR"); if (o != null && o instanceof LansatorRecord) { fullscreenFragment.lansator = (LansatorRecord) o; }
            // A gallery item in the arguments marks the screen as opened from the feed.
            if (args.containsKey("FULL_FEED_GALLERY_ITEM")) { fullscreenFragment.feedItem = (GalleryItem) args.get("FULL_FEED_GALLERY_ITEM");
                fullscreenFragment.fromFeed = true; } if (fullscreenFragment.lansator == null && args.containsKey("LANSATOR_ID"))
            {
                // With only an id, the view starts loading by id while the details request runs,
                // so the image and the record load in parallel.
                String lansatorId = args.getString("LANSATOR_ID"); fullscreenFragment.loadImage(lansatorId);
                ItemActions.setTiltListener(lansatorId, count -> fullscreenFragment.animateCounter(count));

                // The toast is built with the application context, so it can be shown and
                // cancelled without depending on the fragment's attachment.
                Application contr = AppController.instance;
                Toast getDetails = Toast.makeText(contr, contr.getResources().getString(R.string.m_ACTIVITYCONTROLLER_FETCH_INFO), Toast.LENGTH_SHORT);
                // Success needs a "success" key with a value above zero; anything else, null
                // included, shows a not-found dialog whose OK button goes back.
                LansatorApi.getDetails(lansatorId, response ->
                {
                    if (!AppUtils.isValidContext(fullscreenFragment.getContext())) { return; } try
                {
                    if (response != null && response.has("success") && (response.getInt("success") > 0))
                    {
                        // The record is built from the whole response; the details are bound only
                        // if an activity is still attached, and a JSON error is logged.
                        try
                        { fullscreenFragment.lansator = new LansatorRecord(response); if (fullscreenFragment.getActivity() != null) { getDetails.cancel();
                            fullscreenFragment.loadDetails(); } } catch (JSONException e) { AppLog.logException(e); }

                    } else { fullscreenFragment.errorDialog = new AlertDialog.Builder(fullscreenFragment.getContext())
                        .setTitle(R.string.m_SORRY).setMessage(R.string.m_LANSATOR_NOT_FOUND)
                        .setPositiveButton(R.string.m_OK, new BackPressListener(fullscreenFragment)).show(); }
                } catch (JSONException e) { }
                }, error ->
                {
                    // On a network error the pending toast is cancelled and an error dialog offers
                    // OK to go back.
                    if (!AppUtils.isValidContext(fullscreenFragment.getContext())) { return; } getDetails.cancel();
                    fullscreenFragment.errorDialog = new AlertDialog.Builder(fullscreenFragment.getContext())
                        .setTitle(R.string.m_SORRY).setMessage(R.string.m_OOPS_INTERNET_DOWN)
                        .setPositiveButton(R.string.m_OK, new BackPressListener(fullscreenFragment)).show();
                }); getDetails.show(); return; }
        } ItemActions.setTiltListener(fullscreenFragment.lansator.lansatorId, count -> fullscreenFragment.animateCounter(count));
        // Loads the view from the record and binds the overlay. The tilt listener registered above
        // is the one onDestroy clears for the same id.
        fullscreenFragment.loadImage(fullscreenFragment.lansator); fullscreenFragment.loadDetails();
    }

    /**
     * Needs an attached activity; the given FadeOutRunnable2 then runs on the UI thread.
     */
    public static void refreshView(FullscreenFragment fullscreenFragment) { fullscreenFragment.getActivity().runOnUiThread(new FadeOutRunnable2(fullscreenFragment)); }

    /**
     * Binds the record to the overlay and shows it; it returns without doing anything if there is
     * no record or the activity is missing or finishing.
     */
    public final void loadDetails()
    {
        if (lansator == null || getActivity() == null || getActivity().isFinishing()) { return; }

        // The ActivityViewBinder runs on the UI thread; the visibility changes below are made
        // directly on the calling thread.
        getActivity().runOnUiThread(new ActivityViewBinder(FullscreenFragment.this));
        //set view visibility to VISIBLE
        if (descriptionView != null) { descriptionView.setVisibility(View.VISIBLE); } if (headerView != null)
        { headerView.setVisibility(View.VISIBLE); } if (footerView != null)
        { footerView.setVisibility(View.VISIBLE); } if (similarButton != null)
        { similarButton.setVisibility(View.VISIBLE); } updateSimilarButton(); if (optionsView != null)
        { optionsView.setVisibility(View.VISIBLE); }

        // After 350 ms the swipe-guide task is posted and the overlay is faded in. A posted
        // Runnable runs itself rather than going through FullscreenHandler.handleMessage.
        uiHandler.postDelayed(new Runnable()
        {
            @Override public void run()
            {
                runOnUiIfAttached(FullscreenFragment.this); showOverlay();
            }
        }, 350);
    }

    /**
     * Draws the row of up to three sharer avatars and the "+ n" count; the row is hidden when the
     * record has no sharers.
     */
    public final void updateActivity()
    {
        // The sharers list must not be null; an empty list hides the row.
        List<FeedUserItem> actors = lansator.sharers; int actorSize = actors.size();

        View activityLayout = findView(R.id.activityLayout); activityLayout.setVisibility(View.VISIBLE);

        if (actorSize == 0) { activityLayout.setVisibility(View.GONE); return; } activityLayout.setOnClickListener(onActivityClick);
        // The extra count is shown only when there are more than three sharers, and it is worked
        // out from likes plus echoes, not from the list size.
        int rest = actorSize - 3; if (rest > 0)
        {
            // Example: 5 sharers, likes 6 and echoes 2 give rest = 8 - 3 = 5, shown as "+ "
            // followed by 5 as MediaUtils formats it; with 3 or fewer sharers the text is empty.
            LansatorDescriptor desc = lansator; rest = (desc.likes + desc.echoes) - 3;
            activityCountText = "+ " + MediaUtils.formatBytesShort(rest);
        } else { activityCountText = ""; } TextView activityCount = (TextView) findView(R.id.activityCount); activityCount.setText(activityCountText);
        // Capping at 3 decides which avatar slots are filled; a slot past the cap is set to GONE.
        actorSize = (actorSize > 3) ? 3 : actorSize; ImageView avatar1 = (ImageView) findView(R.id.avatar1);
        ImageView avatar2 = (ImageView) findView(R.id.avatar2); ImageView avatar3 = (ImageView) findView(R.id.avatar3);

        // A slot whose list entry is null keeps its current visibility; existing entries get a
        // visible avatar with the profile placeholder until the thumb loads.
        if (actorSize > 0)
        {
            FeedUserItem item1 = actors.get(0); if (item1 != null)
            {
                avatar1.setVisibility(View.VISIBLE); AppUtils.loadImage(getActivity(), item1.thumb, avatar1, ContextCompat.getDrawable(getActivity(), R.drawable.img_profilethumb));
            }
        } else { avatar1.setVisibility(View.GONE); } if (actorSize > 1)
        {
            FeedUserItem item2 = actors.get(1); if (item2 != null)
            {
                avatar2.setVisibility(View.VISIBLE); AppUtils.loadImage(getActivity(), item2.thumb, avatar2, ContextCompat.getDrawable(getActivity(), R.drawable.img_profilethumb));
            }
        } else { avatar2.setVisibility(View.GONE); } if (actorSize > 2)
        {
            FeedUserItem item3 = actors.get(2); if (item3 != null)
            {
                avatar3.setVisibility(View.VISIBLE); AppUtils.loadImage(getActivity(), item3.thumb, avatar3, ContextCompat.getDrawable(getActivity(), R.drawable.img_profilethumb));
            }
        } else { avatar3.setVisibility(View.GONE); }
    }

    /**
     * Picks the echo icon in order of precedence: a lock for private records, an accent echo when
     * the user echoed it, otherwise the plain echo icon with state colours.
     */
    public final void updateEchoes()
    {
        if (lansator.isPrivate)
        {
            echoButton.setImageDrawable(ViewUtils.getTintedDrawable(getActivity(), R.drawable.ico_lock_locked, ContextCompat.getColor(getActivity(), R.color.colorAccent)));
            echoCountView.setText("");
        } else if (lansator.refyusedByMe) { echoButton.setImageDrawable(ViewUtils.getTintedDrawable(getActivity(), R.drawable.ico_echo, ContextCompat.getColor(getActivity(), R.color.colorAccent)));
        } else { echoButton.setImageDrawable(ViewUtils.getTintedDrawable(getActivity(), R.drawable.ico_echo, ContextCompat.getColorStateList(getActivity(), R.color.white_icon_button_states))); }

        // Private records keep the blank count set above; a zero count shows as blank rather than
        // "0".
        if (!lansator.isPrivate) { echoCountView.setText(((lansator.echoes > 0) ? NumberFormat.getInstance().format(lansator.echoes) : "")); }

        // The count opens the echoes list only when there is at least one echo; otherwise its
        // listener is cleared.
        echoButton.setOnClickListener(onEchoClick); echoCountView.setOnClickListener((lansator.echoes > 0) ? onEchoesCountClick : null);
    }

    /**
     * Redraws the like button and count from the record; it is called after each local change and
     * after a failed request is reverted.
     */
    public final void updateLikes()
    {
        // The listener is attached again on each call, and the selected state is set from
        // likedByMe, replacing the early setSelected(true) done in onLikeClick.
        likeButton.setOnClickListener(onLikeClick); likeButton.setSelected(lansator.likedByMe);

        // Counts are formatted for the default locale, so 1200 can show as "1,200"; zero shows
        // blank and has no click action.
        likeCountView.setText((lansator.likes > 0) ? NumberFormat.getInstance().format(lansator.likes) : "");
        likeCountView.setOnClickListener((lansator.likes > 0) ? onLikesCountClick : null);
    }

    /**
     * Releases what the fragment started: the tilt callback for this id, the permission helper and
     * any export task still running.
     */
    @Override public void onDestroy()
    {
        // Clearing the listener for this id stops animateCounter from being called on a destroyed
        // fragment.
        super.onDestroy(); if (lansator != null) { ItemActions.setTiltListener(lansator.lansatorId, null); }
        PermissionManager.closeQuietly(permissionHelper); if ((exportTask != null) && !exportTask.isCancelled())
        { exportTask.cancel(true); exportTask = null; }
    }

    /**
     * While paused, the host is told to hide the options row and show its badge; onResume and the
     * comments dialog set the opposite.
     */
    @Override public void onPause()
    {
        super.onPause();

        RowOptions.Callback callback = uiCallback; if (callback != null)
        {
            RowOptions options = new RowOptions();
            options.showBadge = true; options.visible = false; callback.onOptionsChanged(options);
        }
    }

    @Override public void onResume()
    {
        // The footer padding is reset to 0 here; onSystemUiVisibilityChange animates it back to 48
        // dp when the system bars return.
        super.onResume(); if (footerView != null) { footerView.setPadding(0, 0, 0, 0); }
        RowOptions.Callback callback = uiCallback; if (callback != null)
        {
            RowOptions options = new RowOptions();
            options.showBadge = false; options.visible = true; callback.onOptionsChanged(options);
        }

        // loadLansator is posted instead of called directly, so it runs after the current
        // main-thread work finishes.
        new Handler().post(new Runnable()
        {
            @Override public void run()
            {
                loadLansator(FullscreenFragment.this);
            }
        });

        // An export still running when the screen comes back causes a refresh to be scheduled.
        if ((exportTask != null) && !exportTask.isCancelled()) { scheduleRefresh(); }
    }

    /**
     * Registration here and unregistration in onStop mean the onEvent handlers receive events only
     * while the fragment is started.
     */
    @Override public void onStart()
    {
        super.onStart(); AppController.eventBus.register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN) public void onEvent(Toggle toggle)
    {
        LansatorDescriptor tempLansator = lansator;
        // The toggle's text must equal this record's lansatorId; events for other records are
        // ignored.
        if ((tempLansator != null) && toggle.text.equals(tempLansator.lansatorId))
        {
            // A true state counts a comment added and false one deleted, then the count view is
            // redrawn.
            if (toggle.state) { onCommentAdded(); } else { onCommentDeleted(); } updateCommentCount();
        }
    }

    /**
     * Times the overlay and footer against the system bars, and does nothing while a dialog is
     * recorded as active.
     */
    @Override public void onSystemUiVisibilityChange(int visibility)
    {
        // Masking keeps only the fullscreen flag, so the mask is either 0 or that flag and at most
        // one of the two branches below runs.
        if (lansatorActions.activeDialog != null) { return; } int mask = visibility & View.SYSTEM_UI_FLAG_FULLSCREEN;
        // When the bars reappear, the options row is shown again 2000 ms later through
        // FullscreenHandler, unless the fragment is no longer visible.
        if (mask == 0) { uiHandler.sendEmptyMessageDelayed(FullscreenHandler.SHOW_OVERLAY_MESSAGE, 2000);
            // While a snackbar is showing, the footer padding is left alone; otherwise it grows to
            // 48 dp in 100 ms.
            if (!snackbarHelper.isShowing()) { AppUtils.animateBottomPadding(footerView, ViewUtils.dpToPx(48F), 100); } }
        if (mask == View.SYSTEM_UI_FLAG_FULLSCREEN)
        {

            //hide footer toolbar
            if (!snackbarHelper.isShowing()) { AppUtils.animateBottomPadding(footerView, 0, 600); }
        }
    }

    @Override public void onStop()
    {
        // After unregistering, the three dialogs and the options popup are closed, so none of them
        // stays open over a stopped screen.
        super.onStop(); AppController.eventBus.unregister(this);

        ViewUtils.dismissSafely(errorDialog);
        ViewUtils.dismissSafely(actionDialog);
        ViewUtils.dismissSafely(shareDialog);

        // PopupWindow is used only to check isShowing; a popup that was never created or is
        // already closed is skipped.
        PopupWindow popupWindow = optionsPopup;
        if ((popupWindow != null) && popupWindow.isShowing())
        {
            optionsPopup.dismiss();
        }
    }

    /**
     * Binds the owner header: avatar, name, verified badge, follow button, time and place line,
     * and the options and similar buttons.
     */
    public static void bindUserHeader(FullscreenFragment fullscreenFragment)
    {
        ImageView profilePic = (ImageView) fullscreenFragment.findView(R.id.profilePic);
        Context context = fullscreenFragment.getActivity();
        String thumbUrl = fullscreenFragment.lansator.profilePicture;
        Drawable placeholder = ContextCompat.getDrawable(fullscreenFragment.getActivity(), R.drawable.img_profilethumb);
        // The avatar is loaded only while an activity gives a context.
        if (context != null) { AppUtils.loadCircleImage(Glide.with(context), thumbUrl, placeholder, profilePic); }
        View userWrapper = fullscreenFragment.findView(R.id.userWrapper);
        // Tapping the avatar or name opens TabActivity for the owner;
        // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance forward instead of starting a
        // new one.
        Intent intent = new Intent(fullscreenFragment.getActivity(), TabActivity.class);
        intent.putExtra("SEGUE_WITH_USER", fullscreenFragment.lansator.owner);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        IntentClickListener openProfile = new IntentClickListener(fullscreenFragment, intent);
        View followView = fullscreenFragment.findView(R.id.followUser);
        // The follow button is made visible only for owners neither followed nor the current user;
        // otherwise its visibility is not changed here.
        if (!fullscreenFragment.lansator.owner.isFollowed() && !fullscreenFragment.lansator.owner.isSelf())
        {
            followView.setVisibility(View.VISIBLE);
            followView.setOnClickListener(new FragmentClickListener(fullscreenFragment));
        }
        userWrapper.setOnClickListener(openProfile);
        profilePic.setOnClickListener(openProfile);
        ((TextView) fullscreenFragment.findView(R.id.name)).setText("@" + fullscreenFragment.lansator.userName);
        if (!fullscreenFragment.lansator.owner.verified)
        {
            fullscreenFragment.findView(R.id.verifiedSmall).setVisibility(View.GONE);
        } else
        {
            fullscreenFragment.findView(R.id.verifiedSmall).setVisibility(View.VISIBLE);
        }
        LansatorRecord record = fullscreenFragment.lansator;
        // An echoed record shows its echo time, otherwise its own time; the 1000L keeps the
        // multiply in long arithmetic, so 3,000,000 becomes 3,000,000,000 ms without overflowing
        // an int.
        CharSequence time = AppUtils.formatRelativeTime((record.isRefyusedBy ? record.echoTimeStamp : record.getTimeStamp()) * 1000L,
            System.currentTimeMillis(), 2, fullscreenFragment.getActivity());
        String address = fullscreenFragment.lansator.address;
        // Example: "2 hours ago" with address "Oslo" gives "2 hours ago : Oslo"; an empty or null
        // address leaves just the time.
        CharSequence subtitle = (address != null && !TextUtils.isEmpty(address)) ? time + " : " + address : time;
        ((TextView) fullscreenFragment.findView(R.id.comment)).setText(subtitle);
        fullscreenFragment.optionsView = fullscreenFragment.findView(R.id.activity_options);
        fullscreenFragment.optionsView.setOnClickListener(fullscreenFragment.onOptionsClick);
        fullscreenFragment.updateSimilarButton();
    }

    /**
     * Applies metadata edits made elsewhere to the displayed record, but only when the ids match.
     */
    @Subscribe(threadMode = ThreadMode.MAIN) public void onEvent(MetaHolder event)
    {
        if (lansator != null && lansator.lansatorId.equals(event.carrier.lansatorId))
        {
            LansatorDescriptor current = lansator; LansatorDescriptor updated = event.carrier;
            // Only privacy, status and address are copied; counts and other fields keep their
            // local values.
            current.isPrivate = updated.isPrivate; current.status = updated.status; current.address = updated.address;
            // This handler already runs on the main thread, and getActivity() must be non-null
            // when the event arrives.
            getActivity().runOnUiThread(new ActivityViewBinder(this));
        }
    }

    /**
     * Handles the server reply to a delete: on success it announces the removal, lowers the user's
     * post count and leaves the screen.
     */
    public static void handleDeleteResponse(FullscreenFragment fragment, String response)
    {
        // A dead activity makes the reply ignored, since toasts and navigation need it.
        ComponentActivity activity = fragment.getActivity(); if (!AppUtils.isActivityAlive(activity)) { return; } UserProfile me = AppController.userProfile;
        try
        { JSONObject json = new JSONObject(response); if (json.getInt("success") > 0)
            {
                // getInt throws when "success" is missing, and that ends in the logged
                // JSONException instead of either toast.
                Toast.makeText(activity, R.string.m_DELETED_LANSATOR, Toast.LENGTH_SHORT).show();
                // The LengthHolder event carries the record's hashCode so other screens can drop
                // the deleted item.
                AppController.eventBus.post(new LengthHolder(fragment.lansator.hashCode));
                // The post count is lowered only while above zero, so it never goes negative.
                if (me.postCount > 0)
                { me.postCount = me.postCount - 1; }
                activity.onBackPressed();
            } else { Toast.makeText(activity, R.string.m_OOPS_INTERNET_DOWN, Toast.LENGTH_SHORT).show(); }
        } catch (JSONException e) { AppLog.logException(e); }
    }

    /**
     * Starts loading the view from either an id string or a full record, whichever loadLansator
     * has.
     */
    public final void loadImage(Object model)
    {
        // A null model or a missing or finishing activity skips the load, and the gesture listener
        // is not attached either.
        if ((model != null) && (getActivity() != null) && !getActivity().isFinishing())
        {
            RequestBuilder request = RequestManagerRetriever.instance.ofType(FyuseResource.class).get(this).load(model);
            request.setCacheable(true);
            request.listener = new RequestListener()
            {
                @Override public void onProgress(int precent) { }

                @Override public boolean onResourceReady(Object ref)
                {
                    // Marks the record as loaded so popups built later get isRefreshed as true.
                    isRefreshed = true;

                    // the export entry only becomes usable once the lansator is loaded
                    SimplePopupDialog popup = optionsPopup;
                    if (popup != null)
                    {
                        // Only the entry at position 2 is checked, and it is enabled only if its
                        // identifier is 6; a popup laid out differently is left as it is.
                        IItem entry = popup.adapter.getAdapterItem(2);
                        if (entry != null)
                        {
                            AbstractItem item = (AbstractItem) entry;
                            if (item.getIdentifier() == 6L)
                            {
                                item.withEnabled(true);
                                optionsPopup.adapterConfig.notifyAdapterItemChanged(2);
                            }
                        }
                    }
                    return false;
                }

                @Override public boolean onLoadFailed(LansatorException error, Object model)
                {
                    return false;
                }
            };

            request.intoView(lansatorView);

            // The gesture listener is attached after the load starts, so the overlay timing works
            // only once a load has begun.
            lansatorView.setGestureListener(gestureListener);
        }
    }

    /**
     * Entering uses no custom animation; leaving shrinks the screen to half size about its centre
     * while fading it out.
     */
    @Override public Animation onCreateAnimation(int transit, boolean enter, int nextAnim)
    {
        // On enter the super result is not used and null is returned at the end.
        if (enter)
        {
            int version = Build.VERSION.SDK_INT; super.onCreateAnimation(transit, enter, nextAnim);
        } else
        {
            // The pivot is half the screen width and height, so the exit scale shrinks toward the
            // middle of the screen.
            Context context = getContext(); ScaleAnimation scaleAnimation = new ScaleAnimation(1F, 0.5F, 1F, 0.5F,
                ViewUtils.getScreenWidth(context) / 2, ViewUtils.getScreenHeight(context) / 2);
            scaleAnimation.setDuration(300); AlphaAnimation alphaAnimation = new AlphaAnimation(1F, 0F);
            // Passing true shares one interpolator between the 300 ms scale and the 250 ms fade,
            // so the fade ends first.
            alphaAnimation.setDuration(250); AnimationSet anim = new AnimationSet(true);
            anim.addAnimation(scaleAnimation); anim.addAnimation(alphaAnimation); return anim;
        } return null;
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Preferences and navigation come from the app component here; hideSwipeGuide and the
        // click listeners need both.
        AppComponent component = (AppComponent) AppController.instance.getComponent();
        sessionStore = component.preferencesProvider.get();
        lansatorActions = component.navigatorProvider.get();
        // The controller is initialised on demand in case the fragment is created before the app
        // has set itself up.
        if (!AppController.initialized) { AppController.instance.initialize(); }
        // Listening on the decor view drives the overlay timing; onDestroyView removes the
        // listener so it does not outlive the view.
        getActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);
    }

    @Override public void onDestroyView()
    {
        super.onDestroyView();
        if (getActivity() != null) { getActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null); }
    }

    /**
     * Static bridge so the echo callback can redraw the echo views through the fragment reference.
     */
    public static void updateEchoesFrom(FullscreenFragment fullscreenFragment)
    {
        fullscreenFragment.updateEchoes();
    }

    /**
     * Lowers the record's comment count by one, and does nothing when there is no record;
     * updateCommentCount redraws it afterwards.
     */
    public void onCommentDeleted()
    {
        LansatorDescriptor desc = lansator; if (desc != null) { desc.commentsNo--; }
    }

    /**
     * Posts refreshView to the UI thread, which needs an attached activity when this runs.
     */
    public void scheduleRefresh()
    {
        getActivity().runOnUiThread(new Runnable()
        {
            @Override public void run() { refreshView(FullscreenFragment.this); }
        });
    }

    public void onOverlayTap() { scheduleRefresh(); }

    /**
     * Raises the record's comment count by one when a comment toggle arrives for this record.
     */
    public void onCommentAdded()
    {
        LansatorDescriptor desc = lansator; if (desc != null) { desc.commentsNo++; }
    }

    public boolean hasFeedItem() { return feedItem != null; }

    /**
     * Shows the similar button only when the record has frame data ending past frame 10; otherwise
     * the button is hidden.
     */
    public final void updateSimilarButton()
    {
        if (lansator.getMagic() != null && lansator.getMagic().getEndFrame() > 10)
        {
            // The A/B flag is read once for the icon and again at click time, so the action
            // follows the flag's value when the button is pressed.
            int icon = AbTests.isLansatorMatchEnabled() ? R.drawable.ico_match : R.drawable.ico_search;
            similarButton.setImageDrawable(ViewUtils.getTintedDrawable(getActivity(), icon, ContextCompat.getColor(getActivity(), R.color.icon_light)));
            similarButton.setOnClickListener(new View.OnClickListener()
            {
                @Override public void onClick(View v)
                {
                    // The record is checked again at click time because the listener can outlive
                    // the binding.
                    if (lansator != null)
                    {
                        if (AbTests.isLansatorMatchEnabled())
                        {
                            lansatorActions.openVisualMatch(lansator);
                            AnalyticsEvents.recordEvent("VisualMatchFullscreenClick", 1);
                        } else
                        {
                            lansatorActions.openSimilar(lansator.lansatorId);
                            AnalyticsEvents.recordEvent("SimilarFullscreenClick", 1);
                        }
                    }
                }
            });
        } else { similarButton.setVisibility(View.GONE); }
    }

    /**
     * Fades the header, description, footer and top mask to full alpha, and does nothing when no
     * activity is attached.
     */
    public void showOverlay()
    {
        if (getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override public void run()
                {
                    // Running animations are cleared first so an earlier fade cannot fight the new
                    // one.
                    headerView.clearAnimation(); footerView.clearAnimation();
                    descriptionView.clearAnimation(); maskTopView.clearAnimation();
                    headerView.animate().alpha(1F).start(); descriptionView.animate().alpha(1F).start();
                    footerView.animate().alpha(1F).start(); maskTopView.animate().alpha(1F).start();
                }
            });
        }
    }

    /**
     * Run by hideRunnable after the 500 ms delay; it shows the overlay again.
     */
    public void onOverlayTimeout() { showOverlay(); }

    public void scheduleHide()
    {
        // Removing before posting restarts the 500 ms delay instead of queueing a second run.
        handler.removeCallbacks(hideRunnable); handler.postDelayed(hideRunnable, 500);
    }

    /**
     * Redraws the comment count, blank at zero, and attaches the comment listener to both the
     * count and the button.
     */
    public final void updateCommentCount()
    {
        commentCountView.setText((lansator.commentsNo > 0) ? NumberFormat.getInstance().format(lansator.commentsNo) : "");
        commentCountView.setOnClickListener(onCommentClick); commentButton.setOnClickListener(onCommentClick);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState)
    {
        // Inflates the layout and looks up the overlay views; findView needs rootView, so it must
        // be assigned first.
        rootView = inflater.inflate(R.layout.fullscreen_fragment_3, container, false);
        // The view is set not to keep its aspect ratio or rotate with gravity, and the gyro
        // follows the feature flag.
        lansatorView = (RemoteAppLansatorView) rootView.findViewById(R.id.lansator_view); lansatorView.setEnforceAspectRatio(false);
        lansatorView.setRotateWithGravity(false); lansatorView.setGyroEnabled(FeatureFlags.useGyroForVisualization);
        overlayHelper = new TextLinkifier(ViewUtils.resolveThemeColor(getActivity(), R.attr.lansator_image_overlay_text));
        // The fields found here are the ones showOverlay and loadDetails use; they are only valid
        // after this method runs.
        footerView = findView(R.id.footer); headerView = findView(R.id.header);
        descriptionView = (TextView) findView(R.id.description); maskTopView = findView(R.id.fullscreen_mask_top);
        similarButton = (ImageView) findView(R.id.activity_similar); optionsView = findView(R.id.activity_options);

        // The floating close button uses the activity's back handling, the same as a double tap.
        View.OnClickListener onClickListener = v -> getActivity().onBackPressed();

        findView(R.id.fullscreen_close_floating).setOnClickListener(onClickListener); AppUtils.addAnimationListener(rootView, new AnimatorListenerAdapter()
        {
            @Override public void onAnimationEnd(Animator animation)
            {
                super.onAnimationEnd(animation);
            }
        }); return rootView;
    }

    /**
     * Forwards the permission result so the storage request made in options case 6 can complete.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        PermissionManager helper = permissionHelper;
        if (helper != null) { helper.onRequestPermissionsResult(requestCode, permissions, grantResults); }
    }

    /**
     * The host activity must implement RowOptions.Callback; any other host fails at attach with a
     * ClassCastException naming the context.
     */
    @Override public void onAttach(Context context)
    {
        super.onAttach(context);
        try
        {
            uiCallback = (RowOptions.Callback) context;
        } catch (ClassCastException e)
        {
            throw new ClassCastException(context.toString() + " must implement OnUIChangeCallback");
        }
    }

    public final void openEditor(LansatorRecord record)
    {
        AppLog.logDebug(TAG, "sequeToEdit " + record);
        // The keyboard is hidden before navigating, so it does not stay over the editor.
        AppUtils.hideKeyboard(getActivity(), InputMethodManager.HIDE_NOT_ALWAYS);
        lansatorActions.openEditor(record, null);
    }

    @Override public void onCreate(Bundle savedInstanceState)
    {
        // The permission helper is created before super.onCreate and is used by the options popup
        // and released in onDestroy.
        permissionHelper = new PermissionManager(this);
        super.onCreate(savedInstanceState);
    }

    /**
     * Depends on rootView, so it works only after onCreateView.
     */
    public final View findView(int id) { return rootView.findViewById(id); }

    /**
     * Animates the like counter to a new total when the tilt listener reports a value; it returns
     * early if the record or either counter view is null.
     */
    public final void animateCounter(int value)
    {
        LansatorRecord desc = lansator; if (desc == null) { return; } TextView count = likesCounterText;
        View icon = likesCounterIcon; if ((count == null) || (icon == null)) { return; }
        // The displayed total is rank plus the fetched value. For example, tiltCount 40 and
        // value 2 show 42.
        int total = desc.rank + value;

        // Posting to the count view runs the animation on its thread after layout; the total is
        // fixed now, so later changes to rank do not affect this run.
        count.post(new Runnable()
        {
            @Override public void run()
            {
                // The text bounces by 8 dp over 500 ms while the icon dips to half alpha over 250
                // ms.
                AppUtils.bounce(likesCounterText, ViewUtils.dpToPx(8F), 500);

                likesCounterIcon.clearAnimation(); likesCounterIcon.setAlpha(1F);
                // The new number is set only when the dip finishes, then the icon returns to full
                // alpha over another 250 ms.
                likesCounterIcon.animate().alpha(0.5F).setDuration(250).withEndAction(new Runnable()
                {
                    @Override public void run()
                    {
                        likesCounterText.setText(NumberFormat.getInstance().format(total));
                        likesCounterIcon.animate().alpha(1F).setDuration(250).start();
                    }
                }).start();
            }
        });
    }

    /**
     * Used as the back handler for this screen; true means the back press was used here.
     */
    @Override public boolean isEnabled()
    {
        // When the child fragment manager's back stack count is above zero, popBackStack() runs
        // and true is returned. Otherwise a running export is cancelled and false is returned.
        if (exitOnBack) { getActivity().onBackPressed(); }
        if (getChildFragmentManager().getBackStackEntryCount() > 0) { getChildFragmentManager().popBackStack(); return true; }

        // The export is cancelled only when nothing was popped, so leaving the screen stops a
        // running export.
        if ((exportTask != null) && !exportTask.isCancelled())
        {
            exportTask.cancel(true);
            exportTask = null;
        }
        return false;
    }

    /**
     * A reload event pops the navigator's back stack, closing this screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEvent(ReloadEvent ev) { lansatorActions.popBackStack(); }

    /**
     * Export requests are handed to AppUtils.shareToService with the current activity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEvent(ExportRequest ev) { AppUtils.shareToService(getActivity(), ev); }

    /**
     * Delivers the delayed overlay message sent from onSystemUiVisibilityChange back to the
     * fragment on the UI thread.
     */
    public static class FullscreenHandler extends Handler
    {
        /**
         * Sent 2000 ms after the system bars reappear; it is the only message value handled.
         */
        public static final int SHOW_OVERLAY_MESSAGE = 10;

        public WeakReference<FullscreenFragment> fragmentRef;

        public FullscreenHandler(FullscreenFragment fragment) { fragmentRef = new WeakReference<>(fragment); }

        /**
         * Does nothing if the fragment has been collected, is not visible or has no activity.
         */
        @Override public void handleMessage(Message msg)
        {
            FullscreenFragment fragment = fragmentRef.get();
            // Only SHOW_OVERLAY_MESSAGE is handled, and only while U() is true and getActivity() is
            // non-null.
            if (fragment != null && msg.what == SHOW_OVERLAY_MESSAGE && fragment.isVisible() && fragment.getActivity() != null)
            {
                fragment.getActivity().runOnUiThread(new Runnable()
                {
                    @Override public void run()
                    {
                        // Shows the options row with no badge; uiCallback is set in onAttach.
                        RowOptions.Callback callback = fragment.uiCallback; RowOptions options = new RowOptions();
                        options.visible = true; options.showBadge = false; callback.onOptionsChanged(options);
                    }
                });
            }
        }
    }
}
