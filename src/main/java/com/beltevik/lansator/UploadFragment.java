/*
 * Runs the screen that prepares a captured lansator for upload, lets the user set its description,
 * visibility, Facebook sharing and venue, and hands all of this to a background
 * UploadLansatorTask. onCreateView starts an MPEGUploadEncoder whose callbacks report the slice
 * count, each written slice and the end of slicing; these create or update the task and recompute
 * the byte total from the files in the upload directory. The switches, the description box and the
 * location picker write into fields such as isPublic, canShareOnFacebook, address, location and
 * uploadPlacemark, and push each change into the running task's settings. The share button is
 * armed only after slicing ends, and pressing it sets the task's buttonPressed flag. Static
 * helpers cover vertical image flips, MD5 hashing, raw HTTP POST or PUT of a file, and encrypting
 * and sending the session log.
 */
package com.beltevik.lansator;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.beltevik.lansator.AppController;
import com.beltevik.lansator.MJPEGUtils.MPEGUploadEncoder;
import com.beltevik.lansator.data.LocationInfo;
import com.beltevik.lansator.location.CompactVenuesListener;
import com.beltevik.lansator.location.LansatorLocationBackgroundService;
import com.beltevik.lansator.location.LansatorLocationService;
import com.beltevik.lansator.location.GetClosestVenuesTask;
import com.beltevik.lansator.location.NearbyLocationsFragment;
import com.beltevik.lansator.util.ComponentUtils;
import com.beltevik.lansator.util.LocationUtils;
import com.beltevik.lansator.util.StringUtils;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import fi.foyt.foursquare.api.entities.CompactVenue;

import beltevik.vislib.LansatorPlacemark;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

/**
 * Fragment hosted by FullScreenActivity. Its fields are written from UI listeners, from encoder
 * callbacks and from a background venue-lookup thread.
 */
public class UploadFragment extends Fragment {

	EditText			           descriptionView;
	View						   view;

	ProgressBar					   progressBar;

	/**
	 * Also serves as the lock object in startUploadingTask. Being a static field, it is shared by
	 * every instance of this fragment.
	 */
	static final String			   TAG	                                   = UploadFragment.class.
																					   getSimpleName();
	private final boolean		   VERBOSE	                               = false;
	private boolean				   mRunning	                               = false;
	/**
	 * Follows the public switch. Facebook sharing can only turn on while this is true.
	 */
	boolean						   isPublic	                               = true;

	private Switch				   publicSwitch;
	private String				   sessionId;

	Switch				           facebookSwitch;
	private int					   STEP	                                   = 1;
	int							   mainSlice	                           = 0;
	private int					   currentUploadingSlice	               = 0;
	private int					   currentSliceOffset	                   = 0;

	ImageView					   backBtn;

	TextView						shareBtn;
	FullScreenActivity			    parent;

	LansatorClass					    lansator;

	/**
	 * Copied from the parent activity in onCreateView. It names the upload directory and seeds the
	 * notification id.
	 */
	String					   lansatorId;
	/**
	 * Filled in by the upload listener once the server assigns an id. The share button checks it
	 * before calling startSharing.
	 */
	String				           assignedLansatorId;
	String					   assignedLansatorPath;
	Magic					   magic;
	/**
	 * Set by the encoder's onMagic and onFinished callbacks, and bounds the slice loop in
	 * calculateTotalBytesToBeUploaded.
	 */
	int							   noOfSlices;
	String						   description	                           = "";
	long						   totalBytesToBeUploaded	               = 0;
	long						   currentBytesUploaded	                   = 0;
	UploadLansatorTask				   mUploadTask;
	/**
	 * Static, so the lock is shared across instances. It is acquired at the end of onCreateView
	 * and released when the encoder finishes or the user goes back.
	 */
	static PowerManager.WakeLock	mWakeLock;

	/**
	 * True only while both the Facebook switch and isPublic are on; see setPublicSwitchChecked.
	 */
	boolean						   canShareOnFacebook	                   = false;
	private boolean				   isFBPermissionsRequested	               = false;
	private boolean				   isFBPermissionsReceived	               = false;
	private static final List<String> PERMISSIONS	                       = Arrays
																					   .asList("publish_actions");
	UploadFragment				   fragment;
	ImageButton					   closeButton	                           = null;
	/**
	 * Set to null after slicing finishes successfully, so a null value together with
	 * hasFinishedSlicing means the slices are complete.
	 */
	MPEGUploadEncoder               uploadEncoder	    = null;
	/**
	 * Set by the upload listener's finishedUploadWithResult. The share button uses it to choose
	 * between sharing now and leaving the screen.
	 */
	Boolean							uploadedSuccessfully	    = false;
	boolean							hasFirstFrameFinishedSlicing	= false;
	boolean							hasFinishedSlicing	= false;

	/**
	 * Called from onResume. Returns early when the fragment is detached, because getActivity()
	 * would be null.
	 */
	public void showSystemUI() {
		if (getActivity() == null)
			return;
		getActivity().getWindow().clearFlags(3591);
		getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
	}

	// Holds the rotation of the lansator
	private int	mRotation	= 0;

	/**
	 * Flips an RGBA-style buffer (4 bytes per pixel) upside down in place by swapping row y with
	 * row height-1-y. data must hold at least width*height*4 bytes. With an odd height the middle
	 * row stays where it is.
	 */
	public static void mirrorImage(byte[] data, int width, int height) {
		byte cc1, cc2, cc3, cc4;
		int i = 0;
		// j starts at the first byte of the last row. Example: width 2, height 4 gives 2*4*4 - 8 =
		// 24, the start of row 3.
		int j = (width * height * 4) - (width * 4);
		for (int y = 0; y < (height / 2); y++) {
			for (int x = 0; x < width; x++) {
				cc1 = data[j];
				cc2 = data[j + 1];
				cc3 = data[j + 2];
				cc4 = data[j + 3];

				data[j] = data[i];
				data[j + 1] = data[i + 1];
				data[j + 2] = data[i + 2];
				data[j + 3] = data[i + 3];

				data[i] = cc1;
				data[i + 1] = cc2;
				data[i + 2] = cc3;
				data[i + 3] = cc4;

				i += 4;
				j += 4;
			}
			// i has already moved forward one row, so j is moved back to row height-y-2. In the
			// 2x4 example, after y=0 this is (4-0-1)*8 - 8 = 16, the start of row 2.
			j = ((height - y - 1) * width * 4) - (width * 4);
		}
	}

	/**
	 * Same vertical flip as mirrorImage, but on a ByteBuffer. The absolute get and put calls leave
	 * the buffer's position unchanged.
	 */
	public static void mirrorImageByteBuffer(ByteBuffer data, int width, int height) {
		byte cc1, cc2, cc3, cc4;
		int i = 0;
		int j = (width * height * 4) - (width * 4);

		for (int y = 0; y < (height / 2); y++) {
			for (int x = 0; x < width; x++) {
				cc1 = data.get(j);
				cc2 = data.get(j + 1);
				cc3 = data.get(j + 2);
				cc4 = data.get(j + 3);

				data.put(j, data.get(i));
				data.put(j + 1, data.get(i + 1));
				data.put(j + 2, data.get(i + 2));
				data.put(j + 3, data.get(i + 3));

				data.put(i, cc1);
				data.put(i + 1, cc2);
				data.put(i + 2, cc3);
				data.put(i + 3, cc4);

				i += 4;
				j += 4;
			}
			j = ((height - y - 1) * width * 4) - (width * 4);
		}
	}

	/**
	 * Recomputes the upload size as the sum of every existing slice file, the magic file and the
	 * optional tweening file in upload/<lansatorId>. It is called after each slice write, after
	 * the magic callback and when the share button is armed.
	 */
	final void calculateTotalBytesToBeUploaded() {

		boolean hasData = false;

		totalBytesToBeUploaded = 0;
		File uploadDir = new File(IOHelper.getLansatorDirectory() + File.separator + "upload"
				+ File.separator + lansatorId);

		for (int i = 0; i < noOfSlices; i++) {
			// Slice indices run from 0 to noOfSlices-1. Missing slices add nothing, so the total
			// grows as the encoder writes more of them.
			File slice = new File(uploadDir + File.separator + "lansator_h264_slice" + i + ".mp4");
			if (slice.exists()) {
				hasData = true;
				totalBytesToBeUploaded += slice.length();
			}
		}

		File magic = new File(uploadDir + File.separator + GlobalConstants.g_LANSATOR_MAGIC);
		// The magic file is added without an existence check. File.length() returns 0 for a file
		// that does not exist.
		totalBytesToBeUploaded += magic.length();

		File tweeningData = new File(uploadDir + File.separator + GlobalConstants.g_TWEENING_DATA_FILE);
		if (tweeningData.exists()) {
			totalBytesToBeUploaded += tweeningData.length();
		}

		// The task's total is updated only once at least one slice file exists, so an early call
		// cannot replace it with a magic-only size.
		if (hasData && mUploadTask != null) {
			mUploadTask.totalBytesToBeUploaded = totalBytesToBeUploaded;
		}
	}

	private boolean checkForFacebookSession() {
		return false;
	}

	private void closeActivity() {
		getActivity().finish();
	}

	/**
	 * Stops the task and closes the encoder, but keeps both references. backPressedTakeAction
	 * calls this before the screen closes.
	 */
	public void killUpload() {
		if (mUploadTask != null) {
			mUploadTask.stopUpload();

		}

		if (uploadEncoder != null) {
			uploadEncoder.close();
		}

	}

	/**
	 * Fragments need a public no-argument constructor so the framework can recreate them.
	 */
	public UploadFragment() {

	}

	/**
	 * Facebook sharing is allowed only when the switch is on and the lansator is public. The result
	 * is copied into the running task's settings so a change after upload start still applies.
	 */
	final void setPublicSwitchChecked(boolean checked) {

		if (checked && isPublic) {
			canShareOnFacebook = true;
		} else {
			canShareOnFacebook = false;
		}

		// Both flags are written back because the task keeps its own settings object, which it
		// reads while uploading.
		if (mUploadTask != null) {
			UploadItemSettings settings = mUploadTask.getSettings();
			settings.setPublic(isPublic);
			settings.setPublishToFacebook(canShareOnFacebook);
			mUploadTask.setSettings(settings);
		}
	}

	/**
	 * Bottom-anchored, full-width dialog with three actions. "Remove" clears the venue (null),
	 * which makes setLansatorPlacemark write the -9999.9 sentinel coordinates.
	 */
	final void showLocationOptions() {
		final Dialog searchDialog = new Dialog(getActivity());
		searchDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		searchDialog.setContentView(R.layout.custom_location_dialog);
		searchDialog.setCancelable(true);

		final View no_location = searchDialog.findViewById(R.id.no_location);
		final View remove_location = searchDialog.findViewById(R.id.remove_location);
		final View select_location = searchDialog.findViewById(R.id.select_location);

		// "No location" only cancels the dialog and leaves the current venue as it is.
		no_location.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				searchDialog.cancel();
			}
		});
		remove_location.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The placemark is updated before the dialog is dismissed, so refreshLocationName
				// shows the cleared label right away.
				onLocationSelected(null);
				searchDialog.dismiss();
			}
		});
		select_location.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				searchDialog.dismiss();
				// Show location picker

				if (lansatorHasLocations()) {

					// Biases the picker toward a box built by LocationUtils.toBounds around the
					// lansator's own coordinates, with 500 passed as its size.
					LatLngBounds bounds = LocationUtils.toBounds(new LatLng(lansator.getPlacemark()
							.getLatitude(), lansator.getPlacemark().getLongitude()), 500);

					PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder().
							a(bounds);

					try {
						startActivityForResult(builder.a(getActivity()), PLACE_PICKER_REQUEST);
					} catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
						DLog.e(TAG, e.getMessage());
						e.printStackTrace();

						Bundle args = new Bundle();
						args.putString("latitude", String.valueOf(lansator.getPlacemark().getLatitude()));
						args.putString("longitude", String.valueOf(lansator.getPlacemark().getLongitude()));

						Fragment nearbyLocations = new NearbyLocationsFragment();
						nearbyLocations.setArguments(args);

						ComponentUtils.transactionToFragment(nearbyLocations, getActivity(), "locations");
					}

				} else {

					// With no stored coordinates, the flag tells checkLocationPermissions to open
					// the picker at the device position once permission is available.
					selectLocationRequested = true;
					checkLocationPermissions();

				}

			}
		});
		searchDialog.show();
		// The window attributes are changed after show(): the current ones are copied and only
		// width and height are overridden, so the dialog spans the screen width at the bottom.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		Window window = searchDialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		params.copyFrom(window.getAttributes());
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(params);

	}

	/**
	 * Set when "select location" is chosen without stored coordinates. checkLocationPermissions
	 * clears it after opening the picker.
	 */
	boolean selectLocationRequested = false;

	/**
	 * Closes the full-screen host if still attached. It runs when the server assigns an id and
	 * from the share button after a finished upload.
	 */
	final void startSharing(final String lansatorId, final String path) {
		if (getActivity() != null) {

			((FullScreenActivity) getActivity()).closeFullscreen();
		}

	}

	/**
	 * Creates and starts at most one live upload task. Both the encoder's onMagic callback and
	 * onCreateView call this, and the lock makes sure only the first of them creates the task. It
	 * returns false while a task exists that is not exiting; an exiting task is replaced.
	 */
	final boolean startUploadingTask() {
		synchronized (UploadFragment.TAG) {
			if (mUploadTask != null && !mUploadTask.isExiting()) {
				return false;
			}

			// The settings are a snapshot taken now. Later switch changes reach the task through
			// getSettings and setSettings.
			final UploadItemSettings settings = new UploadItemSettings();
			settings.setPublic(isPublic);
			settings.setPublishToFacebook(canShareOnFacebook);
			settings.setThumbRotate(mRotation);
			final PutLansatorListener listener = new PutLansatorListener() {
				@Override
				public void onResponse(String responseAsString) {

				}

				@Override
				public void finishedUploadWithResult(boolean success) {

					// A successful upload always sets uploadedSuccessfully. Facebook sharing
					// happens only when sharing was allowed at that moment, using the id stored by
					// onLansatorIdAssigned.
					if (success) {
						uploadedSuccessfully = true;
						if (canShareOnFacebook) {
							TabActivity.getInstance().shareToFB(assignedLansatorId);
							CountlyEvents.registerFacebookShareSuccess();
						}
					}
				}

				@Override
				public void onLansatorIdAssigned(final String id, final String path) {
					// The id and path are stored before startSharing so that a later share-button
					// press can use them.
					assignedLansatorId = id;
					assignedLansatorPath = path;
					startSharing(id, path);

				}

				@Override
				public void onProgress(long uploaded, long totalBytesToBeUploadedN) {
					if (uploadEncoder == null) {
						if (totalBytesToBeUploadedN > 1 && uploaded > 0) {
							long total = totalBytesToBeUploaded;
						}
					}
				}
			};

			// Without a placemark the unset sentinel -9999.9 is passed for both coordinates.
			final LansatorPlacemark placemark = lansator.getPlacemark();
			float latitude = placemark != null ? placemark.getLatitude() : -9999.9f;
			float longitude = placemark != null ? placemark.getLongitude() : -9999.9f;

			// address can still be null here, because the venue lookup runs at the same time.
			// refreshLocationName later sends it through updateAddressInTask.
			mUploadTask = new UploadLansatorTask(settings, lansatorId,
					noOfSlices, totalBytesToBeUploaded, description,
					false, address, latitude, longitude);
			mUploadTask.setPutLansatorListener(listener);
			// A RejectedExecutionException from the pool is ignored. The method still returns true
			// with mUploadTask set to the task that did not start.
			try {
				mUploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (final RejectedExecutionException e) {
			}
			return true;
		}
	}

	/**
	 * Runs on the UI thread because it can be called from outside it. Removing the listener keeps
	 * a second tap from starting the upload again.
	 */
	final void disableShareBtn() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				shareBtn.setText("UPLOADING");
				shareBtn.setOnClickListener(null);
			}
		});
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// Only a successful place-picker result is handled. location must be set before
			// setLansatorPlacemark, which reads it. uploadPlacemarkChanged is set only if that call
			// did not throw.
			case PLACE_PICKER_REQUEST:
				if (resultCode == Activity.RESULT_OK) {
					// Converts the picked place into LocationInfo. setLansatorPlacemark reads this
					// field to fill uploadPlacemark.
					location = LocationUtils.toLocationInfo(PlacePicker.a(data, getActivity()));
					try {
						setLansatorPlacemark(uploadPlacemark);
						uploadPlacemarkChanged = true;
					} catch (Exception e) {

					}

					// The label is refreshed even if the placemark update threw.
					refreshLocationName();

					return;
				}
		}

	}

	@Override
	public void onAttach(final Activity activity) {

		// The cast requires the host to be a FullScreenActivity. parent supplies the lansator, its
		// id and the UI thread for the whole fragment.
		this.parent = (FullScreenActivity) activity;
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {

		// Setup order matters here: the encoder, the views and the location state must exist
		// before startUploadingTask and the wake lock at the end.
		AppController.getInstance().isLoggedElseDoLogin();

		uploadPlacemarkChanged = false;
		checkLocationPermissions();

		view = inflater.inflate(R.layout.fragment_upload, container, false);

		locationName = (TextView) view.findViewById(R.id.location_c_name);
		publicSwitch = (Switch) view.findViewById(R.id.publicSwitch);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		facebookSwitch = (Switch) view.findViewById(R.id.facebookSwitch);

		// In China the Facebook row is hidden and its listener is never attached, so
		// canShareOnFacebook stays false.
		if (GlobalConstants.country == GlobalConstants.Country.CHINA) {
			RelativeLayout viewToHide = (RelativeLayout) view.findViewById(R.id.share_to_facebook_holder);
			viewToHide.setVisibility(View.GONE);
		} else {
			facebookSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked
				) {

					// Ignores changes that happen while the switch is not in a window, so only
					// changes made while it is on screen are acted on.
					if (!buttonView.isAttachedToWindow()) {
						return;
					}
					setPublicSwitchChecked(isChecked);
				}
			});
		}

		publicSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView,
					final boolean isChecked) {

				// isAttachedToWindow needs KitKat or later. On older versions every change is
				// applied.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !buttonView.isAttachedToWindow()) {
					return;
				}

				if (isChecked) {
					isPublic = true;
				} else {
					isPublic = false;
					// Turning visibility off also turns the Facebook switch off. Its listener then
					// recomputes canShareOnFacebook through setPublicSwitchChecked.
					facebookSwitch.setChecked(false);
				}

				facebookSwitch.setEnabled(isChecked);

				// Only the visibility flag is pushed here. The Facebook flag reaches the task
				// through setPublicSwitchChecked.
				if (mUploadTask != null) {
					UploadItemSettings settings = mUploadTask.getSettings();
					settings.setPublic(isPublic);

					mUploadTask.setSettings(settings);
				}
			}
		});

		descriptionView = (EditText) view.findViewById(R.id.descriptionText);
		final TextView remainingView = (TextView) view.findViewById(R.id.upload_remaining);
		// Shows how many characters remain: the configured maximum minus the current length. For
		// example, a maximum of 140 with 30 typed characters shows 110.
		remainingView.setText(String.format(getResources().getString(R.string.upload_remaining), getResources().getInteger(R.integer.max_description_length)));
		// Single-line mode gives the keyboard an action button labelled Done. With horizontal
		// scrolling off and 10 lines set, long text still wraps.
		descriptionView.setSingleLine(true);
		descriptionView.setLines(10);
		descriptionView.setHorizontallyScrolling(false);
		descriptionView.setImeActionLabel(getString(R.string.action_done), 0);
		descriptionView.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				if (remainingView != null) {
					remainingView.setText(String.format(getResources().getString(R.string.upload_remaining), getResources().getInteger(R.integer.max_description_length) - s.length()));
				}
				// Keeps the task's description in step with every edit, so the text is up to date
				// whenever the task reads it.
				if (mUploadTask != null)
					mUploadTask.setDescription(s.toString());
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

		});

		final ImageView thumbView = (ImageView) view.findViewById(R.id.thumbView);
		shareBtn = (TextView) view.findViewById(R.id.shareParam);

		backBtn = (ImageView) view.findViewById(R.id.backButton);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View arg0) {

				goBack();
			}

		});

		lansatorId = parent.getLansatorId();

		final File lansatorDir = new File(IOHelper.getLansatorDirectory() + File.separator
				+ parent.getLansatorId());
		final File thumbFile = new File(lansatorDir + File.separator + "thumb.jpg");

		lansator = parent.getLansator();
		uploadPlacemark = lansator.getPlacemark();

		//Location Services
		if (uploadPlacemark == null || uploadPlacemark.getLongitude() == 0.0f) {

			final LansatorLocationService locationService = new LansatorLocationService();
			locationService.startLocationUpdates(getActivity());
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					getPositionSearchClosestVenue(locationService);
				}
			}, 1);
		} else {
			// With stored coordinates, the closest venue is looked up on a plain thread.
			// refreshLocationName moves the label update back onto the UI thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						final String currentLatLng = uploadPlacemark.getLatitude() + "," + uploadPlacemark.getLongitude();
						location = LocationUtils.toLocationInfo(LocationUtils.searchClosestVenue(currentLatLng));

						if (location != null) {

							address = location.getAddress();
							refreshLocationName();
							uploadPlacemark.setPreferred_location(StringUtils.normalizeString(address));
						}
					} catch (final Exception e) {
						DLog.printErrorWithStackTrace(e);
					}
				}
			}).start();
		}

		magic = new Magic();

		// Starts from the stored image orientation and adds 180 when gravity is stronger along Y
		// than along X. Example: orientation 90 with |gx| 0.2 and |gy| 9.7 gives 270.
		mRotation = lansator.getImageOrientation();

		final double grX = Math.abs(lansator.getGravityX());
		final double grY = Math.abs(lansator.getGravityY());

		if (grX < grY) {
			mRotation += 180;
		}

		if (thumbFile.exists()) {

			// The thumbnail is loaded only if thumb.jpg exists in the lansator's directory.
			// Otherwise the view keeps its default image.
			Glide.b(getContext()).a(thumbFile)
					.a()
					.a(thumbView);

		}
		uploadEncoder = new MPEGUploadEncoder(parent, lansator, magic, lansatorId,
				new MPEGUploadEncoder.UploadEncoderCallback() {
					@Override
					public void onFinished(final boolean success, final int no) {

						// The wake lock is released whether or not slicing succeeded.
						if (mWakeLock != null && mWakeLock.isHeld())
							mWakeLock.release();

						if (success) {

							// On success the encoder is closed and cleared first. Then the slice
							// count and byte total are fixed and the share button is armed. On
							// failure the button keeps its initial text and has no listener.
							if (uploadEncoder != null) {
								uploadEncoder.close();
							}
							uploadEncoder = null;

							hasFinishedSlicing = true;
							noOfSlices = no;
							calculateTotalBytesToBeUploaded();
							enableShareBtn();
						}

					}

					@Override
					public void onMagic(final int slices, final int sliceIndex) {
						// This can arrive before onCreateView's own startUploadingTask call, so
						// the task is created here if needed and then given the slice layout.
						mainSlice = sliceIndex;
						noOfSlices = slices;
						calculateTotalBytesToBeUploaded();
						if (mUploadTask == null) {
							startUploadingTask();
						}
						if (mUploadTask != null) {
							mUploadTask.setNumberOfSlices(slices);
							mUploadTask.setMainSlice(mainSlice);
							mUploadTask.hasMagic = true;
						}
					}

					@Override
					public void onSliceFound(int sliceIndex) {

					}

					@Override
					public void onSliceFinishedWrite(int sliceIndex) {
						// Recomputes the total and registers the newly written slice with the task
						// as a slice still to upload.
						calculateTotalBytesToBeUploaded();
						mUploadTask.addMissingUploadingSlice(sliceIndex, true);
					}

					@Override
					public void onSliceProgress(int fIndex, int progress) {

					}
				});

		// Sets up keyboard dismissal on every view in the tree before the location controls are
		// attached.
		setupUI(view);

		handleLocationUI(view);

		// Returns false without side effects if onMagic already created a task.
		startUploadingTask();

		// The partial wake lock keeps the CPU running while the encoder works. It replaces the
		// static lock held by any earlier instance.
		mWakeLock = ((PowerManager) getActivity().getSystemService(Context.POWER_SERVICE))
				.newWakeLock(
						PowerManager.PARTIAL_WAKE_LOCK, "UploadFragmentWakeLock");
		mWakeLock.acquire();

		// Temporary label; enableShareBtn replaces it when slicing ends.
		shareBtn.setText(getResources().getString(R.string.upload_share_image));

		parent.runOnUiThread(new Runnable() {
			public void run() {
				if (parent != null) {
					parent.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
				}
			}
		});

		return view;
	}

	/**
	 * Leaves the screen. It stops location updates, clears the placemark state, stops the upload
	 * and encoder, releases the wake lock, and then closes the full-screen host on the UI thread.
	 * isGoingBack is set inside that runnable, so it only blocks calls made after the runnable has
	 * run.
	 */
	final void goBack() {

		if (isGoingBack) {
			return;
		}

		LansatorLocationBackgroundService.stop(getActivity());

		uploadPlacemarkChanged = false;
		uploadPlacemark = null;
		backPressedTakeAction();

		if (parent != null && getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					isGoingBack = true;
					parent.closeFullscreen();
				}
			});

		}
	}

	/**
	 * Called from the encoder's onFinished. It does nothing once the fragment is detached, and
	 * otherwise does its work on the UI thread.
	 */
	final void enableShareBtn() {

		if (getActivity() == null) {
			return;
		}

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				shareBtn.setText(getResources().getString(2131165837));

				// Recomputed here so the total matches the final set of slice files.
				calculateTotalBytesToBeUploaded();

				shareBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View view) {
						// The description is read from the box at press time, because the field is
						// not otherwise updated from the text watcher.
						if (descriptionView.getText() != null) {
							description = descriptionView.getText().toString();
						}
						if (mUploadTask != null && mUploadTask.getSettings().isPublishToFacebook()) {
							CountlyEvents.registerFacebookShare();
						}
						// The notification id is lansatorId.hashCode(), so the same lansator always maps
						// to the same progress notification.
						AppController.getInstance().createNotificationProgressBar(description, lansatorId.hashCode());
						// The button is disabled before the task is told to proceed, so the same
						// press cannot be handled twice.
						disableShareBtn();
						actuallyStartUploading();

						// If the upload already finished and the server assigned an id, sharing
						// starts now. Otherwise location state is cleared and the screen exits to
						// the Feed tab, leaving mUploadTask with buttonPressed set.
						if (uploadedSuccessfully && assignedLansatorId != null) {

							startSharing(assignedLansatorId, assignedLansatorPath);

						} else {

							cleanup();

							if ((FullScreenActivity) getActivity() != null) {
								((FullScreenActivity) getActivity()).setExitToTab("Feed");
								((FullScreenActivity) getActivity()).closeFullscreen();
							}
						}
					}

				});
			}
		});
	}

	/**
	 * Marks the task as confirmed by the user and records the analytics event. mUploadTask must be
	 * non-null when this is called.
	 */
	final void actuallyStartUploading() {
		mUploadTask.buttonPressed = true;
		// send stats
		CountlyEvents.registerUploadDoneAction();
	}

	private void fb_reauth_permissions() {
		isFBPermissionsRequested = true;
	}

	/**
	 * Clears the chosen placemark and stops background location updates. It is shared by onDestroy
	 * and the share path.
	 */
	final void cleanup() {
		uploadPlacemarkChanged = false;
		uploadPlacemark = null;

		LansatorLocationBackgroundService.stop(getActivity());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cleanup();
		uploadPlacemarkChanged = false;
		if (uploadEncoder != null) {
			uploadEncoder.close();
		}
	}

	@Override
	public void onPause() {

		// The encoder is closed on pause only when the activity is finishing; otherwise on destroy.
		if (uploadEncoder != null && getActivity() != null && getActivity().isFinishing()) {
			uploadEncoder.close();
		}
		super.onPause();
		// Background location updates stop on every pause, not only when finishing.
		LansatorLocationBackgroundService.stop(getActivity());
	}

	@Override
	public void onResume() {
		// Restores the system bars each time the screen returns to the foreground.
		showSystemUI();
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {

		super.onSaveInstanceState(outState);
	}

	/**
	 * Does nothing until a task exists. startUploadingTask hands the address to a new task through
	 * its constructor.
	 */
	private void updateAddressInTask(final String address, final float latitude, final float longitude) {
		if (mUploadTask != null)
			mUploadTask.setAddress(address, latitude, longitude);
	}

	/**
	 * Sends the file as a chunked POST body using Apache HttpClient, with 10 s connect and read
	 * timeouts and redirects followed. Any status outside 200-299 throws IOException, and other
	 * exceptions are wrapped in an IOException. The connection manager is shut down in every case,
	 * so each call uses a new client.
	 */
	public void post(final File f, URI uri) throws IOException {
		HttpClient httpClient = new DefaultHttpClient();
		HttpHost httpHost = new HttpHost(uri.getHost(), uri.getPort());
		HttpPost httpPost = new HttpPost(uri);

		FileEntity fentity = new FileEntity(f, "binary/octet-stream");
		fentity.setChunked(true);
		// Set the entity in the request
		httpPost.setEntity(fentity);

		// set httpparameters timeouts
		HttpParams params = httpPost.getParams();
		HttpConnectionParams.setConnectionTimeout(params, 10000); // 10s
		HttpConnectionParams.setSoTimeout(params, 10000); // 10s
		HttpConnectionParams.setStaleCheckingEnabled(params, true);
		HttpConnectionParams.setTcpNoDelay(params, true);
		HttpClientParams.setRedirecting(params, true);
		HttpProtocolParams.setUseExpectContinue(params, false);

		try {
			// Response object
			HttpResponse r = httpClient.execute(httpHost, httpPost);
			if (r.getStatusLine().getStatusCode() < 200
					|| r.getStatusLine().getStatusCode() >= 300) {
				throw new IOException("bad status code, upload file " + r.getStatusLine().getStatusCode());
			}
		} catch (final IOException e) {

			throw e;

		} catch (final Exception e) {

			throw new IOException("Http error: " + e.getMessage());

		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Streams the file as a PUT body in 1 KB chunks through HttpURLConnection. The file stream is
	 * closed even if writing fails, and any response code outside 200-299 throws IOException.
	 */
	public void put(final File f, final URL url) throws IOException {
		final HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setDoOutput(true);
		con.setRequestMethod("PUT");
		final OutputStream out = con.getOutputStream();
		final InputStream input = new FileInputStream(f);
		final BufferedInputStream in = new BufferedInputStream(input);
		final byte[] buff = new byte[1024];
		int len = -1;
		try {
			while ((len = in.read(buff)) > 0) {
				out.write(buff, 0, len);
			}
		} finally {
			in.close();
		}
		out.close();
		final int code = con.getResponseCode();
		if (code < 200 || code >= 300) {
			throw new IOException("bad status code, upload file " + code);
		}
	}

	/**
	 * Zips the session file and saves it PBE-encrypted, prefixed with the IV
	 * and the salt.
	 *
	 * @param sessionFile
	 *            - session log file to encrypt
	 */
	public static void encryptSessionFile(final File sessionFile) {

		// The session file is first zipped into the log directory; those zip bytes are what gets
		// encrypted.
		String[] files = new String[] { sessionFile.toString() };
		new Compress(files, IOHelper.getLogDirectory() + File.separator
				+ GlobalConstants.g_SESSION_ZIP_FILE).zip();

		byte[] sessionByteArray = SecurityUtils.getBytesForFile(IOHelper.getLogDirectory()
				+ File.separator + GlobalConstants.g_SESSION_ZIP_FILE);
		SecurityUtils security = new SecurityUtils();
		try {

			byte[] encrypted = SecurityUtils.encryptPBE(sessionByteArray);
			// The output array is sized to exactly IV + salt + ciphertext, so the three puts fill
			// it with no gap.
			byte[] encryptedFinalByteArray = new byte[encrypted.length + SecurityUtils.getIV().length
					+ SecurityUtils.getSalt().length];
			final ByteBuffer byteBuffer = ByteBuffer.wrap(encryptedFinalByteArray);
			byteBuffer.put(SecurityUtils.getIV(), 0, SecurityUtils.getIV().length);
			byteBuffer.put(SecurityUtils.getSalt(), 0, SecurityUtils.getSalt().length);
			byteBuffer.put(encrypted, 0, encrypted.length);

			SecurityUtils.saveBytesToFile(IOHelper.getLogDirectory()
					+ File.separator + GlobalConstants.g_SESSION_ENCRYPTED_FILE, encryptedFinalByteArray);

		} catch (Exception e) {
			// On any failure the error is logged and no encrypted file is written.
			DLog.printErrorWithStackTrace(e);
		}
	}

	/**
	 * sendErrorLog encrypts the session log and uploads it as a crash log
	 */
	public static void sendErrorLog() {

		// Does nothing except log when the session log is absent. Otherwise it encrypts the log
		// and uploads session.magic with crash=1 on the thread pool.
		File sessionFile = new File(IOHelper.getLogDirectory() + File.separator
				+ GlobalConstants.g_SESSION_LOG_FILE);
		if (sessionFile.exists()) {
			encryptSessionFile(sessionFile);
			sessionFile = new File(IOHelper.getLogDirectory() + File.separator
					+ "session.magic");
			if (sessionFile.exists()) {
				String url = "https://api.upload-service.example/api/1.1/logs/?access_token="
						+ AppController.getToken() + "&id=" + AppController.getInstance().getVersionNumber()
						+ "&os=android&uid="
						+ AppController.getInstance().getUid();

				String crashUrl = url + "&crash=1";

				// The query carries the access token, the app version and the user id, with
				// crash=1 marking the upload as a crash log.
				PutFile putFile = new PutFile(sessionFile.toString(), crashUrl, null);

				try {
					putFile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (RejectedExecutionException e) {}
			} else {
				DLog.e(TAG, "sendErrorLog: logFile does not exist!");
			}
		} else {
			DLog.e(TAG, "sendErrorLog: sessionFile does not exist!");
		}

	}

	/**
	 * getMd5OfFile Gets the md5 hash of the file at the given path.
	 *
	 * @param path
	 *            - path of the file
	 *
	 * @return MD5 Checksum String Upper-case
	 */
	public static String getMd5OfFile(final String path) {
		// Returns an upper-case hex MD5 of the file's contents. Errors are logged, and the result
		// is then "" or whatever hex was built so far.
		String returnVal = "";
		InputStream input = null;
		try {
			input = new FileInputStream(path);
			final byte[] buffer = new byte[1024];
			final MessageDigest digest = MessageDigest.getInstance("MD5");
			int numRead = 0;
			while (numRead != -1) {
				numRead = input.read(buffer);
				if (numRead > 0) {
					digest.update(buffer, 0, numRead);
				}
			}
			input.close();
			final byte[] md5Bytes = digest.digest();
			for (final byte md5Byte : md5Bytes) {
				// Adding 0x100 forces three hex digits, and substring(1) drops the leading 1.
				// Example: byte 0x0a becomes "10a", then "0a".
				returnVal += Integer.toString((md5Byte & 0xff) + 0x100, 16).substring(1);
			}
		} catch (final Throwable t) {
			DLog.printErrorWithStackTrace(t);
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (final IOException e) {
				}
			}
		}
		return returnVal.toUpperCase();
	}

	/**
	 * Returns a lower-case hex MD5 of the string's bytes in the platform default charset, or null
	 * if MD5 is unavailable.
	 */
	public final static String md5(final String s) {
		final String MD5 = "MD5";
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest.getInstance(MD5);
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuilder hexString = new StringBuilder();
			for (byte aMessageDigest : messageDigest) {
				// toHexString gives one digit for values under 16. Example: 0x07 becomes "7" and
				// is padded to "07".
				String h = Integer.toHexString(0xFF & aMessageDigest);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			DLog.printErrorWithStackTrace(e);
		}
		return null;
	}

	// Hides the soft keyboard when touching anything but a text field
	private void setupUI(View view) {
		// Returning false from the listener lets touches still reach each view. The method
		// recurses so every non-EditText descendant gets the listener.
		if (!(view instanceof EditText)) {
			view.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					ComponentUtils.hideSoftKeyboard(getActivity());
					return false;
				}

			});
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View innerView = ((ViewGroup) view).getChildAt(i);
				setupUI(innerView);
			}
		}
	}

	/**
	 * Request code for the place picker, matched in onActivityResult.
	 */
	final private static int PLACE_PICKER_REQUEST = 46572;
	private static final String LOCATION_PERMISSION_GRANTED = "granted";
	private static final String LOCATION_PERMISSION_NOT_CHECKED = "not_checked";
	private boolean locationPermissionsRequestInProgress = false;
	private boolean locationPermissionGranted = false;

	/**
	 * When fine location is not granted, this asks for it. When it is granted, it starts the
	 * background location service and, if the user asked to select a location, opens the picker
	 * and clears that request.
	 */
	final void checkLocationPermissions() {
		if (LOCATION_PERMISSION_NOT_CHECKED.equals(LOCATION_PERMISSION_NOT_CHECKED)) {
			if (ContextCompat.checkSelfPermission(this.getContext(),
					Manifest.permission.ACCESS_FINE_LOCATION) != PERMISSION_GRANTED)
			{
				//Trigger permission request flow
				if (ActivityCompat.checkSelfPermission(this.getContext(),
						Manifest.permission.ACCESS_FINE_LOCATION) != PERMISSION_GRANTED)
				{
					requestLocationPermission();
				} else {
					LansatorLocationBackgroundService.start(getActivity());
					if (selectLocationRequested) {
						getPositionAndGoToLocations();
						selectLocationRequested = false;
					}
				}
			} else if (ContextCompat.checkSelfPermission(this.getContext(),
					Manifest.permission.ACCESS_FINE_LOCATION) == PERMISSION_GRANTED) {
				//Update UI
				LansatorLocationBackgroundService.start(getActivity());
				if (selectLocationRequested) {
					getPositionAndGoToLocations();
					selectLocationRequested = false;
				}
			}
		} else if (LOCATION_PERMISSION_NOT_CHECKED.equals(LOCATION_PERMISSION_GRANTED)) {
			if (ContextCompat.checkSelfPermission(this.getContext(),
					Manifest.permission.ACCESS_FINE_LOCATION) == PERMISSION_GRANTED)
			{
				//Update UI

				LansatorLocationBackgroundService.start(getActivity());
				if (selectLocationRequested) {
					getPositionAndGoToLocations();
					selectLocationRequested = false;
				}
			}
		}
	}

	/**
	 * Marks a request as in progress and asks for fine location with request code 102 through the
	 * fragment's own permission API, which needs Android 6.0 (API 23).
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void requestLocationPermission() {
		locationPermissionsRequestInProgress = true;
		requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 102);
	}

	/**
	 * Uses the background service's last fix to bound the place picker. With no fix yet, it only
	 * shows a "getting location" toast.
	 */
	private void getPositionAndGoToLocations() {

		LocationInfo location = LansatorLocationBackgroundService.getLastLocation();
		if (location != null) {

			LatLngBounds bounds =  LocationUtils.toBounds(new LatLng(location.getLatitude(), location.getLongitude()), 500);

			PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder().a(bounds);
			try {
				startActivityForResult(builder.a(getActivity()), PLACE_PICKER_REQUEST);
			} catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
				DLog.e(TAG, e.getMessage());
				e.printStackTrace();

				Bundle args = new Bundle();
				args.putString("latitude", String.valueOf(location.getLatitude()));
				args.putString("longitude", String.valueOf(location.getLongitude()));

				Fragment nearbyLocations = new NearbyLocationsFragment();
				nearbyLocations.setArguments(args);

				ComponentUtils.transactionToFragment(nearbyLocations, getActivity(), "locations");
			}
		} else {
			Toast.makeText(AppController.getInstance().getApplicationContext(),
					getString(R.string.loc_getting), Toast.LENGTH_SHORT).show();
		}
	}

	private final static boolean WOOF = false;
	/**
	 * Internal helper methods
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Writes the updated placemark into both the upload copy of the lansator and the original lansator
	 * directory.
	 */
	private void writePlacemarkToMagic() {
		//Update the placemark for this Lansator
		LansatorClass mMagicToRead = new LansatorClass();
		File newLansator = new File(
				IOHelper.getLansatorDirectory() + File.separator + "upload" + File.separator + lansatorId);
		mMagicToRead.readFromFilePath(newLansator.toString());

		mMagicToRead = updatePlacemarkForLansator(mMagicToRead, uploadPlacemark);
		writeLansatorToUpload(mMagicToRead);

		LansatorClass mFirstLansatorToWrite = new LansatorClass();
		File firstLansator = new File(IOHelper.getLansatorDirectory() + File.separator + lansatorId);
		mFirstLansatorToWrite.readFromFilePath(firstLansator.toString());

		mFirstLansatorToWrite = updatePlacemarkForLansator(mFirstLansatorToWrite, uploadPlacemark);
		writeLansatorToFile(mFirstLansatorToWrite);
	}

	/**
	 * A null location marks the placemark as unset with -9999.9 for both coordinates and clears
	 * the address. lansatorHasLocations tests for this sentinel.
	 */
	private void setLansatorPlacemark(LansatorPlacemark placemark) {

		// A null placemark is left alone. Otherwise the current location field decides between the
		// sentinel and the venue's data.
		if (placemark != null) {
			if (location == null) {
				placemark.setLatitude(-9999.9f);
				placemark.setLongitude(-9999.9f);
				address = null;
			} else {
				String coordinates = placemark.getLatitude() + "," + placemark.getLongitude();
				address = location.getAddress();
				placemark.setPreferred_location(StringUtils.normalizeString(address));
				// Copies the venue's data from location into the placemark after its
				// preferred-location name is set.
				LocationUtils.applyLocation(placemark, location);
			}
		}
	}

	/**
	 * Returns null if either argument is null. Otherwise it fills the placemark from the
	 * fragment's current location, overwrites the address field, and attaches the placemark to the
	 * given lansator.
	 */
	private LansatorClass updatePlacemarkForLansator(LansatorClass lansator, LansatorPlacemark placemark) {

		if (placemark == null || lansator == null) {
			return null;
		}

		String coordinates = placemark.getLatitude() + "," + placemark.getLongitude();
		address = location.getAddress();
		placemark.setPreferred_location(StringUtils.normalizeString(address));
		LocationUtils.applyLocation(placemark, location);

		lansator.setPlacemark(placemark);

		return lansator;
	}

	/**
	 * The icon and the text label both open the same location dialog.
	 */
	private void handleLocationUI(View view) {

		refreshLocationName();
		changeIcon = (ImageView) view.findViewById(R.id.locIcon);
		changeIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLocationOptions();
			}
		});

		changeLocation = (LatoTextView) view.findViewById(R.id.locChange);
		changeLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLocationOptions();
			}
		});
	}

	/**
	 * Reloads the lansator from the parent first, then treats a longitude within 1e-6 of -9999.9
	 * as unset. Only the longitude is compared, so -9999.9f returns false and any real longitude
	 * returns true.
	 */
	final boolean lansatorHasLocations() {
		this.lansator = parent.getLansator();
		if (this.lansator.getPlacemark() == null) {
			return false;
		}
		Log.e("lansatorLocations", "Lansator lat: " + this.lansator.getPlacemark().getLatitude() + " lon: " + this.lansator.getPlacemark().getLongitude());
		boolean locUnset = Math.abs(this.lansator.getPlacemark().getLongitude() - -9999.9f) < 1e-06;
		return (this.lansator.getPlacemark() != null && !locUnset);
	}

	/**
	 * Looks up the venue closest to the given location and selects it
	 */
	private void getPositionSearchClosestVenue(LocationInfo location) {
		if (location != null) {

			final GetClosestVenuesTask venuesTask = new GetClosestVenuesTask(String.valueOf(location.getLatitude()) + "," + String.valueOf(location.getLongitude()));
			venuesTask.setCompactVenuesListener(new CompactVenuesListener() {
				@Override
				public void onVenues(List<CompactVenue> venues) {
					if (venues.size() > 0) {
						CompactVenue closestVenue = venues.get(0);
						if (closestVenue != null) {

							onLocationSelected(closestVenue);
						}
					}
				}

				@Override
				public void onNothingFound() {

				}
			});

			venuesTask.execute();
		}
	}

	/**
	 * Reads the location once and stops updates straight away. If no location is available yet,
	 * the venue lookup is skipped.
	 */
	private void getPositionSearchClosestVenue(LansatorLocationService s) {

		LocationInfo l = s.getCurrentLocation();
		getPositionSearchClosestVenue(l);
		s.stopLocationUpdates();
	}

	/**
	 * Shared by the dialog's remove action and the automatic closest-venue lookup. Failures of the
	 * placemark update are ignored, and the label is refreshed either way.
	 */
	public void onLocationSelected(CompactVenue venue) {
		location = LocationUtils.toLocationInfo(venue);

		try {
			setLansatorPlacemark(uploadPlacemark);
			uploadPlacemarkChanged = true;
		} catch (Exception e) {

		}

		refreshLocationName();
	}

	/**
	 * Written from the UI thread, the venue-lookup thread and placemark updates, and read by
	 * refreshLocationName.
	 */
	String address;
	LocationInfo location;
	TextView locationName;

	/**
	 * When a placemark exists, pushes the address and its coordinates to the task before updating
	 * the label. A null or empty address shows the "no location" string.
	 */
	final void refreshLocationName() {

		// The task is updated only when the lansator has a placemark. The label is still updated
		// without one.
		if (lansator.getPlacemark() != null) {
			updateAddressInTask(address, lansator.getPlacemark().getLatitude(), lansator.getPlacemark().getLongitude());
		}

		parent.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A null or empty address shows the "no location" string.
				if (address != null && !address.isEmpty()) {
					locationName.setText(address);
				} else {
					locationName.setText(getString(R.string.location_no));
				}
			}
		});
	}

	/**
	 * The cast to int wraps for values above Integer.MAX_VALUE.
	 */
	private void setMaxUploadProgress(final long max) {

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressBar.setMax((int) max);
			}
		});
	}

	private void displayUploadProgress(final long progress) {

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The shown value is the bytes already counted plus the progress of the current
				// piece.
				progressBar.setProgress((int) currentBytesUploaded + (int) progress);
			}
		});
	}

	private void doDoneUploading() {
		((FullScreenActivity) getActivity()).isUploading = false;
	}

	/**
	 * mkdir creates only the last path level, so the upload parent directory must already exist.
	 * Errors are swallowed and the magic file is then left as it was.
	 */
	private void writeLansatorToUpload(LansatorClass mMagicToRead) {

		try {

			File newLansator = new File(IOHelper.getLansatorDirectory() + File.separator + "upload" + File.separator + lansatorId);
			if (newLansator.exists() || newLansator.mkdir()) {
				mMagicToRead.writeToFile(newLansator.toString(), GlobalConstants.g_LANSATOR_MAGIC);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Writes only when the lansator's original directory exists. It never creates that directory.
	 */
	private void writeLansatorToFile(LansatorClass mMagicToWrite) {

		try {
			File oldLansator = new File(IOHelper.getLansatorDirectory() + File.separator + parent.getLansatorId());
			if (oldLansator.exists()) {
				mMagicToWrite.writeToFile(oldLansator.toString(), GlobalConstants.g_LANSATOR_MAGIC);
			}
		} catch (Exception e) {

		}

	}

	LatoTextView changeLocation;
	ImageView changeIcon;
	/**
	 * Set to true only after a placemark update that did not throw. It is reset on create, on
	 * going back, in cleanup and on destroy.
	 */
	private boolean uploadPlacemarkChanged = false;
	LansatorPlacemark uploadPlacemark;

	/**
	 * Stops the upload and encoder, then releases the wake lock if it is still held.
	 */
	public void backPressedTakeAction() {

		killUpload();

		if (mWakeLock != null && mWakeLock.isHeld())
			mWakeLock.release();
	}

	/**
	 * Set inside goBack's UI-thread runnable so later goBack calls return at once.
	 */
	boolean isGoingBack = false;
}
