/*
 * Hosts the app's main tabbed screen. It builds a custom action bar and a five-tab TabLayout, then
 * turns tab selections, back presses, deep-link intents and activity results into fragment
 * transactions on the shared fragment container, or into separate fullscreen, camera and web
 * screens. Navigation runs through segueWithArgs, which beforeSegue limits to one segue per
 * second. The home, explore, activity and profile tabs reset the back stack through
 * cleanStackAndActionBar. Volley requests create, edit and delete galleries, poll notifications
 * and register a push id, and the user's galleries are kept in a static list shared with other
 * screens. Lifecycle flags such as paused gate polling, and permission requests chain camera,
 * write and read grants back to the fragment that asked for them.
 */
package com.beltevik.lansator;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import com.google.android.material.tabs.TabLayout;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.beltevik.lansator.Activity.ActivityFragment;
import com.beltevik.lansator.AppController;
import com.beltevik.lansator.Camera.CameraActivity;
import com.beltevik.lansator.events.EventExitFullscreen;
import com.beltevik.lansator.events.EventMovingToFullscreen;
import com.beltevik.lansator.events.ShareToIntentEvent;
import com.beltevik.lansator.explore.GalleryEditFragment;
import com.beltevik.lansator.feed.FeedFullScreenActivity;
import com.beltevik.lansator.feed.FeedImageView;
import com.beltevik.lansator.feed.FeedUserItem;
import com.beltevik.lansator.feed.RestApi;
import com.beltevik.lansator.helpers.ColorStateListHelper;
import com.beltevik.lansator.helpers.UIHelper;
import com.beltevik.lansator.log.LogIndicatorType;
import com.beltevik.lansator.service.ChannelsService;
import com.beltevik.lansator.settings.SettingsFragment;
import com.beltevik.lansator.util.ComponentUtils;
import com.beltevik.lansator.volley.cJsonObjectRequest;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabActivity extends AppCompatActivity implements MediaScannerConnection.MediaScannerConnectionClient, Serializable {

	/**
	 * Tag under which the action bar's left button adds the invite-friends fragment.
	 */
	static final String FRAGMENT_TAG_FRIENDS = "fragment_friends";

	static final String TAG = TabActivity.class.getSimpleName();

	// ****************************************************************
	// Public constants
	// ****************************************************************

	public static final String RECEIVE_CAMERA_MSG = "beltevik.android.CAMERA_MSG";

	// ****************************************************************
	// Constants used for the activity's state.
	// ****************************************************************

	public static final int RESULT_SEGUE_USER = 23979;
	/**
	 * Result codes that FeedFullScreenActivity can return. For request code 23978,
	 * onActivityResult acts on RESULT_SEGUE_USER, RESULT_SEGUE_HASHTAGS and RESULT_UPDATE_GALLERY.
	 */
	public static final int RESULT_SEGUE_GALLERY = 23980;
	public static final int RESULT_SEGUE_HASHTAGS = 23981;
	public static final int RESULT_UPDATE_GALLERY = 24980;

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Keys in the preferences file named after this class. The registration id is saved together
	 * with the app version it was stored under, so a later version can detect that the id is
	 * stale.
	 */
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	/**
	 * Holds the string "true" or "false", written by storeVideoEncodingState and read back by
	 * checkStoredBadEncoderValue.
	 */
	public static final String PROPERTY_BAD_ENCODER = "bad_encoder";
	/**
	 * Static, so a logout elsewhere can ask onSaveInstanceState to pop the whole back stack once.
	 * It is cleared as soon as that pop runs.
	 */
	public static boolean isLoggingOut = false;

 
	/**
	 * Handler bound to mThread's looper. getHandler creates both lazily, and onDestroy stops the
	 * thread.
	 */
	private transient Handler mHandler;
	private transient HandlerThread mThread;

	/**
	 * True when the activity is paused.
	 */
	public boolean paused = false;

	/**
	 * Indicates if the codec is busy.
	 */
	public boolean codecBusy = false;
	/**
	 * Push registration id and messaging client. They are static, so they outlive this instance;
	 * registerInBackground assigns regid on a background thread.
	 */
	static String regid;
	static GoogleCloudMessaging gcm;

	/**
	 * Specifies whether this application was started by using a custom protocol.
	 */
	private boolean isCustomProtocol = false;

	/**
	 * Number of unread notifications.
	 */
	public static int newNotifications = 0;


	/**
	 * Indicates if a notification was executed during {@link TabActivity#onResume()}
	 */
	private boolean notificationExecuted = true;

	 
	private static boolean exportWaitingOnLock = false;
	 

	public static final String EXTRA_MESSAGE = "message";

	/**
	 * Represents the menu item which was last selected.
	 */
	private TabNumber lastSelectedMenuItem = TabNumber.DEFAULT;


	/**
	 * Reference to the system menu.
	 */
	private transient Menu menu = null;

	/**
	 * Support action bar taken from the toolbar. Every method that touches it assumes onCreate has
	 * already run.
	 */
	public transient ActionBar actionBar;
	/**
	 * Filled from the default display in onCreate and returned by getScreenSize. It stays 0x0
	 * until then.
	 */
	private static Point screenSize = new Point();
	
	/**
	 * Set true in onCreate, on every tab change and on option selection. It is only read through
	 * isActionBarMoved.
	 */
	private boolean actionBarMoved = false;

	// Views of the custom action bar.
	public transient ImageButton actionBarRightButton;
	public transient ImageButton actionBarRightButtonSecond;
	public transient TextView actionBarRightTextView;
	public transient ImageButton actionBarLeftButton;
	public transient ImageView actionBarLogoImage;
	public transient LatoTextView actionBarTitleView;
	

	/**
	 * Framework (non-support) fragment manager used for every transaction and back-stack query in
	 * this class.
	 */
	final transient FragmentManager fragmentManager = this.getFragmentManager();

	/**
	 * Filled asynchronously by fetchExploreJSONAndCacheIt. It is null until that response arrives
	 * and keeps its old value on error.
	 */
	public transient JSONObject exploreJSON = null;
	/**
	 * Filled asynchronously by fetchActivityJSONAndCacheIt once the activity feed request
	 * succeeds.
	 */
	public transient JSONObject activityJSON = null;


	/**
	 * Set while all the fragments are being popped from the stack.
	 *
	 * @see TabActivity#popAllFromStack()
	 */
	public boolean isPoppingAllStack = false;
	/**
	 * Time of the last segue, used to ignore segues started too quickly after each other.
	 */
	private long lastSavedSegueTime = 0;
	/*
	 * The saved data of the fullscreen lansator to return to.
	 */
	FeedFullscreenSavedData feedFullscreenSavedData;
	/**
	 * The gallery item currently worked on.
	 */
	private GalleryItem activeGalleryItem = null;
	/**
	 * The fragment which requested a permission.
	 */
	Fragment callingFragment = null;
	/**
	 * Lock that is notified when processing has finished.
	 */
	private static final Object processingLock = new Object();

	/**
	 * Media scanner connection opened by startScan. Its callbacks scan exportedMediaPath and
	 * disconnect when the scan completes.
	 */
	private MediaScannerConnection conn;
	private String exportedMediaPath;
	/**
	 * Username the galleries were last loaded for. onResume compares it with the stored username
	 * and refetches when they differ. Because it starts empty, a logged-in user with a stored name
	 * triggers a fetch on the first resume.
	 */
	private static String username = "";
	/**
	 * Shared by all instances. parseJSONOwnGalleries clears and refills it, and setOwnGalleryItems
	 * can swap in a different list object.
	 */
	private static List<GalleryItem> ownGalleryItems = new ArrayList<GalleryItem>();
	public TabLayout tabLayout;
	/**
	 * Compile-time switch. While it is false, every guarded verbose log call is skipped.
	 */
	private static final boolean VERBOSE = false;


	/**
	 * Appends without checking for duplicates. parseJSONOwnGalleries clears the list before its
	 * loop, so a refresh does not double the entries.
	 */
	public static void addOwnGalleryItem(GalleryItem galleryItemMade) {
		ownGalleryItems.add(galleryItemMade);
	}



	/**
	 * Links the item named by galleryItemUid to this gallery through the user service. A toast
	 * appears only when the server's success field is positive; parse errors and network errors
	 * are only logged.
	 */
	public static void assignItemToGallery(final GalleryItem galleryItem, String galleryItemUid) {

		// The lansator count is raised before the request is sent. It is not lowered if the request
		// fails or reports no success.
		galleryItem.setFyuses(galleryItem.getFyuses() + 1);
		galleryItem.setChanged(true);

		Response.Listener<String> respL = new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				Log.d(TAG, "onResponse " + response);

				try {
					JSONObject jObj = new JSONObject(response);
					// A missing success key throws JSONException, which the catch below logs, so
					// no toast appears.
					int success = jObj.getInt("success");

					if (success > 0) {
						UIHelper.toast(AppController.getInstance().getApplicationContext(),
								AppController.getInstance().getApplicationContext().getResources().getString(R.string.item_added_to_category));
					}

				} catch (JSONException e) {
					DLog.printErrorWithStackTrace(e);
				}
			}
		};

		Response.ErrorListener errL = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				DLog.printErrorWithStackTrace(error);
			}
		};

		AppController.getInstance().getUserService().assignItemToGallery(galleryItem.getUid(), galleryItemUid, respL, errL);

	}

	/**
	 * Determines if enough time has passed to segue to another fragment. If this is false, this means that the user quickly pressed
	 * several buttons, which result in starting multiple fragments.
	 *
	 * @return True if we can navigate to the next fragment. False, otherwise.
	 */
	private boolean beforeSegue() {
		// Throttle example: with lastSavedSegueTime at 5000 ms, a call at 5600 returns false
		// because 5600 < 6000, while a call at 6000 passes and moves the window. A refused call
		// leaves the saved time untouched, so rapid taps do not extend the block. Only calls that
		// pass touch the action bar and hide the soft keyboard.
		long currentTime = System.currentTimeMillis();

		// too soon for another fragment change
		if (currentTime < lastSavedSegueTime + 1000) {
			return false;
		}

		lastSavedSegueTime = currentTime;
		actionBar.c();
		ComponentUtils.hideSoftKeyboard(TabActivity.this, InputMethodManager.HIDE_NOT_ALWAYS);

		return true;
	}

	/**
	 * Checks if we have stored in the shared preferences if we have to use
	 * the SW video encoder.
	 */
	private String checkIfBadEncoder(Context context) {
		// Returns the stored bad-encoder string, or empty when none was saved. The null branch
		// also maps null to empty, so callers always get a non-null string to compare.
		final SharedPreferences prefs = getGCMPreferences(context);
		// Get used encoder from shared preferences
		String bad_encoder = prefs.getString(PROPERTY_BAD_ENCODER, "");

		// Check if we had stored anything
		if (bad_encoder != null) {
			if (!bad_encoder.isEmpty()) {
				DLog.d(TAG, "Should use SW encoder: " + bad_encoder);
			}
		} else {
			bad_encoder = "";
		}

		return bad_encoder;
	}

	/**
	 * Gets the value of PROPERTY_BAD_ENCODER flag and store it in
	 * the global flag defined in IOHelper
	 */
	private void checkStoredBadEncoderValue() {
		// Retrieve value
		String bad_encoder = this.checkIfBadEncoder(this.getApplicationContext());

		// Do something if we have a valid value
		if (bad_encoder != null) {
			// Only the exact string "true" sets the global flag. "false", empty or any other value
			// leaves IOHelper.BAD_ENCODER_FLAG as it was; this method never clears it.
			if (bad_encoder.equals("true")) {
				IOHelper.BAD_ENCODER_FLAG = true;
			}
		}
		DLog.i(TAG, "Stored SW encoding value: " + bad_encoder);
	}

	/**
	 * Pops each fragment from the stack and resets the action bar to the original state.
	 */
	private void cleanStackAndActionBar() {

		// Popping can fail with NullPointerException or with IllegalStateException, for example
		// after the state has been saved. Both are logged and the steps below still run.
		try {
			popAllFromStack();
		} catch (java.lang.NullPointerException e) {
			DLog.printErrorWithStackTrace(e);
		} catch (java.lang.IllegalStateException e) {
			DLog.printErrorWithStackTrace(e);
		}

		// Callers set isPoppingAllStack to true just before calling this method, and it goes back
		// to false here once popping has ended.
		isPoppingAllStack = false;
		actionBar.c();
	}

	private void clearCache() {
		// Lists only the top level here; clearFile recurses into directories. A null listing, for
		// a missing directory or an I/O error, leaves nothing to do.
		File cacheDirectory = new File(IOHelper.getCacheDirectory());
		File[] fileList = cacheDirectory.listFiles();

		if (fileList != null) {
			for (int i = 0; i < fileList.length; i++) {
				this.clearFile(fileList[i]);
			}
		}
	}

	/**
	 * Depth-first delete: children go first, so an emptied directory can be removed afterwards.
	 * Any entry whose name contains "volley" is kept, and File.delete fails on a directory that
	 * still holds such an entry, so that directory stays too. Example: cache/a/volley_x and
	 * cache/a both remain, while cache/b/img.jpg and cache/b are removed.
	 */
	private void clearFile(File file) {
		if (file.isDirectory()) {
			File[] subFileList = file.listFiles();
			if (subFileList != null) {
				for (int i = 0; i < subFileList.length; i++) {
					this.clearFile(subFileList[i]);
				}
			}
		}

		if (!file.getName().contains("volley")) {
			file.delete();
		}
	}

	/**
	 * Called by parseJSONOwnGalleries right before it refills the list from a server response.
	 */
	public static void clearOwnGalleryItems() {
		ownGalleryItems.clear();
	}

	/**
	 * Makes the left action bar button open InviteFriendsFragment under FRAGMENT_TAG_FRIENDS.
	 * showFindFriendAction and showFindFriendsActionInSettings both call this and then set only
	 * the icon and its tint.
	 */
	private void configureForFindFriendAction() {
		actionBarLeftButton.setVisibility(View.VISIBLE);
		actionBarLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (getFragmentManager() == null) {
					return;
				}

				InviteFriendsFragment inviteFriendsFragment = new InviteFriendsFragment();
				ComponentUtils.transactionToFragment(inviteFriendsFragment, TabActivity.this,
						TabActivity.FRAGMENT_TAG_FRIENDS);
			}
		});
	}

	/**
	 * Inflates the custom action bar layout, hands it to the action bar, then looks up its views
	 * by id. The lookups must come after the hand-off; otherwise the view fields stay null and
	 * later calls such as setActionBarHideButtons throw NullPointerException. It also needs
	 * actionBar to be set already, which onCreate does right before calling it.
	 */
	private void doCustomActionBar() {
		LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflator.inflate(R.layout.action_bar_tab, null);
		actionBar.a(view);
		actionBar.c(true);
		actionBar.a(false);
		actionBar.b(false);


		setActionBarSolid(this);
		actionBarRightButton = (ImageButton) findViewById(R.id.action_bar_button_right);
		actionBarRightButtonSecond = (ImageButton) findViewById(R.id.action_bar_button_right_second);
		actionBarRightTextView = (com.beltevik.lansator.LatoTextView) findViewById(R.id.action_bar_text_button_right);
		actionBarLeftButton = (ImageButton) findViewById(R.id.action_bar_button_left);
		actionBarLogoImage = (ImageView) findViewById(R.id.action_bar_logo_image);
		actionBarTitleView = (com.beltevik.lansator.LatoTextView) findViewById(R.id.action_bar_title);

	}
	/**
	 * Fetches the activity feed of the current user and caches it in activityJSON.
	 */
	private void fetchActivityJSONAndCacheIt() {

		// On success the response replaces activityJSON and push registration starts, so
		// registration waits for this request. On error, only a server-error report is made and
		// registration is not attempted.
		cJsonObjectRequest jsonActivityObjReq = new cJsonObjectRequest(Request.Method.GET, ActivityFragment.getNowURL(), null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						if (DLog.isLoggable(DLog.VERBOSE)) {
							DLog.v(TAG, "fetchActivityJSONAndCacheIt " + response.toString());
						}

						TabActivity.this.activityJSON = response;
						pushNotificationRegistration();
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				IOHelper.deliverServerError(TAG, "fetchActivityJSONAndCacheIt\n\n"
						+ error.getMessage() + error.toString());
			}
		});

		AppController.getInstance().addToRequestQueue(jsonActivityObjReq);
	}

	/**
	 * Fetches the JSON object containing the explore information and stores it in this
	 * activity's exploreJSON variable.
	 * This request will be made once when the activity will be created.
	 */
	private void fetchExploreJSONAndCacheIt() {
		// The result is stored as received. Errors are only logged, which leaves exploreJSON at
		// its previous value.
		ChannelsService.getChanneslList(new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jObj) {
				TabActivity.this.exploreJSON = jObj;
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				DLog.i("FetchJSON", "fetchExploreJSONAndCacheIt\n\n"
						+ error.getMessage() + error.toString());
			}
		});
	}

	/**
	 * Static, so code that changes galleries can refresh without an instance. It does nothing when
	 * the user is not logged in. The username is URL-encoded, so spaces and symbols become percent
	 * escapes; if UTF-8 were unsupported, the raw name is appended instead. A response without
	 * categories throws CategoriesNotFound, which is logged and leaves the old list in place.
	 */
	static void fetchOwnGalleries() {
		if (AppController.isLogged()) {
			String query = "https://www.fyu.se/api/1.4/data/profile?access_token=" + AppController.getInstance().getToken()
					+ "&key=" + RestApi.keyForWeb2(null) + "&user=";
			try {
				query += URLEncoder.encode(AppController.getInstance().getMe().getUsername(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				query += AppController.getInstance().getMe().getUsername();
			}

			cJsonObjectRequest jsObjRequest = new cJsonObjectRequest(Request.Method.GET, query, null,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject jObj) {
							try {
								parseJSONOwnGalleries(jObj);
							} catch (JSONException e) {
								DLog.printErrorWithStackTrace(e);
							} catch (CategoriesNotFound categoriesNotFound) {
								DLog.printErrorWithStackTrace(categoriesNotFound);
							}

						}
					}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					DLog.d(TAG, "fetchOwnGalleries Error " + error.getMessage());
					DLog.printErrorWithStackTrace(error);
				}
			});
			AppController.getInstance().addToRequestQueue(jsObjRequest);
		}
	}

	/**
	 * @param context application's context.
	 * @return Application's {@code SharedPreferences}.
	 */
	private SharedPreferences getGCMPreferences(Context context) {
		// The context argument is not used: the preferences file comes from this activity, named
		// after the class, and is shared by the registration and encoder keys.
		return getSharedPreferences(TabActivity.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}

	/**
	 * Returns the shared list itself rather than a copy, so a caller's changes are visible to
	 * every other user of the list.
	 */
	public static List<GalleryItem> getOwnGalleryItems() {
		return TabActivity.ownGalleryItems;
	}

	/**
	 * Builds a new list that leaves out items whose date equals -2. The shared list itself is not
	 * changed.
	 */
	public static List<GalleryItem> getOwnGalleryItemsWithoutEchoes() {
		List<GalleryItem> galleryItems = new ArrayList<GalleryItem>();
		for (GalleryItem item : TabActivity.getOwnGalleryItems()) {
			if (item.getDate() != -2) {
				galleryItems.add(item);
			}
		}

		return galleryItems;
	}

	/**
	 * Gets the current registration ID for application on GCM service, if there is one.
	 * <p/>
	 * If result is empty, the app needs to register.
	 *
	 * @return registration ID, or empty string if there is no existing
	 * registration ID.
	 */
	private String getRegistrationId(Context context) {
		// Returns empty in two cases: nothing was saved, or the saved version differs from the
		// running one. Example: an id saved under version 41 while version 42 runs gives empty,
		// and pushNotificationRegistration registers again. A missing version key reads as
		// Integer.MIN_VALUE, which no version code matches, so it also forces registration.
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i(TAG, "Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = UIHelper.getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * Returns the shared Point itself. Its value is 0x0 until some instance's onCreate has run.
	 */
	public static Point getScreenSize() {
		return screenSize;
	}

	/**
	 * Performs the segue to fullscreen by starting the FeedFullScreenActivity.
	 * @param fullScreenLansatorDescriptor The lansator to show in fullscreen.
	 * @param lansatorImageView The lansatorImageView we clicked on. Not used.
	 * @param resolution The resolution of the lansator that is shown in fullscreen: LOW, HIGH,...
	 */
	private void gotoFullscreenWithLansator(
			final LansatorDescriptor fullScreenLansatorDescriptor,
			final FeedImageView lansatorImageView,
			final DpaWorkItem.Resolution resolution) {
		// The decider and the static descriptor are set before the fullscreen flag is raised and
		// EventMovingToFullscreen is posted, so subscribers already see the new item when
		// notified. Feed requests are stopped on the UI thread; when this method is called from
		// another thread, that stop may run after it returns. Request code 23978 routes the result
		// to the fullscreen branch of onActivityResult.
		FeedDecider.getInstance().goToFullscreenWithItem(fullScreenLansatorDescriptor, resolution);
		AppController.fullScreenLansatorDescriptor = fullScreenLansatorDescriptor;

		// Pause the feed fragments.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FeedHandler.getInstance().stopAllRequests();
			}
		});

		AppController.setFullscreenActivity(true);
		// Notify the fullscreen fragment view to play
		AppController.eventBus.post(new EventMovingToFullscreen(true));

		Intent intent = new Intent(TabActivity.this, FeedFullScreenActivity.class);
		intent.putExtra("LANSATOR_DESCRIPTOR", fullScreenLansatorDescriptor);
		startActivityForResult(intent, 23978);
	}

	private void gotoFullscreenWithId(String id) {

		// Fetches the item's details by id and opens it in LOW resolution. The loading toast is
		// shown once the request is queued and is cancelled when the response arrives; on error it
		// is left to expire on its own. Users without a high profile get an extra query parameter
		// appended. A response that does not parse into a descriptor is only logged.
		Context context = getApplicationContext();
		final Toast toast = Toast.makeText(context, getResources().getString(R.string.loading), Toast.LENGTH_LONG);

		String url = "https://www.fyu.se/api/1.4/data/details/" + id + "?access_token=" + AppController.getMe().getToken()
				+ (AppController.getInstance().isHighProfile() ? "" : "&q=2");
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				toast.cancel();

				LansatorDescriptor detailedItem = RestApi.parseOneLansatorInternals(response);
				if (detailedItem != null) {
					if (DLog.isLoggable(DLog.VERBOSE)) {
						DLog.v(TAG, "onResponse detailedItem " + detailedItem.toString());
					}

					gotoFullscreenWithLOWLansator(detailedItem);
				} else {
					DLog.w(TAG, "onResponse detailedItem null");
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				DLog.e(TAG, "onErrorResponse", error);
			}
		});

		AppController.getInstance().addToRequestQueue(jsObjRequest);
		toast.show();
	}

	/**
	 * Used for items fetched by id. It passes no image view and always requests LOW resolution.
	 */
	final void gotoFullscreenWithLOWLansator(final LansatorDescriptor fullScreenLansatorDescriptor) {
		gotoFullscreenWithLansator(fullScreenLansatorDescriptor, null, DpaWorkItem.Resolution.LOW);
	}

	/*
		Every time a tab is selected from the tab layout, this method is called.

		Returns false for the camera tab and unknown positions, true otherwise.
	 */
	final boolean handleFragmentChange(int position, boolean fullscreenModeActive) {
		// Position map: 0 home, 1 explore, 2 camera, 3 activity, 4 profile. Home, explore,
		// activity and profile pop the whole back stack through cleanStackAndActionBar; profile
		// does so only when isLoggedElseDoLogin reports a logged-in user. Camera starts a camera
		// activity and returns false without changing lastSelectedMenuItem. Unknown positions
		// record HOME and return false. Outside fullscreen, the action bar is first reset to the
		// logo, with buttons hidden and the find-friend button shown.
		if (this.actionBar != null) {
			actionBarMoved = true;
		}

		// Apply the actionbar's solid color.
		if (!fullscreenModeActive) {
			this.setActionBarShowLogo();
			this.setActionBarHideButtons();
			this.showFindFriendAction();
			TabActivity.setActionBarSolid(this);
		}

		// Notify the feed fragment view to stop playing.
		AppController.eventBus.post(new EventExitFullscreen());

		switch (position) {
			case 0:
				this.startHomeTab();
				break;
			case 1:
				this.isPoppingAllStack = true;
				this.lastSelectedMenuItem = TabNumber.EXPLORE;
				this.cleanStackAndActionBar();
				break;
			case 2:
				DLog.d("AppEvent", LogIndicatorType.FY_TAB_SELECTED_CAMERA.getMessage());
				// On the build that isMiniSocialAL reports, a camera is started through a custom
				// action, as a cleared new task with no transition. If no activity handles that
				// action, the error is only logged.
				if (IOHelper.isMiniSocialAL()) {
					// Start the camera app of the device
					try {
						Intent mIntent = new Intent();
						mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						mIntent.setAction("com.tct.camera.STARTFYUSE");
						overridePendingTransition(0, 0);
						startActivity(mIntent);
					} catch (ActivityNotFoundException e) {
						DLog.printErrorWithStackTrace(e);
					}
				}
				// Default
				else {
					// Otherwise the intent supplied by AppController is preferred, with
					// CameraActivity as the fallback. Both carry creator=Camera.
					Intent intent = AppController.getInstance().getHuaweiLegacySDKIntent();
					if (intent != null) {
						intent.putExtra("creator", "Camera");
						this.startActivity(intent);
					} else {
						intent = new Intent(this, CameraActivity.class);
						intent.putExtra("creator", "Camera");
						this.startActivity(intent);
					}
				}
				return false;
			case 3:
				this.startActivityTab();
				break;
			case 4:
				if (AppController.getInstance().isLoggedElseDoLogin()) {
					this.isPoppingAllStack = true;
					this.lastSelectedMenuItem = TabNumber.PROFILE;
					this.cleanStackAndActionBar();
				}
				break;
			default:
				this.lastSelectedMenuItem = TabNumber.HOME;
				return false;
		}
		return true;
	}

	/**
	 * Creates a gallery on the server. Without a cover file, the title and description go as POST
	 * form fields t and c. With a file path, an Uploader posts the file to the same URL, and the
	 * overrides shown here only report cancellation and log completion. For the plain POST,
	 * onMakeGalleryResponse stores the new uid and calls the listener.
	 */
	public static void makeGallery(final GalleryItem galleryItem, final MakeGalleryListener listener) {
		final String URL = "https://www.fyu.se/api/1.4/user/category/make?access_token=" + AppController.getInstance().getToken()
				+ "&key=" + RestApi.keyForWeb2(null);

		if (galleryItem.getFilePath() == null) {
			Request<String> request = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					onMakeGalleryResponse(response, galleryItem, listener);
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					UIHelper.toast(AppController.getInstance().getApplicationContext(),
							AppController.getInstance().getResources().getString(R.string.error_creating_gallery));
					DLog.printErrorWithStackTrace(error);
				}
			}) {
				@Override
				public Map<String, String> getParams() {
					Map<String, String> params = new HashMap<String, String>();

					params.put("t", galleryItem.getTitle());
					params.put("c", galleryItem.getDescription());
					if (VERBOSE) DLog.v(TAG, "params.put " + "t" + " - " + galleryItem.getTitle());
					if (VERBOSE) DLog.v(TAG, "params.put " + "c" + " - " + galleryItem.getDescription());
					return params;
				}
			};
			AppController.getInstance().addToRequestQueue(request);

		} else {
			new Uploader(galleryItem, galleryItem, listener) {
				@Override
				public void onCancel(String oper) {
					UIHelper.toast(AppController.getInstance().getApplicationContext(),
							AppController.getInstance().getResources().getString(R.string.error_creating_gallery));
				}

				@Override
				public void complete(String operation, MultipartEntityBuilder entityBuilder, Object watch) {
					if (VERBOSE) DLog.v(TAG, "complete " + operation + " - " + watch);
				}

				@Override
				public String urlBuild() {
					return null;
				}
			}.execute(URL, galleryItem.getFilePath(), null);
		}
	}


	/**
	 * Chains creation and assignment: once the new gallery has a uid, the item named by
	 * galleryItemUid is assigned to it. That assignment also raises the new gallery's count by
	 * one.
	 */
	public static void makeGalleryAndAssign(GalleryItem galleryItem, final String galleryItemUid) {
		makeGallery(galleryItem, new MakeGalleryListener() {
			@Override
			public void onResult(GalleryItem galleryItem) {
				assignItemToGallery(galleryItem, galleryItemUid);
			}
		});
	}

	/**
	 * A positive success sets the uid from field i before calling the listener, so the listener
	 * can use it (makeGalleryAndAssign relies on this). The gallery list is refetched whenever the
	 * body parses, even when success is zero. A null response does nothing, and a malformed one is
	 * logged.
	 */
	static void onMakeGalleryResponse(String response, GalleryItem galleryItem, MakeGalleryListener listener) {
		Log.d(TAG, "onResponse " + response);

		if (response != null) {
			try {
				JSONObject jObj = new JSONObject(response);
				int success = jObj.getInt("success");

				if (success > 0) {
					galleryItem.setUid(jObj.getString("i"));
					listener.onResult(galleryItem);

					UIHelper.toast(AppController.getInstance().getApplicationContext(),
							AppController.getInstance().getApplicationContext().getResources().getString(R.string.gallery_created));
				}

				TabActivity.fetchOwnGalleries();
			} catch (JSONException e) {
				DLog.printErrorWithStackTrace(e);
			}

		}
	}

	/**
	 * Starts the segue when TabActivity is resumed.
	 *
	 * @param bundle The {@code Bundle} of the intent that has been passed.
	 * @return Return true if a segue was started from the bundle.
	 */
	private boolean onResumeAction(Bundle bundle) {

		// SEGUE_WITH_USER is checked before SEGUE_TO_HASH_TAGS, so a bundle holding both only
		// segues to the user. The casts expect a FeedUserItem and a Bundle respectively.
		Object userItemObject = bundle.get("SEGUE_WITH_USER");
		if (userItemObject != null) {
			FeedUserItem userItem = (FeedUserItem) userItemObject;
			this.segueWithUser(userItem);
			return true;
		}

		Object hashTagObject = bundle.get("SEGUE_TO_HASH_TAGS");
		if (hashTagObject != null) {
			Bundle hashTagBundle = (Bundle) hashTagObject;
			String title = hashTagBundle.getString("url");
			this.hashTap(title, hashTagBundle);
			return true;
		}

		return false;
	}

	static void parseJSONOwnGalleries(JSONObject jObj) throws JSONException, CategoriesNotFound {
		// The categories count works as a guard: a missing, non-numeric or sub-1 value throws
		// CategoriesNotFound before the list is touched, so the previous galleries stay. A success
		// of zero also leaves the list unchanged. Rows are appended after a clear, so a row
		// lacking a key throws JSONException part-way through and leaves only the rows before it.
		// Example: categories 3 with three entries yields three GalleryItems marked as own
		// galleries.
		int success = jObj.getInt("success");

		int count = 0;
		try {
			count = jObj.getInt("categories");
			if (count < 1) {
				throw new CategoriesNotFound();
			}
		} catch (JSONException e) {
			throw new CategoriesNotFound();
		}

		if (success > 0 && count > 0) {

			JSONArray jList = jObj.getJSONArray("entries");
			TabActivity.clearOwnGalleryItems();

			for (int i = 0, j = jList.length(); i < j; i++) {

				JSONObject row = (JSONObject) jList.get(i);

				GalleryItem galleryItem = new GalleryItem();
				galleryItem.setUid(row.getString("i"));
				galleryItem.setTitle(row.getString("t"));
				galleryItem.setThumb(row.getString("g"));
				galleryItem.setDate(row.getInt("d"));
				galleryItem.setFyuses(row.getInt("f"));
				galleryItem.setCategoryPublic(row.getInt("p"));
				galleryItem.setDescription(row.getString("c"));
				galleryItem.setOwnGalleries(true);

				TabActivity.addOwnGalleryItem(galleryItem);
			}
		}
	}


	final void parseNotificationsJSON(final JSONObject notifications) throws JSONException {
		// Skipped while paused or logged out. Only reading the array runs on the pool; counting
		// runs on the UI thread in onPostExecute, where the tab layout can be touched.
		if (this.paused) {
			return;
		}
		if (AppController.isLogged()) {

			AsyncTask<JSONObject, Void, Integer> parseJsonobjTask = new AsyncTask<JSONObject, Void, Integer>() {
				JSONArray list = null;
				// Initial value, replaced once doInBackground reads the array length.
				int size = -10;

				@Override
				protected Integer doInBackground(JSONObject... jsonObjs) {
					// A null object, a missing or null notifications field, or an unreadable array
					// returns null, and onPostExecute turns that into a count of zero.
					if (jsonObjs[0] == null) {
						return null;
					}
					if (jsonObjs[0].isNull("notifications")) {
						return null;
					}

					if (VERBOSE)
						DLog.v(TAG, "doInBackground parseNotificationsJSON " + jsonObjs[0].toString());

					try {
						this.list = jsonObjs[0].getJSONArray("notifications");
						this.size = this.list.length();
					} catch (org.json.JSONException e) {
						DLog.printErrorWithStackTrace(e);
						return null;
					}

					return this.size;
				}

				@Override
				protected void onPostExecute(Integer result) {
					if (VERBOSE) DLog.v(TAG, "onPostExecute " + result + " - " + this.size);

					if (result == null) {
						TabActivity.newNotifications = 0;
						return;
					}

					if (VERBOSE) DLog.v(TAG, "onPostExecute this.getActiveTab " + getActiveTab());

					// Counts ids above the last-seen id and raises the stored mark as it goes, so
					// row order matters. Example: last seen 10 with ids 12, 11, 13: 12 is counted
					// (mark 12), 11 is skipped, 13 is counted (mark 13), so n is 2. Rows whose i
					// or t cannot be read are logged and skipped.
					int n = 0;
					for (int i = 0, j = this.size; i < j; i++) {

						JSONObject row = null;
						String uid = null;
						String time = null;
						try {
							row = (JSONObject) this.list.get(i);
							uid = row.getString("i");
							time = row.getString("t");

							if (VERBOSE) DLog.v(TAG, "onPostExecute " + uid + " - " + time);
						} catch (JSONException e) {
							DLog.printErrorWithStackTrace(e);
						}

						if (uid != null && time != null && row != null) {
							int lastActivitySeen = AppController.getInstance().getLastActivitySeen();
							if (lastActivitySeen < Integer.valueOf(uid)) {
								AppController.getInstance().setLastActivitySeen(Integer.valueOf(uid));
								n++;
							}
						}
					}

					// A count of zero keeps the previous newNotifications value rather than
					// resetting it, so the bubble stays as it was.
					if (n > 0) {
						TabActivity.newNotifications = n;
					}
					if (VERBOSE) DLog.v(TAG, "newNotifications " + TabActivity.newNotifications);

					if (TabActivity.newNotifications > 0) {

						// Tab index 3 is the activity tab. The view reached through it holds the
						// bubble that hideNotificationsBubble hides again.
						TabLayout.Tab tab = TabActivity.this.tabLayout.c(3);
						if (tab != null && tab.a() != null) {
							View v2r1 = tab.a().findViewById(R.id.notification_bubble);
							if (v2r1 != null) {
								v2r1.setVisibility(View.VISIBLE);
							}
						}

						DLog.v("Notifications", "parseNotificationsJSON " + TabActivity.newNotifications);
					}
				}
			};

			try {
				// If the shared pool rejects the task, it is dropped without a retry and the count
				// stays as it was.
				parseJsonobjTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, notifications);
			} catch (RejectedExecutionException e) {
			}
		}
	}

	/**
	 * Sends a request to the server for notifications polling.
	 */
	final void pollNotifications() {
		// Paused or logged-out activities send nothing. parseNotificationsJSON checks paused again
		// because the activity may pause while the request is in flight.
		if (this.paused) {
			return;
		}
		if (AppController.isLogged()) {


			Response.Listener<JSONObject> respL = new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (VERBOSE) DLog.v(TAG, "pollNotifications " + response.toString());
					try {
						parseNotificationsJSON(response);
					} catch (JSONException e) {
						DLog.printErrorWithStackTrace(e);
					}


				}
			};

			Response.ErrorListener errL = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					DLog.printErrorWithStackTrace(error);
				}
			};

			AppController.getInstance().getUserService().pollNotifications(respL, errL);

		}
	}

	/**
	 * Pops all the fragments from the stack.
	 *
	 * @throws IllegalStateException when the fragments cannot be popped.
	 */
	private void popAllFromStack() throws IllegalStateException {

		// We disable the animation when popping all fragments from the stack.
		GlobalFlags.popStackWithAnimation = false;

		// popBackStackImmediate with a null name and POP_BACK_STACK_INCLUSIVE pops every entry
		// synchronously. That is why it can throw IllegalStateException after the state has been
		// saved. The global animation flag is off only for the duration of this pop.
		if (fragmentManager != null) {

			fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}

		// restore the animation for the popping backStack.
		GlobalFlags.popStackWithAnimation = true;
	}

	/**
	 * Registers for push notifications, unless in China or in a debuggable build.
	 */
	final void pushNotificationRegistration() {

		// In the China configuration and in debuggable builds, this returns before the messaging
		// client is touched, so no registration happens there.
		if (GlobalConstants.country == GlobalConstants.Country.CHINA
				|| AppController.isDebuggable()) {
			return;
		}

		gcm = GoogleCloudMessaging.a(TabActivity.this);
		// An empty id covers both a first run and an app update, as decided by getRegistrationId.
		regid = this.getRegistrationId(getApplicationContext());

		DLog.d(TAG, "Registration id: " + regid);

		if (regid.isEmpty()) {
			this.registerInBackground();
		}
	}

	/**
	 * Registers the application asynchronously.
	 * <p/>
	 * Stores the registration ID and the app versionCode in the application's
	 * shared preferences.
	 */
	private void registerInBackground() {
		// On a background thread, the id is set to a random UUID and saved with the current app
		// version. onPostExecute then sends it to the server through setRegistrationId on the UI
		// thread. execute uses AsyncTask's default serial executor.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				if (gcm == null) {
					gcm = GoogleCloudMessaging.a(TabActivity.this);
				}

				UUID uuid = UUID.randomUUID();
				regid = uuid.toString();

				// Persist the regID - no need to register again.
				TabActivity.this.storeRegistrationId(getApplicationContext(), regid);
				return "Device registered";
			}

			@Override
			protected void onPostExecute(String msg) {
				DLog.d(TAG, msg);

				TabActivity.this.setRegistrationId(regid);
			}
		}.execute(null, null, null);
	}

	/**
	 * Asks the user service to remove one lansator from a gallery. The listener, if given,
	 * receives true on any successful response whatever its content. Errors are only logged, so
	 * the listener is never called with false.
	 */
	public static void removeItemFromGallery(
			final LansatorDescriptor lansator,
			final GalleryItem galleryItem,
			final RemoveImageFromGalleryListener listener) {

		Response.Listener<JSONObject> respL = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject jObj) {
				if (DLog.isLoggable(DLog.VERBOSE)) {
					if (VERBOSE) DLog.v(TAG, "onResponse " + jObj.toString());
				}

				if (listener != null) {
					listener.onResult(true);
				}
			}
		};

		Response.ErrorListener errL = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				DLog.i(TAG, "onErrorResponse " + error, error);
			}
		};

		AppController.getInstance().getUserService().removeItemFromGallery(galleryItem.getUid(), lansator.lansatorId, respL, errL);

	}

	/**
	 * Last step of the permission chain. If read access is missing, the result arrives in
	 * onRequestPermissionsResult with code 104. If it is granted, the calling fragment is told
	 * directly: GalleryEditFragment runs its granted action, SettingsFragment opens its image
	 * intent, and any other fragment gets nothing.
	 */
	private void requestReadPermissions() {

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.READ_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// The callback method gets the result of the request.
			requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 104);
		} else {
			// Permission has already been granted
			if (this.callingFragment instanceof GalleryEditFragment) {
				((GalleryEditFragment) this.callingFragment).executePermissionGranted();
			} else if (this.callingFragment instanceof SettingsFragment) {
				((SettingsFragment) this.callingFragment).openImageIntent();
			}
		}
	}

	/**
	 * Throws URISyntaxException for strings that do not parse as a URI; the callers shown catch
	 * and ignore it.
	 */
	private void segueWithUrl(String url) throws URISyntaxException {
		this.segueWithURI(new URI(url));
	}

	/**
	 * Selects the tab at the enum's position through the tab layout and records that tab as the
	 * last selection.
	 */
	private void selectMenu(TabNumber itemID) {
		tabLayout.c(itemID.position).e();

		this.lastSelectedMenuItem = itemID;
	}
	/**
	 * Does nothing.
	 */
	private void sendRegistrationIdToBackend() {

	}

	/**
	 * Does nothing for activities other than TabActivity. It applies a drawable in the theme's
	 * primary colour, plus 8 dp converted to pixels, to the action bar.
	 */
	public static void setActionBarSolid(Activity activity) {
		if (activity instanceof TabActivity) {
			((TabActivity) activity).actionBar.a(new ColorDrawable(UIHelper.getThemeColor(activity, R.attr.colorPrimary)));
			((TabActivity) activity).actionBar.a((float) UIHelper.convertDpToPixel(8.0F));
		}
	}

	/**
	 * Sends the registration ID of the push notification service to the server.
	 *
	 * @param regid The registration ID of the push notifications service.
	 */
	final void setRegistrationId(String regid) {

		AppController.getInstance().getUserAccountService().setNotification(regid, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.d(TAG, "onResponse " + response);

				try {
					JSONObject jObj = new JSONObject(response);
					int success = jObj.getInt("success");

					if (success > 0) {
						DLog.d(TAG, "setRegistrationId onResponse " + response);
					}

				} catch (JSONException e) {
					DLog.printErrorWithStackTrace(e);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				DLog.i(TAG, "onErrorResponse " + error.toString(), error);
			}
		});
	}

	/**
	 * Runs the pending notification switch at most once: the flag is cleared before the activity
	 * tab starts, so repeated calls do nothing until onResume sets it false again.
	 */
	private void shouldExecuteNotification() {
		if (!this.notificationExecuted) {
			this.notificationExecuted = true;
			this.startActivityTab();
			// Make sure that getIntent().getExtras() won't prevent popAllFromStack() to be executed.
			this.getIntent().removeExtra("notification");
		}
	}

	public static void signalProcessingFinished(String path) {
		synchronized (TabActivity.processingLock) {
			if (TabActivity.exportWaitingOnLock) {
				processingLock.notify();
			}
		}
	}


	/**
	 * Starts the tab where the user receives his notifications.
	 *
	 * @see ActivityFragment
	 */
	private void startActivityTab() {
		this.isPoppingAllStack = true;
		this.lastSelectedMenuItem = TabNumber.ACTIVITY;
		this.cleanStackAndActionBar();
	}

	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 */
	final void storeRegistrationId(Context context, String regId) {
		// commit writes synchronously; registerInBackground calls this from its background thread.
		// Saving the version next to the id is what lets getRegistrationId detect an app update
		// later.
		final SharedPreferences prefs = this.getGCMPreferences(context);
		int appVersion = UIHelper.getAppVersion(context);
		Log.i(TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}

	/**
	 * Stores the using SW video encoder flag in the GCM shared preferences.
	 */
	private void storeVideoEncodingState(Context context, boolean no_hw) {
		// Stores the flag as the strings "true" or "false", the form checkStoredBadEncoderValue
		// reads back. onCreate runs this one second after startup on the handler thread.
		final SharedPreferences prefs = this.getGCMPreferences(context);
		DLog.i(TAG, "Saving SW video encoder flag: " + no_hw);
		SharedPreferences.Editor editor = prefs.edit();
		if (no_hw) {
			editor.putString(PROPERTY_BAD_ENCODER, "true");
		} else {
			editor.putString(PROPERTY_BAD_ENCODER, "false");
		}
		editor.commit();
	}

	/**
	 * A check if the AccessToken passed when launching the app was valid or not.
	 */
	private void validateTokenAndGetDetails() {
		// Fills in the username only when none is stored yet, taking the username key from the
		// first element of result; a null username value is skipped. A success of zero or a
		// missing result array changes nothing, and parse errors are logged.
		Response.Listener<JSONObject> respL = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jObj) {
				try {
					int success = jObj.getInt("success");
					if (success > 0) {

						JSONArray jArray = jObj.getJSONArray("result");

						if (AppController.getInstance().getUsernameFromPreferences().isEmpty()) {
							JSONObject jObj1 = jArray.getJSONObject(0);
							if (jObj1 != null) {
								Iterator keys = jObj1.keys();
								while (keys.hasNext()) {
									String key = (String) keys.next();
									if ("username".equals(key) && !jObj1.isNull(key)) {
										String value = jObj1.getString(key);
										AppController.getInstance().storeUsername(value);
										if (VERBOSE) DLog.v(TAG, "validateTokenAndGetDetails " + value);
									}
								}
							}
						}
					}
				} catch (JSONException e) {
					DLog.e(TAG, "response", e);
				}
			}
		};

		Response.ErrorListener errL = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				DLog.printErrorWithStackTrace(error);
			}
		};

		AppController.getInstance().getUserService().validateTokenAndGetDetails(respL, errL);
	}

	/**
	 * Goes back one step in the fragment stack and resumes whatever becomes visible. With an empty
	 * stack it finishes the activity. If the top entry's name matches the tag of the fragment
	 * saved with a fullscreen lansator, that lansator reopens in HIGH resolution, the saved data
	 * is cleared and the entry is popped asynchronously. Otherwise the top entry is popped
	 * immediately, and an IllegalStateException there ends the method.
	 */
	public void backFromSettingsFragment() {

		int n = this.fragmentManager.getBackStackEntryCount();

		if (n == 0) {
			finish();
		}

		try {
			if (this.feedFullscreenSavedData != null && n > 0) {
				FragmentManager.BackStackEntry backStackEntry = this.fragmentManager.getBackStackEntryAt(n - 1);
				// When the top entry is the fragment saved with a fullscreen lansator, back reopens
				// that lansator in HIGH resolution and pops the entry asynchronously instead of
				// showing it.
				if (backStackEntry != null
						&& backStackEntry.getName().equals(this.feedFullscreenSavedData.fragment.getTag())) {

					// Go back to the saved fullscreen lansator
					this.gotoFullscreenWithLansator(this.feedFullscreenSavedData.lansator, null, DpaWorkItem.Resolution.HIGH);

					this.feedFullscreenSavedData = null;
					this.fragmentManager.popBackStack();
					return;
				}
			}

			this.fragmentManager.popBackStackImmediate();
		} catch (IllegalStateException e) {
			return;
		}

		// Once the stack is empty, the fragment tagged with the tab layout's returned index, as a
		// string, is shown, attached and resumed by hand. When no such fragment exists, the tab is
		// reselected through the tab layout instead.
		if (this.fragmentManager.getBackStackEntryCount() == 0) {
			// go back to the fragment of the selected tab

			int i = this.tabLayout.c();

			Fragment fragment = this.fragmentManager.findFragmentByTag("" + i);
			if (fragment != null) {

				FragmentTransaction ft = this.fragmentManager.beginTransaction();
				ft.show(fragment);
				ft.attach(fragment);
				ft.commit();

				fragment.onResume();

			} else {
				this.tabLayout.c(this.tabLayout.c()).e();
			}

		} else if (n > 0) {

			// While entries remain, the new top fragment is found by its entry name, or by the
			// entry id if the name finds nothing, and onResume is called on it directly.
			FragmentManager.BackStackEntry backStackEntry = this.fragmentManager.getBackStackEntryAt(this.fragmentManager.getBackStackEntryCount() - 1);
			String backStackEntryTag = backStackEntry.getName();
			int id = backStackEntry.getId();
			Fragment fragment = this.fragmentManager.findFragmentByTag(backStackEntryTag);
			if (fragment != null) {
				fragment.onResume();
				return;
			} else {
				fragment = this.fragmentManager.findFragmentById(id);
				if (fragment != null) {
					fragment.onResume();
					return;
				}
			}
		}
	}

	public void closeFullscreenFeedFragment() {
		this.actionBar.c();
	}

	/**
	 * Mirrors makeGallery for an existing gallery and also sends the uid as i. On success the
	 * listener gets the same item object and a toast appears. The gallery list is refetched
	 * whenever the response parses, even when success is zero.
	 */
	public void editGallery(final GalleryItem galleryItem, final MakeGalleryListener listener) {
		final String URL = "https://www.fyu.se/api/1.4/user/category/edit?access_token=" + AppController.getInstance().getToken()
				+ "&key=" + RestApi.keyForWeb2(null);

		if (galleryItem.getFilePath() == null) {

			StringRequest stringDataReq = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					try {
						JSONObject jObj = new JSONObject(response);
						int success = jObj.getInt("success");

						if (success > 0) {
							listener.onResult(galleryItem);
							UIHelper.toast(AppController.getInstance().getApplicationContext(),
									AppController.getInstance().getResources().getString(R.string.gallery_edited));
						}

						TabActivity.fetchOwnGalleries();

					} catch (JSONException e) {
						DLog.printErrorWithStackTrace(e);
					}
				}

			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					UIHelper.toast(AppController.getInstance().getApplicationContext(),
							AppController.getInstance().getResources().getString(R.string.error_editing_gallery));
					DLog.printErrorWithStackTrace(error);
				}
			}) {
				@Override
				public Map<String, String> getParams() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("i", galleryItem.getUid());
					params.put("t", galleryItem.getTitle());
					params.put("c", galleryItem.getDescription());
					return params;
				}
			};
			AppController.getInstance().addToRequestQueue(stringDataReq);
		} else {
			new Uploader(galleryItem, listener, galleryItem) {
				@Override
				public void onCancel(String oper) {
					UIHelper.toast(AppController.getInstance().getApplicationContext(),
							AppController.getInstance().getResources().getString(R.string.error_editing_gallery));
				}

				@Override
				public void complete(String operation, MultipartEntityBuilder entityBuilder, Object watch) {
					if (VERBOSE) DLog.v(TAG, "complete " + operation + " - " + watch);
				}

				@Override
				public String urlBuild() {
					return null;
				}
			}.execute(URL, galleryItem.getFilePath(), null);
		}
	}

	public GalleryItem getActiveGalleryItem() {
		return activeGalleryItem;
	}

	/**
	 * Camera taps never change lastSelectedMenuItem, so this reports the last non-camera tab
	 * selected.
	 */
	public int getActiveTab() {
		return this.lastSelectedMenuItem.position;
	}

	/**
	 * Lazily starts one background HandlerThread and its handler per instance; later calls reuse
	 * them, and posted work runs off the UI thread. After onDestroy clears mThread, a new call
	 * starts a fresh thread.
	 */
	public Handler getHandler() {
		if (this.mThread == null) {
			this.mThread = new HandlerThread("TabActivity");
			this.mThread.start();
			this.mHandler = new Handler(this.mThread.getLooper());
		}
		return this.mHandler;
	}

	/**
	 * Opens a link from a bundle in a web view or in the app, or segues with the bundle otherwise.
	 */
	public void hashTap(String url, Bundle bundle) {
		// A bundle of type link holds either an in-app lansator link, which is lower-cased and
		// opened through segueWithUrl with parse errors ignored, or an external page shown in
		// SettingsWebView. Any other bundle goes to segueWithArgs with the current time as its
		// tag, so each tap adds a new entry.
		if (bundle != null && bundle.getString("type").equals("link")) {
			String link = bundle.getString("link").toLowerCase();
			if (link.contains("fyu.se/v/")) {
				try {
					this.segueWithUrl(link);
				} catch (URISyntaxException e) {
				}
			} else {
				String webUrl = !link.contains("http") ? "http://" + link : link;
				Bundle webArgs = new Bundle();
				webArgs.putString("title", bundle.getString("link"));
				webArgs.putString("url", webUrl);
				Fragment fragment = new SettingsWebView();
				fragment.setArguments(webArgs);
				FragmentTransaction ft = this.fragmentManager.beginTransaction();
				ft.setCustomAnimations(
						R.animator.feedfragment_slide_feed,
						R.animator.feedfragment_slide_profile);
				ft.add(R.id.fragment_container, fragment, "settingsweb");
				ft.show(fragment);
				ft.addToBackStack("settingsweb");
				ft.commit();
				// Runs the transaction now, so the web view is on screen before this method
				// returns.
				getFragmentManager().executePendingTransactions();
			}
		} else {
			this.segueWithArgs(bundle, "" + System.currentTimeMillis());
		}
	}

	/**
	 * Commits only when the fragment exists and is visible, so no transaction is made for nothing.
	 */
	public void hideFragment(Fragment f) {
		if (f != null && !f.isHidden()) {
			FragmentTransaction ft = this.fragmentManager.beginTransaction();
			ft.hide(f);
			ft.commit();
		}
	}

	/**
	 * Counterpart of the bubble shown in parseNotificationsJSON. If any lookup step finds nothing,
	 * nothing changes.
	 */
	public void hideNotificationsBubble() {
		if (this.tabLayout != null) {
			TabLayout.Tab tab = this.tabLayout.c(3);
			if (tab != null && tab.a() != null) {
				View bubble = tab.a().findViewById(R.id.notification_bubble);
				if (bubble != null) {
					bubble.setVisibility(View.GONE);
				}
			}
		}
	}

	public boolean isActionBarMoved() {
		return this.actionBarMoved;
	}

	public boolean isCodecBusy() {
		return this.codecBusy;
	}

	public boolean isPaused() {
		return this.paused;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request 22938 records a successful share. For fullscreen results, RESULT_UPDATE_GALLERY
		// is forwarded to the container fragment and the method stops. A missing intent or missing
		// extras also stop the method, without forwarding. A user or hashtag segue found in the
		// extras runs and stops the method. All other cases fall through to the container
		// fragment.
		super.onActivityResult(requestCode, resultCode, intent);

		if (requestCode == 22938) {
			CountlyEvents.registerFacebookShareSuccess();
		}

		// 23978 is the request code that gotoFullscreenWithLansator uses for FeedFullScreenActivity.
		if (requestCode == 23978) {

			if (resultCode == RESULT_UPDATE_GALLERY) {

				Fragment fragment = this.getFragmentManager().findFragmentById(R.id.fragment_container);
				if (fragment != null) {
					fragment.onActivityResult(requestCode, resultCode, intent);
				}
				return;
			}

			if (intent == null) {
				return;
			}

			Bundle extras = intent.getExtras();
			if (extras == null) {
				return;
			}

			switch (resultCode) {
				case RESULT_SEGUE_USER:

					Object userItemObject = extras.get("SEGUE_WITH_USER");
					if (userItemObject != null) {
						FeedUserItem userItem = (FeedUserItem) userItemObject;
						this.segueWithUser(userItem);
						return;
					}
					break;
				case RESULT_SEGUE_HASHTAGS:

					Object hashTagObject = extras.get("SEGUE_TO_HASH_TAGS");
					if (hashTagObject != null) {
						Bundle hashTagBundle = (Bundle) hashTagObject;
						String title = hashTagBundle.getString("url");
						this.hashTap(title, hashTagBundle);
						return;
					}
					break;
				default:
					break;
			}
		}

		Fragment fragment = this.fragmentManager.findFragmentById(R.id.fragment_container);
		if (fragment != null) {
			fragment.onActivityResult(requestCode, resultCode, intent);
		}
	}

	@Override
	public void onBackPressed() {

		// The tab bar is made visible first, and back is ignored while processing runs. Otherwise,
		// outside a deep-link launch, back pops a fragment, or failing that jumps to the home tab.
		// At home, or after a deep link, the task moves to the background and the default back
		// handling runs.
		tabLayout.setVisibility(View.VISIBLE);

		ComponentUtils.hideSoftKeyboard(this, InputMethodManager.HIDE_NOT_ALWAYS);

		if (AppController.getProcessingInProgress()) {
			return;
		}
		if (!this.isCustomProtocol && this.fragmentManager.getBackStackEntryCount() != 0) {
			this.backFromSettingsFragment();
		} else if (!this.isCustomProtocol && this.getActiveTab() != 0) {
			this.startHomeTab();
			this.selectMenu(TabNumber.HOME);
		} else {
			this.moveTaskToBack(false);
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passing null means the framework restores no saved fragment state for this activity.
		super.onCreate(null);

		if (AppController.getInstance().isLoggedElseDoLogin()) {
		}

		AppController.getInstance().setAndroidId(Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID));

		// Runs before the layout is set; its response only fills in a missing stored username.
		this.validateTokenAndGetDetails();

		setContentView(R.layout.activity_tab);
		Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
		setSupportActionBar(myToolbar);
		actionBar = getSupportActionBar();

		this.doCustomActionBar();

		tabLayout = (TabLayout) findViewById(R.id.lansator_tabs);

		// Five tabs are added in the order that handleFragmentChange's position switch expects:
		// home, search, camera, activity, profile. The third and fourth tabs also get layout
		// resources; the notification bubble is looked up from the fourth, at index 3.
		tabLayout.a(tabLayout.a()
				.a(UIHelper.getSupportTintedVectorDrawable(this,
						R.drawable.ic_home_white_24dp, ColorStateListHelper.getTabStates(TabActivity.this)))
				.b("item1").a((Object) "item1"));

		tabLayout.a(tabLayout.a()
				.a(UIHelper.getSupportTintedVectorDrawable(this, R.drawable.ic_search_white_24dp,
						ColorStateListHelper.getTabStates(TabActivity.this)))
				.b("item2").a((Object) "item2"));

		TabLayout.Tab tab3 = tabLayout.a().
				a(UIHelper.getSupportTintedVectorDrawable(this, R.drawable.ic_camera_alt_white_24dp,
				ColorStateListHelper.getCameraTabStates(TabActivity.this)))
				.b("item3").a((Object) "item3");
		tab3.a(R.layout.tab_button_third_tab_view);

		tabLayout.a(tab3);

		TabLayout.Tab tab4 = tabLayout.a().
				a(UIHelper.getSupportTintedVectorDrawable(this, R.drawable.ic_bubble_white_24dp,
				ColorStateListHelper.getTabStates(TabActivity.this)))
				.b("item4").a((Object) "item4");
		tab4.a(R.layout.tab_button_tab_four);
		tabLayout.a(tab4);

		tabLayout.a(tabLayout.a()
				.a(UIHelper.getSupportTintedVectorDrawable(this, R.drawable.ic_person_white_24dp,
						ColorStateListHelper.getTabStates(TabActivity.this)))
				.b("item5").a((Object) "item5"));


		// Only the first callback acts. It passes the value returned by tab.c() as the position,
		// together with the current fullscreen flag, to handleFragmentChange.
		tabLayout.a(new TabLayout.OnTabSelectedListener() {
			@Override
			public void a(TabLayout.Tab tab) {
				int position = tab.c();

				TabActivity.this.handleFragmentChange(position, AppController.getFullscreenActivity());
			}

			@Override
			public void b(TabLayout.Tab tab) {
			}

			@Override
			public void c(TabLayout.Tab tab) {
			}
		});

		// Global IO state is set here, so code that reads IOHelper.context depends on this
		// activity having been created.
		IOHelper.context = getApplicationContext();

		IOHelper.processedSize = GlobalConstants.g_PROCESSED_IMAGE_RESOLUTION_HIGH;

		this.selectMenu(TabNumber.HOME);
		this.lastSelectedMenuItem = TabNumber.HOME;
		
		getWindowManager().getDefaultDisplay().getSize(screenSize);

		// Store the bad video encoding flag in the shared preferences
		Runnable r = new Runnable() {
			public void run() {
				storeVideoEncodingState(getApplicationContext(), IOHelper.BAD_ENCODER_FLAG);
			}
		};
		// Pending callbacks are cleared first. The encoder flag is then saved one second later on
		// the handler thread, which keeps the preferences write off the UI thread.
		this.getHandler().removeCallbacksAndMessages(null);
		this.getHandler().postDelayed(r, 1000);

		this.actionBarMoved = true;

		this.fetchExploreJSONAndCacheIt();

		// Acts only if notificationExecuted is false. It starts true, so in onCreate this does
		// nothing unless the flag was changed before.
		this.shouldExecuteNotification();
	}

	@Override
	protected void onDestroy() {
		// Quits the looper of the lazily created thread and forgets it. If getHandler was never
		// called, there is nothing to stop.
		if (this.mThread != null) {
			this.mThread.quit();
			this.mThread = null;
		}
		super.onDestroy();
	}

	/**
	 * Shares to the intent given by the event.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(ShareToIntentEvent event) {
		// Delivered on the main thread, and only while registered, between onStart and onStop.
		UploadPresenter.shareTo(this, event);
	}

   @Override
   public void onMediaScannerConnected() {
      try {
         // Scans the stored export path; onScanCompleted then disconnects.
         this.conn.scanFile(this.exportedMediaPath, null);
      } catch (IllegalStateException e) {
         // onMediaScannerConnected is called after the app is closed
      }
   }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent, so the next onResume reads the new extras and action.
		setIntent(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Ignored once the activity is going away. Every item first resets the action bar and
		// stops feed playback; only the home button then acts, by going back one fragment.
		if (this.isDestroyed() || this.isFinishing()) {
			return false;
		}

		if (this.actionBar != null) {
			this.actionBarMoved = true;

		}

		// Reset the action bar.
		this.setActionBarShowLogo();
		this.setActionBarHideButtons();
		this.showFindFriendAction();

		// Notify the feed fragment view to stop playing.
		AppController.eventBus.post(new EventExitFullscreen());

		switch (item.getItemId()) {
			case android.R.id.home:
				this.backFromSettingsFragment();
				return true;
		}

		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Read by pollNotifications and parseNotificationsJSON to skip work. onResume clears it on
		// its normal path.
		this.paused = true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// If request is cancelled, the result arrays are empty.
		switch (requestCode) {
			// camera
			case 101: {
				// Continues the chain started by requestCameraPermission or requestRwPermission.
				// For camera (101), GalleryEditFragment takes a picture and SettingsFragment moves
				// on to the write request. Write (103) leads to the read request. Read (104) hands
				// off to the calling fragment. For 101 and 103, empty result arrays mean the
				// request was cancelled, and nothing follows.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Permission granted open the camera
					if (this.callingFragment instanceof GalleryEditFragment) {
						((GalleryEditFragment) this.callingFragment).takePicture();
					} else if (this.callingFragment instanceof SettingsFragment) {
						this.requestRwPermission();
					}

				}
				return;
			}
			// write external storage
			case 103: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Permission granted
					this.requestReadPermissions();
				}
				return;
			}
			// read external storage
			case 104: {
				if (this.callingFragment instanceof GalleryEditFragment) {
					((GalleryEditFragment) this.callingFragment).executePermissionGranted();
				} else if (this.callingFragment instanceof SettingsFragment) {
					((SettingsFragment) this.callingFragment).openImageIntent();
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The extras decide the path. A segue payload runs that segue and skips everything below,
		// including clearing paused. Otherwise the activity unpauses, requires login, polls if
		// settings asked for it, reloads galleries when the stored username changed, follows an
		// ACTION_VIEW link as a custom-protocol launch, and switches to the activity tab when a
		// notification extra is present.
		this.actionBar.c();

		Bundle bundle = this.getIntent().getExtras();
		// bundle must be checked to make sure we are coming back from a
		// fullscreen intent

		if (bundle == null || !this.onResumeAction(bundle)) {

			this.paused = false;
			if (!AppController.getInstance().isLoggedElseDoLogin()) {
				return;
			}
			// If we signal that Settings changed our poll notifications
			// send this to the server.
			if (GlobalFlags.userChangedPollNotifications) {
				GlobalFlags.userChangedPollNotifications = false;
				this.pollNotifications();
			}

			// If we have changed our user
			// load new own galleries
			if (!TabActivity.username.equals(AppController.getInstance().getUsernameFromPreferences())) {
				// Example: the remembered name is empty and a login stores a name, so the next
				// resume fetches the galleries and remembers that name.
				TabActivity.fetchOwnGalleries();
				TabActivity.username = AppController.getInstance().getUsernameFromPreferences();
			}

			Intent intent = this.getIntent();
			String action = intent.getAction();
			if (Intent.ACTION_VIEW.equals(action)) {

				AppController.getInstance().removeUploadNotification();

				// Marking the launch as custom protocol makes onBackPressed move the task back
				// instead of popping fragments.
				this.isCustomProtocol = true;
				Uri data = intent.getData();
				try {
					this.segueWithUrl(data.toString());
				} catch (URISyntaxException e) {
				}
			}

			String notification = intent.getStringExtra("notification");
			if (notification != null) {
				// Without a menu, the switch to the activity tab runs through
				// shouldExecuteNotification.
				if (this.menu == null) {
					this.notificationExecuted = false;
					this.shouldExecuteNotification();
				} else {
					this.startActivityTab();
					// Make sure that getIntent().getExtras() won't prevent popAllFromStack() to be executed.
					intent.removeExtra("notification");
				}
			}
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Pops the stack before the state is saved, once per logout request. isLoggingOut is
		// static, so whichever instance saves its state first consumes the request.
		if (this.isLoggingOut) {
			this.isLoggingOut = false;
			this.popAllFromStack();
		}

		super.onSaveInstanceState(outState);
   }

   @Override
   public void onScanCompleted(String path, Uri uri) {
      // Closes the connection opened by startScan once its single scan finishes.
      this.conn.disconnect();
   }

	@Override
	protected void onStart() {
		// Orientation is locked before the activity becomes visible. onStop undoes the event bus
		// registration made here, so events arrive only while the activity is started.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onStart();
		AppController.eventBus.register(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		AppController.eventBus.unregister(this);
	}

	/**
	 * On any successful response the listener receives true and the gallery list is refetched.
	 * Errors are only logged.
	 */
	public void removeGallery(final GalleryItem galleryItem, final RemoveImageFromGalleryListener listener) {
		Response.Listener<JSONObject> respL = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject jObj) {
				if (DLog.isLoggable(DLog.VERBOSE)) {
					Log.i(TAG, "onResponse " + jObj.toString());
				}

				if (listener != null) {
					listener.onResult(true);
				}

				TabActivity.fetchOwnGalleries();
			}
		};

		Response.ErrorListener errL = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				DLog.d(TAG, "onErrorResponse " + error, error);
			}
		};

		AppController.getInstance().getUserService().removeGallery(galleryItem.getUid(), respL, errL);
	}

	/**
	 * Queues the removal without a listener and lowers the local count at once, without waiting
	 * for the server. The count never goes below zero: 1 becomes 0, and 0 stays 0.
	 */
	public void removeItemFromGallery(final LansatorDescriptor lansatorDescriptor, final GalleryItem galleryItem) {
		removeItemFromGallery(lansatorDescriptor, galleryItem, null);

		if (galleryItem.getFyuses() > 0) {
			galleryItem.setFyuses(galleryItem.getFyuses() - 1);
		}
	}

	/**
	 * Stores the fragment first, so the permission callbacks know which caller to continue. When
	 * camera access is already granted, the chain continues at once, the same way
	 * onRequestPermissionsResult would for code 101.
	 */
	public void requestCameraPermission(Fragment callingFragment) {
		this.callingFragment = callingFragment;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED) {

			// The callback method gets the result of the request.
			requestPermissions(new String[]{Manifest.permission.CAMERA}, 101);
		} else {
			// Permission has already been granted
			if (this.callingFragment instanceof GalleryEditFragment) {
				((GalleryEditFragment) this.callingFragment).takePicture();
			} else if (this.callingFragment instanceof SettingsFragment) {
				this.requestRwPermission();
			}
		}
	}

	/**
	 * Reuses the fragment stored earlier; it runs mid-chain after the camera step for
	 * SettingsFragment.
	 */
	public void requestRwPermission() {
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// The callback method gets the result of the request.
			requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 103);
		} else {

			this.requestReadPermissions();
		}
	}

	/**
	 * Same write-then-read chain, but records the given fragment as the caller first.
	 */
	public void requestRwPermission(GalleryEditFragment fragment) {
		this.callingFragment = fragment;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// The callback method gets the result of the request.
			requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 103);
		} else {

			this.requestReadPermissions();
		}
	}

	/**
	 * Subject to the one-second segue throttle. The bundle goes unchanged into the web view's
	 * arguments.
	 */
	public void segueToSettingsWebView(Bundle bundle) {
		if (this.beforeSegue()) {
			Fragment fragment = new SettingsWebView();
			fragment.setArguments(bundle);

			ComponentUtils.transactionToFragment(fragment, this, "settingsweb");
		}
	}

	/**
	 * Adds the given fragment over the container with the slide animations, using its tag as the
	 * back-stack name, and closes fullscreen mode first. executePendingTransactions puts it on
	 * screen before the method returns. beforeSegue throttles the whole call.
	 */
	public void segueWithArgs(Fragment fragment, Bundle args, String tag) {
		if (beforeSegue()) {
			AppController.getActiveFeedFragment();

			if (AppController.getFullscreenActivity()) {
				closeFullscreenFeedFragment();
				AppController.setFullscreenActivity(false);
			}

			FragmentTransaction ft = this.fragmentManager.beginTransaction();
			fragment.setArguments(args);
			ft.setCustomAnimations(
					R.animator.feedfragment_slide_feed,
					R.animator.feedfragment_slide_profile,
					R.animator.feedfragment_slide_feed,
					R.animator.feedfragment_slide_profile);

			ft.add(R.id.fragment_container, fragment, tag);
			ft.show(fragment);
			ft.addToBackStack(tag);
			ft.commit();
			this.fragmentManager.executePendingTransactions();
		}
	}

	/**
	 * Segues depending on {@code args}. The type {@code id} shows the lansator in fullscreen, {@code username} segues to a
	 * ProfileFragment, {@code gallery} to a GalleryFragment and any other type to a FeedFragment.
	 * @param args A {@code Bundle} containing 'type', 'id' and other data for the segue.
	 * @param tag Tag of the new fragment.
	 */
	public void segueWithArgs(Bundle args, String tag) {
		// The throttle comes first, so a rejected call has no effect at all, including for id
		// links.
		if (!this.beforeSegue()) {
			return;
		}

		if (args.getString("type") != null) {
			if (args.getString("type").equals("id")) {
				this.gotoFullscreenWithId(args.getString("id"));
				return;
			}
		}

		Fragment feedFragment = AppController.getActiveFeedFragment();

		// A fragment that already holds this tag and is not paused is the one on screen.
		// Re-tapping it scrolls it to the top instead of stacking a copy.
		Fragment feedBackStack = this.fragmentManager.findFragmentByTag(tag);

		// The fragment with this tag is already shown, scroll it to the top instead.
		if ((feedBackStack != null) && !((FeedFragment) feedBackStack).isPaused()) {
			((FeedFragment) feedBackStack).listViewScrollToTop();
			return;
		}

		// The user re-tapped the own profile.
		if (this.fragmentManager.getBackStackEntryCount() == 0
				&& tag.equals(AppController.getInstance().getUsernameFromPreferences())
				&& this.lastSelectedMenuItem == TabNumber.PROFILE) {
			// Only reselects the profile tab, on the UI thread; nothing is pushed onto the stack.
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					selectMenu(TabNumber.PROFILE);
				}
			});
			return;
		}

		ComponentUtils.hideSoftKeyboard(this, InputMethodManager.HIDE_NOT_ALWAYS);

		Fragment f = null;
		// Type username builds a ProfileFragment and type gallery a GalleryFragment. Any other
		// type, such as hashtag or category, or no type at all, gets a FeedFragment.
		if ((args != null) && (args.getString("type") != null)) {
			if (args.getString("type").equals("username")) {
				f = new ProfileFragment();
			}

			if (args.getString("type").equals("gallery")) {
				f = new GalleryFragment();
			}
		}

		if (f == null) {
			f = new FeedFragment();
		}

		if (AppController.getFullscreenActivity()) {
			closeFullscreenFeedFragment();
			AppController.setFullscreenActivity(false);
		}

        // The new fragment learns its depth: with 2 entries already stacked, it receives 3.
        args.putInt("BackStackEntryCount", (this.fragmentManager.getBackStackEntryCount() + 1));
        f.setArguments(args);
        FragmentTransaction ft = this.fragmentManager.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.setCustomAnimations(
                R.animator.feedfragment_slide_feed,
                R.animator.feedfragment_slide_profile,
                R.animator.feedfragment_slide_feed,
                R.animator.feedfragment_slide_profile);

        ft.add(R.id.fragment_container, f, tag);
        ft.show(f);
        ft.addToBackStack(tag);

        try {
			// commit and the immediate execution can throw IllegalStateException when transactions
			// overlap, and the segue is then dropped. Only after a successful push is the previous
			// feed fragment saved and told to go behind.
			ft.commit();

			this.fragmentManager.executePendingTransactions();

            AppController.setLastFeedFragment(feedFragment);
            if ((feedFragment != null) && (feedFragment instanceof FeedFragment)) {
                ((FeedFragment) feedFragment).goBehindStart();
            }
		} catch (IllegalStateException e) {
			// Pushing several fragments too fast, cancelling this one
		}
	}

	/**
	 * A leading # gives a hashtag segue with the rest of the text; anything else, including a#b,
	 * gives a username segue. Example: #sunset gives hashtag sunset. The raw string is the tag, so
	 * tapping again on one that is showing scrolls it to the top.
	 */
	public void segueWithString(final String string) {
		if (string.isEmpty()) {
			return;
		}
		Bundle b = new Bundle();
		if (string.contains("#") && string.substring(0, 1).equals("#")) {
			b.putString("type", "hashtag");
			b.putString("hashtag", string.substring(1, string.length()));
		} else {
			b.putString("type", "username");
			b.putString("username", string);
		}

		this.segueWithArgs(b, string);
	}

	/**
	 * Maps deep links to segue bundles by host and path. Host view takes the path after its slash
	 * as the id. The web host with /v/, /c/ or /u/ takes the third split segment as id, gallery
	 * uid or username. Host user opens a profile. Host explore opens a hashtag from the URI
	 * fragment, or a category from /category/. Tags get a timestamp suffix, so each link pushes a
	 * new entry. Example: /v/abc splits into "", v, abc, giving id abc.
	 */
	public void segueWithURI(URI url) {
		Bundle b = new Bundle();

		if (url.getHost().equals("view")) {
			b.putString("type", "id");
			b.putString("id", url.getPath().substring(1));

			this.segueWithArgs(b, url.getPath().substring(1) + "_" + System.currentTimeMillis());
			return;
		}

		if (url.getHost().equals("fyu.se") && url.getPath().contains("/v/")) {
			b.putString("type", "id");

			String[] arg = url.getPath().split("/");

			if (arg.length > 2 && arg[2] != null) {

				b.putString("id", arg[2]);
				this.segueWithArgs(b, arg[2] + "_" + System.currentTimeMillis());
				return;
			}
		}

		if (url.getHost().equals("fyu.se") && url.getPath().contains("/c/")) {
			b.putString("type", "gallery");
			b.putString("title", "");

			String[] arg = url.getPath().split("/");
			if (arg.length > 2 && arg[2] != null) {
				b.putString("uid", arg[2]);
				this.segueWithArgs(b, arg[2] + "_" + System.currentTimeMillis());
				return;
			}
		}

		if (url.getHost().equals("fyu.se") && url.getPath().contains("/u/")) {
			b.putString("type", "username");

			String[] arg = url.getPath().split("/");

			if (arg.length > 2 && arg[2] != null) {
				b.putString("username", arg[2]);
				this.segueWithArgs(b, arg[2] + "_" + System.currentTimeMillis());
				return;
			}
		}

		if (url.getHost().equals("user")) {
			b.putString("type", "username");
			b.putString("username", url.getPath().substring(1));

			this.segueWithArgs(b, url.getPath().substring(1) + "_" + System.currentTimeMillis());
		}
		if (url.getHost().equals("explore")) {
			// A non-empty URI fragment takes precedence over a category path.
			if (url.getFragment() != null && url.getFragment().length() > 0) {
				b.putString("type", "hashtag");
				b.putString("hashtag", url.getFragment());
				this.segueWithArgs(b, url.getFragment() + "_" + System.currentTimeMillis());
			} else if (url.getPath().contains("/category/")) {
				b.putString("type", "category");
				String[] arg = url.getPath().split("/");
				if (arg.length > 2 && arg[2] != null) {
					b.putString("category", arg[2]);
					this.segueWithArgs(b, arg[2] + "_" + System.currentTimeMillis());
				}
			}
		}
	}

	/**
	 * A null user does nothing. The username doubles as the fragment tag, which segueWithArgs
	 * compares with the stored username to detect a re-tap on the user's own profile.
	 */
	public void segueWithUser(FeedUserItem userItem) {
		if (userItem != null) {
			Bundle b = new Bundle();
			b.putString("type", "username");
			b.putString("username", userItem.getUserName());
			b.putString("display", userItem.getDisplayName());

			this.segueWithArgs(b, "" + userItem.getUserName());
		}
	}

	/**
	 * The right buttons become GONE while the left button and the text become INVISIBLE, so the
	 * left one keeps its space in the layout.
	 */
	public void setActionBarHideButtons() {
		this.actionBarRightButton.setVisibility(View.GONE);
		this.actionBarRightButtonSecond.setVisibility(View.GONE);
		this.actionBarLeftButton.setVisibility(View.INVISIBLE);
		this.actionBarRightTextView.setVisibility(View.INVISIBLE);
	}

	/**
	 * setActionBarTitle falls back to this for a missing title, and handleFragmentChange calls it
	 * on each tab change outside fullscreen.
	 */
	public void setActionBarShowLogo() {
		this.actionBarTitleView.setVisibility(View.INVISIBLE);
		this.actionBarLogoImage.setVisibility(View.VISIBLE);
	}

	/**
	 * A null or empty title, or a title view not yet looked up, falls back to showing the logo.
	 */
	public void setActionBarTitle(String title) {
		if (title == null || title.isEmpty() || actionBarTitleView == null) {
			this.setActionBarShowLogo();
			return;
		}

		this.actionBarLogoImage.setVisibility(View.INVISIBLE);
		this.actionBarTitleView.setVisibility(View.VISIBLE);
		this.actionBarTitleView.setText(title);

	}

	public void setActiveGalleryItem(GalleryItem activeGalleryItem) {
		this.activeGalleryItem = activeGalleryItem;
	}

	public void setCodecBusy(boolean codecBusy) {
		this.codecBusy = codecBusy;
	}

	/**
	 * Replaces the shared list object itself. Callers still holding the old list from
	 * getOwnGalleryItems keep its old contents.
	 */
	public void setOwnGalleryItems(List<GalleryItem> list) {
		TabActivity.ownGalleryItems = list;
	}

	/**
	 * Same listener as showFindFriendsActionInSettings; only the tint differs, icon_color here
	 * versus colorAccent there.
	 */
	public void showFindFriendAction() {
		this.configureForFindFriendAction();
		this.actionBarLeftButton.setImageDrawable(
				UIHelper
				.getSupportTintedVectorDrawable(this, R.drawable.ic_person_add_white_24dp,
				UIHelper.getThemeColor(this, R.attr.icon_color)));
	}

	public void showFindFriendsActionInSettings() {
		this.configureForFindFriendAction();
		this.actionBarLeftButton.setImageDrawable(
				UIHelper
						.getSupportTintedVectorDrawable(this, R.drawable.ic_person_add_white_24dp,
								UIHelper.getThemeColor(this, R.attr.colorAccent)));
	}

	/**
	 * Counterpart of hideFragment: it commits only for an existing, hidden fragment.
	 */
	public void showFragment(Fragment f) {
	    if (f == null) {
            return;
        }

		if (f.isHidden()) {
			FragmentTransaction ft = this.fragmentManager.beginTransaction();
			ft.show(f);
			ft.commit();
		}
	}

	/**
	 * Turns the right button into a settings shortcut that opens SettingsFragment under its TAG.
	 */
	public void showSettingsAction() {
		this.actionBarRightButton.setVisibility(View.VISIBLE);
		this.actionBarRightButton.setImageResource(R.drawable.ic_settings_white_24dp);
		this.actionBarRightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SettingsFragment fragment = new SettingsFragment();
				ComponentUtils.transactionToFragment(fragment, TabActivity.this, SettingsFragment.TAG);
			}
		});
	}

	public void startFullscreen(String id) {
		this.startFullscreenActivity(id);
	}

	public void startFullscreen(final String id, final int favoriteSlice) {
		this.startFullscreenActivity(id, favoriteSlice);

    }

	void startFullscreenActivity(final String lansatorId) {
		// Passes -1 as the slice when none is given.
		this.startFullscreenActivity(lansatorId, -1);
	}

	/**
	 * Opens FullScreenActivity with the id, the cache directory, creator Feed and the slice. When
	 * the item's mjpeg index exists in the cache, LansatorProcessor processes the entry first, and
	 * the activity starts only from its completion callback; otherwise it starts at once.
	 */
	void startFullscreenActivity(final String lansatorId, final int favoriteSlice) {

		final Intent intent = new Intent(this, FullScreenActivity.class);
		intent.putExtra("lansator_id", lansatorId);
		intent.putExtra("lansator_dir", IOHelper.getCacheDirectory());
		intent.putExtra("creator", "Feed");
		intent.putExtra("currentSlice", favoriteSlice);

		File lansatorDir = new File(IOHelper.getCacheDirectory() + File.separator + lansatorId + File.separator + GlobalConstants.g_LANSATOR_MJPEG_INDEX);

		// Unpack the mjpeg if needed.
		if (lansatorDir.exists()) {
			final LansatorProcessor p = new LansatorProcessor(this, true);
			p.processEntry(null,
					IOHelper.getCacheDirectory(), lansatorId,
					"lansator_h264_0.mp4",
					"lansator_mjpeg_slice0.mp4",
					"lansator_mjpeg_slice0.index",
					new ProcessWatch<Object>() {

						@Override
						public String callbackName() {
							return "LansatorProcessor gotoFullscreen";
						}

						@Override
						public String errorMessage() {
							return "LansatorProcessor gotoFullscreen";
						}

						@Override
						public void operationComplete(
								final Object notification) {

							TabActivity.this.startActivity(intent);
						}
					});
		} else {
			TabActivity.this.startActivity(intent);
		}
	}

	/**
	 * Pops the stack and resets to the home tab.
	 */
	public void startHomeTab() {
		// Used by tab 0 and by back navigation; onBackPressed also reselects the home tab
		// afterwards.
		this.isPoppingAllStack = true;
		this.lastSelectedMenuItem = TabNumber.HOME;
		this.cleanStackAndActionBar();
	}

	public void startScan() {
		// Disconnecting an older connection first leaves only one open. This activity is the
		// client, so the scanner callbacks come back here.
		if (this.conn != null) {
			this.conn.disconnect();
		}
		this.conn = new MediaScannerConnection(this, this);
		this.conn.connect();
	}

	public void userNameTap(View v) {
		// The view's plain tag is checked first, then the keyed tag. A view with neither does
		// nothing.
		if (v.getTag() instanceof FeedUserItem) {
			this.segueWithUser((FeedUserItem) v.getTag());
		} else if (v.getTag(R.id.tag_feed_user_item) instanceof FeedUserItem) {
			this.segueWithUser((FeedUserItem) v.getTag(R.id.tag_feed_user_item));
		}
	}
}
