/*
 * Builds and drives the share screen's panel. createView wires the description field, the
 * public/private label and the share-app popup to the hosting ShareInterfaceActivity, and takes a
 * partial wake lock. It then looks up a place name in one of two ways. With a placemark whose
 * longitude is non-zero, a background thread reverse-geocodes it; otherwise, when location
 * permission is already held, a LocationTracker fix feeds a venue search whose first result
 * becomes the location. The activity must be set before createView, since createView reads
 * strings, icons and isPublic from it. The listener classes in this package hold the panel and
 * reach its fields directly or through the static helpers.
 */
package app.share2;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;

import app.feed2.AppLog;
import app.feed.menu.OnItemClickListener;
import app.location.providers.LocationTracker;
import app.location.providers.VenueSearchFragment;
import app.location.providers.VenueSearchTask;
import app.model2.LocationInfo;
import app.model2.UserProfile;
import app.ui.callbacks.SimplePopupDialog;
import app.ui.items.ShareServiceItem;
import app.util.ViewUtils;

import app.util.AppUtils;

import com.bumptech.glide.Glide;
import com.facebook.CallbackManager;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.ui.PlacePicker;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.R;
import com.beltevik.lansator.activities.ShareInterfaceActivity;
import com.beltevik.lansator.services.location.LansatorLocationBackgroundService;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import fi.foyt.foursquare.api.entities.CompactVenue;

import beltevik.vislib.LansatorPlacemark;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SharePanel {
	/**
	 * Request code under which openPlacePicker starts the place picker activity.
	 */
	private static final int REQUEST_CHECK_SETTINGS = 46572;
	/**
	 * Static, so every panel shares one wake lock; createView releases the previous one before
	 * taking a new one.
	 */
	public static PowerManager.WakeLock wakeLock;

	/** Lets go of the wake lock the last panel took, while it is still held. */
	public static void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	public ShareInterfaceActivity activity;
	public String locationName;
	public LansatorPlacemark placemark;
	public TextView visibilityLabel;
	public boolean isPublic = true;
	public ImageView shareIcon;
	public View shareButton;
	public View rootView;
	public boolean pendingLocation = false;
	public CallbackManager mediaHelper;
	public LocationInfo location;
	public SimplePopupDialog<ShareServiceItem> sharePopup;

	public final void onLocationResolved() {}

	/**
	 * Returns true only when ACCESS_FINE_LOCATION is granted. In that case it also starts the
	 * background location service, and if a pick was asked for from the location menu
	 * (pendingLocation), it opens the picker and clears the flag. When the permission is missing,
	 * it asks for it with request code 102 and returns false. The answer arrives in
	 * onRequestPermissionsResult, which only starts tracking.
	 */
	public final boolean checkLocationPermission() {
		if (ContextCompat.checkSelfPermission(rootView.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			if (ContextCompat.checkSelfPermission(rootView.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				// request the permission
				ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 102);
				return false;
			}
			
			LansatorLocationBackgroundService.startTracking(rootView.getContext());
			if (pendingLocation) {
				openPlacePicker();
				pendingLocation = false;
			}
			return true;
		}
		
		if (ContextCompat.checkSelfPermission(rootView.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			// if permission was already granted previously, go ahead and execute
			LansatorLocationBackgroundService.startTracking(rootView.getContext());
			if (pendingLocation) {
				openPlacePicker();
				pendingLocation = false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Opens the place picker limited to an area around the background service's last fix. With no
	 * fix yet, it only shows the m_LOCATION_SETTINGS toast.
	 */
	public final void openPlacePicker() {
		LocationInfo latestLocation = LansatorLocationBackgroundService.lastLocation;
		if (latestLocation != null) {
			// The area comes from AppUtils.boundsAround, given the fix's latitude and longitude
			// and 500.0 as its size argument.
			LatLngBounds bounds = AppUtils.boundsAround(new LatLng(latestLocation.latitude, latestLocation.longitude), 500.0);						
			
			PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();							
			builder.setLatLngBounds(bounds);
			try {
				Intent intent = builder.build(activity);
				// The chosen place is returned to the activity's onActivityResult under
				// REQUEST_CHECK_SETTINGS.
				activity.startActivityForResult(intent, REQUEST_CHECK_SETTINGS);
			}
			catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
				// error. Show manual search
				AppLog.logException(e);

				// When the picker cannot be built, a venue search fragment is shown instead. It is
				// skipped once the activity is no longer alive, so no fragment transaction is
				// started on an activity that is going away.
				if (!AppUtils.isActivityAlive(activity)) {
					return;
				}
				
				String latitude = Double.toString(latestLocation.latitude);
				String longitude = Double.toString(latestLocation.longitude);
	
		        Fragment fragment = new VenueSearchFragment();
		        Bundle args = new Bundle();
		        // The coordinates reach the fragment as strings under the keys latitude and
		        // longitude; for example, 59.9 becomes "59.9".
		        args.putString("latitude", latitude);
		        args.putString("longitude", longitude);
		        
		        fragment.setArguments(args);
	
		        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
		        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		        
				transaction.add(R.id.fragment_container, fragment);
				// Putting the transaction on the back stack lets the Back key remove the search
				// fragment again.
				transaction.addToBackStack(fragment.toString());
				transaction.commit();
			}
		} else {
			Context c = AppController.instance.getApplicationContext();
			Toast.makeText(c, activity.getString(R.string.m_LOCATION_SETTINGS), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Copies the current location's title into locationName, or null when no location is set, and
	 * hands it to the activity. Setting location to null therefore clears the shown address.
	 */
	public final void updateLocationName() {		
		locationName = location == null ? null : location.title;		
		if (activity != null) {
			activity.setAddress(locationName);
		}
	}
    
	/**
	 * Only request code 102, the one checkLocationPermission uses, is handled. An empty
	 * grantResults array, as from a cancelled request, counts as denied.
	 */
	public void onRequestPermissionsResult(int requestCode, int[] grantResults) {
		switch (requestCode) {
			case 102: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					LansatorLocationBackgroundService.startTracking(rootView.getContext());
				}
			}
		}
	}
	
	public void setActivity(Activity activity) {
		// The cast throws ClassCastException for any activity that is not a
		// ShareInterfaceActivity.
		this.activity = (ShareInterfaceActivity) activity;
	}
	
	/**
	 * Shows the location menu anchored to the given view. Position 1 sets the venue to null;
	 * position 2 asks for a place pick. Any other position does nothing.
	 */
	public final void showVenueSearch(final View aV) {
		AppUtils.showLocationMenu(aV, true, new OnItemClickListener() {
			public void onItemClick(View v, int pos) {
				if (pos == 1) {
					setVenue(null);
				}
				else if (pos == 2) {
					// The flag must be set before the check, because checkLocationPermission opens
					// the picker only while the flag is true.
					pendingLocation = true;
					checkLocationPermission();
				}
			}
		});		
	}
	
	/**
	 * Stores the venue, converted by AppUtils.toLocationInfo, as the location and refreshes the
	 * name. An exception from that refresh is caught here, so the stored location stays in place.
	 */
	public void setVenue(CompactVenue venue) {
		location = AppUtils.toLocationInfo(venue);		
		
		try {
			updateLocationName();
		}
		catch (Exception e) {
			
		}
	}

	public void bindProfile() {
		if (rootView == null) {
			return;
		}

		ImageView photoView = (ImageView) rootView.findViewById(R.id.profileFrontImage);
		UserProfile userProfile = AppController.userProfile;
		// The image is loaded with Glide only when the thumbnail string is non-empty.
		if (photoView != null && !userProfile.thumbnail.isEmpty()) {
			Glide.with(rootView.getContext()).load(userProfile.thumbnail).into(photoView);
		}
		
		TextView userBox = (TextView) rootView.findViewById(R.id.user);
		if (userBox != null) {
			userBox.setText(new StringBuilder("@").append(userProfile.username).toString());
		}
	}

	/**
	 * Binds the panel to the given view group and returns that same group. requestLocation decides
	 * whether any location work starts at all.
	 */
	public View createView(final ViewGroup rootView, boolean requestLocation) {
		this.rootView = rootView;
		
		mediaHelper = CallbackManager.Factory.create();
		
		// The permission check runs only when requestLocation is true, so the prompt and tracking
		// start only on request. Its result later decides whether a LocationTracker runs.
		final boolean locationReceiver = requestLocation ? checkLocationPermission() : false;

		shareButton = rootView.findViewById(R.id.socialShare);

		shareIcon = (ImageView) rootView.findViewById(R.id.socialShareIco);
		
		EditText description = (EditText) rootView.findViewById(R.id.description);
		description.setHorizontallyScrolling(false);
		description.setImeActionLabel(activity.getString(R.string.m_DONE), EditorInfo.IME_NULL);
		// Each change of the description is sent to the activity as its title, while an activity
		// is set.
		description.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				if (activity != null) {					
					activity.setLansatorTitle(s.toString());
				}				
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
				
		visibilityLabel = (TextView) this.rootView.findViewById(R.id.lansatorVisibility);
		// The label's tag holds the position of the chosen entry in the visibility popup: 0 for
		// public, 1 for private. It is set from isPublic below, and VisibilityClickListener reads
		// it to preselect an entry.
		if (visibilityLabel.getTag() == null) {
			visibilityLabel.setTag(1);
		}
		
		// The starting visibility comes from the activity, so a re-created panel shows the choice
		// the activity already holds.
		isPublic = activity.isPublic;
		
		visibilityLabel.setText(activity.getString(isPublic ? R.string.m_PUBLIC : R.string.m_PRIVATE).toUpperCase());
		
		final Drawable privateIcon = ViewUtils.getTintedDrawable(activity, R.drawable.ico_lock_locked, ViewUtils.resolveThemeColor(activity, android.R.attr.textColorSecondary));
		// The lock icons are sized 2 dp below the private icon's intrinsic width and height.
		// setCompoundDrawables, unlike its WithIntrinsicBounds variant, draws with the bounds
		// already set on each drawable.
		privateIcon.setBounds(0, 0, privateIcon.getIntrinsicWidth()-ViewUtils.dpToPx(2.0F), privateIcon.getIntrinsicHeight()-ViewUtils.dpToPx(2.0F));
		
		final Drawable publicIcon = ViewUtils.getTintedDrawable(activity, R.drawable.ico_lock_unlocked, ViewUtils.resolveThemeColor(activity, android.R.attr.textColorSecondary));
		publicIcon.setBounds(0, 0, privateIcon.getIntrinsicWidth()-ViewUtils.dpToPx(2.0F), privateIcon.getIntrinsicHeight()-ViewUtils.dpToPx(2.0F));

		visibilityLabel.setCompoundDrawablePadding(ViewUtils.dpToPx(6.0F));
		visibilityLabel.setCompoundDrawables(isPublic ? publicIcon : privateIcon, null, null, null);
		
		//showing the privacy dialog
		visibilityLabel.setTag(isPublic ? 0 : 1);
		// The listener gets both icons so it can swap them when the visibility changes.
		visibilityLabel.setOnClickListener(new VisibilityClickListener(this, publicIcon, privateIcon));

        //BUILDING THE PARTS OF THE POPUP DIALOG FOR SHARING THE LANSATOR
        if (sharePopup == null) {
            // get list of sharing services

            Context context = activity;
            // Built only while sharePopup is null, so a later createView call keeps the first
            // popup and its list.
            List<ShareServiceItem> items = new ArrayList<ShareServiceItem>();

            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");

            // Lists the activities that accept a plain-text ACTION_SEND; each becomes one popup
            // entry unless building it throws.
            List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(sharingIntent, 0);

            if (!resolveInfoList.isEmpty()){
                for (ResolveInfo resolveInfo : resolveInfoList) {
                    try {
                        sharingIntent.setPackage(resolveInfo.activityInfo.packageName);
                        ShareServiceItem item = new ShareServiceItem(
                                resolveInfo.activityInfo.name,
                                resolveInfo.activityInfo.packageName,
                                resolveInfo.loadLabel(context.getPackageManager()).toString(),
                                resolveInfo.loadIcon(context.getPackageManager())
                        );

                        // Entries whose package name contains any of the four listed substrings go
                        // to the front. Because each is inserted at index 0, they end up in
                        // reverse order: resolved A (not matching), then B and C (both matching),
                        // gives [C, B, A].
                        if (resolveInfo.activityInfo.packageName.contains("facebook")
                                || resolveInfo.activityInfo.packageName.contains("whatsapp")
                                || resolveInfo.activityInfo.packageName.contains("google")
                                || resolveInfo.activityInfo.packageName.contains("twitter")) {
                            items.add(0, item);
                        }
                        else {
                            items.add(item);
                        }
                    }
                    catch(Exception e) {
                        // A failure to read one app's label or icon drops only that entry.
                        e.printStackTrace();
                    }
                }
            }

            sharePopup = new SimplePopupDialog<>(this.rootView.getContext(), ViewUtils.dpToPx(270.0F), ViewUtils.dpToPx(80.0F));
            String shareTitle = this.rootView.getContext().getString(R.string.m_SHARE);
            ((TextView) sharePopup.getContentView().findViewById(android.R.id.title)).setText(shareTitle);
            // Share apps are laid out four per row.
            sharePopup.recyclerView.setLayoutManager(new GridLayoutManager(this.rootView.getContext(), 4));
            sharePopup.adapter.setNewList(items, true);
            // With single selection, choosing one app deselects the previous one;
            // PopupItemClickListener reads the resulting selection state.
            sharePopup.adapterConfig.withMultiSelect(false);
            sharePopup.adapterConfig.withSelectable(true);
            sharePopup.adapterConfig.withOnClickListener(new PopupItemClickListener(this));

            // The share button gets its toggle listener only here, together with the popup it
            // opens.
            shareButton.setOnClickListener(new SharePopupToggleListener(this));
        }

		View changeIcon = rootView.findViewById(R.id.changeIcon);
		if (changeIcon != null)
			changeIcon.setOnClickListener(new ChangeIconClickListener(this));

		// A partial wake lock keeps the CPU running with the screen off. An earlier one is released
		// first; the share screen releases it when destroyed.
		releaseWakeLock();
		wakeLock = ((PowerManager) rootView.getContext().getSystemService(Context.POWER_SERVICE)).
				newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "UploadFragmentWakeLock");
        
		// acquire() without a timeout holds the lock until releaseWakeLock is called.
		wakeLock.acquire();

		// do geocode reverse in another thread
		if (requestLocation && (placemark != null) && (placemark.getLongitude() != 0) ) {
			// The geocoding runs on a new thread and createView returns at once, so the tracker
			// path below is skipped. A placemark with longitude exactly 0 goes that tracker path
			// instead.
			Thread thread = new Thread(new Runnable() {
				public void run() {
					try {
						// Clears any earlier location, so the null checks below see only this
						// lookup's result.
						location = null;

						// gets the location for the lat/lng via the Geocoder
						if (Geocoder.isPresent()) {
							try {
								Geocoder geocoder = new Geocoder(rootView.getContext(), Locale.getDefault());
								// Asks for at most one address for the placemark's coordinates.
								List<Address> addresses = geocoder.getFromLocation(placemark.getLatitude(), placemark.getLongitude(), 1);
								if (addresses.size() > 0) {
									Address address = addresses.get(0);
									location = AppUtils.toLocationInfo(address);
								}
							}
							catch (Exception e) {
								AppLog.logError("SharePanel", "failed to retrieve the location via the Geocoder");
							}
						}

						// if the location has not been found, try the reverse geocode lookup.
						if (location == null) {
							// Fallback when the platform geocoder is absent, fails or finds
							// nothing. The query is "lat,lng"; latitude 59.9 and longitude 30.3
							// give "59.9,30.3".
							String reverseGeocodeQuery = placemark.getLatitude() + "," + placemark.getLongitude();
							location = AppUtils.findNearestLocation(reverseGeocodeQuery);
						}

						// With no result from either source, locationName, the activity and the
						// placemark are left as they were.
						if (location == null) {
							return;
						}

						// Here the name comes from AppUtils.getLocationName, not from the location
						// title that updateLocationName uses.
						SharePanel.this.locationName = AppUtils.getLocationName(location);

						if (activity != null) {						
							activity.setAddress(locationName);
						}
											
						SharePanel.this.onLocationResolved();
						
						// The placemark stores the name with non-ASCII characters removed after
						// NFD decomposition. NFD splits "é" into "e" plus a combining mark, which
						// the regex drops, so "Café" becomes "Cafe".
						placemark.setPreferred_location(Normalizer.normalize(locationName, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", ""));						
					}
					catch (Exception e) {
						AppLog.logException(e);
					}
				}
			});
			thread.start();
			return rootView;
		}

		// Runs only when requestLocation was set and the permission check returned true.
		if (locationReceiver) {		
			final LocationTracker locationTracker = new LocationTracker();
			locationTracker.start(rootView.getContext());
			
			final Handler handler = new Handler();
			final Runnable resolverTask = new Runnable() {
				public void run() {
					startLocationLookup(locationTracker);
				}
			};
			// Posted with a 1 ms delay on the calling thread's message loop, so the lookup runs on
			// a later pass and reads whatever fix the tracker has by then.
			handler.postDelayed(resolverTask, 1);
		}

		return rootView;
	}

	/**
	 * Called by ChangeIconClickListener; opens the location menu at the tapped view.
	 */
	public static void onChangeIconClicked(SharePanel panel, View view) {
		panel.showVenueSearch(view);
	}

	public static void startLocationLookup(SharePanel panel, LocationTracker tracker) {
		panel.startLocationLookup(tracker);
	}

	/**
	 * Read by VisibilityClickListener after it sets isPublic, to choose the lock icon.
	 */
	public static boolean isPublic(SharePanel panel) {
		return panel.isPublic;
	}

	public static ImageView getShareIcon(SharePanel panel) {
		return panel.shareIcon;
	}

	/**
	 * Uses the tracker's current fix; when there is none, no venue search is made. The tracker is
	 * stopped either way, and a SecurityException from stopping it is logged rather than thrown.
	 */
	public final void startLocationLookup(LocationTracker tracker) {
		// send foursquare venue search query only if the location was resolved
		LocationInfo location = tracker.lastFix;
		if (location != null) {
			// The query is the fix as "lat,lng", for example "59.9,30.3". Its results go to
			// VenueSearchCallback, which applies the first venue.
			VenueSearchTask task = new VenueSearchTask(String.valueOf(location.latitude) + "," + String.valueOf(location.longitude));
			task.callback = new VenueSearchCallback(this);
			task.execute();
		}
		
		try {
			tracker.stop();
		}
		catch (SecurityException e) {
			AppLog.logException(e);
		}
	}
	
	public void onPause() {
	}
	
    public static interface PanelCallback {
    }
}
