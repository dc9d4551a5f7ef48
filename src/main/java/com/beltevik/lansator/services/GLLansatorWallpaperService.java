package com.beltevik.lansator.services;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.UserManager;
import android.service.wallpaper.WallpaperService;
import android.text.TextUtils;

import com.beltevik.lansator.AppController;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

import unnamed.PreferenceStore;
import unnamed.PreferenceGroup;
import unnamed.FeedItem;
import unnamed.UserUnlockedReceiver;
import unnamed.WallpaperEngine;
import unnamed.GalleryManager;
import unnamed.AppLog;
import unnamed.GalleryIndex;
import unnamed.VersionCheck;

/**
 * Loads the gallery only once the user is unlocked. On API 24 and above, a start before unlock
 * registers for USER_UNLOCKED and defers initialize().
 */
public class GLLansatorWallpaperService extends WallpaperService {
    private final static String logTag = GLLansatorWallpaperService.class.getSimpleName();
    private BroadcastReceiver unlockReceiver;
    private boolean initialized = false;
    private String currentLansatorId;
    private GalleryManager galleryManager;

    public static String getLogTag() {
        return logTag;
    }

    public static String setCurrentLansatorId(GLLansatorWallpaperService service, String lansatorId) {
        service.currentLansatorId = lansatorId;
        return lansatorId;
    }

    public static void initializeFor(GLLansatorWallpaperService service) {
        service.initialize();
    }

    /**
     * The service argument is not used; the answer depends only on the context.
     */
    public static boolean checkUserUnlocked(GLLansatorWallpaperService service, Context context) {
        return isUserUnlocked2(context);
    }

    public static String getCurrentLansatorId(GLLansatorWallpaperService service) {
        return service.currentLansatorId;
    }

    public static GalleryManager getGalleryManager(GLLansatorWallpaperService service) {
        return service.galleryManager;
    }

    // Advances the gallery index, stores it in the preferences and returns the id of the lansator at the new position.
    public static String getNextLansatorId(GLLansatorWallpaperService service) {
        String str = null;
        GalleryManager lansatorGalleryManager;
        if (service.galleryManager == null) {
            AppLog.debug(logTag, "GLLansatorWallpaperService getNextLansatorId but lansatorGalleryManager == null");
            // With no gallery manager the current id is returned unchanged, with an empty id
            // turned into null.
            str = TextUtils.isEmpty(service.currentLansatorId) ? null : service.currentLansatorId;
        } else {
            FeedItem lansatorAt;
            lansatorGalleryManager = service.galleryManager;
            AppLog.debug(GalleryManager.TAG, "LansatorGalleryManager getNextLansator");
            if (lansatorGalleryManager.gallery != null && lansatorGalleryManager.gallery.fyusesById != null) {
                Object nextId;
                GalleryIndex galleryIndex = lansatorGalleryManager.galleryIndex;
                List list = lansatorGalleryManager.gallery.lansatorIds;
                if (list.size() == 0) {
                    nextId = null;
                } else {
                    // Wraps to the start after the last id: with 3 ids, index 2 becomes 0.
                    galleryIndex.index = (galleryIndex.index + 1) % list.size();
                    // The new index is persisted only when both key and store are set. It is
                    // written to SharedPreferences and to the store's cache so both hold the same
                    // value.
                    if (!(galleryIndex.preferenceKey == null || galleryIndex.preferenceStore == null)) {
                        PreferenceStore store = galleryIndex.preferenceStore;
                        PreferenceGroup group = galleryIndex.preferenceStore.getGroup("OTHER_PREFERENCES");
                        String key = galleryIndex.preferenceKey;
                        Integer index = galleryIndex.index;
                        SharedPreferences.Editor editor = group.preferences.edit();
                        editor.putInt(key, index);
                        editor.apply();
                        store.cacheValue(PreferenceStore.buildKey(group.name, key), index);
                    }
                    nextId = list.get(galleryIndex.index);
                }
                String str2 = (String) nextId;
                // An id with no entry in fyusesById yields null; the index is not advanced again
                // to find one that has an entry.
                lansatorAt = str2 != null ? lansatorGalleryManager.gallery.fyusesById.get(str2) : null;
            } else {
                lansatorAt = null;
            }
            if (lansatorAt != null) {
                str = lansatorAt.lansatorId;
            }
            AppLog.info(logTag, "getNextLansatorId: " + str + " currentLansatorId: " + service.currentLansatorId);
        }
        return str;
    }

    public GLLansatorWallpaperService() throws JSONException {
    }

    public static boolean isServiceRunning(Context context) {
        // Matches on class name only. Integer.MAX_VALUE places no limit on the list length.
        Iterator iterator = ((ActivityManager) context.getSystemService("activity")).getRunningServices(Integer.MAX_VALUE).iterator();
        while (iterator.hasNext()) {
            if (GLLansatorWallpaperService.class.getName().equals(((ActivityManager.RunningServiceInfo) iterator.next()).service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static void openLiveWallpaperChooser(Context context) {
        // Opens the system live wallpaper picker with this service preselected through the
        // component extra.
        Intent intent = new Intent("android.service.wallpaper.CHANGE_LIVE_WALLPAPER");
        intent.putExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT", new ComponentName(context, GLLansatorWallpaperService.class));
        context.startActivity(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.galleryManager = ((AppController) getApplication()).getGalleryManager();
        AppLog.debug(logTag, "GLLansatorWallpaperService onCreate (" + (this.galleryManager != null) + ")");
        // isUserUnlocked2 reports true unless VersionCheck.isAtLeastN() holds, so the deferred
        // path only runs on newer releases.
        if (isUserUnlocked2(this)) {
            initialize();
            return;
        }
        if (Build.VERSION.SDK_INT >= 24) {
            this.unlockReceiver = new UserUnlockedReceiver(this);
            registerReceiver(this.unlockReceiver, new IntentFilter("android.intent.action.USER_UNLOCKED"));
        }
    }

    private void initialize() {
        AppLog.debug(logTag, "GLLansatorWallpaperService initialize");
        this.galleryManager.startLoading();
        this.galleryManager.loadGallery();
        this.initialized = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.debug(logTag, "GLLansatorWallpaperService onDestroy");
        if (this.galleryManager != null) {
            this.galleryManager.stopLoading();
        }
        // The receiver is unregistered only when it was registered and initialize() never ran.
        if (!(this.initialized || this.unlockReceiver == null)) {
            unregisterReceiver(this.unlockReceiver);
        }
    }

    public WallpaperService.Engine onCreateEngine() {
        return new WallpaperEngine(this, null);
    }

    /**
     * Defaults to true; a SecurityException from UserManager also yields true.
     */
    private static boolean isUserUnlocked2(Context context) {

        boolean userunlocked = true;

        try {
            if (VersionCheck.isAtLeastN())
                userunlocked = context.getSystemService(UserManager.class).isUserUnlocked();
        } catch (SecurityException e) {

        }

        return userunlocked;
    }
}
