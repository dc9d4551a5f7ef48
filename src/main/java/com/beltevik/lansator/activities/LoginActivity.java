/*
 * Runs the login and sign-up screen, offering email, Facebook, Google and Weibo sign-in. Startup,
 * login and sign-up fragments are swapped into android.R.id.content. The fragments' views are
 * wired through initStartup, initActivity and signupSetup, which also point the shared
 * progressView at their own spinner. Each provider ends in AuthApi.login or a signup request, with
 * this activity as the callback. onRetry stores authMethod and authCredentials, and signupSetup
 * later reads them to prefill the sign-up form. The requestInProgress flag keeps a second provider
 * login from starting while one is running, and a stored UserProfile leads to TabActivity through
 * openMainScreen.
 */
package com.beltevik.lansator.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Patterns;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import app.config.AnalyticsEvent;
import app.api.AuthApi;
import app.net.request.JsonRequest;
import app.callbacks.BaseActivity;
import app.callbacks.DialogCancelListener;
import app.callbacks.EmailValidationListener;
import app.callbacks.LoginConnectionCallbacks;
import app.callbacks.LoginConnectionFailedListener;
import app.callbacks.LoginDialogClickListener;
import app.callbacks.LoginDialogOkListener;
import app.callbacks.LoginErrorHandler;
import app.callbacks.LoginErrorListener;
import app.callbacks.LoginRequest;
import app.callbacks.LoginResponseListener;
import app.callbacks.NoUnderlineSpan;
import app.di.AppComponent;
import app.feed2.AppLog;
import app.feed2.KeyboardInsetHandler;
import app.feed.input.NumericInputFilter;
import app.common.LansatorLoaderFactory;
import app.common.RequestBuilder;
import app.model2.UserProfile;
import app.auth.LoginFragment;
import app.auth.SignupFragment;
import app.auth.StartupFragment;
import app.util.MediaUtils;
import app.util.PreferencesManager;
import app.util.AppUtils;
import app.util.ViewUtils;
import app.client.core.weibo.WeiboUser;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;

import com.facebook.login.widget.LoginButton;
import com.beltevik.lansator.AppController;
import com.beltevik.lansator.R;
import com.beltevik.lansator.videoplayer.SimplePlayerActivity;
import com.beltevik.lansator.views.widgets.FeedProfileImageView;
import com.beltevik.sdk.viewer.view.RemoteAppLansatorView;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login view of the app.
 * User can choose to sign in, sign up, etc.
 */
public class LoginActivity extends BaseActivity
	implements LoaderManager.LoaderCallbacks<Cursor>, AuthApi.AuthCallback {

	public static final String TAG = LoginActivity.class.getSimpleName();
	/**
	 * Read permissions requested by the Facebook button and asked for again by the token tracker
	 * in onCreate when email or public_profile is declined.
	 */
	public static final List<String> FB_PERMISSIONS = Arrays.asList("email", "public_profile", "user_friends");

	public PreferencesManager preferencesManager;

	// UI
	public boolean requestInProgress = false;
	// Values for email and password at the time of the login attempt.
	public EditText loginEmail;
	/**
	 * Both login fields are assigned only in initActivity. submitLoginForm and the sign-up link
	 * set up in initStartup read them.
	 */
	public EditText loginPassword;

	// UI references. SIGNUP
	public EditText fullNameField;
	/**
	 * The sign-up fields are assigned in signupSetup. Before that runs they are null, so
	 * clearErrors, fillFromWeibo and submitSignupForm need a sign-up view in place.
	 */
	public EditText signupEmail;
	public EditText signupPassword;
	public EditText signupUsername;

	/**
	 * Assigned in signupSetup. setSignupProgress hides it while a sign-up request runs, and
	 * hideProgressAndShowRegister brings it back.
	 */
	public Button registerButton;
	public Button signInButton;

	/**
	 * Reassigned by initStartup, initActivity and signupSetup, so it points at the spinner of the
	 * view set up last. setProgressVisible and setSignupProgress dereference it, so one of those
	 * setups must run first.
	 */
	public View progressView;

	/**
	 * Created in onCreate and started there. onDestroy stops it.
	 */
	public AccessTokenTracker accessTokenTracker;

	// keep track of the current access token.
	public AccessToken currentAccessToken;

	/**
	 * Set by onRetry and by the sign-up link. signupSetup picks its prefill branch from the type:
	 * 1 takes the email path, any other non-null type hides the email and password fields, and
	 * type 3 also loads the Facebook picture.
	 */
	public AuthApi.AuthMethod authMethod;
	public AuthApi.Credentials authCredentials;

	// google
	public GoogleApiClient googleApiClient;

	public FeedProfileImageView profileImage = null;
	public RelativeLayout usernameParent;

	// weibo
	public WeiboUser weiboUser = null;

	// Facebook callback manager
	public CallbackManager callbackManager;

	/**
	 * When true, onRetry goes straight to the sign-up fragment instead of asking in a dialog.
	 */
	public boolean showSignupDirectly = false;
	/**
	 * Set only when the screen receivers are registered in onCreate, so onStop unregisters them at
	 * most once.
	 */
	public boolean receiversRegistered = false;

	/**
	 * True while the login or sign-up fragment is shown. onBackPressed uses it to decide between
	 * going back to the startup fragment and leaving to the home screen.
	 */
	public boolean inAuthFragment = false;

	public RemoteAppLansatorView backgroundView = null;

	/**
	 * Cached by loadFacebookProfilePicture(true) from the token tracker. signupSetup uses it when
	 * the URL is non-empty or the picture is a silhouette; otherwise it asks Facebook again.
	 */
	public String facebookPictureUrl = "";
	public boolean facebookPictureSilhouette = false;

	/**
	 * Posts to the main handler, so callers on any thread can restore the register button and hide
	 * the spinner.
	 */
	public final void hideProgressAndShowRegister() {
		AppController.instance.getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				LoginActivity.this.progressView.setVisibility(View.GONE);
				LoginActivity.this.progressView.invalidate();
				LoginActivity.this.registerButton.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Static entry point so other classes holding the activity can restore the register button.
	 */
	public static void restoreRegisterButton(final LoginActivity activity) {
		activity.hideProgressAndShowRegister();
	}

	public static EditText getSignupUsername(final LoginActivity activity) {
		return activity.signupUsername;
	}

	public static EditText getSignupEmail(final LoginActivity activity) {
		return activity.signupEmail;
	}

	/**
	 * Clears the errors of the signup fields before a new one is set.
	 */
	public static void clearErrors(final LoginActivity activity) {
		activity.fullNameField.setError(null);
		activity.signupUsername.setError(null);
		activity.signupPassword.setError(null);
		activity.signupEmail.setError(null);
	}

	/**
	 * Returns isNoInternet for outside callers; true means offline.
	 */
	public static boolean checkOffline(final LoginActivity activity) {
		return activity.isNoInternet();
	}

	/**
	 * Builds a username from a name: the first initial and the last name (or the single name),
	 * followed by a random number.
	 * @param name name
	 * @return username
	 */
	public static String generateUsername(final String name) {
		// A null name gives a null username, and callers pass that straight to setText.
		if (name == null) {
			return null;
		}
		StringBuilder builder;
		// name contains space?
		String[] parts = name.split(" ");
		final Random rand = new Random();
		// nextInt(9999) yields 0 to 9998, so the suffix runs from 1000 to 10998 and can have four
		// or five digits.
		final String dig4 = String.valueOf(1000 + rand.nextInt(9999));
		String suffix;
		// Example: "Anna Maria Berg" splits into three parts, giving "A" + "Berg" + a number such
		// as 4821, so "ABerg4821". A single word such as "Anna" is kept whole, giving "Anna4821".
		if (parts.length > 1) {
			builder = new StringBuilder();
			builder.append(parts[0].length() > 0 ? parts[0].charAt(0) : "");
			builder.append(parts[parts.length - 1]);
			suffix = builder.toString();
		} else {
			suffix = parts[0]; //firstname
		}
		return suffix.concat(dig4);
	}

	public final Activity asActivity() {
		return this;
	}

	/**
	 * Returns the same activity that was passed in; the asActivity result is not used.
	 */
	public static Activity prepareActivity(final LoginActivity activity) {
		activity.asActivity();
		return activity;
	}

    /**
     * Ask user for permission to access camera
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void checkCameraPermission() {
        // First link of a permission chain: camera, then storage, then the picker. Each missing
        // permission is requested, and onRequestPermissionsResult continues the chain once it is
        // granted.
        int check = ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA);
        if (check != PackageManager.PERMISSION_GRANTED) {
            // Request code 101 is matched in onRequestPermissionsResult, which moves on to
            // checkStoragePermission when access is granted.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 101);
        } else {
            checkStoragePermission();
        }
    }

	public void checkStoragePermission() {
		int check = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE);
		// Request code 10 is matched in onRequestPermissionsResult, which opens the picker when
		// access is granted.
		if (check != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 10);
		} else {
			openImagePicker();
		}
	}

	/**
	 * Builds a chooser with the gallery picker as the main choice and camera capture as an extra
	 * option. It starts the chooser with request code 1, and onActivityResult saves the chosen
	 * image as the profile photo.
	 */
	public final void openImagePicker() {
		File dir = new File(MediaUtils.profileDir);
		// Creates the profile folder before the picker runs, so the later write to the profile
		// image file has a directory to go into.
		dir.mkdirs();

		// create output file
		File destinationFile = MediaUtils.getProfileImageFile();

		List<Intent> cameraIntents = new ArrayList<Intent>();
		Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Intent galleryIntent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		galleryIntent.setType("image/*");
		// EXTRA_INITIAL_INTENTS adds the camera capture entry next to the gallery apps in the same
		// chooser.
		Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
				new Intent[] { captureIntent });
		// request code 1: image picker
		startActivityForResult(chooserIntent, 1);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Startup order matters: Facebook is set up and the token tracker started before any view
		// exists, then window flags are applied, the layout is set, and the startup fragment is
		// committed last.
		super.onCreate(savedInstanceState);

		preferencesManager = ((AppComponent) AppController.instance.getAppComponent())
				.preferencesProvider.get();
		FacebookSdk.sdkInitialize(getApplicationContext());

		// Every Facebook login result arrives here when the current token changes. The button
		// callback in styleFacebookButton does nothing, so this is where the profile is fetched
		// and AuthApi.login is called with FacebookSignup.
		accessTokenTracker = new AccessTokenTracker() {
			@Override
			protected void onCurrentAccessTokenChanged(final AccessToken oldAccessToken, final AccessToken newAccessToken) {
				currentAccessToken = newAccessToken;
				if (newAccessToken != null) {
					// Caches the profile picture with the signup flag set, so signupSetup can
					// reuse the URL without a second request.
					LoginActivity.this.loadFacebookProfilePicture(true);
					// The declined permissions come first. If either permission was declined, FB_PERMISSIONS
					// is requested again and no profile is fetched. The graph request runs only when
					// the granted permissions hold both "email" and "public_profile".
					if (newAccessToken.getDeclinedPermissions().contains(("email"))
							|| newAccessToken.getDeclinedPermissions().contains("public_profile")) {
						LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this, FB_PERMISSIONS);
					} else if (newAccessToken.getPermissions().contains(("email"))
							&& newAccessToken.getPermissions().contains("public_profile")) {
						// We do have permission
						GraphRequest request = GraphRequest.newMeRequest(
								newAccessToken, new GraphRequest.GraphJSONObjectCallback() {
									@Override
									public void onCompleted(final JSONObject jsonObject, final GraphResponse response) {
										// A null graph result hides the progress and clears requestInProgress.
										if (jsonObject == null) {
											LoginActivity.this.setProgressVisible(false);
											LoginActivity.this.requestInProgress = false;
											return;
										}
										try {
											String username = "";
											if (jsonObject.has("name")) {
												username = jsonObject.getString("name");
											}
											String email = null;
											if (jsonObject.has("email")) {
												email = jsonObject.getString("email");
											}
											// The requestInProgress check stops a second login if
											// the graph reply arrives while another login is
											// running. showLoginProgress sets the flag before
											// AuthApi.login starts.
											if (!LoginActivity.this.requestInProgress) {
												LoginActivity.this.showLoginProgress();
												AuthApi.Credentials credentials = new AuthApi.Credentials(
														email, newAccessToken.getUserId(), newAccessToken.getToken());
												credentials.displayName = username;
												// Passes this activity as the AuthCallback, so the
												// result comes back through onProfile, onRetry,
												// onVerify or onComplete.
												AuthApi.login(new AuthApi.FacebookSignup(), LoginActivity.this, credentials);
											}
										} catch (JSONException e) {
											LoginActivity.this.setProgressVisible(false);
											LoginActivity.this.requestInProgress = false;
										}
									}
								});
						// Hides the keyboard and shows the spinner before the asynchronous
						// me-request is sent. The callback above hides the spinner again on a null
						// or unparsable reply.
						LoginActivity.prepareActivity(LoginActivity.this);
						AppUtils.hideKeyboard(LoginActivity.this, InputMethodManager.HIDE_NOT_ALWAYS);
						LoginActivity.this.setProgressVisible(true);
						Bundle parameters = new Bundle();
						// Asks the Graph API for only the email and name fields, which are the
						// ones the callback reads.
						parameters.putString("fields", "email,name");
						request.setParameters(parameters);
						request.executeAsync();
					} else {
						LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this, FB_PERMISSIONS);
					}
				}
			}
		};
		AccessToken.getCurrentAccessToken();
		// Tracking starts here and is stopped only in onDestroy, so token changes from any login
		// on this screen reach the tracker.
		accessTokenTracker.startTracking();

		// Facebook SDK results are routed through this manager from onActivityResult.
		callbackManager = new CallbackManagerImpl();

		// Extra set by the launching intent. When true, the screen can appear over the lock screen
		// and closes when the screen turns off or the user unlocks.
		boolean SECURE_CAMERA = getIntent().getBooleanExtra("secure_camera", false);

		if (SECURE_CAMERA) {
			// Show the activity above the lock screen.
			Window window = getWindow();
			WindowManager.LayoutParams attributes = window.getAttributes();
			attributes.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
			window.setAttributes(attributes);

			// Both broadcasts go to screenReceiver, which finishes the activity.
			// receiversRegistered lets onStop undo the registration.
			IntentFilter screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
			registerReceiver(screenReceiver, screenOffFilter);
			IntentFilter screenOnFilter = new IntentFilter(Intent.ACTION_USER_PRESENT);
			registerReceiver(screenReceiver, screenOnFilter);
			receiversRegistered = true;
		}

		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

		LoginButton loginButton = (LoginButton) findViewById(R.id.fb_login_button);
		if (loginButton != null) {
			loginButton.setVisibility(View.VISIBLE);
			styleFacebookButton(loginButton);
		}
		SignInButton signInButton = (SignInButton) findViewById(R.id.google_sign_in_button);
		if (signInButton != null) {
			// Style the button.
			styleSignInButton(signInButton);
		}

		Window window = this.getWindow();

		// Uses the soft background color as the window background, so it shows behind the
		// translucent status bar.
		int backgroundColor = ContextCompat.getColor(this, R.color.soft_ui_background);

		window.setBackgroundDrawable(new ColorDrawable(backgroundColor));
		// Immersive fullscreen: hide the status and navigation bars.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE);

		// Set up the login form.
		setContentView(R.layout.login_view);
		ImageView loginBg = (ImageView) this.findViewById(R.id.loginBg);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		// The placeholder drawable is set first so the view shows something until the cached
		// remote background has loaded.
		backgroundView = (RemoteAppLansatorView) findViewById(R.id.fv_image);
		backgroundView.setPlaceHolder(ContextCompat.getDrawable(this, R.drawable.login_bg));
		RequestBuilder backgroundImageLoader = LansatorLoaderFactory.create(getApplicationContext())
				.load("allyb3e7k8w78q");
		backgroundImageLoader.setCacheable(true);
		backgroundImageLoader.intoView(backgroundView);

		// Shows the startup fragment as the first screen. The tag "startup_fragment" matches the
		// one used when onBackPressed returns here.
		if (this.findViewById(android.R.id.content) != null) {
		    getSupportFragmentManager();
		    FragmentManager.enableDebugLogging(false);
			StartupFragment startupFragment = new StartupFragment();
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(
					android.R.id.content,
					startupFragment,
					"startup_fragment");
			ft.commit();
			// Runs the commit at once, so the fragment is attached before onCreate returns rather
			// than on a later loop pass.
			getSupportFragmentManager().executePendingTransactions();
		}
	}

	@Override
	public void onResumeFragments() {
		try {
			// An IllegalStateException from resuming fragments is logged and not rethrown, so the
			// activity keeps running.
			super.onResumeFragments();
		} catch (IllegalStateException e) {
			AppLog.logError(TAG, "Resuming the fragments caused " +
					"a IllegalStateException");
			AppLog.logException(e);
		}
	}

	@Override
	public void onBackPressed() {
		// From the login or sign-up fragment, Back returns to the startup fragment and clears
		// inAuthFragment. From the startup fragment it opens the home screen instead of finishing,
		// so this activity stays in its task.
		if (inAuthFragment) {
			inAuthFragment = false;
			getSupportFragmentManager();
			FragmentManager.enableDebugLogging(false);
			StartupFragment startupFragment = new StartupFragment();
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(
					android.R.id.content,
					startupFragment,
					"startup_fragment");
			ft.commit();
			getSupportFragmentManager().executePendingTransactions();
		} else {
			// behave as original onBackPressed
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);
		}
	}

	/**
	 * This is were we actually add/inflate the different fragments.
	 * In general, we separate the UI in different views(fragments).
	 * `android.R.id.content´ will always point to the base/bottom layer.
	 */
	public void showSignupFragment() {
		// The flag is set before the view check, so Back returns to startup even if the replace
		// below is skipped.
		inAuthFragment = true;
		if (this.findViewById(android.R.id.content) != null) {
			getSupportFragmentManager();
		    FragmentManager.enableDebugLogging(false);
			SignupFragment signupFragment = new SignupFragment();
			// Any exception from the transaction is logged, and the current fragment stays in
			// place.
			try {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.replace(
						android.R.id.content,
						signupFragment,
						"signup_fragment");
				ft.commit();
				getSupportFragmentManager().executePendingTransactions();
			} catch (Exception e) {
				AppLog.logException(e);
			}
		}
	}

	/**
	 * Here as well, we opt here to exchange the currently active Fragment.
	 */
	public void showLoginFragment() {
		inAuthFragment = true;
		if (this.findViewById(android.R.id.content) != null) {
			getSupportFragmentManager();
		    FragmentManager.enableDebugLogging(false);
			LoginFragment loginFragment = new LoginFragment();
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(
					android.R.id.content,
					loginFragment,
					"login_fragment");
			ft.commit();
			getSupportFragmentManager().executePendingTransactions();
		}
	}

	/**
	 * Receiver which finishes the activity when the screen turns off or the user unlocks the device.
	 */
	public BroadcastReceiver screenReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Closes the screen on either broadcast registered in onCreate.
			finish();
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Checking isTracking first means stopTracking runs only on a tracker that is still
		// active. backgroundView is cleared so the loaded background is not held after destroy.
		AccessTokenTracker tracker = accessTokenTracker;
		// Stops the tracker only while it is tracking, so the stop happens once.
		if (tracker != null && tracker.isTracking()) {
			tracker.stopTracking();
		}
		backgroundView = null;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The app-wide loginRequested flag is true exactly between onStart and onStop of this
		// activity.
		AppController.loginRequested = true;
	}

	@Override
	public void onStop() {
		super.onStop();
		try {
			// After unregistering, both the flag and the receiver field are cleared, so later
			// onStop calls skip this block. An IllegalArgumentException, as from a receiver that
			// is not registered, is logged as a warning.
			if (receiversRegistered && screenReceiver != null) {
				unregisterReceiver(screenReceiver);
				receiversRegistered = false;
				screenReceiver = null;
			}
		} catch (IllegalArgumentException e) {
			AppLog.logWarning(TAG, e.getMessage());
		}
		AppController.loginRequested = false;
	}

	@Override
	public void finish() {
		super.finish();
		// Zero animation resources turn off the exit transition for every finish, including the
		// one in openMainScreen.
		overridePendingTransition(0, 0);
	}

	public final boolean isPasswordValid(String password) {
		// Valid means non-null with a length from CHARS_PASS_MIN to CHARS_PASS_MAX, both
		// inclusive.
		return password != null
                && password.length() >= getResources().getInteger(R.integer.CHARS_PASS_MIN)
                && password.length() <= getResources().getInteger(R.integer.CHARS_PASS_MAX);
	}

	/**
	 * Shows or hides the progress spinner with a fade.
	 */
	public void setProgressVisible(final boolean show) {
		// The visibility is set both before the fade and at its end. A spinner being shown is
		// visible while its alpha rises, and one being hidden becomes INVISIBLE, which keeps its
		// layout space.
		int longAnimTime = getResources().getInteger(android.R.integer.config_longAnimTime);
		progressView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		progressView.animate().setDuration(longAnimTime)
				.alpha(show ? 1 : 0)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						progressView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
					}
				});
	}

	/**
	 * Setting requestInProgress here is what the Facebook and Google branches check to block
	 * duplicate logins.
	 */
	public final void showLoginProgress() {
		AppUtils.hideKeyboard(this, InputMethodManager.HIDE_NOT_ALWAYS);
		setProgressVisible(true);
		requestInProgress = true;
	}

    @Override
    public void onComplete() {
        // An AuthCallback method. It shows the no-connectivity text through showTimedDialog with
        // 3000, then resets the spinner and the in-progress flag so another login can start.
        String errorMsg = LoginActivity.this.getResources().getString(
                R.string.m_NO_INTERNET_CONNECTIVITY);
        ViewUtils.showTimedDialog(this, errorMsg, 3000);
        setProgressVisible(false);
        requestInProgress = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Special behavior for EditText.
        View view = getCurrentFocus();
        // The event is dispatched first and the focus is read again afterwards. The type check
        // uses the focus from before the touch, while the bounds check uses the focus after it.
        boolean ret = super.dispatchTouchEvent(event);
        if (view instanceof EditText) {

            View w = getCurrentFocus();
            int scrcoords[] = new int[2];
            if (w != null) {
                w.getLocationOnScreen(scrcoords);

                //Convert the event coords(relative to the screen) to window local coordinates
                float x = event.getRawX() + w.getLeft() - scrcoords[0];
                float y = event.getRawY() + w.getTop() - scrcoords[1];
                // Only a finger lift outside the focused field closes the soft keyboard. Touches
                // inside it, or gestures still in progress, leave the keyboard open.
                if (event.getAction() == MotionEvent.ACTION_UP
                        && (x < w.getLeft() || x >= w.getRight()
                        || y < w.getTop() || y > w.getBottom())) {

                    final InputMethodManager imm = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
                }
            }
        }
        return ret;
    }

	@Override
	public void onActivityResult(final int requestCode, int resultCode, Intent intent) {
		// Facebook login results must reach the SDK's callback manager before any request code is
		// checked here.
		if (callbackManager != null) {
			callbackManager.onActivityResult(requestCode, resultCode, intent);
		}
		super.onActivityResult(requestCode, resultCode, intent);

		// request code 32848: Google sign-in
		if (requestCode == 32848) {
			// Result of the sign-in intent from startGoogleSignIn. The spinner is hidden first,
			// whatever the outcome.
			setProgressVisible(false);
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
			// Success needs a result, a signed-in account and an existing client. The credentials
			// carry the email, the account id and the ID token, plus the photo URL and display
			// name when present.
			if (result != null && result.isSuccess() && result.getSignInAccount() != null && googleApiClient != null) {
				googleApiClient.connect();
				GoogleSignInAccount account = result.getSignInAccount();
				// Skips the login when another provider's login is already running, as marked by
				// showLoginProgress.
				if (!requestInProgress) {
					showLoginProgress();
					AuthApi.Credentials credentials = new AuthApi.Credentials(
						account.getEmail(),
						account.getId(),
						account.getIdToken()
					);
					Uri photoUrl = account.getPhotoUrl();
					if (photoUrl != null) {
						credentials.avatar = photoUrl.toString();
					}
					credentials.displayName = account.getDisplayName();
					AuthApi.login(new AuthApi.GoogleSignup(), LoginActivity.this, credentials);
				}
				// Disconnects whether or not a login was started, and returns so the later
				// request-code checks are not reached.
				disconnectGoogle();
				return;
			}
			// Not good, we could not retrieve a user from Google.
		    int c = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
		    // When Play services can be fixed by the user, an error dialog is shown with request
		    // code 32849. Accepting it brings the flow back through the branch below.
		    if (GoogleApiAvailability.getInstance().isUserResolvableError(c)) {
                GoogleApiAvailability.getInstance().getErrorDialog(this, c, 32849, null).show();
            }
			return;
		}
		// request code 32849: Google Play services error dialog
		if (requestCode == 32849 && resultCode == Activity.RESULT_OK) {
		    // Restarts Google sign-in after the user resolved the Play services problem. No return
		    // follows, but the request-code checks below do not match 32849.
		    startGoogleSignIn(this);
        }

		// The Weibo and image-picker branches below run only on RESULT_OK with a non-null intent.
		if (resultCode == RESULT_OK) {
			if (intent == null) {
				return;
			}
			// request code 32973: Weibo authorization
			if (requestCode == 32973) {
				// An error is read from "error" and, failing that, from "error_type". When either
				// is set, the error is only logged and no login is attempted.
				String code = intent.getStringExtra("error");
				if (code == null) {
					code = intent.getStringExtra("error_type");
				}

				if (code != null) {
					String msg = "Login failed: ";
					// Example: "access_denied" logs "Login canceled by user.", while code
					// "invalid_request" with description "bad scope" logs "Login failed:
					// invalid_request:bad scope".
					if (code.equals("access_denied") || code.equals("OAuthAccessDeniedException")) {
						msg = "Login canceled by user.";
					} else {
						String accessDenied = intent.getStringExtra("error_description");
						msg += accessDenied != null
								? code + ":" + accessDenied
								: code;
					}
					AppLog.logDebug("Weibo-authorize", msg);
				} else {
					// With no error, the access token from the extras is required. uid and
					// refresh_token are copied as they are, even when missing.
					Bundle bundle = intent.getExtras();
					if (bundle != null) {
						String accessToken = bundle.getString("access_token");
						if (accessToken != null) {
							weiboUser = new WeiboUser();
							weiboUser.accessToken = accessToken;
							weiboUser.uid = bundle.getString("uid");
							String refreshToken = bundle.getString("refresh_token");
							weiboUser.setRefreshToken(refreshToken);

							// The avatar URL and the email are built from the uid, so sign-up has
							// an address without asking the user for one.
							weiboUser.avatarUrl = "http://tp2.sinaimg.cn/" + weiboUser.uid + "/180/0/1";
							// format: userid@weibo.cn
							weiboUser.email = weiboUser.uid + "@weibo.cn";
							// fire off the signup request.
							LoginRequest signupRequest = new LoginRequest(this,
									Request.Method.POST,
									"https://www.service.example/api/1.1/auth/signupweibo",
									new LoginResponseListener(this),
									new LoginErrorHandler(this));
							// Marks a request as running before it is queued. The response and
							// error handlers built with this activity take over from here.
							AppUtils.hideKeyboard(this, InputMethodManager.HIDE_NOT_ALWAYS);
							setProgressVisible(true);
							requestInProgress = true;
							AppController.instance.addToRequestQueue(signupRequest);
						}
					}
				}
			}

			// Result of openImagePicker. The old profile image is deleted first, so a failed
			// decode does not leave a stale photo behind.
			if (requestCode == 1) {
				// if something went wrong remove the temp image
				if (MediaUtils.hasProfilePhoto()) {
					MediaUtils.getProfileImageFile().delete();
				}

				Uri selectedImage = intent.getData();
				String photoPath = MediaUtils.getPath(this, selectedImage);

				Bitmap bitmap = null;
				// A camera capture returns a Bitmap in the "data" extra. A gallery pick returns a
				// URI, which is resolved to a file path when possible before the thumbnail is
				// loaded.
				if (intent.getExtras() != null && intent.getExtras().get("data") instanceof Bitmap) {
					bitmap = (Bitmap) intent.getExtras().get("data");
				} else {
					if (photoPath != null) {
						selectedImage = Uri.parse(photoPath);
					}
					bitmap = MediaUtils.loadThumbnail(selectedImage);
				}

				if (bitmap != null) {
					// Writes the bitmap as a JPEG at quality 100 into the profile image file. A
					// failure is logged, and the view is not updated because no file then exists.
					try (FileOutputStream out = new FileOutputStream(MediaUtils.getProfileImageFile())) {
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
					} catch (Exception e) {
						AppLog.logError(TAG, "was not able to write profile image " + e.toString());
					}
				}

				// Shows the saved photo only when the sign-up view has set up profileImage and the
				// file now exists.
				if (profileImage != null && MediaUtils.hasProfilePhoto()) {
					AppUtils.loadImageFile(this, MediaUtils.getProfileImagePath(), profileImage);
				}
			}
		}
	}

	// Fetch info from WeiBo (we now have the access token) and save it in weiboUser.
	public final void fetchWeiboUser() {
		// Queries the Weibo user endpoint with the stored access token and uid. The reply sets the
		// username, the avatar (avatar_hd before avatar_large) and the description, then fills the
		// sign-up form.
		JsonRequest getUserRequest = new JsonRequest(
				Request.Method.GET,
				"https://api.weibo.com/2/users/show.json?access_token="
						+ weiboUser.accessToken
						+ "&uid="
						+ weiboUser.uid,
				null,
				new Response.Listener() {
					@Override
					public void onResponse(final Object result) {
						JSONObject response = (JSONObject) result;
						// The do-while(false) serves as a block that break can leave early on a
						// null reply or on a parse error with no username.
						do {
							if (response == null) {
								break;
							}
							try {
								if (response.has("screen_name")) {
									weiboUser.username = response.getString("screen_name");
								}
								if (response.has("avatar_hd")) {
									weiboUser.avatarUrl = response.getString("avatar_hd");
								} else if (response.has("avatar_large")) {
									weiboUser.avatarUrl = response.getString("avatar_large");
								}
								if (response.has("description")) {
									weiboUser.setDescription(response.getString("description"));
								}
							} catch (JSONException e) {
								AppLog.logException(e);
								if (weiboUser.username.isEmpty()) {
									break;
								}
							} finally {
								// The finally block fills the form whenever a username was read,
								// even if a later field such as the avatar threw.
								if (!weiboUser.username.isEmpty()) {
									fillFromWeibo();
								}
							}
						} while (false);
					}
				},
				new Response.ErrorListener() {
					// Network errors are ignored, so the form stays empty and the hidden email and
					// password fields stay hidden.
					@Override
					public void onErrorResponse(final VolleyError error) {
					}
				}
		);
		AppController.instance.addToRequestQueue(getUserRequest);
	}


	/**
	 * Acquired user info from WeiBo and saved it in weiboUser, now we have to use type+content to
	 * fill the EditTextViews
	 */
	public final void fillFromWeibo() {
		// Needs signupSetup to have run, since the sign-up fields are only assigned there.
		if (signupView == null) {
			return;
		}

		signupEmail.setText(weiboUser.email);
		// Builds a random password of the maximum allowed length; the length check keeps it within
		// CHARS_PASS_MAX before it is set.
		String passString = randomPassword(getResources().getInteger(R.integer.CHARS_PASS_MAX));
		if (passString.length() > getResources().getInteger(R.integer.CHARS_PASS_MAX)) {
			passString = passString.substring(0, getResources().getInteger(R.integer.CHARS_PASS_MAX));
		}
		signupPassword.setText(passString, TextView.BufferType.EDITABLE);
		signupUsername.setText(LoginActivity.generateUsername(weiboUser.username), TextView.BufferType.EDITABLE);
		fullNameField.setText(weiboUser.username, TextView.BufferType.EDITABLE);
	}

	/**
	 * Each character is drawn with SecureRandom from the 62 letters and digits. A length of 0
	 * returns an empty string.
	 */
	private static String randomPassword(final int length) {
		final String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		SecureRandom random = new SecureRandom();
		StringBuilder builder = new StringBuilder(length);
		// Builds the result one character at a time, so its length always equals the requested
		// length.
		for (int i = 0; i < length; i++) {
			builder.append(chars.charAt(random.nextInt(chars.length())));
		}
		return builder.toString();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	public final boolean isNoInternet() {
		// Callers treat true as offline and abort their action. The content view is passed along
		// as the anchor.
		return ViewUtils.showNoInternetSnackbar(this, findViewById(android.R.id.content));
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// If the user is already authenticated at this point, open the main screen.
		if (AppController.isUserLoggedIn()) {
			// A user who is already logged in skips this screen on every resume, not only at first
			// launch.
			openMainScreen();
		}
		// Runs on every resume, after any redirect to the main screen has been started.
		MediaUtils.prepareStorage();
	}

	@Override
	public void onLoaderReset(final Loader<Cursor> cursorLoader) {
	}

	public final void signupWithKey(final String email, final String password, final String username,
			final String fullname, final String key) {
		// The response handler below hides the progress, parses the reply and, on a positive
		// success, stores the profile and opens the main screen.
		AuthApi.signup(
				email,
				password,
				username,
				fullname,
				key,
				new Response.Listener() {
					@Override
					public void onResponse(final Object result) {
						String response = (String) result;
						LoginActivity.this.setSignupProgress(false);
						// Starts from an empty object, so a body that is not JSON makes every
						// getInt below throw, and success stays 0.
						JSONObject json = new JSONObject();
						try {
							json = new JSONObject(response);
						} catch (JSONException e) {
							AppLog.logException(e);
						}
						AppLog.logDebug("signup", "Response received");
						int success = 0;
						String username = "";
						String token = "";
						String displayName = "";
						try {
							// The profile fields are read under the keys "e" (token), "a" (display
							// name) and "f" (username). If any is missing, the fallback below
							// reads an error instead.
							success = json.getInt("success");
							token = json.getString("e");
							displayName = json.getString("a");
							username = json.getString("f");

						} catch (JSONException e) {
							// In the fallback, success is read again and an error code above zero
							// shows the server's msg.
							try {
								success = json.getInt("success");
								int error = json.getInt("error");
								String msg = json.getString("msg");
								if (error > 0) {
									ViewUtils.showTimedDialog(LoginActivity.this,
											msg, 3000);
								}
							} catch (JSONException ese) {
								AppLog.logException(ese);
							}
						}
						// A positive success removes the pending upload file, saves the new
						// profile app-wide and opens the main screen, which finishes this
						// activity.
						if (success > 0) {
							if (MediaUtils.hasProfileUpload()) {
								MediaUtils.getProfileUploadFile().delete();
							}
							UserProfile userProfile = new UserProfile();
							userProfile.email = email;
							userProfile.displayName = displayName;
							userProfile.username = username;
							userProfile.token = token;
							AppController.instance.setUserProfile(userProfile);
							LoginActivity.launchMainScreen(LoginActivity.this);
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(final VolleyError error) {
						String errorMsg = LoginActivity.this.getResources().getString(
							R.string.m_NO_INTERNET_CONNECTIVITY);
						ViewUtils.showTimedDialog(LoginActivity.this, errorMsg, 3000);
						setSignupProgress(false);
					}
				});
		// Show the progress spinner while the signup request runs.
		setSignupProgress(true);
	}

	public final void requestSignupKey(final String email, final String password,
			final String username,
			final String fullname) {

		// On a positive success with a key, signupWithKey is called. Any other reply hides the
		// signup progress; a network error also shows the no-connectivity message.
		AuthApi.requestSignupKey(email, new Response.Listener() {
					@Override
					public void onResponse(final Object result) {
						String response = (String) result;
						AppLog.logDebug(TAG, "signup key response received");
						if (response != null) {
							try {
								JSONObject json = new JSONObject(response);
								int success = json.getInt("success");
								if (success > 0) {
									// The key from this reply is passed on with the form values.
									// The sign-up progress stays visible because signupWithKey
									// takes over.
									String key = json.getString("key");
									signupWithKey(email, password, username, fullname, key);
									return;
								}
							} catch (JSONException e) {
								AppLog.logException(e);
							}
						}
						// Reached on a null body, a non-positive success or bad JSON. Network
						// errors go to LoginErrorListener instead.
						setSignupProgress(false);
					}
				},
				new LoginErrorListener(this)
		);
	}

	public void forgotPassword(final String email) {
		// A null or empty email makes no request and gives the user no feedback.
		if (email == null || email.isEmpty()) {
			return;
		}
		// The address is lowercased with the default locale before it is sent.
		AuthApi.forgotPassword(
				email.toLowerCase(),
				new Response.Listener() {
					@Override
					public void onResponse(final Object result) {
						String response = (String) result;
						if (response != null) {
							try {
								JSONObject json = new JSONObject(response);
								int success = json.getInt("success");
								String msg = json.getString("msg");
								// On success, a dialog shows the server message inside the
								// sent-email text. Otherwise the message is shown on its own.
								if (success > 0) {
									// show dialog for Reset Password
									LoginActivity.prepareActivity(LoginActivity.this);
									AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(LoginActivity.this);
									String pwDialogText = String.format(Locale.US,
											getResources()
											.getString(R.string.m_SIGNIN_EMAIL_SENT_TEXT),
											msg);
									dialogBuilder.setMessage(pwDialogText);
									dialogBuilder.setCancelable(true);
									dialogBuilder.setTitle(
											getResources().getString(R.string.m_SIGNIN_EMAIL_SENT_TITLE));
									dialogBuilder.setPositiveButton(Html.fromHtml("<b>"
											+ getResources().getString(R.string.m_OK)
											+ "<b>"),
                                            new LoginDialogClickListener(LoginActivity.this));
									dialogBuilder.create().show();
								} else {
									// Any reply with a success of zero or less shows the server
									// msg through showTimedDialog.
									LoginActivity.prepareActivity(LoginActivity.this);
									ViewUtils.showTimedDialog(LoginActivity.this, msg, 3000);
								}
							} catch (JSONException e) {
								// A reply that is not valid JSON is only logged, and the user sees
								// nothing.
								AppLog.logException(e);
							}
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(final VolleyError error) {
						String errorMsg = LoginActivity.this.getResources().getString(
							R.string.m_NO_INTERNET_CONNECTIVITY);
						ViewUtils.showTimedDialog(LoginActivity.this, errorMsg, 3000);
					}
				}
		);
	}

	@Override
	public void onVerify(final AuthApi.AuthMethod method
			, final AuthApi.Credentials credentials) {
		// An AuthCallback method. It clears the running-login state, logs the wrong-password event
		// and offers to reset the password for the address that was tried.
		requestInProgress = false;
		setProgressVisible(false);

		AppLog.logDebug("AppEvent", AnalyticsEvent.FY_SIGN_IN_EMAIL_FAILED_WRONG_PASSWORD.value);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(LoginActivity.this);
        dialogBuilder.setMessage(getResources().getString(R.string.m_SIGNIN_RESET_PASSWORD_TEXT));
        dialogBuilder.setCancelable(true);
        dialogBuilder.setTitle(getResources().getString(R.string.m_SIGNIN_INVALID_PASSWORD_TITLE));

        dialogBuilder.setPositiveButton(Html.fromHtml("<b>"
						+ getResources().getString(R.string.m_SIGNIN_RESET_PASSWORD_YES)
						+ "<b>"),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int wIndex) {
						// Sends the reset for the email in the failed credentials. forgotPassword
						// does nothing if that email is null or empty.
						forgotPassword(credentials.email);
					}
				});
        dialogBuilder.setNegativeButton(getResources().getString(R.string.m_SIGNIN_RESET_PASSWORD_NO),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialogInterface, final int i) {
						dialogInterface.cancel();

					}
				});
        dialogBuilder.create().show();
	}

	@Override
	public void onRetry(final AuthApi.AuthMethod method, final AuthApi.Credentials credentials) {
		// Keeps the method and credentials, so signupSetup can prefill the sign-up form when the
		// user agrees or sign-up is shown directly.
		authMethod = method;
		authCredentials = credentials;
		int type = authMethod.type;
		setProgressVisible(false);

		// Clearing the Weibo user first keeps signupSetup on the authMethod branch instead of the
		// Weibo branch.
		if (showSignupDirectly) {
			clearWeiboUser();
			showSignupFragment();
		} else {
			// Ask whether to create a new account with the credentials from FB/Google/WeiBo
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setTitle(getResources()
					.getString(R.string.m_SIGNIN_CREATE_NEW_ACCOUNT_TITLE));
			dialogBuilder.setMessage(getResources()
					.getString(R.string.m_SIGNIN_CREATE_NEW_ACCOUNT_TEXT));
			dialogBuilder.setCancelable(true);
			dialogBuilder.setPositiveButton(Html.fromHtml("<b>"
					+ getResources().getString(R.string.m_SIGN_UP)
					+ "<b>"), new LoginDialogOkListener(this, type));
			dialogBuilder.setNegativeButton(getResources().getString(R.string.m_CANCEL),
					new DialogCancelListener(this));
			Dialog alertDialog = dialogBuilder.create();
			// Showing the dialog can fail with BadTokenException when the activity window is gone.
			// That case is logged and the dialog is dropped.
			try {
				alertDialog.show();
			} catch (WindowManager.BadTokenException e) {
				AppLog.logException(e);
			}
		}

		// Cleared on both paths, so a later provider login is not blocked.
		requestInProgress = false;
	}

	@Override
	public void onProfile(final UserProfile profile) {
		// An AuthCallback method for a finished login. It stores the profile app-wide and then
		// leaves for the main screen.
		requestInProgress = false;
		AppController.instance.setUserProfile(profile);
		openMainScreen();
	}

	/** **************************** GOOGLE ************************************/

	public final void startGoogleSignIn(Context context) {
		// The client is built once and reused on later attempts. It asks for the email and an ID
		// token, which onActivityResult sends to AuthApi as credentials.
		if (googleApiClient == null) {
			GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
			builder.requestEmail();
			// The ID token is requested for this server client ID, and the token itself is sent as
			// part of the Google credentials.
			builder.requestIdToken("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com");
			GoogleSignInOptions gso = builder.build();
			LoginConnectionCallbacks connectionCallbacks = new LoginConnectionCallbacks(this);
			LoginConnectionFailedListener connectionFailedListener =
					new LoginConnectionFailedListener(this);
			GoogleApiClient.Builder apiClient = new GoogleApiClient.Builder(context);
			apiClient.addApi(Auth.GOOGLE_SIGN_IN_API, gso);
			apiClient.addConnectionCallbacks(connectionCallbacks);
            apiClient.addOnConnectionFailedListener(connectionFailedListener);
			googleApiClient = apiClient.build();
		}
		setProgressVisible(true);

        Intent signInIntent =
				Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
		// Request code 32848 routes the result to the Google branch of onActivityResult.
		startActivityForResult(signInIntent, 32848);
	}

	public final void disconnectGoogle() {
		// Disconnects only a connected client. Exceptions are printed and not rethrown, so callers
		// such as openMainScreen keep going.
		if (googleApiClient != null && googleApiClient.isConnected()) {
			try {
				googleApiClient.disconnect();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public static void launchMainScreen(final LoginActivity activity) {
		activity.openMainScreen();
	}

	public final void openMainScreen() {
        disconnectGoogle();
		// The "login" extra with the value "success" tells TabActivity how it was opened. finish
		// then removes this screen with no transition.
		Intent mainScreenIntent = new Intent(getApplicationContext(), TabActivity.class);
		mainScreenIntent.putExtra("login", "success");
		startActivity(mainScreenIntent);
		finish();
	}

	public final void styleFacebookButton(final LoginButton loginButton) {
        // Sets the same read permissions the token tracker checks after login.
        loginButton.setReadPermissions(FB_PERMISSIONS);
		// The callbacks are empty. The login outcome is handled by the token tracker in onCreate
		// when the current token changes.
		loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
			}

			@Override
			public void onCancel() {
			}

			@Override
			public void onError(FacebookException error) {
			}
		});
	}

    public void initStartup(final View parent) {
        LoginButton loginButton = (LoginButton) parent.findViewById(R.id.fb_login_button);
        if (loginButton != null) {
            styleFacebookButton(loginButton);
        }
        SignInButton signInButton = (SignInButton) parent.findViewById(R.id.google_sign_in_button);
        if (signInButton != null) {
            // Style the button.
            styleSignInButton(signInButton);
        }

        // Sign-up by email: it forgets any Weibo user, sets email auth and copies the login form
        // values as credentials. If the login fields are not set up yet, the exception is caught
        // and the credentials become null.
        parent.findViewById(R.id.signUpHere).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearWeiboUser();
                // manual entry.
                authMethod = new AuthApi.EmailAuth();
                try {
                    String email = loginEmail.getText().toString();
                    String password = loginPassword.getText().toString();
                    authCredentials = new AuthApi.Credentials(email, password);
                } catch (Exception e) {
                    authCredentials = null;
                }
                showSignupFragment();
            }
        });
        parent.findViewById(R.id.loginUpHere).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoginFragment();
            }
        });
        // Points progressView at the startup layout's spinner.
        progressView = parent.findViewById(R.id.login_progress);

        ImageView videoView = (ImageView) parent.findViewById(R.id.loginTutorial);
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offline blocks the tutorial video from opening.
                if (isNoInternet()) return;

                SimplePlayerActivity.launch(LoginActivity.this,
                        "https://media.example/assets/usertesting_camera_object_tutorial.mp4",
                        true);
            }
        });
	}


    public void initActivity(final View parent) {
        // Wires the login fragment's view: the action bar title, provider buttons, the email and
        // password fields with submit actions, the back button and the spinner.
        LayoutInflater mInflater = (LayoutInflater) getSystemService(
			Context.LAYOUT_INFLATER_SERVICE);
		if (mInflater != null) {
			View mCustomView = mInflater.inflate(R.layout.actionbar, null);
            LoginButton loginButton = (LoginButton) parent.findViewById(R.id.fb_login_button);
            if (loginButton != null) {
                styleFacebookButton(loginButton);
            }
			// A NullPointerException from a missing action bar or title view is swallowed, so only
			// the custom title is skipped.
			try {
				getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
				getActionBar().setCustomView(mCustomView);
				ImageView logoImage = (ImageView) findViewById(R.id.logoImage);
				AppCompatTextView titleText = (AppCompatTextView) findViewById(R.id.titleText);
				logoImage.setVisibility(View.GONE);
				titleText.setVisibility(View.VISIBLE);
				titleText.setText("WELCOME");
			} catch (NullPointerException e) {
			}
            SignInButton signInButton = (SignInButton) parent.findViewById(R.id.google_sign_in_button);
            if (signInButton != null) {
                // Style the button.
                styleSignInButton(signInButton);
            }
		}

		// These assignments must happen before submitLoginForm or the sign-up link reads the
		// fields.
		loginEmail = (EditText) parent.findViewById(R.id.email);
		loginPassword = (EditText) parent.findViewById(R.id.password);
		loginPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// The keyboard's login action, or IME_NULL as sent by an Enter key, submits the
				// form. Other actions are passed on by returning false.
				if (id == R.id.login || id == EditorInfo.IME_NULL) {
					submitLoginForm();
					return true;
				}
				return false;
			}
		});

		loginPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The hint is cleared while the field has focus and put back when focus leaves.
				loginPassword.setHint(hasFocus ? "" :
                        getResources().getString(R.string.m_PASSWORD));

			}
		});

		loginEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				loginEmail.setHint(hasFocus ? "" :
                        getResources().getString(R.string.m_EMAIL));
			}
		});

		// The email sign-in button and the keyboard action share submitLoginForm.
		signInButton = (Button) parent.findViewById(R.id.email_sign_in_button);
		signInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				submitLoginForm();
			}
		});

        parent.findViewById(R.id.leftButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
		progressView = parent.findViewById(R.id.login_progress);
    }

	public void submitLoginForm() {
		// Reset errors.
		loginEmail.setError(null);
		// Old errors are cleared first, so only the current problems are marked.
		loginPassword.setError(null);

		String email = loginEmail.getText().toString();
		String password = loginPassword.getText().toString();

		boolean cancel = false;
		View focusView = null;

		// Check for a valid password.
		if (!isPasswordValid(password)) {
			// The error message is formatted with CHARS_PASS_MIN, and the same text is used for
			// passwords that are too long.
			String errorMsg = String.format(getResources()
					.getString(R.string.m_SIGNIN_PASSWORD_TOO_SHORT),
					getResources().getInteger(R.integer.CHARS_PASS_MIN));
			loginPassword.setError(errorMsg);
			focusView = loginPassword;
			cancel = true;
		}

		// Check for a valid email address.
		if (TextUtils.isEmpty(email)) {
			// The email is checked after the password, so when both are invalid, focus ends on the
			// email field.
			loginEmail.setError(getString(R.string.m_LOGINCONTROLLER_SIGN_IN_EMAIL_REQ));
			focusView = loginEmail;
			cancel = true;
		} else if (!isValidEmail(email)) {
			loginEmail.setError(getString(R.string.m_LOGINCONTROLLER_SIGN_IN_VALID_EMAIL));
			focusView = loginEmail;
			cancel = true;
		}

		// On any error no request is sent. Otherwise an offline device aborts before the spinner
		// appears, and email login starts with this activity as the callback.
		if (cancel) {
			focusView.requestFocus();
		} else {
			if (isNoInternet()) {
				return;
			}
			showLoginProgress();
			AuthApi.Credentials credentials = new AuthApi.Credentials(email, password);
			AuthApi.login(new AuthApi.EmailAuth(), this, credentials);
		}
	}

	/**
	 * The button is shown only when the availability code is 0 or accepted by isUserRecoverableError. Otherwise it
	 * is GONE.
	 */
	public final void styleSignInButton(SignInButton signInButton) {
		// Availability is checked on each styling, so a device without usable Play services gets
		// no Google button.
		int googleAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
		int googleBtnVis;
		if (googleAvailable == ConnectionResult.SUCCESS || GooglePlayServicesUtil.isUserRecoverableError(googleAvailable)) {
			signInButton.setSize(SignInButton.SIZE_WIDE);
			signInButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                if (isNoInternet()) return;

	                startGoogleSignIn(v.getContext());
	            }
	        });
			googleBtnVis = View.VISIBLE;
			// Only the first TextView child gets zero padding and black text; the loop stops
			// there.
			int count = signInButton.getChildCount();
			for (int i = 0; i < count; i++) {
				View v = signInButton.getChildAt(i);
				if (v instanceof TextView) {
					TextView tv = (TextView) v;
					tv.setPadding(0, 0, 0, 0);
					tv.setTextColor(tv.getResources().getColor(R.color.black));
					break;
				}
			}
		} else {
			googleBtnVis = View.GONE;
		}
        signInButton.setVisibility(googleBtnVis);
	}


	public void onLoadComplete() {

	}

	/**
	 * Forgets the Weibo user, so the signup form is not filled from Weibo.
	 */
	public void clearWeiboUser() {
		weiboUser = null;
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int i, final Bundle bundle) {
		// No loader is created, so onLoadFinished and onLoadComplete run only if a loader is
		// started elsewhere.
		return null;
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> cursorLoader, final Cursor c) {
		onLoadComplete();
	}

	public static final boolean isValidEmail(CharSequence target) {
		// Empty or null input is rejected before matching the platform email pattern.
		if (TextUtils.isEmpty(target)) {
			return false;
		} else {
			return Patterns.EMAIL_ADDRESS.matcher(target).matches();
		}
	}

	// SignupFragment handling
	public View signupView = null;

	public final void hideSignupFields() {
		// Social sign-ups fill the email and password automatically, so their fields are hidden.
		// Nothing happens if signupSetup has not run.
		if (signupView == null) {
			return;
		}

		View emailView = signupView.findViewById(R.id.email_signup_parent);
		View passwordView = signupView.findViewById(R.id.password_signup_parent);
		emailView.setVisibility(View.GONE);
		passwordView.setVisibility(View.GONE);

	}

	public void submitSignupForm() {
		AppLog.logDebug("AppEvent", AnalyticsEvent.FY_SIGN_UP_EMAIL_INITIATED.value);
		// Progress is shown before validation, and each exit path below hides it except the one
		// that sends the request.
		setSignupProgress(true);

		// Reset errors.
		fullNameField.setError(null);
		signupUsername.setError(null);
		signupPassword.setError(null);
		signupEmail.setError(null);

		// Store values at the time of the signup attempt.
		String fullname = fullNameField.getText().toString();
		String signupEmailAddress = signupEmail.getText().toString();
		String signupPasswordStr = signupPassword.getText().toString();
		String username = signupUsername.getText().toString();

		boolean cancel = false;
		View focusView = null;

		// check username
		if (username == null
				|| (username.length() < getResources().getInteger(R.integer.CHARS_NAME_MIN)
				|| username.length() > getResources().getInteger(R.integer.CHARS_NAME_MAX))) {

			String errorMsg = null;
			// An empty username gets the name-required message. Any other out-of-range length,
			// short or long, gets the too-short message.
			if (username.isEmpty()) {
				errorMsg = getResources().getString(R.string.m_CREATEPROFILE_NAME);
			} else {
				errorMsg = getResources().getString(R.string.m_CREATEPROFILE_NAME_TOO_SHORT);
			}
			signupUsername.setError(errorMsg);
			focusView = signupUsername;
			cancel = true;
		}

		// Check for a valid password.
		if (!isPasswordValid(signupPasswordStr)) {
			// Checks are made in the order username, password, email, so the last one that fails
			// gets focus.
			String errorMsg = String.format(getResources()
					.getString(R.string.m_SIGNIN_PASSWORD_TOO_SHORT),
					getResources().getInteger(R.integer.CHARS_PASS_MIN));
			signupPassword.setError(errorMsg);
			focusView = signupPassword;
			cancel = true;
		}

		// Check for a valid email address.
		if (TextUtils.isEmpty(signupEmailAddress)) {
			String errorMsg = getString(R.string.m_LOGINCONTROLLER_SIGN_IN_EMAIL_REQ);
			signupEmail.setError(errorMsg);
			focusView = signupEmail;
			cancel = true;
		} else if (!isValidEmail(signupEmailAddress)) {
			String errorMsg = getString(R.string.m_LOGINCONTROLLER_SIGN_IN_VALID_EMAIL);
			signupEmail.setError(errorMsg);
			focusView = signupEmail;
			cancel = true;
		}

		// check full name
		if (!cancel && TextUtils.isEmpty(fullname)) {
			// The full name falls back to the username only when every other field is valid.
			fullname = username;
		}

		// An error focuses the chosen field and hides the progress; offline hides the progress and
		// the keyboard. Otherwise AuthApi checks the email and username, and
		// EmailValidationListener carries the form values on.
		if (cancel) {
			// There was an error; don't attempt signup and focus the first
			// form field with an error.
			focusView.requestFocus();
			setSignupProgress(false);
		} else if (isNoInternet()) {
			setSignupProgress(false);
			AppUtils.hideKeyboard(this, InputMethodManager.HIDE_NOT_ALWAYS);
		} else {
			AppUtils.hideKeyboard(this, InputMethodManager.HIDE_NOT_ALWAYS);
			// Email and username we sent to the server for validation.
			// Password we validate offline.
			AuthApi.validateSession(signupEmailAddress, username,
					new EmailValidationListener(
							this, signupEmailAddress, signupPasswordStr,
							username, fullname),
					new LoginErrorListener(this));
		}
	}

	public void setSignupProgress(final boolean visible) {
		int longAnimTime = getResources().getInteger(android.R.integer.config_longAnimTime);
		// The register button disappears while the request runs. The spinner's visibility is set
		// only when the fade ends, and it becomes GONE when hidden.
		registerButton.setVisibility(visible ? View.GONE : View.VISIBLE);
		progressView.animate().setDuration(longAnimTime).alpha(visible ? 1 : 0)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
					}
				});
	}

	public void signupSetup(View parent) {
		// Stores the sign-up view so fillFromWeibo and hideSignupFields can use it. It then wires
		// the fields, the username filter, the prefill for the current auth path, the buttons, the
		// profile image and the terms text.
		signupView = parent;

		// Adds the inset handler's layout listener to its root view's tree, so it hears every
		// layout pass of the sign-up view.
		KeyboardInsetHandler insetHandler = new KeyboardInsetHandler(this, signupView);
		insetHandler.rootView.getViewTreeObserver().addOnGlobalLayoutListener(insetHandler.layoutListener);

		progressView = parent.findViewById(R.id.login_progress);
		fullNameField = (EditText) parent.findViewById(R.id.fullName);
		signupUsername = (EditText) parent.findViewById(R.id.username);
		usernameParent = (RelativeLayout) signupUsername.getParent();
		signupEmail = (EditText) parent.findViewById(R.id.email_signup);
		signupPassword = (EditText) parent.findViewById(R.id.password_signup);
		final ScrollView scrollView = (ScrollView) signupView.findViewById(R.id.scrollView);

		signupPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// The keyboard's sign-up action, or IME_NULL as sent by an Enter key, submits the
				// sign-up form.
				if (id == R.id.sign_up_keyboard || id == EditorInfo.IME_NULL) {
					submitSignupForm();
					return true;
				}
				return false;
			}
		});

		// Only these characters are allowed in a username.
		NumericInputFilter listener = new NumericInputFilter();
		// The filter string has 26 + 26 + 10 + 3 = 65 characters, so the array of 65 holds it
		// exactly.
		listener.allowedChars = new char[65];
		String filter = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890._^";
        filter.getChars(0, filter.length(), listener.allowedChars, 0);

		listener.filterListener = new NumericInputFilter.FilterResultListener() {
			public void onFilterResult(boolean filtered) {
				// A filtered, rejected character shakes the username row.
				if (filtered) {
					LoginActivity activity = LoginActivity.this;
					LoginActivity.prepareActivity(activity);
					Animation animation = AnimationUtils.loadAnimation(activity, R.anim.shake);
					usernameParent.startAnimation(animation);
				}
			}
		};

		// Shake the field when the username reaches 30 characters.
		listener.lengthListener = (text, start, before, count) -> {
			// NumericInputFilter passes dend as before and dstart as count, so this fires when a
			// character is typed at position 30 of the field.
			if ((text.length() >= 30 || count == 30) && before == 30) {
				Animation animation = AnimationUtils.loadAnimation(LoginActivity.this,
						R.anim.shake);
				usernameParent.startAnimation(animation);
			}
		};
		// Installs the filter as the key listener, so both the filtering and the length callback
		// apply to typing in the username field.
		signupUsername.setKeyListener(listener);

		// Any non-email method hides the email and password fields and fills them from the
		// provider credentials. The provider token stands in as the password.
		if (authMethod != null && authMethod.type != 1) {
			hideSignupFields();
			if (authCredentials != null) {
				if (authCredentials.email != null) {
					signupEmail.setText(authCredentials.email);
				}
				if (authCredentials.token != null) {
					// Example: if CHARS_PASS_MAX were 20, a 200-character token would keep only
					// its first 20 characters, which still passes isPasswordValid as long as 20 is
					// at least CHARS_PASS_MIN.
					String passString = authCredentials.token;
					if (passString.length() > getResources().getInteger(R.integer.CHARS_PASS_MAX)) {
						passString = passString.substring(0,
								getResources().getInteger(R.integer.CHARS_PASS_MAX));
					}
					signupPassword.setText(passString, TextView.BufferType.EDITABLE);
				}

				// The display name fills the full name, and through generateUsername also a
				// suggested username such as "JDoe4821".
				if (authCredentials.displayName != null) {
					signupUsername.setText(generateUsername(authCredentials.displayName), TextView.BufferType.EDITABLE);
					fullNameField.setText(authCredentials.displayName, TextView.BufferType.EDITABLE);
				}
			}
		} else if (weiboUser != null) {
			// weibo flow comes through here

			hideSignupFields();

			// Uses the Weibo user already read if it has a username, otherwise fetches it.
			// fetchWeiboUser fills the form when its reply arrives.
			if (!weiboUser.username.isEmpty()) {
				fillFromWeibo();
			} else {
				fetchWeiboUser();
			}
		} else {
			// Email auth
			signupUsername.requestFocus();
			// Email path: the fields are shown and made editable, and each clears its hint while
			// focused.
			signupUsername.requestFocusFromTouch();
			signupUsername.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					signupUsername.setHint(hasFocus ? "" : getResources().getString
                            (R.string.m_USERNAME));
				}
			});

			// Focus moves on to the full name field and the soft keyboard is forced open.
			if (signupView != null) {
				View emailView = signupView.findViewById(R.id.email_signup_parent);
				View passwordView = signupView.findViewById(R.id.password_signup_parent);
				emailView.setVisibility(View.VISIBLE);
				passwordView.setVisibility(View.VISIBLE);
                fullNameField.requestFocus();
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                        .toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			}

			fullNameField.setEnabled(true);
			fullNameField.setFocusable(true);
			fullNameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					fullNameField.setHint(hasFocus ? "" : getResources().getString
                            (R.string.m_FULL_NAME));

				}
			});

			// Email auth from the sign-up link carries the values typed into the login form over
			// into these fields.
			if (authMethod != null && authMethod.type == 1) {
				if (authCredentials != null) {
					signupEmail.setText(authCredentials.email, TextView.BufferType.EDITABLE);
					signupPassword.setText(authCredentials.password, TextView.BufferType.EDITABLE);
				}
			}

			signupEmail.setEnabled(true);
			signupEmail.setFocusable(true);
			signupEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					signupEmail.setHint(hasFocus ? "" : getResources().getString(R.string.m_EMAIL));
				}
			});

			signupPassword.setEnabled(true);
			signupPassword.setFocusable(true);
			signupPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					signupPassword.setHint(hasFocus ? "" :
                            getResources().getString(R.string.m_PASSWORD));
				}
			});
		}

		View backButton = parent.findViewById(R.id.leftButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// The register button is assigned here, so setSignupProgress works only after signupSetup.
		registerButton = (Button) parent.findViewById(R.id.register_button);
		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				submitSignupForm();
			}
		});

		// Tapping either the image or its edit button starts the permission chain that ends in the
		// image picker.
		profileImage = (FeedProfileImageView) parent.findViewById(R.id.profileFrontImage);
		profileImage.setSaveImageToBeUploaded(true);

		View profileImageEtBtn = parent.findViewById(R.id.profileFrontImageEditText);
		// launch image picker
		View.OnClickListener profileImageClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    checkCameraPermission();
			}
		};
		profileImage.setOnClickListener(profileImageClickListener);
		profileImageEtBtn.setOnClickListener(profileImageClickListener);

		// A provider avatar is shown first. A Facebook or Weibo picture set below replaces it.
		if (authCredentials != null && authCredentials.avatar != null) {
			profileImage.setSaveImageToBeUploaded(true);
			profileImage.setImageUrl(authCredentials.avatar);
		}

		// auth method type 3: Facebook
		if (authMethod != null && authMethod.type == 3) {
			// Uses the picture cached by the token tracker when there is one. A silhouette counts
			// as known but is not shown, and only a missing result triggers a new request, which
			// shows the picture directly.
			boolean needsFacebookRequest = true;
			if (facebookPictureSilhouette || facebookPictureUrl.length() > 0) {
				needsFacebookRequest = false;
				if (!facebookPictureSilhouette) {
					profileImage.setSaveImageToBeUploaded(true);
					profileImage.setImageUrl(facebookPictureUrl);
				}
			}
			if (needsFacebookRequest) {
				loadFacebookProfilePicture(false);
			}
		}
		// A Weibo avatar, from the URL built at authorization or from the user fetch, takes
		// precedence over the images set above.
		if (weiboUser != null && !weiboUser.avatarUrl.isEmpty()) {
			profileImage.setSaveImageToBeUploaded(true);
			profileImage.setImageUrl(weiboUser.avatarUrl);
		}

        TextView termsOfService = (TextView) parent.findViewById(R.id.termsOfService);

        // Builds the agreement sentence as HTML with two links, then lays NoUnderlineSpan over
        // each link span to change how they are drawn.
        Spannable tosText = (Spannable) Html.fromHtml(getString(R.string.m_SIGNUP_AGREE)
                + " <a href =\"https://service.example/terms\">" + getString(R.string.m_TERMS_OF_SERVICE) + "</a> " +
                getString(R.string.m_AND) + " <a href=\"https://service.example/privacy\">" + getString(R.string.m_PRIVACY_POLICY) + "</a>.");

        final URLSpan[] urlSpans = tosText.getSpans(0, tosText.length(), URLSpan.class);

        for (URLSpan span : urlSpans) {
            tosText.setSpan(new NoUnderlineSpan(this), tosText.getSpanStart(span),
                    tosText.getSpanEnd(span), 0);
        }

        termsOfService.setText(tosText);
        // LinkMovementMethod makes the link spans clickable inside the TextView.
        termsOfService.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Fetch the facebook profile picture of the current user.
     * In the signup flow the result is only stored, otherwise it is shown right away.
     */
    public final void loadFacebookProfilePicture(final boolean isSignupFlow) {
        // Requests the large picture for the current Facebook token and reads its url and
        // is_silhouette. Errors in building, sending or parsing are caught, so nothing is thrown
        // to callers.
        try {
            Bundle parameters = new Bundle();
            String parameterString = "id,email,picture.type(large)";
            parameters.putString("fields", parameterString);
            GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "me", parameters,
                    HttpMethod.GET, graphResponse -> {
                if (graphResponse != null) {
                    try {
                        JSONObject data = graphResponse.getJSONObject();
                        // A reply with no picture field changes nothing.
                        if (data.has("picture")) {
                            String profilePicUrl = data.getJSONObject("picture").getJSONObject("data").getString("url");
                            boolean isSilhouette = data.getJSONObject("picture").getJSONObject("data").getBoolean("is_silhouette");
                            if (isSignupFlow) {
                                facebookPictureUrl = profilePicUrl;
                                facebookPictureSilhouette = isSilhouette;
                            } else if (profileImage != null) {
                                // Silhouette placeholders are never shown in the profile image.
                                if (!isSilhouette) {
                                    profileImage.setSaveImageToBeUploaded(true);
                                    profileImage.setImageUrl(profilePicUrl);
                                }
                            }
                        }

                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            });
            // Runs in the background, so the picture arrives after this method returns.
            request.executeAsync();
        } catch (Exception e) {
        }
    }

	@Override
	public void onRequestPermissionsResult(final int requestCode,
										   final String[] permissions,
										   final int[] grantResults) {
		try {
			// Continues the chain from checkCameraPermission: 101 (camera) leads to
			// checkStoragePermission and 10 (storage) to openImagePicker, each only when the first
			// result is granted. A denied or empty result stops the chain silently.
			switch (requestCode) {
				case 101: {
					// If request is cancelled, the result arrays are empty.
					if (grantResults.length > 0
							&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						// permission was granted, check permission again.
						checkStoragePermission();
					}
				}
				break;
				// Returns instead of breaking, which ends the same way because nothing follows the
				// switch.
				case 10:
				{
					if (grantResults.length > 0 &&
							grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						// permission was granted.
						openImagePicker();
					}
					// permission denied.
					return;
				}
				default:
					// Request codes not matched above go to the superclass. Exceptions from any
					// branch are printed and not rethrown.
					super.onRequestPermissionsResult(
							requestCode,
							permissions,
							grantResults);
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
