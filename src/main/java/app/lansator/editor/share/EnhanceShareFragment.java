/*
 * Shows a local lansator for filter editing and posting, or a remote one for updating its
 * description, visibility and location. Every mode flag lives in the fragment arguments: the
 * screen state, the button state and the animation flags. onCreateView finds the views.
 * onViewCreated wires the listeners, starts background geocoding, builds the share chooser and
 * loads the media. The load's ready callback creates the edit task that filterListener and
 * adjustListener feed. saveClickListener renders the edits into outputFile, and shareLansator then
 * uploads that file in place of the original.
 */
package app.lansator.editor.share;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.location.Address;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;

import app.config.FeatureFlags;
import app.ui.BaseFragment2;
import app.model.MetaHolder;
import app.util.AbTests;
import app.util.AppUtils;
import app.util.MediaUtils;
import app.util.PermissionManager;
import app.util.ViewUtils;
import app.ui.items.ShareServiceItem;
import app.ui.items.SimpleDialogItem;
import app.share.Enableable;
import app.share.RowOptions;
import app.share.ShareListener;
import app.share.VenueListener;
import app.model2.DescriptorLocation;
import app.model2.FileRecord;
import app.model2.LansatorRecord;
import app.model2.LocationInfo;
import app.model2.Preferences;
import app.api.LansatorApi;
import app.location.providers.VenueSearchFragment;
import app.feed2.AppLog;
import app.ui.callbacks.SimplePopupDialog;
import app.ui.filter.tone.FilterPanel;
import app.auth2.BaseException;
import app.render.param.FilterParameter;
import app.render.param.Parameter;
import app.render.param.ParameterBase;
import app.common.RequestBuilder;
import app.request.fragment.FragmentRequestManagerRetriever;
import app.common.RequestListener;
import app.viewer.edit.LansatorEditTask;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.R;
import com.beltevik.lansator.services.location.LansatorLocationBackgroundService;
import com.beltevik.lansator.views.widgets.TabLayout;
import com.beltevik.lansator.views.widgets.editor.AdjustmentSelectorView;
import com.beltevik.lansator.views.widgets.editor.ToneSelectorView;
import com.beltevik.sdk.share.LansatorShare;
import com.beltevik.sdk.share.LansatorShareImpl;
import com.beltevik.sdk.viewer.LansatorException;
import com.beltevik.sdk.viewer.view.LocalAppLansatorView;
import com.beltevik.sdk.viewer.internal.sdk.manager.RequestManagerRetriever;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;

import fi.foyt.foursquare.api.entities.CompactVenue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The fragment to enhance and upload a lansator.
 */

public class EnhanceShareFragment extends BaseFragment2 implements Enableable, VenueListener
    {
        public static final String TAG                     = EnhanceShareFragment.class.getSimpleName();

        /**
         * These views are shown or hidden together by setState and setExpanded. mainContent also
         * anchors the location snackbar, and its bottom padding equals the navigation bar height
         * while the card is collapsed.
         */
        public View                mainContent, settingsBar, bottomButtons, bottomSettings, socialShareButton;

        public  TabLayout tabLayout;
        public LocalAppLansatorView   localLansatorView;
        public ToneSelectorView    toneSelector;
        public AdjustmentSelectorView adjustmentSelector;
        /**
         * Cache filled by getLansator on first use and never reset, so a later state change does
         * not switch it between the remote wrapper and the local record.
         */
        public Preferences                lansator;

        public TextView            descriptionText;
        public TextView            locationText, visibilityText, shareButton;
        public CheckBox            hqCheckBox;
        /**
         * Holds the last HQ confirmation dialog, which the share button builds only when HQ is
         * checked and Wi-Fi is not connected.
         */
        public Dialog              hqDialog;

        /**
         * Its layout params carry the height and bottom margin that setState and setExpanded
         * rewrite.
         */
        public CardView            lansatorCardView;
        public View                changeIconButton, themeButton;
        /**
         * Collapsed card height in pixels, computed once in onCreateView: screen height minus
         * navigation bar, status bar and 100dp. For example, a 1920 screen with a 126 bar, a 63
         * bar and density 3 gives 1920 - 126 - 63 - 300 = 1431.
         */
        public int                 availableHeight;

        public ProgressBar         progressBar;
        public ImageView           socialShareIcon;

        /**
         * True while the card fills the screen. It is written only at the end of setExpanded and
         * read by the preview click toggle and by isEnabled.
         */
        public boolean             expanded                = false;

        /**
         * Null until editorCallback reports the media ready in a non-remote state; every use below
         * checks for null first.
         */
        public LansatorEditTask       editor;

        /**
         * Set only by saveClickListener. When non-null, shareLansator uploads this rendered file
         * and marks the record as modified.
         */
        public File                outputFile;

        /**
         * Grid chooser of apps that accept plain-text sends; its click handler writes
         * selectedTarget and the social share icon.
         */
        public SimplePopupDialog  <ShareServiceItem> sharePopup;
        /**
         * Null when no app is chosen; shareLansator passes it into the FileRecord as it stands.
         */
        public ShareServiceItem                       selectedTarget;
        /**
         * Created in onCreate and closed in onDestroy; the location menu and the tracking start
         * consult it for the fine location grant.
         */
        public PermissionManager   permissions;

        /**
         * Inflates the layout without attaching it, records the collapsed card height and finds
         * every view. In non-remote states it already calls getLansator for the placeholder, which
         * fills the lansator cache.
         */
        @Override
        public View onCreateView(final LayoutInflater inflater,
                      final ViewGroup group,
                      Bundle savedInstanceState) {
            /* Inject the layout */
            final View view = inflater.inflate(R.layout.lansator_enhance_share_fragment,
                    group, false);

            /* compute the available real estate for the card view */
            availableHeight = ViewUtils.getScreenHeight(getContext())
                    - ViewUtils.getNavigationBarHeight(getContext())
                    - ViewUtils.getStatusBarHeight(getContext())
                    - ViewUtils.dpToPx(100.0f);

            /* retrieve all the views */
            mainContent = view.findViewById(R.id.main_content);
            // Keeps content above the navigation bar; setExpanded(true) zeroes this padding and
            // setExpanded(false) restores it.
            mainContent.setPadding(0, 0, 0, ViewUtils.getNavigationBarHeight(getContext()));

            lansatorCardView = view.findViewById(R.id.localLansatorCardView);

            localLansatorView = view.findViewById(R.id.localLansator);
            localLansatorView.setEnforceAspectRatio(false);
            localLansatorView.setRotateWithGravity(false);

            // Inflating against group gives the root its params; they are then forced to screen
            // width and full parent height.
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.width  = ViewUtils.getScreenWidth(getContext());
            view.setLayoutParams(layoutParams);

            // Only non-remote states load a placeholder, taken from the file named by the lansator
            // key.
            if (getState() != STATE_REMOTE) {
                localLansatorView.setPlaceHolder(AppUtils.loadPlaceHolder(new File(getLansator().getKey())));
            }

            themeButton      = view.findViewById(R.id.theme);
            changeIconButton = view.findViewById(R.id.changeIcon);
            visibilityText   = view.findViewById(R.id.lansatorVisibility);
            locationText     = view.findViewById(R.id.location);
            shareButton      = view.findViewById(R.id.shareBtn);
            hqCheckBox       = view.findViewById(R.id.hqCheckBox);
            socialShareButton = view.findViewById(R.id.socialShare);
            socialShareIcon = view.findViewById(R.id.socialShareIco);
            progressBar      = view.findViewById(R.id.progress);

            descriptionText  = view.findViewById(R.id.description);
            settingsBar = view.findViewById(R.id.settingsBar);
            bottomButtons = view.findViewById(R.id.bottomButtons);
            bottomSettings = view.findViewById(R.id.bottomSettings);
            tabLayout = view.findViewById(R.id.adjustmentMenu);
            toneSelector = view.findViewById(R.id.tone_selector);
            adjustmentSelector = view.findViewById(R.id.adjust_selector);

            // The animation listener is attached unless BUNDLE_ANIMATE is false or
            // BUNDLE_ANIMATE_DONE is already true. Both flags live in the arguments, so a
            // recreated view sees them.
            if (getArguments().getBoolean(BUNDLE_ANIMATE, true) && !getArguments().getBoolean(BUNDLE_ANIMATE_DONE, false)) {

                AppUtils.addAnimationListener(view, new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationEnd(Animator animation) {

                        // Recorded in the arguments so that the check above skips the listener the
                        // next time the view is created.
                        getArguments().putBoolean(BUNDLE_ANIMATE_DONE, true);
                        super.onAnimationEnd(animation);
                    }
                });
            }

            // getRootWindowInsets needs API 23 and returns null while the parent is detached, in
            // which case no margin is set. Otherwise the bottom system inset becomes the root's
            // bottom margin.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && group != null) {

                WindowInsets windowInsets = group.getRootWindowInsets();
                if (windowInsets != null) {

                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                    lp.bottomMargin = windowInsets.getSystemWindowInsetBottom();
                    view.setLayoutParams(lp);
                }
            }

            return view;
        }

        /**
         * Configures the HQ checkbox, geocoding, listeners, share chooser and either the filter
         * tabs or the remote fields. Last, it starts loading the media, whose callback creates the
         * editor.
         */
        @Override
        public void onViewCreated(final View view,
                      final Bundle savedInstanceState) {

            // When the checkbox is hidden, the share button still reads its checked state for the
            // HQ prompt and shareLansator reads it for the unlisted flag.
            if (AbTests.isFullUploadEnabled()) {

                hqCheckBox.setVisibility(View.VISIBLE);
                hqCheckBox.setButtonDrawable(ViewUtils.createCheckDrawable(getContext()));

                final Context context = getContext();
                // The first row matches the checked state and the empty second row matches any
                // other state, so unchecked text takes the unchecked theme color.
                hqCheckBox.setTextColor(new ColorStateList(new int[][]{
                        new int[]{
                                android.R.attr.state_checked
                        },
                        new int[]{}
                },
                        new int[]{
                                ViewUtils.resolveThemeColor(context, R.attr.lansator_icon),
                                ViewUtils.resolveThemeColor(context, R.attr.lansator_checkbox_unchecked)
                        }
                ));
            } else {

                hqCheckBox.setVisibility(View.GONE);
            }

            if (TextUtils.isEmpty(getLansator().getAddress())) {

                // Geocoding blocks, so it runs on the worker handler, and only when the lansator has
                // no tag yet.
                AppController.instance.getWorkerHandler().post(() -> {

                    // The task may run after the screen has gone, so it exits when the activity is
                    // no longer alive.
                    if (!AppUtils.isActivityAlive(getActivity())) {

                        return;
                    }

                    // Filled by the Geocoder when possible, else by findNearestLocation. It stays
                    // null only if both fail, and then the task ends without changing anything.
                    LocationInfo address = null;

                    // Geocoder.isPresent is false on devices without a geocoding backend; then
                    // only the fallback below runs.
                    if (android.location.Geocoder.isPresent()) {

                        try {

                            final android.location.Geocoder geocoder = new android.location.Geocoder(getContext(), Locale.getDefault());
                            // getLatitude() fills the latitude slot and getLongitude() the longitude
                            // slot; at most one result is requested. An empty list or any
                            // exception leaves address null for the fallback below.
                            final List<Address> addresses = geocoder.getFromLocation(getLansator().getLatitude(), getLansator().getLongitude(), 1);

                            if (addresses.size() > 0) {

                                AppLog.logDebug("Location ", "loc " + addresses.get(0));

                                address = AppUtils.toLocationInfo(addresses.get(0));

                                AppLog.logDebug("Location ", "address " + address);
                            }
                        } catch (final Exception e) {

                            AppLog.logError(TAG, "failed to retrieve the location via the Geocoder");
                        }
                    }

                    if (address == null) {

                        // The fallback key is "lat,lng"; for example, coordinates 48.85 and 2.35
                        // give "48.85,2.35".
                        String loc = getLansator().getLatitude() + "," + getLansator().getLongitude();

                        AppLog.logDebug("Location ", "loc " + loc);

                        address = AppUtils.findNearestLocation(loc);

                        AppLog.logDebug("Location ", "closestVenueName " + address);
                    }

                    if (address == null) {

                        return;
                    }

                    // A non-empty name from getLocationName replaces the title; otherwise the
                    // title from the lookup is kept.
                    final String sAddress = AppUtils.getLocationName(address);

                    if (!TextUtils.isEmpty(sAddress)) {

                        address.title = sAddress;
                    }

                    // Stored with false, whereas the user choices in onActivityResult and
                    // onVenueSelected pass true.
                    getLansator().setLocation(address, false);

                    final String text = address.title;

                    // View changes must happen on the UI thread, so the label is posted there
                    // after checking that the activity is not finishing.
                    if (getActivity() != null && !getActivity().isFinishing()) {

                        getActivity().runOnUiThread(() -> locationText.setText(text));
                    }
                });
            }

            // attach click listeners
            themeButton.setOnClickListener(new View.OnClickListener() {

                // Switches to the edit state, which shows bottomSettings and hides the
                // description, settings bar and action buttons.
                @Override
                public void onClick(final View v) {

                    setState(STATE_EDIT);
                }
            });

            // Shared by changeIconButton and locationText. Nothing happens unless
            // requestPermission returns true for fine location. The menu anchors on the clicked
            // view, or on changeIconButton when that view is null.
            final View.OnClickListener l = (view1) -> {

                if (permissions != null && permissions.requestPermission(
                        Manifest.permission.ACCESS_FINE_LOCATION, true, false)) {

                    AppUtils.showLocationMenu(view1 == null ? changeIconButton : view1, getLansator().hasLocation(), (itemView, actionKey) -> {

                        // Action key 1 clears the location and shows the not-available label; key
                        // 2 picks a new location.
                        switch (actionKey) {

                            case 1:

                                getLansator().clearLocation();
                                locationText.setText(R.string.m_NOT_AVAILABLE);

                                break;

                            case 2:

                                if (getLansator() == null) {

                                    return;
                                }

                                // With the flag set, the place picker is tried first, bounded by
                                // 500.0 around the existing coordinates when there are any. A
                                // successful launch breaks out of the switch; a Play services
                                // exception falls through to pickLocation.
                                if (FeatureFlags.isAutoRotate) {

                                    final PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();

                                    if (getLansator().hasLocation()) {

                                        builder.setLatLngBounds(AppUtils.boundsAround(new LatLng(getLansator().getLatitude(),
                                                getLansator().getLongitude()), 500.0));
                                    }

                                    try {

                                        // The picked place returns in onActivityResult under
                                        // PLACE_PICKER_REQUEST_CODE.
                                        startActivityForResult(builder.build(getActivity()), PLACE_PICKER_REQUEST_CODE, null);

                                        break;

                                    } catch (final GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {

                                        AppLog.logError(TAG, e.getMessage());
                                        e.printStackTrace();
                                    }
                                }

                                // Reached when the flag is off or when the picker could not be
                                // started.
                                pickLocation();

                                break;
                        }
                    });
                }
            };

            changeIconButton.setOnClickListener(l);

            // The tag holds the selected popup index: 0 for public and 1 for private, matching the
            // item order below.
            if (visibilityText.getTag() == null) {

                visibilityText.setTag(0);
            }

            final boolean isPublic = getLansator().isPublic();

            visibilityText.setText(getString(isPublic ? R.string.m_PUBLIC: R.string.m_PRIVATE));
            visibilityText.setTag(isPublic ? 0 : 1);
            // Each tap builds a fresh two-item popup under the label, preselected from the tag.
            visibilityText.setOnClickListener(v -> {

                final SimplePopupDialog popupDialog = new SimplePopupDialog<>(v.getContext(),
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewUtils.dpToPx(80.0f));
                popupDialog.setElevation(0);
                popupDialog.showAsDropDown(v, 0, 0, Gravity.CENTER);

                final SimpleDialogItem publicItem = new SimpleDialogItem();
                publicItem.text = getString(R.string.m_PUBLIC).toUpperCase();
                publicItem.withIdentifier(1L);

                final SimpleDialogItem privateItem = new SimpleDialogItem();
                privateItem.text = getString(R.string.m_PRIVATE).toUpperCase();
                privateItem.withIdentifier(2L);

                popupDialog.adapter.add(new SimpleDialogItem[] {
                        publicItem,
                        privateItem
                });
                // The tag is always set to an Integer above, so this cast holds.
                popupDialog.adapterConfig.select((Integer) visibilityText.getTag());
                // The index and the identifier line up: index 0 is 1L (public) and index 1 is 2L
                // (private). This keeps the tag, the label and the record's visibility in step.
                popupDialog.adapterConfig.withOnClickListener((finder, adapter, item, index) -> {

                    visibilityText.setTag(index);
                    visibilityText.setText(((SimpleDialogItem) item).text);
                    popupDialog.dismiss();

                    getLansator().setPublic(item.getIdentifier() == 1L);

                    return false;
                });
            });

            // Built once per instance; onDestroy dismisses it when the fragment goes away.
            if (sharePopup == null) { // memoize, don't recreate each time
                // Construct a list of all the  apps that can handle the intents in preparation for presenting the chooser
                final Context context = getContext();

                // Each app that accepts a plain-text ACTION_SEND becomes one item. If building an
                // item throws, the exception is printed and that app is skipped.
                final List<ShareServiceItem> items = new ArrayList<>();
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                final List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(shareIntent, 0);
                if (!resInfo.isEmpty()) {

                    for (final ResolveInfo resolveInfo : resInfo) {

                        try {

                            shareIntent.setPackage(resolveInfo.activityInfo.packageName);

                            final ShareServiceItem shareServiceItem = new ShareServiceItem(
                                    resolveInfo.activityInfo.name,
                                    resolveInfo.activityInfo.packageName,
                                    resolveInfo.loadLabel(context.getPackageManager()).toString(),
                                    resolveInfo.loadIcon(context.getPackageManager()));

                            // Packages whose names contain any of four substrings are inserted at
                            // index 0, so among them the last one found ends up first; the others
                            // keep query order.
                            if (resolveInfo.activityInfo.packageName.contains("facebook") ||
                                    resolveInfo.activityInfo.packageName.contains("whatsapp") ||
                                    resolveInfo.activityInfo.packageName.contains("google") ||
                                    resolveInfo.activityInfo.packageName.contains("twitter")) {

                                // Move popular apps to the front
                                items.add(0, shareServiceItem);
                            } else {

                                items.add(shareServiceItem);
                            }
                        } catch (Exception e) {

                            e.printStackTrace();
                        }
                    }
                }

                // A 270 by 80 dp popup whose title view gets the share label; the items are laid
                // out four per row.
                sharePopup = new SimplePopupDialog<>(getContext(),
                        ViewUtils.dpToPx(270.0f),
                        ViewUtils.dpToPx(80.0f));

                ((TextView) sharePopup.getContentView().findViewById(android.R.id.title))
                        .setText(getContext().getString(R.string.m_SHARE));
                sharePopup.recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));
                sharePopup.adapter.setNewList(items, true);

                // Single choice that can be undone: tapping the chosen app again deselects it.
                sharePopup.adapterConfig.withMultiSelect(false);
                sharePopup.adapterConfig.withAllowDeselection(true);
                sharePopup.adapterConfig.withOnClickListener((finder, adapter, item, index) -> {

                    // A selected item sets the button icon and selectedTarget, while deselection
                    // clears both. In either case the popup then closes.
                    if (item.isSelected()) {

                        socialShareIcon.setImageDrawable(item.icon);
                        selectedTarget = item;
                    } else {

                        socialShareIcon.setImageDrawable(null);
                        selectedTarget = null;
                    }

                    if (sharePopup != null && sharePopup.isShowing()) {

                        sharePopup.dismiss();
                    }

                    return false;
                });

                socialShareButton.setOnClickListener(v -> {
                    // Ignores clicks from a view that is not attached to a window; otherwise it
                    // toggles the chooser at the bottom of the screen.
                    if (v == null || !v.isAttachedToWindow()) {

                        return;
                    }

                    if (sharePopup != null) {

                        if (sharePopup.isShowing()) {

                            sharePopup.dismiss();
                        } else {

                            sharePopup.setAnimationStyle(R.style.AnimationPopupWindow);
                            sharePopup.showAtLocation(v, Gravity.BOTTOM, 0, 0);
                        }
                    }
                });
            }

            // Shows the stored address or the not-available string. Clicks open the same location
            // menu as changeIconButton.
            locationText.setText(TextUtils.isEmpty(getLansator().getAddress()) ?
                    getString(R.string.m_NOT_AVAILABLE) :
                    getLansator().getAddress());
            locationText.setOnClickListener(l);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                // getForeground needs API 23, so the rounded ripple mask is applied only there.
                ViewUtils.setRippleMask(view.getContext(), shareButton.getForeground(), R.drawable.mask_round_16dp);
            }

            shareButton.setOnClickListener(v -> {

                // Disabled at once so that repeated taps cannot start a second request while one
                // is pending.
                shareButton.setEnabled(false);

                // Remote lansators only send metadata. Visibility becomes "1" or "0", a null
                // address becomes "", and a coordinate of exactly 0.0 is sent as "". For example,
                // latitude 0.0 with longitude 12.5 sends "" and "12.5".
                if (getState() == STATE_REMOTE) {

                    String description = null;

                    if (descriptionText != null && descriptionText.getText() != null) {

                        description = descriptionText.getText().toString();
                    }

                    // The record's status is changed before the request goes out, so the local
                    // copy holds the new description whatever the reply.
                    getRemoteLansator().status = description;

                    LansatorApi.editLansator(getLansator().getName(),
                            description,
                            getLansator().isPublic() ? "1" : "0",
                            getLansator().getAddress() != null ? getLansator().getAddress() : "",
                            getLansator().getLatitude() != 0.d ? String.valueOf(getLansator().getLatitude()) : "",
                            getLansator().getLongitude() != 0.d ? String.valueOf(getLansator().getLongitude()) : "",
                            response -> {

                                // On success, the updated remote record is broadcast on the event
                                // bus before the screen closes.
                                AppController.eventBus.post(new MetaHolder(getRemoteLansator()));

                                // The answer may come after the user has left this screen.
                                if (isAdded()) {

                                    presenter.close();
                                }
                            }, error -> shareButton.setEnabled(true));
                    return;
                }

                // With HQ checked and no Wi-Fi, the user is asked first and shown the local file
                // size. With Wi-Fi, or without HQ, the upload starts directly.
                if (hqCheckBox.isChecked()) {

                    Context context = getContext();
                    boolean hasWifi = false;

                    if (context != null) {

                        ConnectivityManager cm
                                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                        // Queries the Wi-Fi network type; a null context leaves hasWifi false.
                        hasWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
                    }

                    if (!hasWifi) {

                        // Stops before building the dialog when the fragment is detached, because
                        // getResources needs a host.
                        if (!isAdded()) {

                            return;
                        }

                        final AlertDialog.Builder builder =
                                new AlertDialog.Builder(v.getContext());
                        builder.setTitle(getResources().getString(R.string.m_UPLOAD_HIGH_QUALITY));
                        // The message is formatted with the size of the file at the local path,
                        // via MediaUtils.formatFileSize.
                        builder.setMessage(getResources().getString(R.string.m_HQ_UPLOAD_ENTRY_MSG,
                                MediaUtils.formatFileSize(new File(getLocalLansatorPath()).length())));
                        builder.setCancelable(false);
                        builder.setPositiveButton(getResources().getString(R.string.m_UPLOAD),
                                (dialog, which) -> {

                                    if (!AppUtils.isActivityAlive(getActivity())) {

                                        return;
                                    }

                                    shareLansator();
                                    shareButton.setEnabled(true);
                                });
                        builder.setNegativeButton(getResources().getString(R.string.m_CANCEL),
                                (dialog, which) -> {

                                    dialog.cancel();
                                    shareButton.setEnabled(true);
                                });
                        hqDialog = builder.create();
                        hqDialog.setCanceledOnTouchOutside(true);
                        hqDialog.show();
                        return;
                    }
                }

                shareLansator();
            });

            // Tapping the preview toggles full-screen mode through setExpanded.
            localLansatorView.setOnClickListener(v -> {

                setExpanded(!expanded);
            });

            // start building and loading the assets..

            if (getState() != STATE_REMOTE) {

                // Non-remote states set up the filter panels. The tone selector works from the
                // lansator key, and the two tabs are added in order, so position 0 is filters and
                // 1 is enhance.
                toneSelector.setWorkingDir(getLansator().getKey());
                toneSelector.setListener(filterListener);
                adjustmentSelector.setListener(adjustListener);
                toneSelector.setVisibility(View.VISIBLE);
                tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
                tabLayout.setSelectedTabIndicatorHeight(ViewUtils.dpToPx(2.f));

                final TabLayout.Tab filtersTab = tabLayout.newTab();
                filtersTab.setText(getString(R.string.m_FILTERS));
                tabLayout.addTab(filtersTab);

                final TabLayout.Tab enhanceTab = tabLayout.newTab();
                enhanceTab.setText(getString(R.string.m_ENHANCE));
                tabLayout.addTab(enhanceTab);

                tabLayout.addTabListener(new TabLayout.TabListener() {

                    @Override
                    public void onTabSelected(final TabLayout.Tab selectedTab) {

                        // The selected position decides which selector is visible. The action bar
                        // caption is then read back from that visibility by getTabTitle.
                        switch (selectedTab.position) {

                            case 0:

                                toneSelector.setVisibility(View.VISIBLE);
                                adjustmentSelector.setVisibility(View.GONE);

                                break;

                            case 1:

                                toneSelector.setVisibility(View.GONE);
                                adjustmentSelector.setVisibility(View.VISIBLE);

                                break;
                        }

                        callback.onOptionsChanged(new RowOptions()
                                        .showBadge(false)
                                        .caption(getTabTitle())
                        );
                    }

                    @Override
                    public void onTabUnselected(final TabLayout.Tab selectedTab) {

                        // Both cases do nothing; visibility is handled entirely on selection.
                        switch (selectedTab.position) {

                            case 0:

                                break;

                            case 1:

                                break;
                        }
                    }

                    @Override
                    public void onTabReselected(final TabLayout.Tab selectedTab) {

                        // Reselecting a tab reapplies the same visibility and caption.
                        onTabSelected(selectedTab);
                    }
                });
                // Local states start with every control enabled and the post label shown.
                setButtonState(BUTTON_LOCAL);

                // BUNDLE_ANIMATE defaults to true, so the card starts expanded unless the caller
                // stored false.
                if (getArguments().getBoolean(BUNDLE_ANIMATE, true)) {

                    setExpanded(true);
                }
            } else {

                // Remote lansators prefill the description from the record's status and switch to
                // remote layout and buttons, which hides theme, social share and HQ.
                descriptionText.setText(getRemoteLansator().status);

                setState(STATE_REMOTE);
                setButtonState(BUTTON_REMOTE);
            }

            // Loads the remote record or the local key file into the preview. editorCallback
            // receives the progress and ready events that fade the placeholder and create the
            // editor.
            final RequestBuilder builder = RequestManagerRetriever.instance
                    .getRetriever(FragmentRequestManagerRetriever.class)
                    .get(this)
                    .load(getState() == STATE_REMOTE ?
                            getRemoteLansator() :

                            new File(getLansator().getKey()));
            builder.listener = editorCallback;
            builder.intoView(localLansatorView);
        }

        /**
         * Local file path from the arguments. It is read by getLansator and by the HQ size prompt.
         */
        public String getLocalLansatorPath() {

            return getArguments().getString(BUNDLE_LOCAL_LANSATOR);
        }

        /**
         * Read from the arguments on every call; the fragment uses it only in the remote state.
         */
        public LansatorRecord getRemoteLansator() {

            return (LansatorRecord) getArguments().getSerializable(BUNDLE_REMOTE_LANSATOR);
        }

        /**
         * Cached after the first call, so whichever state was current then decides the type for
         * the rest of this instance's life: a wrapper around the remote record, or the local
         * record loaded from BUNDLE_LOCAL_LANSATOR.
         */
        public Preferences getLansator() {

            if (lansator != null) {

                return lansator;
            }

            // Remote records are wrapped in a DescriptorLocation so that the rest of the fragment
            // works through the same Preferences type.
            if (getState() == STATE_REMOTE) {

                DescriptorLocation l = new DescriptorLocation();
                l.descriptor = getRemoteLansator();
                lansator = l;

                return lansator;
            }

            lansator = AppUtils.loadLansatorData(getLocalLansatorPath());

            return lansator;
        }

        // fields to keep track of states
        public static final int STATE_LOCAL              = 1;
        public static final int STATE_EDIT               = 2;
        public static final int STATE_REMOTE             = 3;

        /**
         * Button states applied by setButtonState and stored under BUNDLE_BTN_STATE.
         */
        public static final int BUTTON_LOCAL             = 1;
        private static final int BUTTON_SAVING            = 2;
        private static final int BUTTON_UPLOADING         = 3;
        public static final int BUTTON_REMOTE            = 4;

        // keys
        private static final String BUNDLE_REMOTE_LANSATOR   = "BUNDLE_REMOTE_LANSATOR";
        private static final String BUNDLE_LOCAL_LANSATOR    = "BUNDLE_LOCAL_LANSATOR";
        public static final String BUNDLE_STATE           = "BUNDLE_STATE";
        private static final String BUNDLE_BTN_STATE      = "BUNDLE_BTN_STATE";

        private static final String BUNDLE_ANIMATE        = "BUNDLE_ANIMATE";
        public static final String BUNDLE_ANIMATE_DONE   = "BUNDLE_ANIMATE_DONE";

        // request code of the place picker
        private static final int PLACE_PICKER_REQUEST_CODE = 46572;

        /**
         * With no stored state, the fragment is treated as local.
         */
        public int getState() {

            return getArguments().getInt(BUNDLE_STATE, STATE_LOCAL);
        }

        /**
         * Applies the visibilities and the card margin for the state, then stores it. The store
         * comes before updateActionBar because that method reads the state back from the
         * arguments.
         */
        public final void setState(final int state) {

            // some transitions
            switch (state) {

                case STATE_LOCAL:
                case STATE_REMOTE:
                    // The viewing states show the description, settings bar and buttons, and leave
                    // 72dp under the card for the buttons.
                    bottomSettings.setVisibility(View.GONE);
                    descriptionText.setVisibility(View.VISIBLE);
                    settingsBar.setVisibility(View.VISIBLE);

                    bottomButtons.setVisibility(View.VISIBLE);
                    final RelativeLayout.LayoutParams layoutParams =
                            (RelativeLayout.LayoutParams) lansatorCardView.getLayoutParams();
                    layoutParams.bottomMargin = ViewUtils.dpToPx(72.0f);
                    lansatorCardView.setLayoutParams(layoutParams);
                    break;

                case STATE_EDIT:
                    // Editing hides those views and shows the filter panel, letting the card reach
                    // the bottom.
                    bottomSettings.setVisibility(View.VISIBLE);
                    descriptionText.setVisibility(View.GONE);
                    settingsBar.setVisibility(View.GONE);
                    bottomButtons.setVisibility(View.GONE);
                    final RelativeLayout.LayoutParams layoutParams2 =
                            (RelativeLayout.LayoutParams) lansatorCardView.getLayoutParams();
                    layoutParams2.bottomMargin = 0;
                    lansatorCardView.setLayoutParams(layoutParams2);
                    break;

                default:
                    // Any other value only zeroes the margin and keeps the current visibilities,
                    // but it is still stored.
                    final RelativeLayout.LayoutParams layoutParams3 =
                            (RelativeLayout.LayoutParams) lansatorCardView.getLayoutParams();
                    layoutParams3.bottomMargin = 0;
                    lansatorCardView.setLayoutParams(layoutParams3);
                    break;
            }

            // write the new state
            getArguments().putInt(BUNDLE_STATE, state);

            updateActionBar();
        }

        /**
         * Filters while the tone selector is visible; enhance otherwise, including before
         * toneSelector has been found.
         */
        public final String getTabTitle() {

            return getString(toneSelector != null && toneSelector.getVisibility() == View.VISIBLE ? R.string.m_FILTERS : R.string.m_ENHANCE);
        }

        /**
         * Does nothing without a callback. Local shows the user's thumbnail and handle, and remote
         * shows the update caption. Any other state shows the tab caption with cancel and save
         * buttons wired to the listeners below.
         */
        public final void updateActionBar() {

            if (callback != null) {

                if (getState() == STATE_LOCAL) {

                    callback.onOptionsChanged(new RowOptions()
                            .showBadge(false)
                            .setShowBack(true)
                            .reset()
                            .userImageUrl(AppController.instance.getThumbUrl())
                            .handle("@" + AppController.userProfile.username));
                } else if (getState() != STATE_REMOTE) {

                    callback.onOptionsChanged(new RowOptions()
                            .showBadge(false)
                            .caption(getTabTitle())
                            .setLeftButton(R.drawable.ico_back, cancelClickListener)
                            .setRightButton(R.drawable.ico_check, saveClickListener)
                    );
                } else {

                    callback.onOptionsChanged(new RowOptions()
                            .showBadge(false)
                            .caption(getString(R.string.m_UPDATE))
                            .setShowBack(true)
                            .reset());
                }
            }
        }

        /**
         * Stores the button state first, then enables, disables or hides controls. setProgress(1)
         * runs only for the local, uploading and saving cases, because the remote and unknown
         * cases return early.
         */
        public final void setButtonState(final int state) {

            // write the new state
            getArguments().putInt(BUNDLE_BTN_STATE, state);

            switch (state) {

                // everything is fine
                case BUTTON_LOCAL:

                    themeButton.setClickable(true);
                    themeButton.setEnabled(true);

                    changeIconButton.setClickable(true);
                    changeIconButton.setEnabled(true);

                    locationText.setClickable(true);
                    locationText.setEnabled(true);

                    shareButton.setEnabled(true);
                    shareButton.setClickable(true);
                    shareButton.setText(R.string.m_POST);

                    progressBar.setVisibility(View.GONE);

                    break;

                // Uploading disables the same controls as saving but also shows the progress bar.
                case BUTTON_UPLOADING:

                    themeButton.setClickable(false);
                    themeButton.setEnabled(false);

                    changeIconButton.setClickable(false);
                    changeIconButton.setEnabled(false);

                    locationText.setClickable(false);
                    locationText.setEnabled(false);

                    shareButton.setEnabled(false);
                    shareButton.setClickable(false);
                    shareButton.setText(R.string.m_UPLOADING);

                    progressBar.setVisibility(View.VISIBLE);

                    break;

                case BUTTON_SAVING:

                    themeButton.setClickable(false);
                    themeButton.setEnabled(false);

                    changeIconButton.setClickable(false);
                    changeIconButton.setEnabled(false);

                    locationText.setClickable(false);
                    locationText.setEnabled(false);

                    shareButton.setEnabled(false);
                    shareButton.setClickable(false);
                    shareButton.setText(R.string.m_SAVE_CHANGES);

                    progressBar.setVisibility(View.GONE);

                    break;

                case BUTTON_REMOTE:

                    // The remote case hides theme, social share and HQ; no case in this method
                    // makes them visible again.
                    themeButton.setVisibility(View.GONE);
                    socialShareButton.setVisibility(View.GONE);

                    changeIconButton.setClickable(true);
                    changeIconButton.setEnabled(true);

                    locationText.setClickable(true);
                    locationText.setEnabled(true);

                    shareButton.setEnabled(true);
                    shareButton.setClickable(true);
                    shareButton.setText(R.string.m_UPDATE);

                    hqCheckBox.setVisibility(View.GONE);

                    progressBar.setVisibility(View.GONE);

                    return;

                default:

                    return;
            }

            progressBar.setProgress(1);
        }

        /**
         * Creates the permission manager before any view uses it, hides the keyboard, and starts
         * location tracking if fine location is already granted.
         */
        @Override
        public void onCreate(final Bundle state) {

            super.onCreate(state);

            permissions = new PermissionManager(this);
            AppUtils.hideKeyboard(getActivity(), 0);

            // Tracking started here, or after a later grant, is stopped in onPause.
            if (permissions.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {

                LansatorLocationBackgroundService.startTracking(getContext());
            }
        }

        @Override
        public void onPause() {

            super.onPause();

            LansatorLocationBackgroundService.stopTracking(getContext());
        }

        @Override
        public void onResume() {

            super.onResume();

            updateActionBar();
        }

        @Override
        public void onDestroy() {

            super.onDestroy();

            // Closes the permission manager and dismisses the share chooser so that the popup does
            // not outlive the fragment.
            PermissionManager.closeQuietly(permissions);

            ViewUtils.dismissPopup(sharePopup);

        }

        /**
         * The parameter named permissions hides the field, hence this.permissions. A grant here
         * starts tracking, which onPause later stops.
         */
        @Override
        public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {

            this.permissions.onRequestPermissionsResult(requestCode, permissions, grantResults);

            if (this.permissions.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {

                LansatorLocationBackgroundService.startTracking(getContext());
            }
        }

        @Override
        public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

            // Only a successful return from the place picker is handled, matched by
            // PLACE_PICKER_REQUEST_CODE. The label falls back to not-available when no address
            // results.
            if (requestCode == PLACE_PICKER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {

                final LocationInfo address = AppUtils.toLocationInfo(PlacePicker.getPlace(getContext(), data));
                getLansator().setLocation(address, true);

                final String loc = TextUtils.isEmpty(getLansator().getAddress()) ?
                        getString(R.string.m_NOT_AVAILABLE) :
                        getLansator().getAddress();
                locationText.setText(loc);
            }

        }

        public final void pickLocation() {

            // The lansator's own coordinates are used only when pending and both are non-zero;
            // otherwise the last background location is used, and without one a snackbar is shown.
            if (getLansator().hasLocation() && getLansator().getLatitude() != 0.d && getLansator().getLongitude() != 0.d) {

                // Passes this as the VenueListener, so the chosen venue arrives in
                // onVenueSelected.
                presenter.searchVenues(getLansator().getLatitude(), getLansator().getLongitude(), this);
            } else {

                final LocationInfo loc = LansatorLocationBackgroundService.lastLocation;

                if (loc != null) {

                    presenter.searchVenues(loc.latitude, loc.longitude, this);
                } else {

                    final Snackbar snackbar =
                            Snackbar.make(mainContent, R.string.m_LANSATOR_LOCATION_UNKNOWN, Snackbar.LENGTH_LONG);

                    snackbar.show();
                    ViewUtils.styleSnackbar(snackbar);
                }
            }
        }

        @Override
        public void onPlaceSelected(final VenueSearchFragment fragment) {

            // Closes the presenter after a place is selected in the search screen; the location
            // itself is not read here.
            presenter.close();
        }

        @Override
        public void onVenueSelected(final CompactVenue venue) {

            // The picked venue becomes the location. The label shows the resulting address, or
            // not-available when there is none.
            LocationInfo address = AppUtils.toLocationInfo(venue);
            getLansator().setLocation(address, true);

            final String loc = TextUtils.isEmpty(getLansator().getAddress()) ?
                    getString(R.string.m_NOT_AVAILABLE) :
                    getLansator().getAddress();
            locationText.setText(loc);
        }

        // inner callback
        public RequestListener editorCallback = new RequestListener() {

            // Builds a new edit task on each ready event, but only in non-remote states and while
            // the activity is alive. It edits the key file and renders into localLansatorView.
            @Override
            public boolean onResourceReady(final Object resource) {

                if (getState() != STATE_REMOTE && AppUtils.isActivityAlive(ViewUtils.getActivity(getContext()))) {

                    EnhanceShareFragment.this.editor = LansatorEditTask.forFile(
                            getContext(),
                            new File(getLansator().getKey()),
                            editCallback,
                            localLansatorView
                    );
                }

                return false;
            }

            @Override
            public boolean onLoadFailed(final LansatorException e, final Object model) {

                return false;
            }

            @Override
            public void onProgress(final int percentage) {

                // Progress above 2 percent fades out the placeholder through the main handler; for
                // example, 1 and 2 keep it and 3 fades it. Each later report posts another fade.
                if (getState() != STATE_REMOTE) {

                    if (percentage > 2 && localLansatorView.getVisibility() != View.GONE) {

                        AppController.instance.getMainHandler().post(new Runnable() {

                            @Override
                            public void run() {

                                localLansatorView.fadeOutPlaceHolder();
                            }
                        });
                    }
                }
            }
        };

        /**
         * Handed to LansatorEditTask.forFile as the edit task's callback.
         */
        public EditFragmentCallback editCallback = new EditFragmentCallback(this);

        // inner layer to handle list item selection
        public abstract class ItemListener<T extends Parameter> implements
                FilterPanel.FilterListener<T> {

            /**
             * Empty defaults, so the two listeners below only implement onSelected.
             */
            public void onViewShown(View view) { }
            public void onViewHidden(View view) { } }

        // listener for the filter item selections
        public ItemListener<FilterParameter> filterListener = new ItemListener<FilterParameter>() {

            @Override
            public void onSelected(final FilterParameter filter) {

                // A null selection removes the filter. This and adjustListener ignore selections
                // until the edit task has been created.
                if (editor == null) {

                    return;
                }

                if (filter == null) {

                    editor.filters.refresh();
                } else {

                    editor.filters.addFilter(filter);
                }
            }
        };

        // listener for the enhancement adjustments
        public ItemListener<ParameterBase> adjustListener = new ItemListener<ParameterBase>() {

            @Override
            public void onSelected(final ParameterBase filter) {

                if (editor == null) {

                    return;
                }

                // Each adjustment goes into the same filters object that receives the filter
                // choices.
                editor.filters.addFilter(filter);
            }
        };

        // listen to the top save and cancel button
        public View.OnClickListener cancelClickListener = new View.OnClickListener() {

            @Override
            public void onClick(final View v) {

                // Discards pending edits if an editor exists, then returns to the viewing layout.
                if (editor != null) {

                    editor.cancelEdits();
                }

                setState(STATE_LOCAL);
            }
        };

        public View.OnClickListener saveClickListener = new View.OnClickListener() {

            @Override
            public void onClick(final View v) {

                // Renders only when an editor exists. Output goes to the cache dir under the key's
                // file name plus "_f"; for example, key /data/files/abc gives abc_f there. The
                // state returns to local either way.
                if (editor != null) {

                    setButtonState(BUTTON_SAVING);

                    outputFile = new File(MediaUtils.getCacheDirPath(), new File(getLansator().getKey() + "_f").getName());

                    editor.processEdits(outputFile);
                }

                setState(STATE_LOCAL);
            }
        };

        /**
         * Uploads the edited output or the original key file with the description as label. A
         * BaseException restores the local button state.
         */
        public final void shareLansator() {

            try {

                // The buttons switch to uploading before any work, so the share button stays
                // disabled during the upload.
                setButtonState(BUTTON_UPLOADING);
                String description = null;

                if (descriptionText != null && descriptionText.getText() != null) {

                    description = descriptionText.getText().toString();
                }

                // A non-null outputFile means saved edits exist, so that file is uploaded and
                // flagged as modified in the record.
                final boolean hasModifications = outputFile != null;
                final File file = hasModifications ? outputFile : new File(getLansator().getKey());

                final ShareListener listener = new ShareListener(new FileRecord(
                        getLansator().getName(),
                        description,
                        file,
                        hasModifications,
                        selectedTarget));

                final LansatorShare share = new LansatorShareImpl()
                        .setListener(listener)
                        .setLabel(description)
                        .setUri(Uri.fromFile(file));

                // Share flags follow the settings: HQ makes it unlisted, a non-public lansator is
                // private, and a tag is sent as the address and stored as the request checksum.
                app.auth2.AppConfig.getInstance().load();

                if (hqCheckBox.isChecked()) {

                    share.makeUnlisted();
                }

                if (!getLansator().isPublic()) {

                    share.makePrivate();
                }

                listener.request.shared = getLansator().isPublic();

                if (getLansator().getAddress() != null) {

                    share.withAddress(getLansator().getAddress());
                    listener.request.checksum = getLansator().getAddress();
                }

                share.upload();
                // The presenter's progress is reset to 0 once upload has been called.
                presenter.setProgress(0);
            } catch (final BaseException e) {

                AppLog.logError(TAG, "Share failed" + e.getMessage());
                setButtonState(BUTTON_LOCAL);
            }
        }

        /**
         * Returns true when the call was handled by collapsing the preview or by leaving edit mode
         * with edits cancelled, checked in that order; otherwise false.
         */
        @Override
        public boolean isEnabled() {

            if (expanded) {

                setExpanded(false);
                return true;
            } else if (getState() == STATE_EDIT) {

                if (editor != null) {

                    editor.cancelEdits();
                }

                setState(STATE_LOCAL);
                return true;
            }

            return false;
        }

        /**
         * Toggles the card between full screen and its collapsed height. When the activity is not
         * alive it does nothing, not even the flag update.
         */
        public final void setExpanded(final boolean expanded) {

            if (!AppUtils.isActivityAlive(getActivity())) {

                return;
            }

            final RelativeLayout.LayoutParams l =
                    (RelativeLayout.LayoutParams) lansatorCardView.getLayoutParams();

            if (!expanded) {

                mainContent.setPadding(0, 0, 0, ViewUtils.getNavigationBarHeight(getContext()));
                l.height = availableHeight;
                l.bottomMargin = ViewUtils.dpToPx(72.0f);

                // Reapplies the current state's visibilities and margin on the same params object.
                // In the edit state this resets the margin to 0, overriding the 72dp just set.
                setState(getState());
                updateActionBar();
            } else {

                mainContent.setPadding(0, 0, 0, 0);
                l.height = ViewGroup.LayoutParams.MATCH_PARENT;
                l.bottomMargin = 0;

                bottomSettings.setVisibility(View.GONE);
                descriptionText.setVisibility(View.GONE);
                settingsBar.setVisibility(View.GONE);

                bottomButtons.setVisibility(View.GONE);

                // Expanded mode hides the action bar icon but keeps the bar visible.
                callback.onOptionsChanged(new RowOptions()
                                .showIcon(false)
                                .visible(true)
                );
            }

            // The params are applied after both branches, so the margin edits setState made on the
            // same object are included.
            lansatorCardView.setLayoutParams(l);
            this.expanded = expanded;
        }
}
