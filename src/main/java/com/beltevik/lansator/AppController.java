/*
 * Holds process-wide state: onCreate stores the instance and context in statics, restores the
 * saved profile from the LOGIN_PREFERENCES store and mirrors it into currentUser, and the login,
 * profile and logout methods keep those two objects and that store in step. Heavier objects (the
 * app component, the Volley queue, handlers, RenderScript, the view pool, the gallery manager) are
 * built on first get and then reused. The activity lifecycle callbacks count started activities
 * and track the resumed one, which the static foreground and current-activity queries read.
 */
package com.beltevik.lansator;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.renderscript.RenderScript;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;

import app.api.GalleryManager;
import app.di.Accessor;
import app.di.AppComponent;
import app.di.AppModule;
import app.feed2.AppLog;
import app.model2.FeedUserItem;
import app.model2.UserCache;
import app.model2.UserProfile;
import app.util.PreferencesManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.beltevik.lansator.activities.LoginActivity;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The Application: request queue, login state and the own profile, the app component, shared
 * handlers and preferences. Members are static where the code reads them without an instance.
 */
public class AppController extends Application implements Application.ActivityLifecycleCallbacks {

    public static final String TAG = "AppController";

    /**
     * Set in onCreate; the static getters return null before that.
     */
    public static AppController instance;
    public static AppController componentHolder;
    public static Context context;
    public static EventBus eventBus = EventBus.getDefault();

    /**
     * Replaced on restore, in setUserProfile and in logout, and the static getters read whichever
     * object is current, so a reference kept from before goes stale.
     */
    public static UserProfile userProfile = new UserProfile();
    public static FeedUserItem currentUser = new FeedUserItem();
    public static UserCache userIdentity = new UserCache();
    /**
     * Refers to the same cache object as userIdentity, so changes through either are seen by both.
     */
    public static UserCache followCache = userIdentity;

    public static boolean initialized;
    public static boolean startupLogged;
    /**
     * Set by checkLoginOrRedirect so the login screen opens only once while it stays true.
     */
    public static boolean loginRequested;
    public static boolean lastSessionCrashed;
    public static boolean isFirstLaunch;
    public static boolean profileChanged;
    public static boolean followChanged;
    public static boolean debugFlagA;
    public static boolean debugFlagB;

    private static boolean fullscreenActive;
    private static Activity currentActivity;
    /**
     * Activities started and not yet stopped; isInForeground reads it.
     */
    private static int startedActivities;
    /**
     * One shared list, handed out by getPendingUploads and emptied by preparePanelUpload.
     */
    private static final List<Object> pendingUploads = new ArrayList<Object>();

    /**
     * In-memory count, separate from the retryCount preference that getStoredRetryCount and
     * saveRetryCount use.
     */
    public int retryCount;

    private AppComponent appComponent;
    private RequestQueue requestQueue;
    private Handler mainHandler;
    private Handler workerHandler;
    private RenderScript renderScript;
    private GalleryManager galleryManager;
    private RecyclerView.RecycledViewPool recyclerViewPool;
    /**
     * Cached copy of the deviceId preference, loaded on first read.
     */
    private String deviceId;

    public static AppController getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The static getters and apiUrl's rewriting depend on these fields being set.
        instance = this;
        componentHolder = this;
        context = getApplicationContext();
        // Lets the activity callbacks below keep the foreground count and the current activity.
        registerActivityLifecycleCallbacks(this);
        userProfile = UserProfile.load(getPreferences());
        // Only the names are copied here; getThumbUrl falls back to userProfile.thumbnail while
        // currentUser.thumb is unset.
        currentUser.userName = userProfile.username;
        currentUser.displayName = userProfile.displayName;
        // The colour scheme picked in the settings; PreferencesFragment reads none picked as dark.
        AppCompatDelegate.setDefaultNightMode(getPreferencesManager().getOtherPreferences().prefs.getBoolean("UsesTheme", true) ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
    }

    public void initialize() {
        initialized = true;
        // Builds the component and the request queue now rather than on first use.
        getAppComponent();
        getRequestQueue();
    }

    public boolean isInitialized() {
        return initialized;
    }

    // --- app component ---

    public Accessor getAppComponent() {
        // Built once and reused until resetAppComponent clears it; the next call then builds a
        // fresh component, and objects taken from the old one stay with it.
        if (appComponent == null) {
            AppComponent.Builder builder = new AppComponent.Builder();
            builder.module = new AppModule(this);
            appComponent = new AppComponent(builder);
        }
        return appComponent;
    }

    public Accessor getComponent() {
        return getAppComponent();
    }

    public void resetAppComponent() {
        appComponent = null;
    }

    public PreferencesManager getPreferencesManager() {
        // The cast holds because getAppComponent returns the AppComponent field.
        return ((AppComponent) getAppComponent()).getPreferencesManager();
    }

    private SharedPreferences getPreferences() {
        return getSharedPreferences("LOGIN_PREFERENCES", Context.MODE_PRIVATE);
    }

    // --- network ---

    /**
     * The hosts in the code are placeholders (*.example). The one setting, R.string.api_base_url,
     * points every call to them at the server: this is where each URL of the network layer is rewritten.
     */
    public static String apiUrl(String url) {
        // A null URL, and any URL before onCreate has set context, passes through unchanged.
        if (url == null || context == null) {
            return url;
        }
        int start = url.indexOf("://");
        int end = start < 0 ? -1 : url.indexOf('/', start + 3);
        String host = start < 0 ? "" : url.substring(start + 3, end < 0 ? url.length() : end);
        if (!host.endsWith(".example")) {
            return url;
        }
        String base = context.getString(R.string.api_base_url);
        return end < 0 ? base : base + url.substring(end + 1);
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // HurlStack runs apiUrl on each request URL before connecting, so every request sent
            // through this queue is rewritten.
            requestQueue = Volley.newRequestQueue(this, new HurlStack(AppController::apiUrl));
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        // The shared tag lets all requests added here be cancelled together with cancelAll(TAG).
        request.setTag(TAG);
        getRequestQueue().add(request);
    }

    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network counts as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public String getAppDeviceId() {
        if (deviceId == null) {
            // Null until setDeviceId has stored one.
            deviceId = getPreferences().getString("deviceId", null);
        }
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        // apply writes in the background; the field already holds the new value for reads in this
        // process.
        getPreferences().edit().putString("deviceId", deviceId).apply();
    }

    // --- login state and the own profile ---

    /** The access token, sent as access_token with each call. */
    public static String getAccessToken() {
        // Never null: with no token an empty string is sent.
        return userProfile.token == null ? "" : userProfile.token;
    }

    public static String getCurrentUserToken() {
        return getAccessToken();
    }

    public static boolean isUserLoggedIn() {
        // A null or empty token means logged out.
        return userProfile.token != null && !userProfile.token.isEmpty();
    }

    public static boolean isLoggedIn() {
        return isUserLoggedIn();
    }

    public static UserProfile getCurrentUser() {
        return userProfile;
    }

    public void setUserProfile(UserProfile profile) {
        // Saved at once, and currentUser is rebuilt from the profile, so fields set only on the
        // old item, such as description, are dropped.
        userProfile = profile;
        profile.save(getPreferences());
        currentUser = new FeedUserItem();
        currentUser.userName = profile.username;
        currentUser.displayName = profile.displayName;
        currentUser.thumb = profile.thumbnail;
    }

    /** The own user name, the key of the own galleries. */
    public String getGalleryKey() {
        // Empty rather than null when no name is known.
        return userProfile.username == null ? "" : userProfile.username;
    }

    public String getUserName() {
        return getGalleryKey();
    }

    public String getThumbUrl() {
        // Prefers the thumb on currentUser, which applyProfile and setUserProfile fill.
        return currentUser.thumb != null ? currentUser.thumb : userProfile.thumbnail;
    }

    /** Applies the own user object (data/profile or user/profile: e username, f display, g thumb, o description). */
    public void applyProfile(JSONObject json) {
        // Accepts either a reply that wraps the user under user or the user object itself.
        JSONObject user = json.optJSONObject("user") != null ? json.optJSONObject("user") : json;
        // optString keeps the current value when the key is missing, so a partial reply changes
        // only the fields it holds.
        userProfile.username = user.optString("e", userProfile.username);
        userProfile.displayName = user.optString("f", userProfile.displayName);
        userProfile.thumbnail = user.optString("g", userProfile.thumbnail);
        userProfile.description = user.optString("o", userProfile.description);
        userProfile.email = user.optString("email", userProfile.email);
        userProfile.save(getPreferences());
        currentUser.userName = userProfile.username;
        currentUser.displayName = userProfile.displayName;
        currentUser.thumb = userProfile.thumbnail;
        currentUser.description = userProfile.description;
    }

    /** Applies the answer to a profile field change: the field's new value is taken from the reply when it holds it. */
    public void parseAndApplyProfile(String data, String key) {
        try {
            JSONObject json = new JSONObject(data);
            // A missing or zero success field leaves the profile unchanged.
            if (json.optInt("success") > 0) {
                if (json.has(key)) {
                    // For key name and the reply {success:1,name:Ann}, user becomes {f:Ann}, which
                    // applyProfile reads as the display name; a user object already in the reply
                    // is replaced.
                    json.put("user", userFields(key, json.getString(key)));
                }
                applyProfile(json.has("user") ? json.getJSONObject("user") : json);
            }
        } catch (JSONException e) {
            // Malformed JSON is logged and the profile is left as it was.
            AppLog.logException(e);
        }
    }

    private static JSONObject userFields(String key, String value) throws JSONException {
        JSONObject user = new JSONObject();
        switch (key) {
            case "username": user.put("e", value); break;
            case "name": user.put("f", value); break;
            case "description": user.put("o", value); break;
            // Other keys keep their name, so email reaches the email field, while a key that
            // applyProfile doesn't read has no effect.
            default: user.put(key, value);
        }
        return user;
    }

    public void processAvatarResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            if (json.optInt("success") > 0) {
                // The whole reply goes to applyProfile, which looks inside its user object when
                // there is one.
                applyProfile(json);
            }
        } catch (JSONException e) {
            AppLog.logException(e);
        }
    }

    public void logout() {
        // The fresh profile is saved over the stored login, and dropping the gallery manager makes
        // the next getGalleryManager build a new one.
        userProfile = new UserProfile();
        userProfile.save(getPreferences());
        currentUser = new FeedUserItem();
        galleryManager = null;
    }

    /** Returns true when logged in; otherwise opens the login screen (once) and returns false. */
    public boolean checkLoginOrRedirect() {
        if (isUserLoggedIn()) {
            return true;
        }
        // loginRequested is not cleared in this class, so once it is set, later calls just return
        // false.
        if (!loginRequested) {
            loginRequested = true;
            Intent intent = new Intent(this, LoginActivity.class);
            // NEW_TASK is needed to start an activity from the application context; CLEAR_TASK
            // removes the activities already in that task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        return false;
    }

    // --- threads and shared resources ---

    public Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    public Handler getWorkerHandler() {
        if (workerHandler == null) {
            // The thread is started once and never quit, and it must be running before getLooper
            // can return its looper; work posted here runs off the main thread, in order.
            HandlerThread thread = new HandlerThread("worker");
            thread.start();
            workerHandler = new Handler(thread.getLooper());
        }
        return workerHandler;
    }

    public RenderScript getRenderScript() {
        if (renderScript == null) {
            // One RenderScript context is created for the process and shared.
            renderScript = RenderScript.create(this);
        }
        return renderScript;
    }

    public RecyclerView.RecycledViewPool getRecyclerViewPool() {
        if (recyclerViewPool == null) {
            // One pool for every list that asks for it, so view holders can be reused across those
            // lists.
            recyclerViewPool = new RecyclerView.RecycledViewPool();
        }
        return recyclerViewPool;
    }

    public GalleryManager getGalleryManager() {
        if (galleryManager == null) {
            galleryManager = new GalleryManager();
        }
        return galleryManager;
    }

    public static List<Object> getPendingUploads() {
        // The live list is returned, not a copy.
        return pendingUploads;
    }

    // --- live wallpaper ---

    public String getLiveWallpaper() {
        return getPreferences().getString("liveWallpaper", "");
    }

    public String getLiveWallpaperUid() {
        // Kept apart from liveWallpaper, which switchLiveWallpaper sets; both read as empty when
        // unset.
        return getPreferences().getString("liveWallpaperUid", "");
    }

    public void setLiveWallpaperGalleryId(String uid) {
        getPreferences().edit().putString("liveWallpaperUid", uid).apply();
    }

    public void switchLiveWallpaper(String uid) {
        getPreferences().edit().putString("liveWallpaper", uid).apply();
    }

    public String getTestFlagsFromPreferences() {
        return getPreferences().getString("testFlags", null);
    }

    public void saveTestFlagsInPreferences(String testFlags) {
        getPreferences().edit().putString("testFlags", testFlags).apply();
    }

    // --- camera and device ---

    /** An intent to hand capture to an outside camera app; none is set up, so the in-app camera is used. */
    public Intent getCameraIntent() {
        return null;
    }

    public boolean isCameraAvailable() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    public boolean isHighProfileDevice() {
        // Four or more processors count, so an 8-core device qualifies and a 2-core one does not.
        return Runtime.getRuntime().availableProcessors() >= 4;
    }

    public int getScreenDensityDpi() {
        return getResources().getDisplayMetrics().densityDpi;
    }

    public String getMediaFormatString() {
        return getPreferences().getString("mediaFormat", null);
    }

    public boolean isTopSlotDisabled() {
        return false;
    }

    public boolean isBottomSlotEnabled() {
        return false;
    }

    public String getAppVersionName() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty name is returned if the package can't be looked up.
            return "";
        }
    }

    public static String getAndroidVersionInfo() {
        // Gives Android, the release name and the API level in parentheses.
        return "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    public void logStartupInfo() {
        // Marks startup as logged, then writes the version, Android and model line.
        startupLogged = true;
        AppLog.logInfo(TAG, "Start " + getAppVersionName() + ", " + getAndroidVersionInfo() + ", " + Build.MODEL);
    }

    public int getStoredRetryCount() {
        return getPreferences().getInt("retryCount", 0);
    }

    public void saveRetryCount(int value) {
        getPreferences().edit().putInt("retryCount", value).apply();
    }

    public int getRetryCount() {
        // Returns the field, not the saved preference.
        return retryCount;
    }

    public void preparePanelUpload() {
        pendingUploads.clear();
    }

    // --- activities in front ---

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static boolean isInForeground() {
        // When switching activities the next one starts before the previous one stops, so the
        // count stays above zero.
        return startedActivities > 0;
    }

    public static boolean isInBackground() {
        return !isInForeground();
    }

    public static void setFullscreenActive(boolean active) {
        fullscreenActive = active;
    }

    public static boolean isSelectionEnabled() {
        // Selection is off while a fullscreen view has set this flag.
        return !fullscreenActive;
    }

    @Override public void onActivityCreated(Activity activity, Bundle state) { }
    @Override public void onActivityStarted(Activity activity) { startedActivities++; }
    /**
     * The resumed activity becomes current; a paused or stopped one stays current until another
     * resumes or it is destroyed.
     */
    @Override public void onActivityResumed(Activity activity) { currentActivity = activity; }
    @Override public void onActivityPaused(Activity activity) { }
    @Override public void onActivityStopped(Activity activity) { startedActivities--; }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
    @Override public void onActivityDestroyed(Activity activity) {
        // Only the current activity is cleared, so destroying an older one doesn't drop the
        // reference to the one in front.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }
}
