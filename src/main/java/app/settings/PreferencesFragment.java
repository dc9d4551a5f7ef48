/*
 * Settings screen built from the preferences_3 XML. onCreate takes the preferences manager and
 * navigator from the app component, and startPreferences, run from onViewCreated, needs both.
 * startPreferences looks up preferences by key, then wires navigation, logout, theme and
 * content-filter switches, some of which mirror values into the other preferences store. onAttach
 * captures the host as a RowOptions.Callback, which onResume uses to push the title; onResume also
 * starts a background cache-size measurement. onActivityResult handles the image chooser opened by
 * launchImagePicker (request code 1): it writes a JPEG profile image, refreshes the profile icon
 * and starts an avatar upload. folderSize and isValidEmail are static helpers.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.api.AuthApi;
import app.config.FeatureFlags;
import app.di.AppComponent;
import app.di.Navigator;
import app.feed2.AnalyticsEvents;
import app.feed2.AppLog;
import app.share.RowOptions;
import app.task.SendAvatarTask;
import app.ui.LibrariesFragment;
import app.ui.TutorialFragment;
import app.util.MediaUtils;
import app.util.PreferencesManager;
import app.util2.StringUtil;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.R;
import com.beltevik.lansator.activities.TabActivity;
import com.beltevik.lansator.views.preferences.VersionPreference;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceFragmentCompat;

import app.util.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.regex.Pattern;

/**
 * Settings screen. Listeners are attached in startPreferences after the view exists, and onResume
 * re-attaches the one-shot navigation listeners.
 */
public class PreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
   
   /**
    * Log tag for the feedback-email and image-write errors and the startPreferences timing
    * message.
    */
   public static final String TAG = PreferencesFragment.class.getSimpleName();
   
   /**
    * These are kept as fields so onResume can install them again. Each is null until
    * startPreferences assigns it.
    */
   public Preference.OnPreferenceClickListener profileClickListener;
   public Preference.OnPreferenceClickListener advancedClickListener;
   public Preference.OnPreferenceClickListener tutorialsClickListener;
   public Preference.OnPreferenceClickListener privacyClickListener;
   public Preference.OnPreferenceClickListener termsClickListener;
   public Preference.OnPreferenceClickListener attributionClickListener;

   /**
    * Preferences looked up by key in startPreferences. They are used by the listeners that detach
    * themselves and by onResume.
    */
   public Preference profilePreference;
   public Preference activityFeedPreference;
   public Preference advancedPreference;
   public Preference tutorialsPreference;
   public Preference privacyPreference;
   public Preference termsPreference;
   public Preference attributionPreference;
   /**
    * Both are set in onCreate, which runs before onViewCreated and so before startPreferences uses
    * them.
    */
   public PreferencesManager appPrefs;
   public Navigator navigator;

   public View rootView;

   // Go to activity feed fragment
   public Preference.OnPreferenceClickListener activityFeedClickListener = new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
         // This listener is created with the instance and never detaches itself, so onResume has
         // nothing to restore for it.
         navigator.openActivityFeed();
         return true;
      }
   };

   static {
      System.currentTimeMillis();
   }

   /**
    * Assigned from the host context in onAttach; onResume skips the title update while it is null.
    */
   public RowOptions.Callback uiCallback;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      AppComponent component = (AppComponent) AppController.instance.getAppComponent();
      appPrefs = component.preferencesProvider.get();
      navigator = component.navigatorProvider.get();
   }

   @Override
   public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

      // This runs before onViewCreated, so every key that startPreferences looks up must be
      // defined in this XML by then.
      addPreferencesFromResource(R.xml.preferences_3);

   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {

      super.onViewCreated(view, savedInstanceState);

      // This runs after the preference hierarchy is inflated and after onCreate has filled
      // appPrefs and navigator.
      startPreferences();

   }

   public void launchImagePicker() {
      File file = new File(MediaUtils.profileDir);
      file.mkdirs();
      File profilePic = new File(file, "profile.jpg");
      Uri profilePicUri = Uri.fromFile(profilePic);

      Intent cameraIntent;
      cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

      Intent galleryIntent = new Intent(Intent.ACTION_PICK,
         MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
      galleryIntent.setType("image/*");

      Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");
      chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { cameraIntent });
      startActivityForResult(chooserIntent, 1);
   }

   /**
    * The findPreference results are used without null checks, so a missing key in the XML throws a
    * NullPointerException here. The elapsed time is logged at the end.
    */
   public void startPreferences() {

      long startTime = System.currentTimeMillis();

      {
         // Developer mode

         Preference prefDeveloper = findPreference("developer");
         // The menu is shown in debug mode or when the stored DeveloperSettings flag is true; the
         // flag defaults to false.
         boolean shouldShowDeveloperMenu = FeatureFlags.isDebugMode || appPrefs.getOtherPreferences().prefs.getBoolean("DeveloperSettings", false);
         prefDeveloper.setVisible(shouldShowDeveloperMenu);

         prefDeveloper.setOnPreferenceClickListener(preference -> {
            // Create fragment with empty arguments and show it
            Fragment fragm = new DeveloperMenuFragment();
            Bundle args = new Bundle();
            fragm.setArguments(args);
            navigator.showFragment(fragm, true, false);
            return false;
         });

         // app version; the version preference can also reveal the developer menu
         try {
            // The version name comes from the PackageManager. On NameNotFoundException only a
            // warning is logged, and neither the version title nor the triple-touch listener is
            // set.
            final PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(
               getActivity().getPackageName(), 0);
            final String version = packageInfo.versionName;
            VersionPreference vp = (VersionPreference) findPreference("version");
            vp.setTitle(getResources().getString(R.string.m_SETTINGS_VERSION).toUpperCase() + ": " + version);
            // A triple touch only makes the developer preference visible in this view; nothing is
            // written to preferences here.
            vp.setOnTripleTouchListener(() -> {
               prefDeveloper.setVisible(true);
            });

         } catch (final PackageManager.NameNotFoundException e) {
            AppLog.logWarning("PreferencesFragment", "Could not get app version.");
         }
      }

      {
         Preference prefLogOut = findPreference("logout");
         prefLogOut.setOnPreferenceClickListener(preference -> {
            // The access token is read before logout() so the server request gets it before user state is
            // wiped.
            String accessToken = AppController.getCurrentUserToken();

            // wipe away user state
            AppController.instance.logout();
         
            // inform server that this user is logged out now
            AuthApi.requestLogout(accessToken, response -> {
            }, error -> {
            });
         
            // kill current app feed
            AppController.instance.resetAppComponent();
         
            // trigger login screen event
            AppController.instance.checkLoginOrRedirect();

            // reset the app to one of the default tabs
            navigator.resetTabs();

            // close the hosting activity
            getActivity().finish(); 
         
            // By this point the hosting activity has been asked to finish, so the click is
            // reported as not handled.
            return false;
         });
      }

      // asset locaters for later access.

      advancedPreference = findPreference("advanced");
      // Cached for the listeners below and for onResume; feedbackPreference stays local because
      // its listener never detaches.
      profilePreference = findPreference("profile");
      activityFeedPreference = findPreference("activityFeed");
      privacyPreference = findPreference("privacy");
      termsPreference = findPreference("terms");
      tutorialsPreference = findPreference("tutorials");
      attributionPreference = findPreference("attribution");
      Preference feedbackPreference = findPreference("feedback");

      // preference handlers.

      // Go to edit profile fragment
      profileClickListener = preference -> {
         // The listener removes itself before navigating, so a second tap before the new screen
         // appears does nothing. onResume puts it back.
         profilePreference.setOnPreferenceClickListener(null);
         navigator.openEditProfile(false);
         return true;
      };

      // A tap detaches this listener and onResume attaches it again, so the profile screen can be
      // opened once per resume.
      profilePreference.setOnPreferenceClickListener(profileClickListener);

      // Go to activity feed fragment
      activityFeedPreference.setOnPreferenceClickListener(activityFeedClickListener);

      // open advanced settings.
      advancedClickListener = preference -> {
         advancedPreference.setOnPreferenceClickListener(null);
         navigator.openAdvancedSettings();
         return true;
      };

      advancedPreference.setOnPreferenceClickListener(advancedClickListener);

      // open tutorials
      tutorialsClickListener = preference -> {
         tutorialsPreference.setOnPreferenceClickListener(null);

         // The analytics event is recorded before navigation, so it is logged even if showing the
         // fragment fails.
         AnalyticsEvents.recordSettingsHelpSegue();

         Fragment fragm = new TutorialFragment();

         navigator.showFragment(fragm, true, false);

         return true;
      };
               
      tutorialsPreference.setOnPreferenceClickListener(tutorialsClickListener);

      // open privacy policy
      privacyClickListener = preference -> {
         privacyPreference.setOnPreferenceClickListener(null);
         // Opened through the navigator with a page title; like the other links, the listener
         // detaches itself until onResume.
         navigator.openWebPage("https://photoapp.example/privacy", "Privacy Policy");
         return true;
      };
               
      privacyPreference.setOnPreferenceClickListener(privacyClickListener);

      // open terms of service
      termsClickListener = preference -> {
         termsPreference.setOnPreferenceClickListener(null);
         navigator.openWebPage("https://photoapp.example/terms", "Terms of Service");
         return true;
      };
      termsPreference.setOnPreferenceClickListener(termsClickListener);

      // open libraries
      attributionClickListener = preference -> {
         attributionPreference.setOnPreferenceClickListener(null);
      
         // Records the AttributionSegue event with a count of 1 before the libraries screen is
         // shown.
         AnalyticsEvents.recordEvent("AttributionSegue", 1);
      
         Fragment fragm = new LibrariesFragment();
      
         navigator.showFragment(fragm, true, false);
      
         return true;
      };
      attributionPreference.setOnPreferenceClickListener(attributionClickListener);
          
      // app feedback preference
      feedbackPreference.setOnPreferenceClickListener(preference -> {
         // Any exception from building or sending the feedback email is logged and not rethrown,
         // and the click is reported as handled either way.
         try {
            AppUtils.sendFeedbackEmail(getActivity());
         } catch (Exception e) {
            AppLog.logError(TAG, "Send email error " + e.toString());
         }
         return true;
      });

      // With no stored value, the first entry is selected, so the list starts with a defined
      // choice.
      ListPreference pref = (ListPreference) findPreference("usesTheme");
      if (pref.getValue() == null) {
          pref.setValueIndex(0);
      }
      pref.setOnPreferenceChangeListener((preference, newValue) -> {
          // The choice counts as dark only when the new value equals the dark colour-scheme label;
          // any other entry means light.
          boolean usesTheme = getResources().getString(R.string.m_SETTINGS_COLOR_SCHEME_DARK).equals(newValue.toString());
          // The stored UsesTheme defaults to true. Example: nothing stored and the light entry
          // picked gives usesTheme false, which differs from true, so false is written and a
          // recreate is scheduled. Picking the scheme already stored does nothing.
          if (appPrefs.getOtherPreferences().prefs.getBoolean("UsesTheme", true) != usesTheme) {
              appPrefs.getOtherPreferences().prefs.edit().putBoolean("UsesTheme", usesTheme).apply();
              // The recreate runs 250 ms later. It returns early if getActivity() yields null by then.
              new Handler().postDelayed(() -> {
                  Activity activity = getActivity();
                  if (activity == null) {
                      return;
                  }
                  // The night mode is set just before recreate so the recreated activity is built
                  // with the new mode.
                  AppCompatDelegate.setDefaultNightMode(usesTheme ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
                  activity.recreate();
              }, 250);
          }
          // Returning true lets the ListPreference store the new entry as well.
          return true;
      });
      {
         SwitchPreferenceCompat featuredSwitch = (SwitchPreferenceCompat) findPreference("showFeatured");
         SwitchPreferenceCompat reportedSwitch = (SwitchPreferenceCompat) findPreference("showReported");
         featuredSwitch.setOnPreferenceChangeListener((preference, newValue) -> {
            String featuredStringValue = newValue.toString();
            // Boolean.parseBoolean is true only for the text "true" in any letter case; any other
            // value stores false.
            boolean isFeaturedSwitchOn = Boolean.parseBoolean(featuredStringValue);
            StringUtil.putBooleanPref(appPrefs.getOtherPreferences().prefs, "ShowFeaturedKey", isFeaturedSwitchOn);
            return true;
         });

         reportedSwitch.setOnPreferenceChangeListener((preference, newValue) -> {
            String reportedStringValue = newValue.toString();
            boolean isReportedSwitchOn = Boolean.parseBoolean(reportedStringValue);
            StringUtil.putBooleanPref(appPrefs.getOtherPreferences().prefs, "ShowReportedKey", isReportedSwitchOn);
            return true;
         });

         // The checked states are read from the mirrored keys, with defaults true for featured and
         // false for reported. setChecked does not call the change listeners attached above.
         featuredSwitch.setChecked(appPrefs.getOtherPreferences().prefs.getBoolean("ShowFeaturedKey", true));
         reportedSwitch.setChecked(appPrefs.getOtherPreferences().prefs.getBoolean("ShowReportedKey", false));
      }

      long endTime = System.currentTimeMillis();

      // Elapsed wall-clock milliseconds for the whole setup.
      AppLog.logDebug(TAG, "Settings fragment startPreferences() took: " + (endTime - startTime));

   }

      
   @Override
   public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

   }

   @Override
   public void onResume() {
      super.onResume();

      if (getPreferenceManager() != null) {
         PreferenceGroup preferenceScreen = getPreferenceScreen();
         if (preferenceScreen != null && preferenceScreen.findPreference("cache") != null) {

            // measure the cache size in the background
            Handler handler = new Handler();
            // The Handler is created on the thread running onResume and is passed, together with
            // the fragment, to the runnable. A new thread is started on every resume.
            final CacheSizeUpdater runnable = new CacheSizeUpdater(this, handler);
            new Thread(runnable).start();

         }
      }



      // These re-attach listeners that removed themselves on click. The null checks cover fields
      // that are only set once startPreferences has run.
      if (this.profileClickListener != null && profilePreference != null) {
         profilePreference.setOnPreferenceClickListener(this.profileClickListener);
      }

      if (this.advancedClickListener != null && advancedPreference != null) {
         advancedPreference.setOnPreferenceClickListener(this.advancedClickListener);
      }

      if (this.tutorialsClickListener != null && tutorialsPreference != null) {
         tutorialsPreference.setOnPreferenceClickListener(this.tutorialsClickListener);
      }
      if (this.privacyClickListener != null && privacyPreference != null) {
         privacyPreference.setOnPreferenceClickListener(this.privacyClickListener);
      }

      if (this.termsClickListener != null && termsPreference != null) {
         termsPreference.setOnPreferenceClickListener(this.termsClickListener);
      }

      if (this.attributionClickListener != null && attributionPreference != null) {
         attributionPreference.setOnPreferenceClickListener(this.attributionClickListener);
      }

      // tab title change & actionbar menu disable
      if (uiCallback != null) {

         // Title and back-button state are sent to the host each time the screen resumes, so they
         // are restored when returning from a child screen.
         RowOptions ui = new RowOptions();
         ui.title = getSettingsTitle();

         ui.setShowBack(true);
         ui.reset();
         uiCallback.onOptionsChanged(ui);
      }


   }

   /**
    * Recursively sums file lengths. A null or missing directory gives 0, and so does one whose
    * listFiles returns null, for example a plain file. Example: a folder with a 100-byte file and
    * a subfolder holding a 50-byte file gives 150; directory entries themselves add nothing.
    */
   public static long folderSize(File directory) {

      long length = 0;
      if (directory != null && directory.exists()) {
         File[] files = directory.listFiles();

         if (files == null) {
            return length;
         }

         for (File file : files) {
            if (file != null) {
               length += file.isDirectory() ? folderSize(file) : file.length();
            }
         }
      }
      return length;
   }

   public static boolean isValidEmail(String inputUrl) {
      final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile(
         "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@"
            + "((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$"
      );
      return EMAIL_ADDRESS_PATTERN.matcher(inputUrl).matches();
   }


   /**
    * getResources requires the fragment to be attached, which holds in onResume where this is
    * called.
    */
   public String getSettingsTitle() {
      return getResources().getString(R.string.m_MENU_SETTINGS);
   }

   @Override
   public void onAttach(Context context) {
      super.onAttach(context);

      // ui cb

      try {
         // The host must implement RowOptions.Callback; otherwise attaching fails with a
         // ClassCastException naming the context.
         this.uiCallback = (RowOptions.Callback) context;
      } catch (ClassCastException e) {
         throw new ClassCastException(context.toString() + " must implement OnUIChangeCallback");
      }

   }

   // Show image captured from camera or chosen from gallery
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
      // Only a successful result with a non-null intent is handled, and only for request code 1
      // from launchImagePicker.
      if (resultCode == Activity.RESULT_OK) {
         if (null != imageReturnedIntent) {
            switch (requestCode) {
               case 1: {
                  if (imageReturnedIntent == null) {
                     return;
                  }

                  Uri uri = imageReturnedIntent.getData();
                  // The picked image is saved to the media store first. Its returned URL, when not
                  // null, is preferred over the original URI for loading a thumbnail.
                  String savedUrl = MediaUtils.saveBitmapToMediaStore(getActivity(), uri);
                  Bitmap bitmap = null;
                  // A camera capture without an output URI returns its bitmap in the "data" extra;
                  // otherwise a thumbnail is loaded from the saved or original image.
                  if (imageReturnedIntent.getExtras() != null
                     && imageReturnedIntent.getExtras().get("data") instanceof Bitmap) {
                     bitmap = (Bitmap) imageReturnedIntent.getExtras().get("data");
                  } else {
                     bitmap = MediaUtils.loadThumbnail(savedUrl != null ? Uri.parse(savedUrl) : uri);
                  }
                  if (bitmap != null) {
                     // The bitmap is written as a quality-100 JPEG to the profile image path.
                     // try-with-resources closes the stream, and a failure is logged while the
                     // rest of the handling continues.
                     try (FileOutputStream fOut = new FileOutputStream(MediaUtils.getProfileImagePath())) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                     } catch (Exception e) {
                        AppLog.logError(TAG, "was not able to write profile image " + e.toString());
                     }
                  }
                  // Only the ProfileSettingsFragment subclass sets the offline flag and redraws
                  // the first list row.
                  if (this instanceof ProfileSettingsFragment) {
                     FeatureFlags.isOfflineMode = true;
                     if (getListView() != null && getListView().getAdapter() != null) {
                        getListView().getAdapter().notifyItemChanged(0);
                     }
                  }

                  // The host is cast to TabActivity, so any other host activity would throw here.
                  // The null check covers a fragment that is already detached.
                  TabActivity tabActivity = (TabActivity) getActivity();
                  if (tabActivity != null) {
                     tabActivity.loadProfileIcon(
                        MediaUtils.getProfileImagePath(), FeatureFlags.isOfflineMode);
                  }

                  // The upload URL is the base path followed by appendWithAppPrefix with the
                  // "&key=" separator. It is passed as the task's first argument, and the other
                  // two arguments are null.
                  StringBuilder path = new StringBuilder();

                  path.append("https://www.photoapp.example/api/1.4/user/profile?access_token=");
                  String url = StringUtil.appendWithAppPrefix(path, "&key=", null);

                  new SendAvatarTask().execute(url, null, null);

                  AppController.debugFlagA = true;
                  break;
               }
            }
         }
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // The default preference view is adjusted here: list padding behaviour, background colour
      // and the bottom margin.
      rootView = super.onCreateView(inflater, container, savedInstanceState);
      if (rootView != null) {
         View list = rootView.findViewById(android.R.id.list);
         if (list instanceof RecyclerView) {
            RecyclerView recyclerView = (RecyclerView) list;
            // With clipping off, list rows can scroll into the padding area instead of being cut
            // off at it.
            recyclerView.setClipToPadding(false);

            recyclerView.setPadding(
               recyclerView.getPaddingLeft(),
               recyclerView.getPaddingTop(),
               recyclerView.getPaddingRight(),
               recyclerView.getPaddingBottom());
         }
         if (list != null) {
            // The dark window background is used only when the default night mode is
            // MODE_NIGHT_YES, which the theme listener sets before recreating.
            list.setBackgroundColor(AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES ? ContextCompat.getColor(getContext(), R.color.window_background_dark) : ContextCompat.getColor(getContext(), R.color.window_background));
         }
      }
      // On API 23 and later, when the container's root insets are available, the bottom margin is
      // set to the system window bottom inset so the list ends above that area.
      // getRootWindowInsets is null for a view that is not attached.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && container != null) {
         WindowInsets rootWindowInsets = container.getRootWindowInsets();
         if (rootWindowInsets != null) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) rootView.getLayoutParams();
            layoutParams.bottomMargin = rootWindowInsets.getSystemWindowInsetBottom();
            rootView.setLayoutParams(layoutParams);
         }
      }
      return rootView;
   }
}
