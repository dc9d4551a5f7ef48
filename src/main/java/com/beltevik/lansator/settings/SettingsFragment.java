/*
 * Settings screen built on a PreferenceFragment. When the entering animation ends,
 * startPreferences inflates the preference list and sets up its handlers: navigation to profile,
 * advanced settings, tutorials and web pages, login and logout, feedback email, the theme choice
 * and the featured/reported switches. Each navigation listener removes itself when clicked, and
 * onResume puts it back through setLinkListeners. The fragment also picks a profile picture, with
 * the result handled in onActivityResult, and posts profile changes to the web API through Volley.
 * Static helpers measure and delete the cache directory, and readCacheValues shows its size in the
 * "cache" preference summary.
 */
package com.beltevik.lansator.settings;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.provider.MediaStore;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatDelegate;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.beltevik.lansator.AppController;
import com.beltevik.lansator.CountlyEvents;
import com.beltevik.lansator.DLog;
import com.beltevik.lansator.FeedFragment;
import com.beltevik.lansator.GlobalFlags;
import com.beltevik.lansator.IOHelper;
import com.beltevik.lansator.R;
import com.beltevik.lansator.SettingsWebView;
import com.beltevik.lansator.TabActivity;
import com.beltevik.lansator.Viewer.MotionManager;
import com.beltevik.lansator.feed.RestApi;
import com.beltevik.lansator.helpers.AppPreferences;
import com.beltevik.lansator.helpers.ImageHelper;
import com.beltevik.lansator.helpers.UIHelper;
import com.beltevik.lansator.service.UserAccountService;
import com.beltevik.lansator.tutorial.TutorialFragment;
import com.beltevik.lansator.util.ComponentUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.inject.Inject;

/**
 * Keeps the preference objects and their click listeners as fields, so that onResume can reattach
 * listeners that removed themselves after a click.
 */
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

  static final String TAG = SettingsFragment.class.getSimpleName();

  Preference profileSettings;
  Preference advancedSettings;
  protected static long lastPressTime = System.currentTimeMillis();
  private static Uri outputFileUri;
  Preference prefTutorials;
  Preference prefPrivacy;
  Preference prefTerms;
  Preference prefAttribution;
  /**
   * Root view saved in onCreateView; startPreferences later looks up the version and login views
   * in it.
   */
  protected View v;
  private Preference.OnPreferenceClickListener advancedSettingsListener;
  private Preference.OnPreferenceClickListener profileSettingsListener;
  private Preference.OnPreferenceClickListener tutorialsListener;
  private Preference.OnPreferenceClickListener privacyListener;
  private Preference.OnPreferenceClickListener termsListener;
  private Preference.OnPreferenceClickListener attributionListener;
  /**
   * Null until startPreferences runs, which is why onResume checks it before setting the text.
   */
  private TextView login;
  protected ImageView image;
  private static final int PROFILE_IMAGE_CROP_SIZE = 250;
  /**
   * Request code that openImageIntent sends and onActivityResult checks for.
   */
  private static final int SELECT_PICTURE = 1;


  /**
   * Filled by the injection in onCreate; readCacheValues reads the maximum cache size from it.
   */
  @Inject AppPreferences preferences;

  @Inject MotionManager motionManager;

  private static final boolean VERBOSE = false;

  /**
   * Removing the listener before navigating stops a second tap during the transition from pushing
   * another fragment; setLinkListeners in onResume restores it. The profile, tutorial, privacy,
   * terms and attribution listeners below follow the same pattern.
   */
  private void createAdvancedSettingsListener() {
    advancedSettingsListener = new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        advancedSettings.setOnPreferenceClickListener(null);
        ComponentUtils.segueToAdvencedSettings(getActivity());
        return true;
      }
    };
  }

  /**
   * Must run after startPreferences has looked up the preference fields, because it calls a method
   * on each of them without a null check.
   */
  private void createAndSetLinkListeners() {
    createProfileSettingsListener();
    profileSettings.setOnPreferenceClickListener(profileSettingsListener);

    createAdvancedSettingsListener();
    advancedSettings.setOnPreferenceClickListener(advancedSettingsListener);

    createTutorialListener();
    prefTutorials.setOnPreferenceClickListener(tutorialsListener);

    createPrivacyListener();
    prefPrivacy.setOnPreferenceClickListener(privacyListener);

    createTermsListener();
    prefTerms.setOnPreferenceClickListener(termsListener);

    createAttributionListener();
    prefAttribution.setOnPreferenceClickListener(attributionListener);
  }

  /**
   * Puts a title and a url into a Bundle that segueToSettingsWebView passes to the web view
   * fragment as its arguments.
   */
  private void createAttributionListener() {
    attributionListener = new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        prefAttribution.setOnPreferenceClickListener(null);
        Bundle bundle = new Bundle();
        bundle.putString("title", "Attribution");
        bundle.putString("url", "https://service.example/attribution");
        segueToSettingsWebView(bundle);
        return true;
      }
    };
  }

  private void createPrivacyListener() {
    privacyListener = new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        prefPrivacy.setOnPreferenceClickListener(null);
        Bundle bundle = new Bundle();
        bundle.putString("title", "Privacy Policy");
        bundle.putString("url", "https://service.example/privacy");
        segueToSettingsWebView(bundle);
        return true;
      }
    };
  }

  private void createProfileSettingsListener() {
    profileSettingsListener = new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        profileSettings.setOnPreferenceClickListener(null);
        ComponentUtils.segueToProfileSettings(getActivity(), false);
        return true;
      }
    };
  }

  private void createTermsListener() {
    termsListener = new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        prefTerms.setOnPreferenceClickListener(null);
        Bundle bundle = new Bundle();
        bundle.putString("title", "Terms of Service");
        bundle.putString("url", "https://service.example/terms");
        segueToSettingsWebView(bundle);
        return true;
      }
    };
  }

  private void createTutorialListener() {
    tutorialsListener = new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        prefTutorials.setOnPreferenceClickListener(null);
        segueToTutorialsView();
        return true;
      }
    };
  }

  /**
   * Deletes recursively. A child that cannot be read or written, or whose absolute path contains
   * "volley" anywhere, is left alone and sets success to false. The loop still goes on to the
   * other siblings. For example, with cache/volley and cache/img, img is deleted, but volley and
   * cache remain and the result is false.
   */
  public static boolean deleteDir(File dir) {
    boolean success = true;
    if (dir != null && dir.isDirectory()) {
      String[] children = dir.list();
      for (String aChildren : children) {
        File child = new File(dir, aChildren);
        if (!child.canRead() || !child.canWrite() || child.getAbsolutePath().contains("volley")
            || !deleteDir(child)) {
          success = false;
        }
      }
    }
    // Because && short-circuits, dir.delete() is only tried when every child was removed. A plain
    // file skips the loop and is deleted directly.
    return success && dir.delete();
  }

  /**
   * Deletes the directory tree, skipping entries whose path contains "/volley".
   */
  public static boolean deleteDirOldFyuses(File dir) {
    // Same walk as deleteDir, but the match needs "/volley". So an entry such as "myvolley" is
    // deleted here, while deleteDir keeps it.
    boolean success = true;
    if (dir != null && dir.isDirectory()) {
      String[] children = dir.list();
      for (String aChildren : children) {
        File child = new File(dir, aChildren);
        if (!child.canRead() || !child.canWrite() || child.getAbsolutePath()
            .contains("/volley") || !deleteDirOldFyuses(child)) {
          success = false;
        }
      }
    }
    return success && dir.delete();
  }

  /**
   * Sums file lengths in bytes, going into subdirectories. A null or missing directory gives 0,
   * and a directory whose listFiles returns null adds nothing.
   */
  public static long dirSize(File dir) {
    if (dir != null && dir.exists()) {
      long result = 0;
      File[] fileList = dir.listFiles();
      if (fileList != null) {
        for (File child : fileList) {
          if (child != null)
            // Recursive call if it's a directory
            if (child.isDirectory()) {
              result += dirSize(child);
            } else {
              // Sum the file size in bytes
              result += child.length();
            }
        }
      }
      return result; // return the file size
    }
    return 0;
  }

  protected static boolean isValidEmailAddress(String email) {
    String emailRegex =
        "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";
    Pattern p = Pattern.compile(emailRegex);
    java.util.regex.Matcher m = p.matcher(email);
    boolean matchFound = m.matches();
    return matchFound;
  }

  private void readCacheValues() {
    // The Handler binds to the calling thread's looper, the main thread when called from onResume.
    // The summary update is posted back to that thread while the directory walk runs on a worker
    // thread.
    final Handler handler = new Handler();
    new Thread(new Runnable() {
      @Override public void run() {
        final String cacheS = Formatter.formatFileSize(AppController.getInstance(),
            (dirSize(AppController.getInstance().getCacheDir())));
        final String maxCacheS = Formatter.formatFileSize(AppController.getInstance(),
            preferences.getMaxCacheSize());
        handler.post(
            new Runnable() { public void run() {
              // The summary reads as used over maximum in readable units, for example "12 MB / 100
              // MB".
              getPreferenceManager().findPreference("cache")
                  .setSummary(cacheS + " / " + maxCacheS);
            } });

      }
    }).start();
  }

  /**
   * Opens the web view fragment with the given arguments under the back-stack tag "settingsweb".
   */
  final void segueToSettingsWebView(Bundle bundle) {
    Fragment fragment = new SettingsWebView();
    fragment.setArguments(bundle);
    ComponentUtils.transactionToFragment(fragment, getActivity(), "settingsweb");
  }

  /**
   * Records the analytics event before the transaction to the tutorial fragment.
   */
  final void segueToTutorialsView() {
    CountlyEvents.registerSettingsHelpSegue();
    Fragment fragment = new TutorialFragment();
    ComponentUtils.transactionToFragment(fragment, getActivity(), "tutorials");
  }

  /**
   * Each check is there because onResume can run before the entering animation has ended. At that
   * point startPreferences has not yet created the listeners or found the preferences, and nothing
   * is attached.
   */
  private void setLinkListeners() {
    if (profileSettingsListener != null && profileSettings != null) {
      profileSettings.setOnPreferenceClickListener(profileSettingsListener);
    }
    if (advancedSettingsListener != null && advancedSettings != null) {
      advancedSettings.setOnPreferenceClickListener(advancedSettingsListener);
    }
    if (tutorialsListener != null && prefTutorials != null) {
      prefTutorials.setOnPreferenceClickListener(tutorialsListener);
    }
    if (privacyListener != null && prefPrivacy != null) {
      prefPrivacy.setOnPreferenceClickListener(privacyListener);
    }
    if (termsListener != null && prefTerms != null) {
      prefTerms.setOnPreferenceClickListener(termsListener);
    }
    if (attributionListener != null && prefAttribution != null) {
      prefAttribution.setOnPreferenceClickListener(attributionListener);
    }
  }

  /**
   * deleteAll chooses deleteDir over deleteDirOldFyuses, and both also try to remove the cache
   * directory itself. Their results are ignored and any exception is swallowed, so callers get no
   * signal of failure.
   */
  public static void trimCache(Context context, boolean deleteAll) {
    try {
      File dir = context.getCacheDir();
      if (dir != null && dir.isDirectory()) {
        if (deleteAll) {
          deleteDir(dir);
        } else {
          deleteDirOldFyuses(dir);
        }
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Does nothing when setting is null or empty or value is null. "phone" and "email" go to the 1.4
   * "user/details" endpoint, and every other key goes to the 1.5 "user/profile" endpoint. The
   * access token and key travel in the query string, and the change goes in the POST form body.
   */
  protected void changeSetting(final String setting, final String value) {
    if (setting != null && value != null && !setting.isEmpty()) {
      String baseUrl = "https://www.service.example/api/1.5/";
      String key = "user/profile";
      if (setting.equals("phone") || setting.equals("email")) {
        baseUrl = "https://www.service.example/api/1.4/";
        key = "user/details";
      }
      String urlSecure = baseUrl + key;
      StringRequest strReq = new StringRequest(Request.Method.POST,
          urlSecure + "?temp=1" + "&access_token=" + AppController.getToken() + "&key="
              + RestApi.keyForWeb2(null), new Response.Listener<String>() {
        @Override public void onResponse(String response) {
          AppController.refreshOwnUser = true;
          // The old values are read before updateUserInfoFromJSON replaces them, so that comparing
          // old and new shows whether the server accepted the change.
          final String oldUsername = AppController.getMe().getUsername();
          final String oldEmail = AppController.getMe().getEmail();
          AppController.getInstance().updateUserInfoFromJSON(response, setting);
          // For example, if the username was "ann" and the response still says "ann", the toast is
          // shown; if it now says "bob", the preference title and text become "bob". Email uses
          // the same test with the branches in the other order. Other settings only refresh the
          // stored user.
          if (setting.equals("username")) {
            if (!oldUsername.equals(AppController.getMe().getUsername())) {
              EditTextPreference editTextPreference =
                  (EditTextPreference) getPreferenceManager().findPreference("username");
              editTextPreference.setTitle(AppController.getMe().getUsername());
              editTextPreference.setText(AppController.getMe().getUsername());
            } else {
              ComponentUtils.showToastCentered(getActivity(),"Could not change username");
            }
          } else if (setting.equals("email")) {
            if (oldEmail.equals(AppController.getMe().getEmail())) {
              ComponentUtils.showToastCentered(getActivity(),"Could not change email");
            } else {
              EditTextPreference editTextPreference =
                  (EditTextPreference) getPreferenceManager().findPreference("email");
              editTextPreference.setTitle(AppController.getMe().getEmail());
              editTextPreference.setText(AppController.getMe().getEmail());
            }
          }
        }
      }, new Response.ErrorListener() {
        // Failures are only logged; the user sees no message.
        @Override public void onErrorResponse(VolleyError error) {
          Log.d(TAG, "onErrorResponse " + error);
        }
      }) {
        // Volley calls this to build the POST body. The form key is the setting name itself, and
        // the device id is added only when it is present and non-empty.
        @Override protected Map<String, String> getParams() {
          Map<String, String> params = new HashMap<>();
          params.put(setting, value);
          params.put("os", "android");
          if (AppController.getInstance().getAndroidId() != null &&
              !AppController.getInstance().getAndroidId().isEmpty()) {
            params.put("id", AppController.getInstance().getAndroidId());
          }
          return params;
        }
      };
      AppController.getInstance().addToRequestQueue(strReq);
    }
  }

  /**
   * Casts the host activity to TabActivity, so this fragment only works inside that activity. The
   * left button is shown with a tinted icon and acts as back.
   */
  protected void configureActionbar() {
    configureTitle();
    ((TabActivity) getActivity()).setActionBarHideButtons();
    ((TabActivity) getActivity()).actionBar.a(
        new ColorDrawable(UIHelper.getThemeColor(getActivity(), 2130772207)));
    ((TabActivity) getActivity()).actionBar.a((float) UIHelper.convertDpToPixel(8.0F));

    ((TabActivity) getActivity()).actionBarLeftButton.setVisibility(View.VISIBLE);
    ((TabActivity) getActivity()).actionBarLeftButton.setImageDrawable(
        UIHelper.getTintedDrawable(getActivity(),
            ContextCompat.getDrawable(getActivity(), 2130838680),
            UIHelper.getThemeColor(getActivity(), 2130772216)));
    ((TabActivity) getActivity()).actionBarLeftButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // The click can arrive after the fragment is detached, when getActivity() returns null.
        if (getActivity() != null) {
          getActivity().onBackPressed();
        }
      }
    });
    ((TabActivity) getActivity()).actionBarLeftButton.setVisibility(View.VISIBLE);
  }

  /**
   * Called from configureActionbar; sets the action bar title from a string resource.
   */
  protected void configureTitle() {
    ((TabActivity) getActivity()).setActionBarTitle(getResources().getString(2131231165));
  }

  @Override public void onActivityResult(final int requestCode, int resultCode,
      final Intent data) {
    // Only a successful SELECT_PICTURE result with data is handled; every other result is ignored.
    if (resultCode == Activity.RESULT_OK && data != null) {
      if (requestCode == SELECT_PICTURE && data != null) {
        final Uri selectedImageUri = data.getData();

        // Get the path from the Uri
        final String path = IOHelper.getImageUrlWithAuthority(getActivity(), selectedImageUri);

        Bitmap bitmap;
        // A camera result can carry its image as a Bitmap in the "data" extra. Otherwise a
        // thumbnail is loaded from the resolved path, or from the raw Uri when the path could not
        // be resolved.
        if (data.getExtras() == null || !(data.getExtras().get("data") instanceof Bitmap)) {
          if (path != null) {
            bitmap = IOHelper.getMiniThumbnailBitmap(Uri.parse(path));
          } else {
            bitmap = IOHelper.getMiniThumbnailBitmap(selectedImageUri);
          }
        } else {
          bitmap = (Bitmap) data.getExtras().get("data");
        }
        if (bitmap != null) {
          try {
            FileOutputStream out =
                new FileOutputStream(IOHelper.getProfileImagePath());
            try {
              if (bitmap != null) {
                // Writes JPEG at quality 100 over the existing profile image file.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
              }
            } finally {
              // The finally block closes the stream even if compress throws; the catch below only
              // logs.
              out.close();
            }
          } catch (Exception exception) {
            DLog.e(TAG, "was not able to write profile image " + exception.toString());
          }
        }
        // Reloading the image, uploading the picture and setting the refresh flag all happen
        // whether or not a new bitmap was written, so they use whatever file is at the profile
        // path.
        ImageHelper.loadCircleImageInvalidate(this, IOHelper.getProfileImagePath(), image);
        AppController.getInstance().getUserService().sendProfilePicture();
        AppController.refreshOwnUser = true;
      }
    }
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The injected fields, preferences and motionManager, must be set before onResume calls
    // readCacheValues.
    AppController.getInstance().component().inject(this);
  }

  /**
   * Loads the animator for nextAnim. If popStackWithAnimation is false, its duration is set to 0.
   * Otherwise the back button is disabled while it runs, and on an enter animation the end
   * callback builds the preferences and calls goBehindEnd on the active feed fragment.
   */
  @Override
  public Animator onCreateAnimator(int transit, final boolean enter, int nextAnim) {
    Animator animator;
    try {
      animator = AnimatorInflater.loadAnimator(getActivity(), nextAnim);
      if (!GlobalFlags.popStackWithAnimation) {
        animator.setDuration(0);
      } else {
        animator.addListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            ( (TabActivity) getActivity() ).actionBarLeftButton.setEnabled(true);
            if(enter)
            {
              //After the animation we want to start up the preferences
              startPreferences();

              // go behind the feed
              Fragment feedFrag = AppController.getActiveFeedFragment();
              if (feedFrag != null)
              {
                if(feedFrag instanceof FeedFragment)
                {
                  ((FeedFragment) feedFrag ).goBehindEnd();
                }
              }
            }
          }

          @Override
          public void onAnimationStart(Animator animation) {
            ( (TabActivity) getActivity() ).actionBarLeftButton.setEnabled(false);
          }
        });
      }
    } catch (Resources.NotFoundException e) {
      // An invalid or zero nextAnim throws NotFoundException; returning null leaves the transition
      // without a custom animator.
      animator = null;
    }

    return animator;
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // The layout must contain a ListView with id android.R.id.list, which PreferenceFragment
    // fills. The footer holds the version and login views that startPreferences finds through v.
    final ViewGroup v =
        (ViewGroup) inflater.inflate(2130903211, container, false);
    final View footer = inflater.inflate(2130903208, null);
    ListView listView = ((ListView) v.findViewById(android.R.id.list));
    listView.addFooterView(footer);
    this.v = v;
    return v;
  }

  @Override public void onResume() {
    super.onResume();
    // The action bar is configured again on every resume, so returning from a child fragment
    // restores this screen's title and back button.
    this.configureActionbar();
    if (getPreferenceManager() != null && getPreferenceManager().findPreference("cache") != null) {
      updateCacheText();
    }
    // The button text is chosen from the current login state each time the screen comes back.
    if (login != null) {
      if (AppController.getInstance().isLogged()) {
        login.setText(getResources().getString(2131231157).toUpperCase());
      } else {
        login.setText(getResources().getString(2131231156).toUpperCase());
      }
    }
    setLinkListeners();
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {}

  /**
   * Makes sure the profile directory exists and sets outputFileUri to profile.jpg in it. It then
   * opens a chooser with gallery pick as the main option and camera capture as an extra option.
   * Both return to onActivityResult with SELECT_PICTURE.
   */
  public void openImageIntent() {
    final File root = new File(IOHelper.profile_directory);
    root.mkdirs();
    final String fname = "profile.jpg";
    final File sdImageMainDirectory = new File(root, fname);
    outputFileUri = Uri.fromFile(sdImageMainDirectory);

    // Camera.
    final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

    // Filesystem.
    final Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    galleryIntent.setType("image/*");

    // Chooser of filesystem options.
    final Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");

    // Add the camera option.
    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{captureIntent});

    startActivityForResult(chooserIntent, SELECT_PICTURE);
  }

  /**
   * Order matters: findPreference only works after addPreferencesFromResource, and
   * createAndSetLinkListeners needs the fields found below. The elapsed time is logged at the end.
   */
  protected void startPreferences() {
    long debug_ts = System.currentTimeMillis();
    addPreferencesFromResource(2131099650);

    try {
      String versionName = getActivity().getPackageManager()
          .getPackageInfo(getActivity().getPackageName(), 0).versionName;
      ( (TextView) v.findViewById(R.id.version) ).setText(
          getResources().getString(2131231375).toUpperCase() + ": " + versionName);
    } catch (PackageManager.NameNotFoundException e) {
      Log.w("PreferencesFragment", "Could not get app version.");
    }

    // Found in the footer view saved in onCreateView, so v must already be set.
    login = (TextView) v.findViewById(R.id.login);
    advancedSettings = this.findPreference("advanced");
    profileSettings = this.findPreference("profile");
    prefPrivacy = this.findPreference("privacy");
    prefTerms = this.findPreference("terms");
    prefTutorials = this.findPreference("tutorials");
    prefAttribution = this.findPreference("attribution");

    Preference feedback = this.findPreference("feedback");

    login.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The token is read before logout() so that the server-side logout gets this session's
        // token. Both server callbacks ignore the outcome, and the login screen is requested
        // either way.
        if (AppController.getInstance().isLogged()) {
          TabActivity.isLoggingOut = true;
          final String token = AppController.getToken();
          AppController.getInstance().logout();
          AppController.getInstance().getUserAccountService();
          UserAccountService.logOutServer(token,
              new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                }
              }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                }
              });
        }
        // Anyway, return to login screen
        AppController.getInstance().isLoggedElseDoLogin();
      }
    });
    createAndSetLinkListeners();
    feedback.setOnPreferenceClickListener(
        new Preference.OnPreferenceClickListener() {
          @SuppressWarnings("ConstantConditions")
          @Override
          public boolean onPreferenceClick(Preference arg0) {
            // Builds a mailto SENDTO intent with a subject and body, shown through a chooser of
            // email apps.
            final Intent i = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", "feedback@mail.example", null));
            i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(2131231367) + " [Android]");
            i.putExtra(Intent.EXTRA_TEXT, "Experiencing a problem? Have a new feature request? Just want to say something nice? Please give your feedback below:");
            startActivity(Intent.createChooser(i, "Send email..."));
            return true;
          }
        });

    ListPreference theme = (ListPreference) this.findPreference("usesTheme");
    // With no stored value, the first entry is selected.
    if (theme.getValue() == null) {
      theme.setValueIndex(0);
    }

    theme.setOnPreferenceChangeListener(
        new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {
              // Dark mode is on when the chosen value equals one specific string resource. It is
              // saved and applied only when it differs from the stored flag, so choosing the
              // current theme does nothing.
              final boolean darkMode = getString(2131231329).equals(value.toString());
              if (AppController.getInstance().getUseDarkThemeKey() != darkMode) {
                AppController.getInstance().saveUseDarkThemeInPreferences(darkMode);

                // Wait, then recreate activity to change themes
                Handler handler = new Handler();
                // The recreate runs 250 ms later on this thread. It checks getActivity() because
                // the fragment may have been detached by then.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                      Activity activity = getActivity();
                      if (activity != null) {
                          // 2 = night mode on, 1 = night mode off
                          if (darkMode) {
                            AppCompatDelegate.d(2);
                          } else {
                            AppCompatDelegate.d(1);
                          }
                        activity.recreate();
                      }
                    }
                }, 250);
              }
              // Returning true lets the ListPreference store the new value.
              return true;
            }
      });

    SwitchPreference featured = (SwitchPreference) this.findPreference("showFeatured");
    SwitchPreference reported = (SwitchPreference) this.findPreference("showReported");
    featured.setOnPreferenceChangeListener(
        new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {
              // The switch value arrives as a Boolean object, and its string form is parsed back
              // to a boolean for AppController.
              final boolean show = Boolean.parseBoolean(value.toString());
              AppController.getInstance().saveFeaturedInPreferences(show);
              return true;
            }
          });

    reported.setOnPreferenceChangeListener(
        new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {
              final boolean show = Boolean.parseBoolean(value.toString());
              AppController.getInstance().saveReportedInPreferences(show);
              return true;
            }
          });

    // setChecked does not call the change listeners, so loading the switches from AppController
    // does not write them back.
    featured.setChecked(AppController.getInstance().getShowFeaturedKey());
    reported.setChecked(AppController.getInstance().getShowReportedKey());
    DLog.i(TAG, "Settings fragment startPreferences() took: " + (System.currentTimeMillis() - debug_ts));

  }

  /**
   * Reads cache values on a worker thread, so the summary is filled in after this returns.
   */
  protected void updateCacheText() {
    readCacheValues();
  }

}
