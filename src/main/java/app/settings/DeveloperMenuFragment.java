/*
 * Builds a developer screen as one RecyclerView list that shows diagnostics and lets a tester flip
 * flags and reset stored counters. onCreateView creates the RecyclerView in code. onViewCreated,
 * which the fragment lifecycle runs afterwards, attaches an ItemAdapter wrapped around a
 * FastAdapter and appends every row in three add calls, so rows appear in the order they are
 * added. Switch rows read their starting state once, when the list is built, and their listeners
 * write changes into preferences through the inherited tracker or into static fields on
 * AppConstants and FeatureFlags. Information rows compute their subtitles at that same moment, so
 * they only change when the view is rebuilt, while onResume separately pushes the toolbar title to
 * the host through the inherited callback.
 */
package app.settings;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.camera3.CameraSupport;
import app.config.AppConstants;
import app.config.FeatureFlags;
import app.ui.items.HeaderListItem;
import app.ui.items.TwoLineItem;
import app.ui.items.TwoLineSwitchItem;
import app.media.VideoDecoder;
import app.media.DeviceInfo;
import app.share.RowOptions;
import app.ui.BaseFragment2;
import app.util.AbTests;
import app.util.MediaUtils;
import app.util.ViewUtils;

import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IAdapter;
import com.mikepenz.fastadapter.adapters.ItemAdapter;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.receivers.NotificationTestReceiver;
import com.beltevik.sdk.common.LansatorSDK;

import androidx.recyclerview.widget.DefaultItemAnimator;

import java.io.File;

public class DeveloperMenuFragment extends BaseFragment2 {

    /**
     * Assigned in onCreateView; onViewCreated uses it without a check, relying on the fragment
     * lifecycle to call onCreateView first.
     */
    public RecyclerView recyclerView;
    /**
     * adapter and itemAdapter are created anew in each onViewCreated, so a recreated view gets a
     * fresh list instead of appending to the previous one.
     */
    public FastAdapter adapter;
    public ItemAdapter itemAdapter;

    /**
     * Returns the last path segment of the app's native library directory. For a directory ending
     * in /lib/arm64, the substring after the last slash is "arm64". If the path held no slash,
     * lastIndexOf would return -1, the start index would become 0 and the whole path would be
     * returned.
     */
    public final String getActiveAbi() {
        final File libDir = new File(AppController.instance.getApplicationInfo().nativeLibraryDir);
        final String absolutePath = libDir.getAbsolutePath();
        return absolutePath.substring(absolutePath.lastIndexOf("/") + 1);
    }

    // one file name per line
    private static String listNativeLibraries() {
        // File.listFiles returns null when the path is not a directory or cannot be read, and the
        // null check then yields an empty string. Each name is followed by a newline, so two
        // libraries libfoo.so and libbar.so give "libfoo.so", newline, "libbar.so", newline, with
        // a trailing newline and in whatever order listFiles returns them.
        final File[] files = new File(AppController.instance.getApplicationInfo().nativeLibraryDir).listFiles();
        final StringBuilder builder = new StringBuilder();
        if (files != null) {
            for (File file : files) {
                final String absolutePath = file.getAbsolutePath();
                builder.append(absolutePath.substring(absolutePath.lastIndexOf("/") + 1));
                builder.append("\n");
            }
        }
        return builder.toString();
    }

    @Override
    public void onResume() {
        // Runs on every resume, so coming back to this screen reapplies the back button, title and
        // hidden badge; the host is only told when callback is non-null.
        super.onResume();
        if (callback != null) {
            RowOptions options = new RowOptions()
                    .setShowBack(true)
                    .reset();
            options.title = "Developer Menu";
            options.showBadge = false;
            callback.onOptionsChanged(options);
        }
    }

    /**
     * Static and shaped like the row click listener (anchor view, adapter, item, position), so it
     * can be passed as a method reference to the Reset Migration Preferences row. It clears every
     * key in the private KEY_MIGRATION preference file of the SDK context. With apply, in-memory
     * reads see the cleared file at once, while the disk write happens asynchronously.
     */
    public static boolean clearMigrationPrefs(View anchor, IAdapter holder, TwoLineItem view, int position) {
        LansatorSDK.getContext()
                .getSharedPreferences("KEY_MIGRATION", Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply();
        // Returns false, as does every click handler in this menu.
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list view is built in code instead of being inflated, and its context comes from the
        // container, so this expects a non-null container.
        recyclerView = new RecyclerView(container.getContext());
        recyclerView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Bottom padding equal to the navigation bar height, together with clipToPadding false,
        // lets rows scroll under the bar while the last row can still be scrolled fully above it.
        recyclerView.setPadding(0, 0, 0, ViewUtils.getNavigationBarHeight(getContext()));
        recyclerView.setClipToPadding(false);
        return recyclerView;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        adapter = new FastAdapter<>();
        itemAdapter = new ItemAdapter<>();

        // wrap registers itemAdapter with the FastAdapter, and the ItemAdapter is then set as the
        // RecyclerView's adapter, so rows added through itemAdapter.add afterwards appear in call
        // order.
        itemAdapter.wrap(adapter);
        // The first add call builds the A/B test, toggle and stored-preference sections. The A/B
        // switches take their shown state from AbTests but write through tracker.putBooleanPref
        // under keys such as ab_full_upload, and the CameraX switch has no checked listener and
        // only reflects the remote config value. Switches whose lambdas assign AppConstants or
        // FeatureFlags fields only change those static fields, and nothing in this file stores
        // them. A switch's label and the field its lambda writes are independent:
        // "Backup/Restore", for instance, writes AppConstants.enableLegacyMode.
        recyclerView.setAdapter(itemAdapter);

        //A/B Test entries
        itemAdapter.add(
                new HeaderListItem()
                        .setTitle("A/B Tests")
                        .setShowDivider(true),
                new TwoLineItem()
                        .setTitle("Information")
                        .setSubtitle("All adjusted A/B test settings are resetted with the next start"),
                new TwoLineSwitchItem()
                        .setName("Lansator Match")
                        .withChecked(AbTests.isLansatorMatchEnabled())
                        .setExternalCheckedListener((compoundButton, b) -> tracker.putBooleanPref("ab_lansator_match", b)),
                new TwoLineSwitchItem()
                        .setName("HD Upload")
                        .withChecked(AbTests.isFullUploadEnabled())
                        .setExternalCheckedListener((compoundButton, b) -> tracker.putBooleanPref("ab_full_upload", b)),
                new TwoLineSwitchItem()
                        .setName("Viewer Analytics")
                        .withChecked(AbTests.isViewerAnalyticsEnabled())
                        .setExternalCheckedListener((compoundButton, b) -> tracker.putBooleanPref("ab_viewer_analytics", b)),
                new TwoLineSwitchItem()
                        .setName("CameraX")
                        .withChecked(FirebaseRemoteConfig.getInstance().getBoolean("camerax_ab_test"))
                        .withUseClickListener(false),

                //Toggle Entries
                new HeaderListItem()
                        .setTitle("Toggle Features")
                        .setShowDivider(true),
                new TwoLineSwitchItem()
                        .setName("Show Sdk Camera Settings")
                        .withChecked(tracker.getOtherPreferences().prefs.getBoolean("SHOW_NEW_CAMERA_FEATURES", false))
                        .setExternalCheckedListener((compoundButton, checked) -> tracker.getOtherPreferences().prefs.edit().putBoolean("SHOW_NEW_CAMERA_FEATURES", checked).apply()),
                new TwoLineSwitchItem()
                        .setName("Camera Tap to Record")
                        .withChecked(tracker.getOtherPreferences().prefs.getBoolean("CAMERA_TAP_TO_RECORD", false))
                        .setExternalCheckedListener((compoundButton, checked) -> tracker.getOtherPreferences().prefs.edit().putBoolean("CAMERA_TAP_TO_RECORD", checked).apply()),
                new TwoLineSwitchItem()
                        .setName("High Quality Upload")
                        .withChecked(tracker.getOtherPreferences().prefs.getBoolean("HIGH_QUALITY_UPLOAD", false))
                        .setExternalCheckedListener((compoundButton, checked) -> tracker.getOtherPreferences().prefs.edit().putBoolean("HIGH_QUALITY_UPLOAD", checked).apply()),
                new TwoLineSwitchItem()
                        .setName("Backup/Restore")
                        .withChecked(AppConstants.enableLegacyMode)
                        .setExternalCheckedListener((compoundButton, b) -> AppConstants.enableLegacyMode = b),
                new TwoLineSwitchItem()
                        .setName("Backup/Restore Encrypted")
                        .setDescription("Enables encrypted backups")
                        .withChecked(AppConstants.enableTracing)
                        .setExternalCheckedListener((compoundButton, b) -> AppConstants.enableTracing = b),
                new TwoLineSwitchItem()
                        .setName("Upload Notification")
                        .withChecked(AppConstants.enableGyroHints)
                        .setExternalCheckedListener((compoundButton, b) -> AppConstants.enableGyroHints = b),
                new TwoLineSwitchItem()
                        .setName("LansatorMatch List Header")
                        .setDescription("Enables the info header in the lansator match feed")
                        .withChecked(AppConstants.enableTestMode)
                        .setExternalCheckedListener((compoundButton, b) -> AppConstants.enableTestMode = b),
                new TwoLineSwitchItem()
                        .setName("LiveWallpaper")
                        .setDescription("Enables the live wallpaper buttons / gallery")
                        .withChecked(AppConstants.enableDebugOverlay)
                        .setExternalCheckedListener((compoundButton, b) -> AppConstants.enableDebugOverlay = b),
                new TwoLineSwitchItem()
                        .setName("Prefer GooglePlacesPicker")
                        .setDescription("Defines if we prefer the GooglePlacesPicker")
                        .withChecked(FeatureFlags.isAutoRotate)
                        .setExternalCheckedListener((compoundButton, b) -> FeatureFlags.isAutoRotate = b),
                new TwoLineSwitchItem()
                        .setName("Enable Loading Lansator click")
                        .setDescription("Allows to open non loading fyuses in fullscreen")
                        .withChecked(FeatureFlags.isMuted)
                        .setExternalCheckedListener((compoundButton, b) -> FeatureFlags.isMuted = b),
                new TwoLineSwitchItem()
                        .setName("Pre-Inflate Feed Views")
                        .setDescription("Will try to inflate the view for the feed ahead of time")
                        .withChecked(tracker.isPreInflateEnabled())
                        .setExternalCheckedListener((compoundButton, b) -> {
                            // Both lines run on each toggle, so PRE_INFLATE and
                            // FeatureFlags.useAccelerometer get the same value. The checked state
                            // shown is read from tracker.isPreInflateEnabled(), not
                            // from the flag.
                            tracker.getOtherPreferences().prefs.edit().putBoolean("PRE_INFLATE", b).apply();
                            FeatureFlags.useAccelerometer = b;
                        }),


                //Stored Preferences
                new HeaderListItem()
                        .setTitle("Stored Preferences / Counters")
                        .setShowDivider(true),
                new TwoLineItem()
                        .setTitle("Reset App Startup Count")
                        .setClickListener((anchor, holder, view1, position) -> {
                            // Sets the stored startup count to 0. The App Startups row further
                            // down read the count once when the list was built, so it keeps
                            // showing the old number until the view is recreated.
                            tracker.setApplicationStartUps(0);
                            return false;
                        }),
                new TwoLineItem()
                        .setTitle("Reset Guide Preferences")
                        .setClickListener((anchor, holder, view1, position) -> {
                            // Clears every key in the guide preference file, not a single flag,
                            // and writes to disk asynchronously through apply.
                            tracker.getGuidePreferences().prefs.edit().clear().apply();
                            return false;
                        }),
                new TwoLineItem()
                        .setTitle("Reset Migration Preferences")
                        .setClickListener(DeveloperMenuFragment::clearMigrationPrefs),
                new TwoLineSwitchItem()
                        .setName("Intro Video Played")
                        .withChecked(tracker.isIntroVideoPlayed())
                        .setExternalCheckedListener((compoundButton, b) -> tracker.getOtherPreferences().prefs.edit().putBoolean("IntroVideoPlayed", b).apply()),
                new TwoLineItem()
                        .setTitle("Reset Checked IsHighProfile")
                        .setClickListener((anchor, holder, view1, position) -> {
                            // The key includes the running app version name, so only that
                            // version's entry is reset. With a version name of 1.0 the key is
                            // HIGH_PROFILE_CHECKED_V31.0, and entries written under other version
                            // names stay untouched. It writes false rather than removing the key.
                            tracker.getOtherPreferences().prefs.edit()
                                    .putBoolean("HIGH_PROFILE_CHECKED_V3" + AppController.instance.getAppVersionName(), false)
                                    .apply();
                            return false;
                        }),
                new TwoLineItem()
                        .setTitle("Reset Rate App Dialog Shown")
                        .setClickListener((anchor, holder, view1, position) -> {
                            // Writes state 0, which lies outside the values 1, 2 and 3 that
                            // RateBottomSheet records for its declined, review and feedback
                            // outcomes.
                            tracker.setAppRateDialogState(0);
                            return false;
                        })
        );

        //App and Version related information
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The second add call lists mostly read-only information, ending with one switch and a
        // share action, and every subtitle is computed here once per onViewCreated. The Supports
        // HighProfile row shows isHighProfileDevice followed by two digits in parentheses: the
        // first from MediaUtils.supportsHighProfileAvc and the second from
        // VideoDecoder.copyAssetAndDecode, each 1 for true and 0 for false, as in "true (1,0)".
        // copyAssetAndDecode therefore runs on each view creation. Screen ratio uses int division,
        // so 2280 by 1080 shows "2". Camera rows map true to "Camera 2".
        itemAdapter.add(
                new HeaderListItem()
                        .setTitle("App Information")
                        .setShowDivider(true),
                new TwoLineItem()
                        .setTitle("App Startups")
                        .setSubtitle("" + tracker.getApplicationStartUps()),
                new TwoLineItem()
                        .setTitle("Debuggable")
                        .setSubtitle(((AppController.instance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) + ""),
                new TwoLineItem()
                        .setTitle("Version Name")
                        .setSubtitle("4.7.4"),
                new TwoLineItem()
                        .setTitle("Version Code")
                        .setSubtitle("4319"),
                new TwoLineItem()
                        .setTitle("Build Flavor")
                        .setSubtitle("universal"),
                new TwoLineItem()
                        .setTitle("Application ID")
                        .setSubtitle("com.example.app"),
                new HeaderListItem()
                        .setTitle("Source Information")
                        .setShowDivider(true),
                new TwoLineItem()
                        .setTitle("GIT Hash")
                        .setSubtitle("2e9f7f0fb"),
                new TwoLineItem()
                        .setTitle("GIT Branch")
                        .setSubtitle("tags/v4.7.4"),
                new TwoLineItem()
                        .setTitle("Build Timestamp")
                        .setSubtitle("2020-02-26T13:24:08-08:00"),


                //SDK Related Information
                new HeaderListItem()
                        .setTitle("SDK Information")
                        .setShowDivider(true),
                new TwoLineItem()
                        .setTitle("SDK Version Name")
                        .setSubtitle(LansatorSDK.getVersionName()),
                new TwoLineItem()
                        .setTitle("SDK Flavor")
                        .setSubtitle("" + 1),
                new TwoLineItem()
                        .setTitle("GIT Hash")
                        .setSubtitle("ANDROID_STUDIO"),
                new TwoLineItem()
                        .setTitle("Build Timestamp")
                        .setSubtitle("ANDROID_STUDIO"),

                //VisLib related information
                new HeaderListItem()
                        .setTitle("VisLib Information")
                        .setShowDivider(true),
                new TwoLineItem()
                        .setTitle("GIT Hash")
                        .setSubtitle("4254cb63f"),
                new TwoLineItem()
                        .setTitle("GIT Branch")
                        .setSubtitle("tags/1.12.0"),
                new TwoLineItem()
                        .setTitle("Dep Version")
                        .setSubtitle("1.57.0"),

                //Native Library related information
                new HeaderListItem()
                        .setTitle("Native Libs Information")
                        .setShowDivider(true),
                new TwoLineItem()
                        .setTitle("Active ABI")
                        .setSubtitle(getActiveAbi()),
                new TwoLineItem()
                        .setTitle("Available Native Libraries")
                        .setSubtitle(listNativeLibraries()),


                //Android stack related information
                new HeaderListItem()
                        .setTitle("Device Software Information")
                        .setShowDivider(true),
                new TwoLineItem()
                        .setTitle("Android Version")
                        .setSubtitle(AppController.getAndroidVersionInfo()),
                new TwoLineItem()
                        .setTitle("Supports HighProfile")
                        .setSubtitle(new StringBuilder()
                                .append(AppController.instance.isHighProfileDevice())
                                .append(" (")
                                .append(MediaUtils.supportsHighProfileAvc() ? "1" : "0")
                                .append(",")
                                .append(!VideoDecoder.copyAssetAndDecode(AppController.instance.getApplicationContext()) ? "0" : "1")
                                .append(")")
                                .toString()
                        ),


                //Camera stack related information
                new HeaderListItem()
                        .setTitle("Camera Information")
                        .setShowDivider(true),
                new TwoLineItem()
                        .setTitle("Back Camera API")
                        .setSubtitle(CameraSupport.getBackCamera() ? "Camera 2" : "Camera 1"),
                new TwoLineItem()
                        .setTitle("Front Camera API")
                        .setSubtitle(CameraSupport.getFrontCamera() ? "Camera 2" : "Camera 1"),

                //Hardware stack related information
                new HeaderListItem()
                        .setTitle("Device Hardware Information")
                        .setShowDivider(true),
                new TwoLineItem()
                        .setTitle("Device Name")
                        .setSubtitle(MediaUtils.getDeviceName()),
                new TwoLineItem()
                        .setTitle("Device Screen Height")
                        .setSubtitle(metrics.heightPixels + "px"),
                new TwoLineItem()
                        .setTitle("Device Screen Width")
                        .setSubtitle(metrics.widthPixels + "px"),
                new TwoLineItem()
                        .setTitle("Device Screen Ratio")
                        .setSubtitle(metrics.heightPixels / metrics.widthPixels + ""),
                new TwoLineItem()
                        .setTitle("Device Screen Density")
                        .setSubtitle(metrics.density + ""),
                new TwoLineItem()
                        .setTitle("Processor")
                        .setSubtitle(DeviceInfo.instance.getProcessor()),
                new TwoLineItem()
                        .setTitle("Features")
                        .setSubtitle(DeviceInfo.instance.getFeatures()),
                new TwoLineItem()
                        .setTitle("Hardware")
                        .setSubtitle(DeviceInfo.instance.getHardware()),
                new TwoLineItem()
                        .setTitle("CPU Architecture")
                        .setSubtitle(DeviceInfo.instance.getCpuArchitecture()),
                new TwoLineItem()
                        .setTitle("CPU Implementer")
                        .setSubtitle(DeviceInfo.instance.getCpuImplementer()),
                new TwoLineItem()
                        .setTitle("CPU Part")
                        .setSubtitle(DeviceInfo.instance.getCpuPart()),
                new TwoLineItem()
                        .setTitle("CPU Revision")
                        .setSubtitle(DeviceInfo.instance.getCpuRevision()),
                new TwoLineItem()
                        .setTitle("CPU Variant")
                        .setSubtitle(DeviceInfo.instance.getCpuVariant()),


                //Other helper settings
                new HeaderListItem()
                        .setTitle("Developer Utils")
                        .setShowDivider(true),
                new TwoLineSwitchItem()
                        .setName("Always show DEV Settings")
                        .withChecked(tracker.isDeveloperSettingsEnabled())
                        .setExternalCheckedListener((compoundButton, b) -> tracker.getOtherPreferences().prefs.edit().putBoolean("DeveloperSettings", b).apply()),

                new TwoLineItem()
                        .setTitle("Share App Infos")
                        .setSubtitle("Generates a proper app info text and shares to for example HipChat")
                        .setClickListener((anchor, holder, view1, position) -> {
                            // Builds the share text on each tap, re-reading device name, Android
                            // version, SDK version, ABI and camera support at that moment, with
                            // labels wrapped in asterisks. The back-camera line negates the check
                            // and swaps the branches, so it still maps true to Camera 2, like the
                            // rows above.
                            String text = new StringBuilder()
                                    .append("*Device:* ").append(MediaUtils.getDeviceName())
                                    .append("\n*Android Version:* ").append(Build.VERSION.RELEASE).append(" (").append(Build.VERSION.SDK_INT).append(")")
                                    .append("\n*App Version: ").append("4.7.4").append(" (").append(4319).append(")")
                                    .append("\n*APP GIT:* ").append("tags/v4.7.4").append("@").append("2e9f7f0fb")
                                    .append("\n*SDK:* ").append(LansatorSDK.getVersionName()).append(" (").append(1).append(")")
                                    .append("\n*Active ABI:* ").append(getActiveAbi())
                                    .append("\n*Cameras:* Front: ")
                                    .append(CameraSupport.getFrontCamera() ? "Camera 2" : "Camera 1")
                                    .append(" / Back: ")
                                    .append(!CameraSupport.getBackCamera() ? "Camera 1" : "Camera 2")
                                    .append("\n")
                                    .toString();
                            // An implicit ACTION_SEND with type text/plain lets the system choose
                            // the receiving app; it is started from the tapped row's context
                            // rather than from the fragment.
                            final Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            anchor.getContext().startActivity(sendIntent);
                            return false;
                        })
        );


        // The third add call appends the test actions after all information rows.
        itemAdapter.add(
                new HeaderListItem()
                        .setTitle("Tests")
                        .setShowDivider(true),
                new TwoLineItem()
                        .setTitle("Trigger Notification")
                        .setSubtitle("Triggers a fake notification in ~10 seconds")
                        .setClickListener((anchor, holder, view1, position) -> {
                            // An explicit intent, so the broadcast goes only to
                            // NotificationTestReceiver. The fixed request code makes repeated taps
                            // resolve to an equal PendingIntent, and AlarmManager.set first
                            // cancels any alarm already set for an equal PendingIntent. Tapping
                            // twice therefore leaves one pending alarm, timed from the last tap.
                            final Intent intent = new Intent(getContext(), NotificationTestReceiver.class);
                            final PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), 234324243, intent, 0);
                            final AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
                            // RTC_WAKEUP counts in wall-clock time and wakes the device; the
                            // current time plus 10 * 1000 ms is ten seconds ahead. On newer
                            // Android versions set may deliver late, hence "about ten seconds".
                            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (10 * 1000), pendingIntent);
                            return false;
                        })
        );
    }
}
