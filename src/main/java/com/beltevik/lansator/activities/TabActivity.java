/*
 * Hosts a five-tab bottom bar and a custom action bar, hands fragment switching to the navigator,
 * and restyles the toolbar each time a fragment passes in RowOptions. onCreate injects preferences
 * and the navigator, builds the toolbar and the tabs, selects HOME, and posts deferred loads onto
 * a background HandlerThread that getHandler creates lazily. onStart registers with the event bus
 * and starts a 20-second loop that polls activity updates. onStop unregisters, empties the view
 * cache and quits that thread, so the loop and any deferred work stop until the next start.
 * onResume consumes VIEW, RECORD, notification and query intents. A camera permission request from
 * a PreferencesFragment continues through request codes 101, 103 and 104 until the fragment's
 * image picker is launched.
 */
package com.beltevik.lansator.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.config.AnalyticsEvent;
import app.config.FeatureFlags;
import app.api.GalleryManager;
import app.net.request.JsonRequest;
import app.callbacks.BaseActivity;
import app.callbacks.TabErrorListener;
import app.callbacks.TabListener;
import app.callbacks.TabLoadRunnable;
import app.callbacks.TabResponseListener;
import app.di.AppComponent;
import app.di.Navigator;
import app.feed2.AnalyticsEvents;
import app.feed2.AppLog;
import app.feed2.ViewCache;
import app.feed2.ViewPreInflater;
import app.model.ExportRequest;
import app.model.Hold;
import app.model.Marker;
import app.model.ReloadEvent;
import app.model2.FeedUserItem;
import app.model2.LansatorRecord;
import app.model2.GalleryItem;
import app.share.BindListener;
import app.share.Enableable;
import app.share.RowOptions;
import app.task.ParsedResultTask;
import app.ui.rate.RateBottomSheet;
import app.settings.PreferencesFragment;
import app.util.AbTests;
import app.util.PreferencesManager;
import app.util.PushRegistrar;
import app.util.ViewUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.beltevik.lansator.AppController;
import com.beltevik.lansator.R;
import com.beltevik.lansator.views.scrollingbehavior.BottomNavigationBehavior;
import com.beltevik.lansator.views.widgets.TabLayout;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;

import app.api.ApiCrypto;
import app.util.AppUtils;
import app.telemetry.gesture.GestureAnalytics;
import android.view.inputmethod.InputMethodManager;

import java.io.Serializable;
import java.util.Stack;
import java.util.concurrent.RejectedExecutionException;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class TabActivity extends BaseActivity implements Serializable, BindListener, RowOptions.Callback {

    /**
     * The order HOME to PROFILE matches the order in which onCreate adds the tabs, so index
     * doubles as the tab position for getTabAt. DEFAULT (-1) only marks that no tab has been
     * routed yet.
     */
    public enum Tab {
        DEFAULT(-1),
        HOME(0),
        EXPLORE(1),
        CAMERA(2),
        ACTIVITY(3),
        PROFILE(4);

        public int index;

        Tab(int index) {
            this.index = index;
        }
    }

    /**
     * Used as the log tag and as the name of the background HandlerThread.
     */
    public static final String TAG = TabActivity.class.getSimpleName();
    /**
     * Set when a VIEW intent started or resumed the activity. While it is set, back pops only the
     * link's fragments, and onOptionsChanged forces a back button and hides the tab bar.
     */
    public boolean launchedFromLink = false;
    /**
     * Set by onNewIntent and read in onResume, so that a link delivered to an already running
     * activity is not treated as a link launch.
     */
    public boolean newIntentReceived = false;
    /**
     * True between onPause and onResume. It gates fetchActivityUpdates, its response handler and
     * updateBadge.
     */
    public boolean paused = false;
    /**
     * Static, so it survives activity recreation. onResume compares it with the gallery key and
     * refreshes galleries only when the key has changed since the last resume that checked it.
     */
    public static String lastUserId = "";
    /**
     * The object that last asked for camera permission. Only a PreferencesFragment requester goes
     * on down the storage permission chain.
     */
    public Object pendingRequest = null;
    public TabLayout tabLayout;
    public transient JSONObject pendingObject;
    /**
     * handler and handlerThread are created together by getHandler and dropped in onStop.
     * Runnables posted to handler run on that background thread, not on the main thread.
     */
    public transient Handler handler;
    public transient HandlerThread handlerThread;
    public transient ImageView toolbarUserImage;
    public transient TextView toolbarUser;
    public transient ImageButton rightButton;
    public transient ImageButton rightButtonSecond;
    public transient TextView actionBarRightText;
    public transient ImageButton leftButton;
    public transient AppCompatTextView titleText;
    public transient ImageView logoImage;
    public transient View fragmentContainer;
    public transient View rootView;
    public transient View toolbarUserView;
    public transient AppBarLayout appBarLayout;
    public transient ActionBar actionBar;

    /**
     * Injected in onCreate and null before it, so nothing that runs earlier may use them.
     */
    public PreferencesManager settings;
    public Navigator navigator;

    /**
     * Updated by routeToTab and showTab. getCurrentTabIndex and onBackPressed read it to decide
     * whether back should return to HOME.
     */
    public Tab currentTab = Tab.DEFAULT;

    /**
     * With no thumb URL, the tinted default icon set in onCreate stays. The offline flag picks the
     * Glide circular load over AppUtils.loadImage.
     */
    public void refreshProfileIcon() {
        String profileThumbUrl = AppController.instance.getThumbUrl();
        if (profileThumbUrl != null && !profileThumbUrl.isEmpty()) {
            loadProfileIcon(profileThumbUrl, FeatureFlags.isOfflineMode);
        }
    }

    /**
     * Static callback reached from UserDataCallback. It returns early because the profile response
     * can arrive after the activity is finishing or destroyed. The profile is applied first, then
     * the AB flags parsed from the same JSON, and only then is push registration checked. Gesture
     * analytics are switched off when the viewer test is disabled and are never switched back on
     * here.
     */
    public static void handleUserData(TabActivity activity, JSONObject jsonObject) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        AppController.instance.applyProfile(jsonObject);
        AbTests.applyFlagString(AppUtils.abFlagString(jsonObject));
        PushRegistrar.checkRegistration();
        if (!AbTests.isViewerAnalyticsEnabled()) {
            GestureAnalytics.InstanceHolder.INSTANCE.disabled = true;
        }
    }

    /**
     * Returns true only when an external camera intent existed and was started. Callers fall back
     * to the in-app CAMERA tab on false.
     */
    public final boolean startCameraIntent() {
        Intent cameraIntent = AppController.instance.getCameraIntent();
        if (cameraIntent != null) {
            cameraIntent.putExtra("creator", "Camera");
            startActivity(cameraIntent);
            return true;
        }
        return false;
    }

    /**
     * Posts a ReloadEvent for every position, even unknown ones. A true result means the tab stays
     * selected. For example, position 2 with a camera intent starts the camera, leaves currentTab
     * unchanged and returns false. Position 4 returns true even when the login check fails,
     * leaving currentTab as it was. An unknown position sets HOME and returns false.
     */
    public final boolean routeToTab(int tabPosition) {
        AppController.eventBus.post(new ReloadEvent());

        switch (tabPosition) {
            case 0: {
                currentTab = Tab.HOME;
                return true;
            }
            case 1: {
                currentTab = Tab.EXPLORE;
                return true;
            }
            case 2: {
                AppLog.logDebug("AppEvent", AnalyticsEvent.FY_TAB_SELECTED_CAMERA.value);
                if (!startCameraIntent()) {
                    currentTab = Tab.CAMERA;
                    return true;
                }
                return false;
            }
            case 3: {
                currentTab = Tab.ACTIVITY;
                // Opening the Activity tab clears its badge.
                updateBadge(0);
                return true;
            }
            case 4: {
                if (AppController.instance.checkLoginOrRedirect()) {
                    currentTab = Tab.PROFILE;
                }
                return true;
            }
            default: {
                currentTab = Tab.HOME;
                return false;
            }
        }
    }

    /**
     * If restoring fragments throws IllegalStateException, the exception and each back stack entry
     * name are logged, and the navigator is reset to tab 0 rather than letting the activity crash.
     */
    @Override
    public void onResumeFragments() {
        try {
            super.onResumeFragments();
        } catch (IllegalStateException e) {
            AppLog.logError(TAG,"Resuming the fragments caused a IllegalStateException");
            AppLog.logException(e);
            for (int i = 0; i < navigator.fragmentManager.getBackStackEntryCount(); i++)
                AppLog.logInfo(TAG, "Debug backStack: " + navigator.fragmentManager.getBackStackEntryAt(i).getName());

            navigator.selectTab(0);
        }
    }

    /**
     * The keyboard is hidden first, and back is ignored entirely while the first-launch flag is
     * set.
     */
    @Override
    public void onBackPressed() {
        AppUtils.hideKeyboard(this, InputMethodManager.HIDE_NOT_ALWAYS);
        if (AppController.isFirstLaunch) return;
        Fragment currentFragment = navigator.currentFragment();
        // True unless the current fragment implements Enableable and is enabled; in that case
        // nothing is done here.
        boolean backHandled = !(currentFragment instanceof Enableable) || !((Enableable) currentFragment).isEnabled();
        if (backHandled) {
            // Link mode pops one fragment. Only when that empties the stack are the link state and
            // intent cleared and the code falls through to finish; otherwise the activity stays.
            if (launchedFromLink) {
                navigator.popBackStack();
                if (navigator.fragmentCount() == 0) {
                    launchedFromLink = false;
                    setIntent(null);
                } else {
                    return;
                }
            } else if (navigator.fragmentCount() == 0 && getCurrentTabIndex() != 0) {
                showTab(Tab.HOME);
                return;
            } else if (!navigator.popBackStack()) {
                if (this.currentTab != Tab.HOME) {
                    showTab(Tab.HOME);
                    return;
                }
            } else return;
            // Reached only after a link stack has emptied, or on HOME with nothing left to pop.
            this.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Dependencies are injected before anything touches navigator, and the navigator is
        // attached to the fragment container before showTab selects the first tab.
        super.onCreate(savedInstanceState);

        // Inject dependencies.
        AppComponent component = (AppComponent) AppController.instance.getAppComponent();
        this.settings = component.preferencesProvider.get();
        this.navigator = component.navigatorProvider.get();

        // Check if login is required, and register the fragment container.
        AppController.instance.checkLoginOrRedirect();
        navigator.attachManager(getSupportFragmentManager(), R.id.fragment_container);

        // Set the device ID.
        AppController.instance.setDeviceId(Settings.Secure
                .getString(getContentResolver(), Settings.Secure.ANDROID_ID));

        // Defer loading of the user data.
        getHandler().postDelayed(new UserDataLoader(this), 500);

        // Set the main activity layout.
        TabActivity activity = this;
        setContentView(R.layout.activity_main);

        // Get references to things in the toolbar.
        setSupportActionBar((Toolbar) activity.findViewById(R.id.toolbar));
        appBarLayout = findViewById(R.id.appBar);

        // Configure the action bar.
        this.actionBar = getSupportActionBar();
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The custom action bar layout is inflated with no parent and then given MATCH_PARENT
        // params. The title and home displays are turned off, so only the custom view shows.
        View toolbar = inflater.inflate(R.layout.actionbar, null);
        actionBar.setCustomView(toolbar, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);

        // Style the action bar according to the theme.
        styleToolbar(this);

        // Get references to other widgets in the toolbar.
        rightButton = activity.findViewById(R.id.rightButton);
        rightButtonSecond = activity.findViewById(R.id.rightButtonSecond);
        actionBarRightText = (AppCompatTextView) activity.findViewById(R.id.actionBarRightTextView);
        leftButton = activity.findViewById(R.id.leftButton);
        logoImage = activity.findViewById(R.id.logoImage);
        titleText = activity.findViewById(R.id.titleText);
        toolbarUserView = activity.findViewById(R.id.toolbarUserView);
        toolbarUserImage = activity.findViewById(R.id.toolbarUserImage);
        toolbarUser = activity.findViewById(R.id.toolbarUser);
        rootView = activity.findViewById(R.id.root);
        fragmentContainer = activity.findViewById(R.id.fragment_container);

        // Configure the view tab buttons.
        tabLayout = (TabLayout) activity.findViewById(R.id.tabanim_tabs);
        TabLayout.Tab tab = tabLayout.newTab();
        tab.icon = ViewUtils.getTintedDrawable(activity,
                R.drawable.ico_home, AppUtils.tabIconColors(activity));
        tab.updateView();
        tab.text = getString(R.string.m_MENU_FEED);
        tab.updateView();
        tabLayout.addTab(tab);
        tab = tabLayout.newTab();
        tab.icon = ViewUtils.getTintedDrawable(activity,
                R.drawable.ico_search, AppUtils.tabIconColors(activity));
        tab.updateView();
        tab.text = getString(R.string.m_MENU_EXPLORE);
        tab.updateView();
        tabLayout.addTab(tab);
        tab = tabLayout.newTab();
        // The camera tab gets its own ColorStateList: the accent color when selected and the
        // camera record color otherwise.
        int activatedColor = ViewUtils.resolveThemeColor(activity, R.attr.colorAccent);
        int normalColor = ViewUtils.resolveThemeColor(activity, R.attr.lansator_camera_record);
        tab.icon = ViewUtils.getTintedDrawable(activity,
                R.drawable.ico_camera_circle, new ColorStateList(new int[][]{ { android.R.attr.state_selected }, {} },
                        new int[]{activatedColor, normalColor}));
        tab.updateView();
        tab.text = getString(R.string.m_MENU_CAMERA);
        tab.updateView();
        // Custom views: camera_tab, badged_tab (whose badge ids updateBadge looks up) and
        // preference_tab (whose android.R.id.icon loadProfileIcon fills).
        tab.setCustomView(R.layout.camera_tab);
        tabLayout.addTab(tab);
        tab = tabLayout.newTab();
        tab.icon = ViewUtils.getTintedDrawable(activity,
                R.drawable.ico_activity, AppUtils.tabIconColors(activity));
        tab.updateView();
        tab.text = getString(R.string.m_MENU_ACTIVITY);
        tab.updateView();
        tab.setCustomView(R.layout.badged_tab);
        tabLayout.addTab(tab);
        tab = tabLayout.newTab();
        tab.icon = ViewUtils.getTintedDrawable(activity,
                R.drawable.ico_profile_circle, AppUtils.tabIconColors(activity));
        tab.updateView();
        tab.text = getString(R.string.m_MENU_PROFILE);
        tab.updateView();
        tab.setCustomView(R.layout.preference_tab);
        tabLayout.addTab(tab);

        // Runs only after tab 4 has its custom view, because loadProfileIcon needs it.
        refreshProfileIcon();

        // Respond to tab selection.
        tabLayout.addOnTabSelectedListener(new TabLayout.TabListener() {

            // Position of the last unselected tab, which is the previously selected one, or -1
            // before any tab has been unselected.
            public int selectedIndex = -1;

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // When an external camera exists, the camera tab never stays selected. For
                // example, from Explore: onTabUnselected sets selectedIndex to 1, tapping tab 2
                // starts the camera, and tab 1 is selected again. That reselection unselects tab
                // 2, setting selectedIndex to 2, so the early return at the next line skips
                // navigator.selectTab, since the navigator never left tab 1.
                if (checkCameraIntent(TabActivity.this)) {
                    if (selectedIndex == 2) return;
                    if (tab.position == 2) {
                        routeToTab(tab.position);
                        if (selectedIndex != -1) {
                            tabLayout.setScrollPosition(selectedIndex, 0f, false);
                            tabLayout.getTabAt(selectedIndex).select();
                        }
                        return;
                    }
                }
                // The navigator switches fragments first, and routeToTab updates state only if the
                // navigator accepted. Without a camera intent, tab 2 also comes here and
                // routeToTab sets CAMERA.
                if (navigator.selectTab(tab.position)) {
                    routeToTab(tab.position);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                selectedIndex = tab.position;
            }

            // Records its own position, then reruns the selection logic so a re-tap goes through
            // the navigator again.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                selectedIndex = tab.position;
                onTabSelected(tab);
            }
        });

        // Select the home tab.
        showTab(Tab.HOME);
        currentTab = Tab.HOME;

        // Defer further load tasks.
        getHandler().postDelayed(new TabLoadRunnable(this), 3000);

        // A launch through a VIEW intent marks link mode, and link launches never show the rating
        // sheet.
        if ("android.intent.action.VIEW".equals(getIntent().getAction())) {
            launchedFromLink = true;
        }
        if (!launchedFromLink) {
            // The rating sheet needs more than 5 launches. State 0 shows it on every such launch,
            // while states 1 and 3 show it only on multiples of 30. The && operators bind tighter
            // than ||, so with state 3, launch 60 shows it and launch 61 does not.
            int launchCount = RateBottomSheet.tracker.getApplicationStartUps();
            if (launchCount > 5) {
                int dialogState = RateBottomSheet.tracker.getOtherPreferences().prefs.getInt("AppRateDialogState", 0);
                if (dialogState == 0 || dialogState == 3 && launchCount % 30 == 0
                        || dialogState == 1 && launchCount % 30 == 0) {
                    RateBottomSheet.show(navigator);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Clears the app-wide recycled view pool obtained from AppController before the activity
        // is torn down.
        AppController.instance.getRecyclerViewPool().clear();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // paused is cleared before any fetch below, since fetchActivityUpdates returns early while
        // it is set.
        super.onResume();
        actionBar.show();

        paused = false;

        // Intent handling and the profile and gallery refreshes run only when logged in. The query
        // extra further down is handled either way.
        if (AppController.instance.checkLoginOrRedirect()) {
            if (!AppController.startupLogged) {
                AppController.instance.logStartupInfo();
            }

            // One-shot flag: it is cleared, then a single activity fetch is made.
            if (FeatureFlags.isPaused) {
                FeatureFlags.isPaused = false;
                fetchActivityUpdates();
            }

            // One-shot flag. When online with no thumb URL, the own profile loads through
            // TabResponseListener and TabErrorListener. When offline, it tries the camera intent,
            // else the camera tab. Without the flag, postInit(1) reloads the user data after 1 ms
            // on the background thread.
            if (FeatureFlags.isGyroEnabled) {
                FeatureFlags.isGyroEnabled = false;
                if (AppUtils.isNetworkConnected(this)) {
                    String profileThumbUrl = AppController.instance.getThumbUrl();
                    if (profileThumbUrl == null || profileThumbUrl.isEmpty()) {
                        AppUtils.loadOwnProfile(new TabResponseListener(this),
                                new TabErrorListener(this));
                    }
                } else {
                    if (!startCameraIntent()) {
                        this.showTab(Tab.CAMERA);
                    }
                }
            } else {
                postInit(1);
            }

            // The refresh runs one second later on the background thread. lastUserId is updated
            // right away, so resumes with the same key skip it.
            if (!lastUserId.equals(AppController.instance.getGalleryKey())) {
                Runnable galleryUpdate = new Runnable() {
                    @Override
                    public void run() {
                        GalleryManager.refreshGalleries();
                    }
                };
                getHandler().postDelayed(galleryUpdate, 1000);
                lastUserId = AppController.instance.getGalleryKey();
            }

            // handle intent actions on resume.
            Intent intent = getIntent();
            // launchedFromLink becomes true only if the link did not arrive through onNewIntent.
            // The intent is replaced before the URL opens so that a later resume does not open it
            // again. The URI is expected to be present.
            if ("android.intent.action.VIEW".equals(intent.getAction())) {
                launchedFromLink = !newIntentReceived;
                newIntentReceived = false;
                Uri uri = intent.getData();
                setIntent(new Intent()); // clear intent
                String url = uri.toString();
                navigator.openUrl(url, launchedFromLink);
            } else if ("com.lansator.action.RECORD".equals(intent.getAction())) {
                if (!startCameraIntent()) {
                    this.showTab(Tab.CAMERA);
                }
                setIntent(new Intent());
            }

            // Only the presence of the extra matters: it opens the Activity tab and is removed so
            // that it fires once.
            String notification = intent.getStringExtra("notification");
            if (notification != null) {
                this.showTab(Tab.ACTIVITY);
                intent.removeExtra("notification");
            }

            // Falls back to HOME whenever the navigator has no fragment showing.
            if (navigator.currentFragment() == null) {
                this.showTab(Tab.HOME);
            }
        }

        // The query extra opens a hashtag and is removed, so it is handled once.
        if (getIntent() != null && getIntent().hasExtra("query")) {
            launchedFromLink = !newIntentReceived;
            String query = getIntent().getStringExtra("query");
            getIntent().removeExtra("query");
            navigator.openHashtag(query);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration here is paired with unregistration in onStop.
        AppController.eventBus.register(this);

        // Check for activity updates periodically; onStop ends the loop, so each start begins it.
        final Handler loopHandler = getHandler();
        // First runs after one second, then reposts itself every 20 seconds on the background
        // handler until onStop removes all callbacks.
        Runnable periodicActivityUpdates = new Runnable() {
            @Override
            public void run() {
                // Runs even while paused, but fetchActivityUpdates sends nothing then.
                triggerActivityUpdates(TabActivity.this);
                loopHandler.postDelayed(this, 20000);
            }
        };
        loopHandler.postDelayed(periodicActivityUpdates, 1000);

        // Each start creates a fresh Stack, and ViewPreInflater fills it with feed_item views on
        // the worker handler.
        if (settings.isPreInflateEnabled()) {
            ViewCache viewCache = ViewCache.getInstance();
            viewCache.preloadEnabled = true;
            viewCache.views = new Stack<View>();
            AppController.instance.getWorkerHandler().post(
                    new ViewPreInflater(viewCache, this, R.layout.feed_item));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        AppController.eventBus.unregister(this);

        // Undoes onStart's pre-inflation: preloading is turned off, cached views are cleared and
        // the static instance is set to null.
        ViewCache viewCache = ViewCache.getInstance();
        viewCache.preloadEnabled = false;
        if (viewCache.views != null) {
            viewCache.views.clear();
        }
        viewCache.views = null;
        ViewCache.instance = null;

        // Removes every pending runnable, including the 20-second loop and any loaders. The thread
        // is then quit and set to null, so getHandler starts a new one on next use.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        if (handlerThread != null) {
            handlerThread.quitSafely();
            // getHandler starts a new thread for the next start
            handlerThread = null;
        }
    }

    /**
     * Sends a GET with the access token and a signed key. Because the response can arrive after a
     * pause or logout, paused and login are checked again before ParsedResultTask parses it on the
     * thread pool and TabListener receives the result.
     */
    public final void fetchActivityUpdates() {
        if (paused) return;

        if (!AppController.isUserLoggedIn()) return;

        Response.Listener callback = new Response.Listener() {
            @Override
            public void onResponse(Object result) {
                JSONObject object = (JSONObject) result;
                if (object != null) {
                    try {
                        if (paused || !AppController.isUserLoggedIn()) return;
                        new ParsedResultTask(new TabListener(TabActivity.this)).executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR, object);
                    } catch (RejectedExecutionException ignored) {
                    }
                }
            }
        };
        // Errors are ignored; the next loop tick tries again.
        Response.ErrorListener errorCallback = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) { }
        };

        // ApiCrypto.buildSignedQuery(null) supplies the key parameter.
        String url = "https://www.service.example/api/1.4/user/activity/updates?access_token=" + AppController.getAccessToken() + "&key=" + ApiCrypto.buildSignedQuery(null);
        JsonRequest request = new JsonRequest(Request.Method.GET, url, null, callback, errorCallback);
        AppController.instance.addToRequestQueue(request);
    }

    public final boolean hasCameraIntent() {
        return AppController.instance.getCameraIntent() != null;
    }

    /**
     * Does nothing while paused, finishing or destroyed. A count of 0 hides the badge container on
     * tab 3. A positive count shows the number, capped as "25+" above 25: 7 shows "7" and 30 shows
     * "25+". Negative counts change nothing. count must not be null, since comparing it to 0
     * unboxes it.
     */
    public void updateBadge(Integer count) {
        if (paused || isFinishing() || isDestroyed()) return;

        if (tabLayout != null) {
            if (count == 0) {
                TabLayout.Tab tab = tabLayout.getTabAt(3);
                if (tab != null && tab.customView != null) {
                    View view = tab.customView.findViewById(R.id.badgeCotainer);
                    if (view != null) view.setVisibility(View.GONE);
                }
            } else if (count > 0) {
                TabLayout.Tab tab = tabLayout.getTabAt(3);
                if (tab != null && tab.customView != null) {
                    TextView badge = tab.customView.findViewById(R.id.badge);
                    if (badge != null) badge.setText(count > 25 ? "25+" : count + "");
                    View view = tab.customView.findViewById(R.id.badgeCotainer);
                    if (view != null) view.setVisibility(View.VISIBLE);
                }
            }
        }

        count.intValue();
    }

    /**
     * Opens the record together with its gallery item and records one FeedFullScreenSegue
     * analytics event.
     */
    @Override
    public void onBind(View view, LansatorRecord lansator, GalleryItem galleryItem) {
        navigator.openLansatorWithItem(lansator, galleryItem);
        AnalyticsEvents.recordEvent("FeedFullScreenSegue", 1);
    }

    /**
     * true shows the action bar, expands the app bar and unhides the bottom tab bar when its
     * behavior is BottomNavigationBehavior, bringing back bars that scrolling had hidden. false
     * hides only the action bar and leaves the app bar layout's visibility alone.
     */
    @Override
    public void onFlagChanged(boolean flag) {
        if (appBarLayout != null && getSupportActionBar() != null) {
            if (flag) {
                getSupportActionBar().show();
                appBarLayout.setVisibility(View.VISIBLE);
                appBarLayout.setExpanded(true, true);
                CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) tabLayout
                        .getLayoutParams()).getBehavior();
                if (behavior instanceof BottomNavigationBehavior) {
                    ((BottomNavigationBehavior) behavior).setHidden(tabLayout, false);
                }
            } else {
                getSupportActionBar().hide();
            }
        }
    }

    @Override
    public void onOptionsChanged(final RowOptions options) {
        // Link mode overrides the fragment's options before they are applied: the tab bar is
        // hidden and back is shown.
        if (launchedFromLink) {
            options.showBadge = false;
            options.setShowBack(true);
        }

        int uiFlags;
        // visible selects immersive full screen: the app bar and tabs are gone, the content
        // behavior is cleared and the system bars are hidden.
        if (options.visible) {
            appBarLayout.setVisibility(View.GONE);
            tabLayout.setVisibility(View.GONE);
            clearContentBehavior();

            uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE;
            getWindow().getDecorView().setSystemUiVisibility(uiFlags);
        } else {
            // Otherwise showIcon drives the action bar visibility.
            onFlagChanged(options.showIcon);

            // showText makes the content scroll under the app bar through ScrollingViewBehavior.
            // Without it the behavior is cleared and the content lays out on its own.
            if (options.showText) {
                rootView.setFitsSystemWindows(true);
                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) fragmentContainer
                        .getLayoutParams();
                params.setBehavior(new AppBarLayout.ScrollingViewBehavior());
                fragmentContainer.setLayoutParams(params);
            } else {
                clearContentBehavior();
            }

            if (options.showBadge) {
                tabLayout.setVisibility(View.VISIBLE);
            } else {
                tabLayout.setVisibility(View.GONE);
            }

            // With no divider the bars are flat; with one, styleToolbar restores the 8dp
            // elevation. View.setElevation needs API 21, hence the version check.
            if (!options.showDivider) {
                actionBar.setElevation(0f);
                if (Build.VERSION.SDK_INT > 20) {
                    appBarLayout.setElevation(0f);
                }
            } else {
                styleToolbar(this);
            }

            // When both showLogo and title are null, the title area is left as it was. Otherwise
            // the logo shows if showLogo is TRUE or the title is empty, else the title text. The
            // same click listener goes on both views.
            if (options.showLogo != null || options.title != null) {
                if (Boolean.TRUE.equals(options.showLogo) || TextUtils.isEmpty(options.title)) {
                    showLogo();
                } else {
                    showTitleText(options.title);
                }

                actionBar.getCustomView().findViewById(R.id.titleText)
                        .setOnClickListener(options.onTitleClick);
                actionBar.getCustomView().findViewById(R.id.logoImage)
                        .setOnClickListener(options.onTitleClick);
            }

            // A caption or user image replaces the title and logo with the user view. The image
            // loads with the profile thumbnail as placeholder.
            if (options.caption != null || options.userImageUrl != null) {
                titleText.setVisibility(View.GONE);
                logoImage.setVisibility(View.GONE);
                toolbarUserView.setVisibility(View.VISIBLE);
                toolbarUser.setText(options.caption);
                AppUtils.loadImage(this, options.userImageUrl, toolbarUserImage,
                        ContextCompat.getDrawable(this, R.drawable.img_profilethumb));
            } else {
                toolbarUserView.setVisibility(View.GONE);
            }

            int imageTint = ViewUtils.resolveThemeColor(this, R.attr.lansator_icon);
            // The left button changes only when one of these options is set. It is hidden first,
            // then showBack wins over showFindFriends, which wins over leftIcon. For example,
            // showBack FALSE with leftIcon -1 leaves it hidden.
            if (options.leftIcon != -1 || options.showBack != null
                    || options.showFindFriends != null) {
                leftButton.setVisibility(View.GONE);

                if (Boolean.TRUE.equals(options.showBack)) {
                    leftButton.setVisibility(View.VISIBLE);
                    leftButton.setImageDrawable(ViewUtils.getTintedDrawable(this,
                            R.drawable.ico_back,
                            ViewUtils.resolveThemeColor(this, R.attr.lansator_icon)));
                    leftButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onBackPressed();
                        }
                    });
                } else if (Boolean.TRUE.equals(options.showFindFriends)) {
                    leftButton.setVisibility(View.VISIBLE);
                    leftButton.setImageDrawable(ViewUtils.getTintedDrawable(this,
                            R.drawable.ico_find_friends,
                            ViewUtils.resolveThemeColor(this, R.attr.lansator_icon)));
                    leftButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            navigator.openFindFriends();
                        }
                    });
                } else if (options.leftIcon != -1) {
                    leftButton.setVisibility(View.VISIBLE);
                    leftButton.setImageDrawable(ViewUtils.getTintedDrawable(this,
                            options.leftIcon, imageTint));
                    leftButton.setOnClickListener(options.onLeftClick);
                }
            }

            // This follows the same pattern as the left button. rightIcon is a drawable resource
            // ID, and -1 means none. rightText is used only when rightIcon is -1.
            if (options.showSettings != null || options.rightText != null || options.rightIcon != -1) {
                rightButton.setVisibility(View.GONE);
                actionBarRightText.setVisibility(View.GONE);

                // Settings wins over both rightIcon and rightText.
                if (Boolean.TRUE.equals(options.showSettings)) {
                    rightButton.setVisibility(View.VISIBLE);
                    rightButton.setImageDrawable(ViewUtils.getTintedDrawable(
                            this, R.drawable.ico_settings, imageTint));
                    rightButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            navigator.openSettings();
                        }
                    });
                } else if (options.rightIcon == -1) {
                    // An empty rightText leaves both right views hidden.
                    if (!TextUtils.isEmpty(options.rightText)) {
                        actionBarRightText.setVisibility(View.VISIBLE);
                        actionBarRightText.setText(options.rightText);
                        actionBarRightText.setOnClickListener(options.onRightClick);
                    }
                } else {
                    rightButton.setVisibility(View.VISIBLE);
                    rightButton.setImageDrawable(ViewUtils.getTintedDrawable(this,
                            options.rightIcon, imageTint));
                    rightButton.setOnClickListener(options.onRightClick);
                }
            }

            // Reset on every call, unlike the first right button, which keeps its previous state
            // when none of its options are set.
            rightButtonSecond.setVisibility(View.GONE);
            if (options.secondRightIcon != -1) {
                rightButtonSecond.setVisibility(View.VISIBLE);
                rightButtonSecond.setImageDrawable(ViewUtils.getTintedDrawable(this,
                        options.secondRightIcon, imageTint));
                rightButtonSecond.setOnClickListener(options.onSecondRightClick);
            }

            // Restores normal system UI after any earlier immersive mode.
            uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            getWindow().getDecorView().setSystemUiVisibility(uiFlags);
        }
    }

    /**
     * Loads into the android.R.id.icon view of tab 4's custom view, using the tinted default icon
     * as placeholder. Nothing loads if that view is missing or the activity is destroyed.
     */
    public void loadProfileIcon(String url, boolean useGlide) {
        TabLayout.Tab profileTab = tabLayout.getTabAt(4);
        if (profileTab != null && profileTab.customView != null) {
            Drawable picture = ViewUtils.getTintedDrawable(this,
                    R.drawable.ico_profile_circle, AppUtils.tabIconColors(this));
            ImageView imageView = (ImageView) profileTab.customView.findViewById(android.R.id.icon);
            if (imageView != null && !isDestroyed()) {
                if (useGlide) {
                    AppUtils.loadCircleImage(Glide.with(this), url, picture, imageView);
                } else {
                    AppUtils.loadImage(this, url, imageView, picture);
                }
            }
        }
    }

    /**
     * Ignores any activity other than TabActivity. It sets the themed toolbar background and an
     * 8dp elevation on the action bar and, on API 21 and up, on the app bar.
     */
    public static void styleToolbar(Activity activity) {
        if (activity instanceof TabActivity) {
            ((TabActivity) activity).actionBar.setBackgroundDrawable(new ColorDrawable(ViewUtils
                    .resolveThemeColor(activity, R.attr.lansator_toolbarBackground)));
            ((TabActivity) activity).actionBar.setElevation(ViewUtils.dpToPx(8.0f));
            if (Build.VERSION.SDK_INT > 20) {
                ((TabActivity) activity).appBarLayout.setElevation(
                        ViewUtils.dpToPx(8.0f));
            }
        }
    }

    /**
     * Thin static wrapper used by the tab listener.
     */
    public static boolean checkCameraIntent(TabActivity activity) {
        return activity.hasCameraIntent();
    }

    /**
     * Thin static wrapper used by the polling loop in onStart.
     */
    public static void triggerActivityUpdates(TabActivity activity) {
        activity.fetchActivityUpdates();
    }

    /**
     * select() fires the tab listener, which goes through the navigator, and currentTab is set
     * afterwards. Does nothing before tabLayout exists or after destroy.
     */
    public void showTab(Tab selectedTab) {
        if (tabLayout != null && !isDestroyed()) {
            tabLayout.getTabAt(selectedTab.index).select();
            currentTab = selectedTab;
        }
    }

    /**
     * The requester is stored before the check. If permission is missing, code 101 is requested
     * and onRequestPermissionsResult continues. If granted, only a PreferencesFragment goes on to
     * the storage checks.
     */
    public void requestCameraPermission(Object requester) {
        this.pendingRequest = requester;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA}, 101);
        } else {
            if (this.pendingRequest instanceof PreferencesFragment) {
                checkWriteStorage();
            }
        }
    }


    /**
     * A null or empty title falls back to the logo. The logo becomes INVISIBLE rather than GONE,
     * so it keeps its space.
     */
    public void showTitleText(String title) {
        if (title != null && !title.isEmpty() && titleText != null) {
            logoImage.setVisibility(View.INVISIBLE);
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(title);
        } else {
            showLogo();
        }
    }

    /**
     * Undoes the scrolling behavior set in onOptionsChanged. setLayoutParams is called again so
     * that the change is applied.
     */
    public final void clearContentBehavior() {
        rootView.setFitsSystemWindows(false);
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) fragmentContainer
                .getLayoutParams();
        params.setBehavior(null);
        fragmentContainer.setLayoutParams(params);
    }


    /**
     * Last step of the chain (code 104). Once read access is granted, a pending
     * PreferencesFragment opens its image picker.
     */
    public final void checkReadStorage() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 104);
        } else {
            if (this.pendingRequest instanceof PreferencesFragment) {
                ((PreferencesFragment) pendingRequest).launchImagePicker();
            }
        }
    }

    /**
     * Code 103. Once write access is granted, it moves on to the read check.
     */
    public void checkWriteStorage() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 103);
        } else {
            checkReadStorage();
        }
    }

    /**
     * The title becomes INVISIBLE rather than GONE, so it keeps its space.
     */
    public void showLogo() {
        titleText.setVisibility(View.INVISIBLE);
        logoImage.setVisibility(View.VISIBLE);
    }

    /**
     * delayMillis is in milliseconds, and the same loader runs as in onCreate on the background
     * thread.
     */
    public final void postInit(int delayMillis) {
        getHandler().postDelayed(new UserDataLoader(TabActivity.this), delayMillis);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When a non-empty lansatorId comes back with result code 23415, it is opened directly and
        // not forwarded. All other results go to the current fragment.
        if (resultCode == 23415 && data != null) {
            String lansatorId = data.getStringExtra("lansatorId");
            if (!TextUtils.isEmpty(lansatorId)) {
                navigator.openLansatorById(lansatorId);
                return;
            }
        }

        // All other results go to the navigator's current fragment and are dropped when there is
        // none.
        Fragment currentFragment = navigator.currentFragment();
        if (currentFragment != null) {
            currentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Sticky, so a deletion posted before registration is still shown. Removing it on receipt
     * makes the snackbar appear once.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(Marker e) {
        AppController.eventBus.removeStickyEvent(e);
        Snackbar snackbar = Snackbar.make(rootView, R.string.m_DELETED_LANSATOR, Snackbar.LENGTH_LONG);
        snackbar.show();
        ViewUtils.styleSnackbar(snackbar);
    }

    /**
     * Switches to the Profile tab.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Hold e) {
        showTab(Tab.PROFILE);
    }

    /**
     * Passes the export request to the share helper.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ExportRequest e) {
        AppUtils.shareToService(this, e);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // The flag is set before the new intent is stored, so onResume treats a link arriving here
        // as not being a link launch.
        newIntentReceived = true;
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Nothing is handled once the activity is destroyed or finishing.
        if (isDestroyed() || isFinishing()) return false;

        // A ReloadEvent is posted for any item, and the home item acts as back.
        AppController.eventBus.post(new ReloadEvent());
        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
            default: {
                return false;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Set after super, and cleared again in onResume.
        this.paused = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 101 continues only for a PreferencesFragment requester, 103 moves to the read check, and
        // 104 opens the picker. A denied 101 or 103 ends the chain, and any other code goes to
        // super.
        if (requestCode == 101) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (this.pendingRequest instanceof PreferencesFragment) {
                    checkWriteStorage();
                }
            }
        } else if (requestCode == 103) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkReadStorage();
            }
        } else if (requestCode == 104) {
            if (this.pendingRequest instanceof PreferencesFragment) {
                ((PreferencesFragment) pendingRequest).launchImagePicker();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    /**
     * Returns -1 while currentTab is DEFAULT.
     */
    public int getCurrentTabIndex() {
        return this.currentTab.index;
    }

    /**
     * Creates the thread and its handler together on first use, and again after onStop has set the
     * thread to null.
     */
    public Handler getHandler() {
        if (handlerThread == null) {
            handlerThread = new HandlerThread(TAG);
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
        return handler;
    }

    /**
     * The view's plain tag is checked first, and lansator_owner_key is the fallback.
     */
    public void userNameTap(View view) {
        // A tap whose view has neither tag does nothing.
        if (view.getTag() instanceof FeedUserItem) {
            navigator.openHistoryEntry((FeedUserItem) view.getTag());
        } else {
            Object userItem = view.getTag(R.id.lansator_owner_key);
            if (userItem instanceof FeedUserItem) {
                navigator.openHistoryEntry((FeedUserItem) userItem);
            }
        }
    }
}
