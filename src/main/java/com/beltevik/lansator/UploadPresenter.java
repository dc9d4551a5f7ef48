/*
 * Drives the upload screen of a full-screen activity: it binds the screen's views, animates the
 * card into the upload layout, starts a background upload task, and lets the user set description,
 * privacy, location and a share target. The host calls onAttach, then onBindView, then forwards
 * lifecycle, activity-result and permission callbacks until onDestroy drops the parent and view.
 * Location comes from a place picker, a nearby-venues fragment or the first venue found near the
 * current fix. Each of these paths stores a LocationInfo, writes it into the placemark through
 * setLansatorPlacemark and pushes the address to the running task through refreshLocationName. The
 * share button's listener is installed at bind, on resume after slicing and when encoding ends;
 * pressing it sends the edited details to the data service and returns to the filter screen.
 */
package com.beltevik.lansator;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.CallbackManager;
import com.beltevik.lansator.AppController;
import com.beltevik.lansator.MJPEGUtils.MPEGUploadEncoder;
import com.beltevik.lansator.data.LocationInfo;
import com.beltevik.lansator.events.ShareToIntentEvent;
import com.beltevik.lansator.helpers.ImageHelper;
import com.beltevik.lansator.helpers.UIHelper;
import com.beltevik.lansator.item.ShareServiceItem;
import com.beltevik.lansator.location.LansatorLocationBackgroundService;
import com.beltevik.lansator.location.LansatorLocationService;
import com.beltevik.lansator.location.GetClosestVenuesTask;
import com.beltevik.lansator.location.NearbyLocationsFragment;
import com.beltevik.lansator.util.ComponentUtils;
import com.beltevik.lansator.util.LocationUtils;
import com.beltevik.lansator.util.StringUtils;
import com.beltevik.lansator.views.SimplePopupWindow;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.location.places.ui.PlacePicker.IntentBuilder;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.listeners.ClickEventHook;

import fi.foyt.foursquare.api.entities.CompactVenue;

import beltevik.vislib.LansatorPlacemark;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

/**
 * Screen state lives in package-private fields that listeners and the host activity read and
 * change. parent must be set by onAttach before any method that touches parent or view runs.
 */
public class UploadPresenter {

    /**
     * Besides tagging logs, TAG is the lock object in startUploadingTask; as a static final field
     * it is one object shared by every instance.
     */
    static final String TAG = UploadPresenter.class.getSimpleName();

    /**
     * Request code passed to startActivityForResult by both location pickers and matched again in
     * onActivityResult.
     */
    private static final int PLACE_PICKER_REQUEST = 46572;

    private static final String LOCATION_PERMISSION_GRANTED = "granted";
    private static final String LOCATION_PERMISSION_NOT_CHECKED = "not_checked";
    /**
     * Compile-time false, so debug logs wrapped in if (WOOF) never run.
     */
    private static final boolean WOOF = false;

    private final boolean VERBOSE = false;

    /**
     * Static, so one wake lock is shared by all instances; onBindView releases any held lock
     * before acquiring a new one, so rebinding does not stack locks.
     */
    static PowerManager.WakeLock mWakeLock;
    /**
     * Readable address of the chosen location, or null when none. Set by setLansatorPlacemark or
     * restored from the descriptor when the upload already ran, then shown in locationName and
     * sent to the task and the data service.
     */
    String address;
    /**
     * Last location chosen by any path; setLansatorPlacemark reads it, and null there means no
     * location.
     */
    LocationInfo location;
    private ImageView backBtn;
    UploadLansatorTask mUploadTask;
    private CallbackManager callbackManager;
    SimplePopupWindow<ShareServiceItem> socialShareDialog;
    /**
     * Set when a nearby pick was asked for before it could open; checkLocationPermissions consumes
     * it by opening the picker and clearing it.
     */
    boolean selectLocationRequested = false;
    TextView lansatorVisibility;
    ImageView socialShareIco;
    /**
     * Public by default unless the host's descriptor says private; read when the task starts and
     * by updateInfo.
     */
    boolean isPublic = true;
    int mainSlice = 0;
    String description = "";
    int noOfSlices;

    private long totalBytesToBeUploaded = 0;
    /**
     * Null until startEncoder runs, which is why every close and isRunning call checks it first.
     */
    MPEGUploadEncoder uploadEncoder = null;
    /**
     * Set when encoding finishes; onResume uses it to reinstall the share listener.
     */
    boolean hasFinishedSlicing = false;
    /**
     * Thumbnail rotation in degrees passed to the upload settings: the image orientation, plus 180
     * when gravity is mostly along Y.
     */
    private int mRotation = 0;
    private TextView shareBtn;
    String onlineLansatorPath;
    Magic magic;
    private String lansatorId;
    /**
     * Id used for sharing; filled by the upload listener, and share taps are ignored while it is
     * null.
     */
    String assignedLansatorId;
    TextView locationName;
    private View socialShare;
    EditText descriptionView;
    /**
     * True while an external location picker is open, so onPause leaves the encoder running.
     */
    boolean inLocationActivity = false;

    /**
     * Placemark being edited, taken from the lansator at bind time and cleared by cleanup and
     * goBack; location choices write into it.
     */
    LansatorPlacemark uploadPlacemark;
    private boolean uploadPlacemarkChanged = false;
    LansatorClass lansator;

    View view;
    private boolean isGoingBack = false;
    private View changeIcon;
    FullScreenActivity parent;

    /**
     * Builds share targets by querying activities that accept a text/plain ACTION_SEND. Items
     * whose package name contains any of four fixed substrings are inserted at index 0, so they
     * come before the rest but in reverse resolve order: resolved A (matching), B, C (matching)
     * yields C, A, B. A failure while building one item is printed and only that item is skipped.
     * An empty query result yields an empty list.
     */
    protected static List<ShareServiceItem> initShareServices(Context context) {
        List<ShareServiceItem> shareable = new ArrayList<>();
        // for share dialog
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(share, 0);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo info : resInfo) {
                try {
                    share.setPackage(info.activityInfo.packageName);
                    ShareServiceItem item = new ShareServiceItem(info.activityInfo.name,
                                                                 info.activityInfo.packageName,
                                                                 info.loadLabel(context.getPackageManager()).toString(),
                                                                 info.loadIcon(context.getPackageManager()));

                    // collect the known ones. basically add them in front of the others so they appear first.
                    if (info.activityInfo.packageName.contains("facebook") ||
                            info.activityInfo.packageName.contains("whatsapp") ||
                            info.activityInfo.packageName.contains("google") ||
                            info.activityInfo.packageName.contains("twitter"))
                        shareable.add(0, item);
                    else
                        shareable.add(item);
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return shareable;
    }

    /**
     * One-shot lookup: it takes whatever fix the service holds right now and then stops its
     * updates, so a fix that arrives later is not used.
     */
    private void getPositionSearchClosestVenue(LansatorLocationService gps) {
        getPositionSearchClosestVenue(gps.getCurrentLocation());
        gps.stopLocationUpdates();
    }

    /**
     * Formats the fix as "lat,lon", for example 48.1 and 11.5 become "48.1,11.5", and runs the
     * venue search with it. A null loc does nothing. An empty or null result list leaves location,
     * placemark and address unchanged.
     */
    private void getPositionSearchClosestVenue(LocationInfo loc) {
        if (loc != null) {
            String lat = String.valueOf(loc.getLatitude());
            String lon = String.valueOf(loc.getLongitude());
            String pos = lat + "," + lon;
            GetClosestVenuesTask foursquare = new GetClosestVenuesTask(pos);
            foursquare.setCompactVenuesListener(new GetClosestVenuesTask.CompactVenuesListener() {

                @Override
                public void onFinished(List<CompactVenue> items, String pos) {
                    if (items != null && items.size() > 0) {
                        // Only the first item of the result becomes the chosen location;
                        // setLansatorPlacemark then derives address from it.
                        location = LocationUtils.toLocationInfo(items.get(0));
                        try {
                            setLansatorPlacemark(uploadPlacemark);
                            uploadPlacemarkChanged = true;
                        } catch (Exception e) {
                            if (WOOF)
                                DLog.e(TAG, "Failed to write placemark to lansator " + e.toString());
                        }

                        // refreshLocationName posts its label change to the UI thread itself, so
                        // it can be called here without knowing which thread delivers the result.
                        refreshLocationName();
                    }
                }
            });
            foursquare.execute();
        }
    }

    /**
     * The change icon and the location name both open the same options dialog; locationName must
     * already be found, as onBindView does before calling this.
     */
    private void handleLocationUI(View view) {
        refreshLocationName();

        changeIcon = view.findViewById(R.id.upload_location_change);

        changeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLocationOptions();
            }
        });

        locationName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLocationOptions();
            }
        });
    }

    /**
     * Sends the current address and the lansator's placemark coordinates to the running task, then
     * updates the label on the UI thread. Because the label update is posted, callers on
     * background threads, such as the thread onBindView starts, can use it. It needs lansator set
     * and its placemark non-null.
     */
    final void refreshLocationName() {
        updateAddressInTask(address, lansator.getPlacemark().getLatitude(), lansator.getPlacemark().getLongitude());

        parent.runOnUiThread(new Runnable() {
            @Override
            public void run() {  // called when location details are fetched
                if (locationName != null)
                    locationName.setText(address);
            }
        });
    }

    /**
     * Does nothing before the upload task exists; once it does, every later location change
     * reaches it here.
     */
    private void updateAddressInTask(String address, float latitude, float longitude) {
        if (mUploadTask != null) {
            mUploadTask.setAddress(address, latitude, longitude);
        }
    }

    /**
     * Reloads lansator from the parent as a side effect, so later reads of the field see the
     * parent's current object. Returns true when the placemark does not carry the no-location
     * marker.
     */
    final boolean lansatorHasLocations() {
        boolean result = false;
        lansator = parent.getLansator();
        Log.e("lansatorLocations", "Lansator lat: " + lansator.getPlacemark().getLatitude() + " lon: " + lansator
                .getPlacemark()
                .getLongitude());

        // A longitude within 1e-6 of -9999.9F is the marker setLansatorPlacemark writes when the user
        // chooses no location, so such a placemark counts as having none. A float tolerance is
        // used instead of ==.
        boolean nullIsland = Math.abs(lansator.getPlacemark().getLongitude() - -9999.9F) < 1e-06;

        if (lansator.getPlacemark() != null && !nullIsland)
            result = true;

        return result;
    }

    /**
     * Shows a bottom-anchored, full-width dialog with three choices, each dismissing the dialog
     * after it acts. When LocationUtils reports no location, the pick and nearby choices differ:
     * pick opens the manual picker activity at once if permission is held, while nearby starts the
     * background service and flags the request so checkLocationPermissions opens the picker later.
     * Without permission both only ask for it.
     */
    final void showLocationOptions() {
        final Dialog dialog = new Dialog(view.getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_location_choice);
        dialog.setCancelable(true);

        View view1 = dialog.findViewById(R.id.location_choice_no_location);
        View view2 = dialog.findViewById(R.id.location_choice_pick_location);
        View view3 = dialog.findViewById(R.id.location_choice_nearby);

        view1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (WOOF)
                    DLog.e("plausible", "selected none " + uploadPlacemark + " lon " + uploadPlacemark.getLongitude());

                // No location selected
                if (uploadPlacemark == null || uploadPlacemark.getLongitude() != 0) {
                    // Reached for a null placemark or one with nonzero longitude;
                    // setLansatorPlacemark then writes the -9999.9F marker and clears address, or
                    // writes nothing when the placemark is null. A placemark whose longitude is
                    // exactly 0 goes down the acquisition path below instead.
                    location = null;

                    try {
                        setLansatorPlacemark(uploadPlacemark);
                        uploadPlacemarkChanged = true;
                    } catch (Exception e) {
                        if (WOOF)
                            DLog.e(TAG, "Failed to write placemark to lansator " + e.toString());
                    }

                    refreshLocationName();
                } else {
                    if (LocationUtils.isLocationAvailable())
                        getPositionAndGoToLocations();
                    else {
                        if (LansatorLocationBackgroundService.hasLocationPermission()) {
                            LansatorLocationBackgroundService.start(view.getContext());
                            // The flag makes the next checkLocationPermissions call open the
                            // picker.
                            selectLocationRequested = true;
                            setLansatorPlacemark(lansator.getPlacemark());
                        } else {
                            requestLocationPermission();
                        }
                    }
                }
                dialog.dismiss();
            }
        });

        view2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LocationUtils.isLocationAvailable())
                    getPositionAndGoToLocations();
                else {
                    if (LansatorLocationBackgroundService.hasLocationPermission()) {
                        inLocationActivity = true;
                        // The manual picker's result comes back under the same request code, so
                        // onActivityResult handles both pickers alike.
                        parent.startActivityForResult(new Intent(view.getContext(), FuseyManualLocationPickerActivity.class), PLACE_PICKER_REQUEST);
                    } else
                        requestLocationPermission();
                }
                dialog.dismiss();
            }
        });
        view3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (LocationUtils.isLocationAvailable())
                    getPositionAndGoToLocations();
                else {
                    if (LansatorLocationBackgroundService.hasLocationPermission()) {
                        selectLocationRequested = true;
                        LansatorLocationBackgroundService.start(view.getContext());
                    } else
                        requestLocationPermission();
                }
                dialog.dismiss();
            }
        });

        // Background and layout are applied after show(); copyFrom keeps the window's other
        // attributes, so only gravity, width and height change.
        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.quadradius_white);

        WindowManager.LayoutParams param = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        param.copyFrom(window.getAttributes());
        param.width = WindowManager.LayoutParams.MATCH_PARENT;
        param.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(param);
    }

    /**
     * Uses the background service's last fix to build picker bounds of 500 around it, in whatever
     * units LocationUtils.toBounds takes, and opens the Play services place picker. If Play
     * services throws, it falls back to the in-app nearby-locations fragment, passing latitude and
     * longitude as strings such as "48.1" and "11.5". With no fix it only shows a toast.
     */
    private void getPositionAndGoToLocations() {
        LocationInfo loc = LansatorLocationBackgroundService.getLastLocation();
        if (loc != null) {
            LatLng loc2 = new LatLng(loc.getLatitude(), loc.getLongitude());
            LatLngBounds bound = LocationUtils.toBounds(loc2, 500);

            IntentBuilder intentBuilder = new IntentBuilder();
            intentBuilder.a(bound);

            try {
                parent.startActivityForResult(intentBuilder.a(parent), PLACE_PICKER_REQUEST);
                // Set only after the launch returns, so a launch that throws leaves the flag false
                // and onPause still closes the encoder.
                inLocationActivity = true;
            } catch (GooglePlayServicesRepairableException |
                    GooglePlayServicesNotAvailableException e) {
                DLog.e(TAG, e.getMessage());
                e.printStackTrace();

                Bundle bundle = new Bundle();
                bundle.putString("latitude", String.valueOf(loc.getLatitude()));
                bundle.putString("longitude", String.valueOf(loc.getLongitude()));

                Fragment fragment = new NearbyLocationsFragment();
                fragment.setArguments(bundle);
                ComponentUtils.transactionToFragment(fragment, parent, "locations");
            }
        } else {
            Toast.makeText(AppController.getInstance().getApplicationContext(), parent.getString
                    (R.string.location_not_available_state), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts a new upload task only when none exists or the current one reports it is exiting;
     * otherwise returns false. The class-wide lock keeps two callers from both creating a task.
     * The task gets privacy, rotation, description, address, coordinates and byte total as they
     * are at this moment; later address and coordinate changes reach it through
     * updateAddressInTask, and the byte total through calculateTotalBytesToBeUploaded.
     */
    final boolean startUploadingTask() {
        boolean result = false;
        synchronized (TAG) {
            if (mUploadTask == null || mUploadTask.isExiting()) {

                UploadItemSettings itemSettings = new UploadItemSettings();

                itemSettings.setPublic(isPublic);
                itemSettings.setThumbRotate(mRotation);

                UploadLansatorTask.PutLansatorListener putLansatorListener = new UploadLansatorTask.PutLansatorListener() {
                    @Override
                    public void onUploadFinished(String assignedLansatorId) {
                        try {
                            DLog.e("plausible", "Upload finish, assign id " + assignedLansatorId);
                            // A null id is sent to error reporting before the fallback below
                            // replaces it.
                            if (assignedLansatorId == null) {
                                CountlyErrors.uploadError(" Null lansator id at the end of upload ", lansatorId);
                            }
                            // if we failed to create the lansator...
                            if (WOOF)
                                DLog.e("plausible", "setting up assignedLansatorId to" + assignedLansatorId);
                            // The listener falls back to the local lansatorId when the server returns
                            // none, so the share dialog still has an id to send.
                            if (assignedLansatorId == null)
                                assignedLansatorId = lansatorId;
                            UploadPresenter.this.assignedLansatorId = assignedLansatorId;
                        } catch (Exception e) {
                            CountlyErrors.uploadError(" Weird exception at end of upload ", lansatorId);
                        }
                    }
                };

                // Needs lansator and its placemark, which is why onBindView sets them before
                // calling this.
                final float latitude = lansator.getPlacemark().getLatitude();
                final float longitude = lansator.getPlacemark().getLongitude();
                mUploadTask = new UploadLansatorTask(itemSettings, lansatorId, noOfSlices, totalBytesToBeUploaded, description, false, address, latitude, longitude);
                mUploadTask.setPutLansatorListener(putLansatorListener);

                try {
                    // Runs on the shared thread pool rather than the serial default executor, so
                    // it does not queue behind other AsyncTasks.
                    mUploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (RejectedExecutionException ex) {
                } finally {
                    result = true;
                }
            }
        }
        return result;
    }

    private void displayUserInfo() {
        ImageView avatarView = (ImageView) view.findViewById(R.id.upload_user_thumb);
        Me me = AppController.getMe();
        if (!me.getThumbUrl().isEmpty())
            ImageHelper.loadCircleImage(view.getContext(), me.getThumbUrl(), avatarView);
        TextView userNameTextView = (TextView) view.findViewById(R.id.upload_user_info);
        String forUsername = "@" + me.getUsername();
        userNameTextView.setText(forUsername);
    }

    // share tap
    private void setupSocialDialogAndAction() {
        // Built only once; later calls do nothing, so the share button listener is also installed
        // only on the first call. The popup is full-width and 270 dp tall, converted to pixels.
        if (socialShareDialog == null) {
            List<ShareServiceItem> shareItems = initShareServices(parent);
            socialShareDialog = new SimplePopupWindow<>(view.getContext(), ViewGroup.LayoutParams.MATCH_PARENT, UIHelper.convertDpToPixel(270));
            socialShareDialog.withTitle(view.getContext().getString(R.string.upload_share_pick_label));
            socialShareDialog.getRecyclerView().a(new GridLayoutManager(view.getContext(), 4));
            socialShareDialog.getItemAdapter().set_3(shareItems);
            socialShareDialog.getFastAdapter().b(false);
            socialShareDialog.getFastAdapter().d(true);
            socialShareDialog.getFastAdapter().a(new ClickEventHook<ShareServiceItem>() {
                @Override
                public void onClick(View v, int position, FastAdapter<ShareServiceItem> fastAdapter, ShareServiceItem item) {
                    // The tap is dropped until the upload listener has set assignedLansatorId.
                    socialShareDialog.dismiss();
                    if (assignedLansatorId != null)
                        shareTo(parent, new ShareToIntentEvent(assignedLansatorId, item, description));
                }
            });
            socialShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    socialShareDialog.show((View) socialShare.getParent(), 0, 0);
                }
            });
        }
    }

    /**
     * Visibility starts from the descriptor's isPrivate when a descriptor exists, otherwise from
     * the public default. The tag mirrors isPublic so the click handler can preselect the dialog's
     * current choice.
     */
    private void setupVisibilityDialogAndAction() {
        lansatorVisibility = (TextView) view.findViewById(R.id.upload_privacy);

        // tag 0 is public, 1 is private
        if (lansatorVisibility.getTag() == null)
            lansatorVisibility.setTag(0);
        if (parent.lansatorDescriptor != null) {
            isPublic = !parent.lansatorDescriptor.isPrivate;
            lansatorVisibility.setText(isPublic ? parent.getString(R.string.upload_privacy_public) : parent.getString(R.string.upload_privacy_private));
            lansatorVisibility.setTag(isPublic ? 0 : 1);
        }

        lansatorVisibility.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIHelper.showUploadScreenPrivacyDialog(view.getContext(), v.getTag().equals(0) ?
                        UIHelper.UPLOAD_DIALOG_PRIVACY__PUBLIC : UIHelper.UPLOAD_DIALOG_PRIVACY__PRIVATE, new UIHelper.PrivacyChoiceListener() {
                    @Override
                    public void onPrivacyChoice(int choice) {
                        // Any choice other than the public constant counts as private.
                        isPublic = choice == UIHelper.UPLOAD_DIALOG_PRIVACY__PUBLIC ? true : false;
                        lansatorVisibility.setText(isPublic ? view.getContext().getString(R.string.general_public) : view.getContext
                                ().getString(R.string.general_private));
                        lansatorVisibility.setTag(isPublic ? 0 : 1);
                    }
                });
            }
        });
    }

    /**
     * Sends a text/plain share straight to the chosen service's package, with a link built from
     * the lansator id, a fixed subject and, only when the description is non-empty, a title. A
     * null event or null service does nothing. Targets whose package contains "facebook" are
     * recorded as a Facebook share and use a different request code from all others.
     */
    public static void shareTo(Activity activity, ShareToIntentEvent shareLansatorIntent) {

        if (shareLansatorIntent != null) {
            if (shareLansatorIntent.getShareService() != null) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.setPackage(shareLansatorIntent.getShareService().packageName);
                share.putExtra(Intent.EXTRA_TEXT, "http://share.example/v/" + shareLansatorIntent.getLansatorId());
                share.putExtra(Intent.EXTRA_SUBJECT, activity.getResources().getString(R
                        .string.upload_share_subject));

                if (shareLansatorIntent.getDescription() != null && !shareLansatorIntent.getDescription().isEmpty()) {
                    share.putExtra(Intent.EXTRA_TITLE, shareLansatorIntent.getDescription());
                }

                if (shareLansatorIntent.getShareService().packageName.contains("facebook")) {
                    CountlyEvents.registerFacebookShare();
                    activity.startActivityForResult(Intent.createChooser(share, activity.getResources().getString(R
                            .string.upload_share_pick_label)), 22938);
                } else
                    activity.startActivityForResult(Intent.createChooser(share, activity.getResources().getString(R
                            .string.upload_share_pick_label)), 22937);

            }
        }
    }

    public void onStart() {
        if (WOOF)
            DLog.e(TAG, "onStart");
    }

    /**
     * Reinstalls the share listener on return, but only once encoding has finished.
     */
    public void onResume() {
        if (WOOF)
            DLog.e(TAG, "onResume");
        if (hasFinishedSlicing)
            enableShareBtn();
    }

    /**
     * Installs the share action and recomputes the upload byte total. Each call replaces the
     * previous listener, so repeated calls from bind, resume and encode-finish leave just one.
     */
    private void enableShareBtn() {

        shareBtn.setText(parent.getResources().getString(R.string.upload_share));
        calculateTotalBytesToBeUploaded();

        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DLog.e("SHAREEEEEEE", "button has been pressed");

                // Order matters: updateInfo sends the edit and closes the fullscreen, then the
                // placemark is rewritten, then the screen is left.
                updateInfo();
                setLansatorPlacemark(lansator.getPlacemark());
                goBackFromUploadScreen();
            }
        });
    }

    /**
     * Sends description, "1" or "0" for visibility, the address (empty when null) and both
     * coordinates, with an empty string for any coordinate equal to 0; latitude 0 and longitude
     * 11.5 send "" and "11.5". The response only feeds debug logging. It then copies the same
     * values into the local descriptor, marks comments changed and closes the fullscreen. Needs
     * parent.lansatorDescriptor non-null.
     */
    final void updateInfo() {
        AppController.getInstance().getDataService().editLansator(parent.lansatorDescriptor.lansatorId, descriptionView.getText().toString(), isPublic ? "1" : "0", address != null ? address : "", lansator.getPlacemark()
                                                                                                                                                                                   .getLatitude() != 0 ? String.valueOf(lansator.getPlacemark()
                                                                                                                                                                                                                             .getLatitude()) : "", lansator.getPlacemark()
                                                                                                                                                                                                                                                                       .getLongitude() != 0 ? String.valueOf(lansator.getPlacemark()
                                                                                                                                                                                                                                                                                                                  .getLongitude
                                                                                                                                                                                                                                                                                                                              ()) :
                        "", new Response.Listener<Lansator>() {
                    @Override
                    public void onResponse(Lansator response) {
                        if (WOOF)
                            DLog.w(TAG, "set lansator as public");
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (WOOF)
                            DLog.e(TAG, "An error has been encountered " + error.getMessage());
                    }
                });

        // The local descriptor takes the new values right away rather than from the response; a
        // null address is stored as "-".
        parent.lansatorDescriptor.isPrivate = !isPublic;
        parent.lansatorDescriptor.status = descriptionView.getText().toString();
        if (address != null)
            parent.lansatorDescriptor.setAddress(address);
        else
            parent.lansatorDescriptor.setAddress("-");
        AppController.getInstance().setCommentsChanged(true);
        parent.closeFullscreen();

    }

    /**
     * Forwards every result to the Facebook callback manager first, then handles only the place
     * picker request code. inLocationActivity is cleared whatever the result, while only RESULT_OK
     * converts the place, writes it into the placemark and refreshes the label.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

        switch (requestCode) {
            case PLACE_PICKER_REQUEST:
                inLocationActivity = false;
                if (resultCode == parent.RESULT_OK) {
                    Place place = PlacePicker.a(view.getContext(), data);
                    location = LocationUtils.toLocationInfo(place);
                    try {
                        setLansatorPlacemark(uploadPlacemark);
                        uploadPlacemarkChanged = true;
                    } catch (Exception e) {
                        if (WOOF)
                            DLog.e(TAG, "Failed to write placemark to lansator " + e.toString());
                    }
                    refreshLocationName();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Applies a venue the same way the picker path does: store it as location, write the
     * placemark, refresh the label.
     */
    public void onLocationSelected(CompactVenue v) {

        if (WOOF)
            DLog.e("plausible", "chose " + v.getName());
        location = LocationUtils.toLocationInfo(v);
        try {
            setLansatorPlacemark(uploadPlacemark);
            uploadPlacemarkChanged = true;
        } catch (Exception e) {
            if (WOOF)
                DLog.e(TAG, "Failed to write placemark to lansator " + e.toString());
        }
        refreshLocationName();
    }


    /**
     * Writes location into the given placemark. A null location puts the -9999.9F marker in both
     * coordinates and clears address; otherwise address comes from the location, its normalized
     * form becomes the preferred location and LocationUtils copies the location in. A null
     * placemark changes nothing, address included.
     */
    private void setLansatorPlacemark(LansatorPlacemark uploadPlacemark) {
        if (uploadPlacemark != null) {
            if (location == null) {
                uploadPlacemark.setLatitude(-9999.9F);
                uploadPlacemark.setLongitude(-9999.9F);
                address = null;
            } else {
                String position = uploadPlacemark.getLatitude() + "," + uploadPlacemark.getLongitude();
                if (WOOF)
                    DLog.e("tryna write lilpoint ", position);
                address = location.getAddress();
                uploadPlacemark.setPreferred_location(StringUtils.normalizeString(address));
                LocationUtils.applyLocation(uploadPlacemark, location);
            }
        }
    }

    /**
     * Marks the running task's button as pressed; mUploadTask must already exist.
     */
    final void actuallyStartUploading() {
        mUploadTask.buttonPressed = true;
        CountlyEvents.registerUploadDoneAction();
    }

    /**
     * Writes the current placemark into two stored copies, first the one under the upload
     * directory, then the one in the main directory. A failed read is only logged, and the update
     * still runs on the freshly created object.
     */
    private void writePlacemarkToMagic() {

        // Write first to uploaded file
        String path = IOHelper.getLansatorDirectory() + File.separator + "upload" + File.separator + lansatorId;
        LansatorClass lansatorToUpdate = new LansatorClass();
        boolean lansatorOK = lansatorToUpdate.readFromFilePath(path);
        if (!lansatorOK) {
            if (WOOF)
                DLog.e("tryna upd", "failed to open " + path + " for upload");
        }

        if (lansatorToUpdate != null) {
            LansatorClass modifiedLansator = updatePlacemarkForLansator(lansatorToUpdate, uploadPlacemark);

            if (modifiedLansator != null) {
                writeLansatorToUpload(modifiedLansator);
            }
        }

        // Write after that to original lansator
        path = IOHelper.getLansatorDirectory() + File.separator + lansatorId;
        LansatorClass lansatorToUpdateGV = new LansatorClass();
        boolean lansatorOKGV = lansatorToUpdateGV.readFromFilePath(path);
        if (!lansatorOKGV) {
        }

        if (lansatorToUpdateGV != null) {
            LansatorClass modifiedLansator = updatePlacemarkForLansator(lansatorToUpdateGV, uploadPlacemark);

            if (modifiedLansator != null) {
                writeLansatorToFile(modifiedLansator);
            }
        }

    }

    /**
     * Returns fc with the placemark applied only when both arguments are non-null; any null
     * argument yields null, so callers skip writing. When both are set, location must be non-null
     * because its address is read, and the address field is updated as a side effect.
     */
    private LansatorClass updatePlacemarkForLansator(LansatorClass fc, LansatorPlacemark uploadPlacemark) {
        LansatorClass result = fc;

        if (fc != null && uploadPlacemark == null) {
            result = null;
        } else if (fc == null && uploadPlacemark != null) {
            result = null;
        } else if (fc != null && uploadPlacemark != null) {
            String position = uploadPlacemark.getLatitude() + "," + uploadPlacemark.getLongitude();
            if (WOOF)
                DLog.e("tryna write lilpoint ", position);
            address = location.getAddress();
            uploadPlacemark.setPreferred_location(StringUtils.normalizeString(address));
            LocationUtils.applyLocation(uploadPlacemark, location);
            fc.setPlacemark(uploadPlacemark);
        }
        return result;
    }

    /**
     * Overwrites the main copy only when something already exists at that path; it never creates
     * it. Exceptions are caught and only logged in debug.
     */
    private void writeLansatorToFile(LansatorClass fc) {
        try {
            File localFile = new File(IOHelper.getLansatorDirectory() + File.separator + parent.getLansatorId());
            if (localFile.exists()) {
                fc.writeToFile(localFile.toString(), GlobalConstants.g_LANSATOR_MAGIC);
            }
        } catch (Exception ex) {
            if (WOOF)
                DLog.e(TAG, "Failed to write lansator file: " + ex.toString());
        }
    }

    private void writeLansatorToUpload(LansatorClass fc) {
        try {
            File localFile = new File(IOHelper.getLansatorDirectory() + File.separator + "upload" + File.separator + lansatorId);
            // When the path is missing, mkdir creates it as a directory only if its parent already
            // exists; when neither holds, nothing is written.
            if (localFile.exists() || localFile.mkdir()) {
                fc.writeToFile(localFile.toString(), GlobalConstants.g_LANSATOR_MAGIC);
            }
        } catch (Exception ex) {
            if (WOOF)
                DLog.e(TAG, "Failed to write lansator file: " + ex.toString());
        }
    }

    private boolean isInLocationActivity() {
        return inLocationActivity;
    }

    /**
     * Shows the processing label and starts encoding. When encoding finishes, the slices directory
     * is created, then on the UI thread the share button is enabled again and slice 0 is synced,
     * so mUploadTask must exist by then.
     */
    final void startEncoder() {
        shareBtn.setText(parent.getResources().getString(R.string.upload_processing));

        uploadEncoder = new MPEGUploadEncoder(parent, lansator, magic, lansatorId, new MPEGUploadEncoder.EncodeFinishedListener() {
            @Override
            public void onEncodeFinished() {

                hasFinishedSlicing = true;
                File temp = new File(IOHelper.getLansatorDirectory() + File.separator + lansatorId + File.separator + GlobalConstants.g_MPEGENCODER_SLICES);
                temp.mkdir();

                parent.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        enableShareBtn();
                        mUploadTask.syncSlice(0);

                        if (WOOF)
                            DLog.e(TAG, "Encoding finish");
                    }
                });
            }
        });
    }

    /**
     * False when no encoder has been made.
     */
    private boolean isUploadEncoderRunning() {
        return uploadEncoder != null ? uploadEncoder.isRunning() : false;
    }

    /**
     * Clearing the listener makes taps do nothing until enableShareBtn runs again.
     */
    final void disableShareBtn() {
        shareBtn.setText("UPLOADING");
        shareBtn.setOnClickListener(null);
    }

    /**
     * The total is the sum of the existing slices lansator_h264_slice0..noOfSlices-1, plus the magic
     * file and the tweening file if present. For example, slices of 1000 and 2000 bytes plus a
     * 300-byte magic file give 3300. A missing magic file adds 0, since File.length() returns 0.
     */
    final void calculateTotalBytesToBeUploaded() {
        //Calculate total bytes to be uploaded.
        totalBytesToBeUploaded = 0;

        File lansatorDir = new File(IOHelper.getLansatorDirectory() + File.separator + "upload" + File.separator + lansatorId);

        boolean hasSlices = false;
        for (int i = 0; i < noOfSlices; i++) {
            File slice = new File(lansatorDir + File.separator + "lansator_h264_slice" + i + ".mp4");

            if (slice.exists()) {
                hasSlices = true;
                totalBytesToBeUploaded += slice.length();
            }
        }

        File magic = new File(lansatorDir + File.separator + GlobalConstants.g_LANSATOR_MAGIC);
        totalBytesToBeUploaded += magic.length();

        File tweening = new File(lansatorDir + File.separator + GlobalConstants.g_TWEENING_DATA_FILE);
        if (tweening.exists())
            totalBytesToBeUploaded += tweening.length();


        // The task's total is replaced only when at least one slice exists, so a sum made of the
        // magic and tweening files alone leaves the task's value as it was.
        if (hasSlices && mUploadTask != null) {
            mUploadTask.totalBytesToBeUploaded = totalBytesToBeUploaded;
        }
    }

    /**
     * Clears placemark state and stops the background location service, skipping the stop when
     * parent is null.
     */
    final void cleanup() {
        uploadPlacemarkChanged = false;
        uploadPlacemark = null;

        // Make sure we stop it.
        if (parent != null) {
            LansatorLocationBackgroundService.stop(parent);
        }
    }

    /**
     * Leaves the upload screen: stops location, clears the placemark, kills upload and releases
     * the wake lock, hides the upload and filter views, then moves the card margins back to the
     * filter layout. With top 300 and marginTop 100, deltaY is 200, so at half of the 200 ms
     * animation topMargin is 200 and at the end 100.
     */
    final void goBack(final boolean animate) {
        if (!isGoingBack) {
            LansatorLocationBackgroundService.stop(view.getContext());
            uploadPlacemarkChanged = false;
            uploadPlacemark = null;
            backPressedTakeAction();

            view.setVisibility(View.GONE);
            parent.filterSelectionComponent.setVisibility(View.GONE);
            parent.filterHeader.setVisibility(View.GONE);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) parent.cardView.getLayoutParams();
            final int top = params.topMargin;
            final int bottom = params.bottomMargin;
            final int deltaY = top - parent.marginTop;
            final int deltaYB = bottom - parent.marginBottomFilters;

            if (animate) {
                Animation a = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {

                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) parent.cardView.getLayoutParams();
                        // The last frame sets the exact targets and requests layout; earlier
                        // frames only change the params, and the int cast may round them.
                        if (interpolatedTime == 1) {

                            params.bottomMargin = bottom - deltaYB;
                            params.topMargin = top - deltaY;
                            parent.cardView.requestLayout();

                        } else {
                            params.topMargin = (int) (top - deltaY * interpolatedTime);
                            params.bottomMargin = (int) (bottom - deltaYB * interpolatedTime);
                        }
                    }
                };
                a.setDuration(200);
                parent.cardView.clearAnimation();
                parent.cardView.startAnimation(a);
            } else {
                params.topMargin = top - deltaY;
                params.bottomMargin = bottom - deltaYB;
            }
        }
    }

    /**
     * Closes the encoder unless an external location picker is open, and stops the background
     * location service in every case.
     */
    public void onPause() {
        if (WOOF)
            DLog.e(TAG, "onPause");
        if (!isInLocationActivity() && uploadEncoder != null)
            uploadEncoder.close();
        if (parent != null) {
            LansatorLocationBackgroundService.stop(parent);
        }
    }

    /**
     * Closes the encoder whenever one exists, without checking inLocationActivity.
     */
    public void onStop() {
        if (WOOF)
            DLog.e(TAG, "onStop");
        if (uploadEncoder != null) {
            uploadEncoder.close();
        }
    }

    /**
     * Returns to the filter screen without animation, then stops the filter.
     */
    public void goBackFromUploadScreen() {
        goBack(false);
        parent.stopFilter();
    }

    /**
     * Stops upload and encoding, then releases the shared wake lock if it is held.
     */
    public void backPressedTakeAction() {
        if (WOOF)
            DLog.e(TAG, "back");

        killUpload();
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    public void killUpload() {
        if (mUploadTask != null)
            mUploadTask.stopUpload();
        if (uploadEncoder != null) {
            uploadEncoder.close();
        }
    }

    /**
     * The cast throws ClassCastException for any other activity type; parent must be set before
     * onBindView.
     */
    public void onAttach(Activity act) {
        parent = (FullScreenActivity) act;
    }

    // starting from the fullscreen (first or second)
    public View onBindView(final ViewGroup container, boolean estimator, boolean isUploading) {

        // implicit initialization
        AppController.getInstance().isLoggedElseDoLogin();
        // setup
        final View rootView = container;
        // The container itself serves as the screen, with no inflating, so it must hold every
        // upload view. view is set first because checkLocationPermissions and other helpers read
        // view.getContext().
        view = rootView;

        if (parent.filterSelectionComponent != null) {
            parent.filterSelectionComponent.setVisibility(View.GONE);
        }

        if (parent.filterHeader != null) {
            parent.filterHeader.setVisibility(View.GONE);
        }

        // With estimator true the card animates to the upload layout, otherwise it jumps there.
        // For screen height 1920, marginTopUpload 200 and marginBottomUpload 100, the target
        // height is 1620; from startTop 80, deltaY is 120.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) parent.cardView.getLayoutParams();

        if (estimator) {
            int startTop = params.topMargin;
            int startBottom = params.bottomMargin;
            int startHeight = params.height;
            int deltaY = parent.marginTopUpload - startTop;
            int height = parent.screenSize.y - parent.marginTopUpload - parent.marginBottomUpload;
            int deltaHeight = height - startHeight;
            int deltaYB = parent.marginBottomUpload - startBottom;

            Animation a = new UploadPresenter.CardAnimation(params, startTop, deltaY, startBottom, deltaYB, startHeight, deltaHeight);
            a.setDuration(200);
            parent.cardView.clearAnimation();
            parent.cardView.startAnimation(a);
        } else {
            params.topMargin = parent.marginTopUpload;
            params.bottomMargin = parent.marginBottomUpload;
            params.height = parent.screenSize.y - parent.marginTopUpload - parent.marginBottomUpload;
        }

        // A new callback manager on each bind; onActivityResult forwards results to it.
        callbackManager = CallbackManager.Factory.create();
        uploadPlacemarkChanged = false;

        // Either asks for location permission or starts the background service, before the
        // location branches at the end of this method.
        checkLocationPermissions();

        locationName = (TextView) rootView.findViewById(R.id.upload_location_name);
        socialShare = rootView.findViewById(R.id.upload_share_btn);
        socialShareIco = (ImageView) rootView.findViewById(R.id.upload_share_ico);
        descriptionView = (EditText) rootView.findViewById(R.id.upload_description);

        // Turning horizontal scrolling off lets the description wrap onto more lines.
        descriptionView.setHorizontallyScrolling(false);
        descriptionView.setImeActionLabel(parent.getString(R.string.editing_done), EditorInfo.IME_NULL);

        descriptionView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Keeps description current on each edit, so share events and later reads use
                    // the latest text.
                    description = s.toString();
                } catch (Exception e) {
                    if (WOOF)
                        e.printStackTrace();
                }
            }


            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        displayUserInfo();
        setupVisibilityDialogAndAction();
        setupSocialDialogAndAction();

        shareBtn = (TextView) rootView.findViewById(R.id.upload_action);
        // The share action is usable from bind, before encoding ends.
        enableShareBtn();

        backBtn = (ImageView) rootView.findViewById(R.id.upload_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The encoder check only logs; going back proceeds either way.
                if (isUploadEncoderRunning()) {
                    if (WOOF)
                        DLog.i("PLAUSIBLE", "isUploadEncoder true: we continue to move ");
                }
                goBackFromUploadScreen();

            }
        });

        ImageButton filterButton = (ImageButton) rootView.findViewById(R.id.upload_filter_button);
        filterButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Stops upload and releases the wake lock before returning to the filters.
                backPressedTakeAction();

                RelativeLayout.LayoutParams paramsMargin = (RelativeLayout.LayoutParams) parent.cardView.getLayoutParams();
                final int top = paramsMargin.topMargin;
                final int bottom = paramsMargin.bottomMargin;
                final int height = paramsMargin.height;

                // Deltas are measured toward the filter layout and passed negated, because
                // CardAnimation adds them. With top 200 and marginTop 100, deltaY is 100 and the
                // card ends at 100.
                int deltaY = top - parent.marginTop;
                int deltaYB = bottom - parent.marginBottomFilters;
                int deltaHeight = height - (parent.screenSize.y - (parent.marginBottomFilters + parent.marginTop));

                Animation a = new UploadPresenter.CardAnimation(paramsMargin, top, -deltaY, bottom, -deltaYB, height, -deltaHeight);
                a.setDuration(200);
                parent.cardView.clearAnimation();
                parent.cardView.startAnimation(a);

                if (parent.filterSelectionComponent != null) {
                    parent.filterSelectionComponent.setVisibility(View.VISIBLE);
                }

                if (parent.filterHeader != null) {
                    parent.filterHeader.setVisibility(View.VISIBLE);
                }

                parent.showFilterListAtStart(true);

                parent.hasBeenHidden = false;
            }
        });

        // lansatorId and lansator must be set before handleLocationUI and startUploadingTask, which both
        // read them.
        lansatorId = parent.getLansatorId();
        lansator = parent.getLansator();
        uploadPlacemark = lansator.getPlacemark();
        magic = new Magic();
        mRotation = lansator.getImageOrientation();

        if (WOOF)
            DLog.d(TAG, "Image Orientation " + mRotation);

        // When gravity is stronger along Y than X, the thumbnail gets another half turn:
        // orientation 90 with gravity (1, 9) gives 270. Values above 360 are left as they are.
        if (Math.abs(lansator.getGravityX()) < Math.abs(lansator.getGravityY())) {
            mRotation += 180;
            if (WOOF)
                DLog.d(TAG, "Gravity offset " + mRotation);
        }

        handleLocationUI(rootView);

        // When the upload already ran, no new task is created.
        if (!isUploading)
            startUploadingTask();

        PowerManager pm = (PowerManager) rootView.getContext().getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running during the upload. It is released in
        // backPressedTakeAction and in onDestroy.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        // Any lock from an earlier bind was released just above, so only this one is held.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "UploadFragmentWakeLock");
        mWakeLock.acquire();

        // Three cases: an upload that already ran shows the descriptor's values; an existing
        // placemark refreshes the label; otherwise a fix is sought to find a nearby venue.
        if (isUploading) {
            filterButton.setVisibility(View.GONE);
            // Filter return and sharing are hidden for an upload that already ran.
            socialShare.setVisibility(View.GONE);
            shareBtn.setText(parent.getString(R.string.upload_done_sharing));
            descriptionView.setText(parent.lansatorDescriptor.status);
            locationName.setText(parent.lansatorDescriptor.address);
            address = parent.lansatorDescriptor.address;
        } else if (uploadPlacemark != null && uploadPlacemark.getLongitude() != 0) {
            // Any nonzero longitude, the -9999.9F marker included, counts as an existing
            // placemark. refreshLocationName posts its label change itself, so it works from this
            // new thread.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (WOOF)
                        DLog.e("plausible", "given location: " + uploadPlacemark.getLatitude() + "," + uploadPlacemark.getLongitude());

                    refreshLocationName();
                }
            });
            t.start();
        } else {
            // Starts updates and reads the fix in a message posted 1 ms later on this thread's
            // looper; if no fix has arrived by then, no search runs.
            final LansatorLocationService gps = new LansatorLocationService();
            gps.startLocationUpdates(view.getContext());

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getPositionSearchClosestVenue(gps);
                }
            }, 1);
        }
        return view;
    }

    /**
     * Afterwards parent and view are null, so later calls that use them throw
     * NullPointerException; the host must not forward callbacks after this.
     */
    public void onDestroy() {
        cleanup();
        uploadPlacemarkChanged = false;
        if (uploadEncoder != null)
            uploadEncoder.close();
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        parent = null;
        view = null;
    }

    /**
     * Without fine location permission, it asks for it; with it, it starts the background location
     * service and, if a nearby pick was requested earlier, opens the picker and clears the flag.
     * The answer to a request arrives in onRequestPermissionsResult.
     */
    final void checkLocationPermissions() {
        String hasLocationPermissionsStatus = LOCATION_PERMISSION_NOT_CHECKED;
        if (hasLocationPermissionsStatus.equals(LOCATION_PERMISSION_NOT_CHECKED)
                && ContextCompat.checkSelfPermission(view.getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Check if we don't have permission yet and ask for a permission
            if (ActivityCompat.checkSelfPermission(view.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                // Request permission, all other operations are going on request permissions onRequestPermissionsResult callback
                requestLocationPermission();
            } else {
                // Permission is already granted so i start location updates and i check if the user previously had clicked
                // on the select location button.
                LansatorLocationBackgroundService.start(view.getContext());
                if (selectLocationRequested) {
                    getPositionAndGoToLocations();
                    selectLocationRequested = false;
                }
            }
        } else if (hasLocationPermissionsStatus.equals(LOCATION_PERMISSION_GRANTED)
                || ContextCompat.checkSelfPermission(view.getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // LOCATION_PERMISSION_GRANTED case
            LansatorLocationBackgroundService.start(view.getContext());
            if (selectLocationRequested) {
                getPositionAndGoToLocations();
                selectLocationRequested = false;
            }
        }
    }

    /**
     * Request code 102 is the one onRequestPermissionsResult matches.
     */
    private void requestLocationPermission() {
        ActivityCompat.requestPermissions(parent,
                                          new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 102);
    }

    /**
     * Only the first grant result is checked; an empty array, as from a cancelled request, counts
     * as denied. On grant the service starts, but a pending selectLocationRequested is not acted
     * on here.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull
    int[] grantResults) {
        switch (requestCode) {
            case 102: {
                boolean granted = false;
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    granted = true;
                }

                if (granted) {
                    LansatorLocationBackgroundService.start(view.getContext());
                }
                break;
            }
        }
    }

    /**
     * Linearly interpolates top margin, bottom margin and height from their start values by the
     * given deltas, writing straight into the params it holds. With startTop 100 and deltaY 50,
     * topMargin is 125 at half time and 150 at the end. It makes no layout request itself.
     */
    static class CardAnimation extends Animation {
        private RelativeLayout.LayoutParams params;
        private int startTop;
        private int deltaY;
        private int startBottom;
        private int deltaYB;
        private int startHeight;
        private int deltaHeight;

        CardAnimation(RelativeLayout.LayoutParams params,
                      int startTop,
                      int deltaY,
                      int startBottom,
                      int deltaYB,
                      int startHeight,
                      int deltaHeight) {
            this.params = params;
            this.startTop = startTop;
            this.deltaY = deltaY;
            this.startBottom = startBottom;
            this.deltaYB = deltaYB;
            this.startHeight = startHeight;
            this.deltaHeight = deltaHeight;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            params.topMargin = (int) (startTop + deltaY * interpolatedTime);
            params.bottomMargin = (int) (startBottom + deltaYB * interpolatedTime);
            // The int cast truncates toward zero, so intermediate values can trail the exact curve
            // by up to one pixel.
            params.height = (int) (startHeight + (deltaHeight * interpolatedTime));
        }
    }
}
