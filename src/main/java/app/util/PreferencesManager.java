/*
 * Opens the app's named SharedPreferences stores and reads or writes single keys in them. Each
 * get...Preferences call fetches the store from the Context and wraps it with its name in a
 * SharedPrefsHolder. The put...2 methods write through a holder and then call the listeners
 * registered under a key built from that holder's name and the preference key.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import app.util2.StringUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PreferencesManager {
    /**
     * Keyed by buildKey output. Each copy-on-write list can be iterated while other threads add or
     * remove listeners.
     */
    public Map<String, CopyOnWriteArrayList> listeners;
    public long lastSyncTime = -1;
    /** Cache limit in bytes; not positive until read from "MaxCacheSizeKey" (CacheSizeUpdater). */
    public long maxCacheSize = -1;
    public Context context;

    public PreferencesManager(Context context) {
        this.context = context;
        listeners = new ConcurrentHashMap<String, CopyOnWriteArrayList>();
    }

    public SharedPrefsHolder getAbPreferences() {
        String name = "AB_TESTING_PREFERENCES";
        return new SharedPrefsHolder(name, context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public Integer getApplicationStartUps() {
        final String key = "ApplicationStartUps";
        // Reads 0 until setApplicationStartUps has stored a value.
        return getOtherPreferences().prefs.getInt(key, 0);
    }

    public SharedPrefsHolder getDatabasePreferences() {
        String name = "DATABASE_PREFERENCES";
        return new SharedPrefsHolder(name, context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public boolean isDeveloperSettingsEnabled() {
        final String key = "DeveloperSettings";
        return getOtherPreferences().prefs.getBoolean(key, false);
    }

    public boolean isFullScreenSwipeGuideEnabled() {
        final String key = "fullScreenSwipeGuide";
        // Stored as a string, not a boolean. Boolean.valueOf is true only for "true" in any letter
        // case, so any other stored text reads false, while an unset key reads true.
        return Boolean.valueOf(getGuidePreferences().prefs.getString(key, "true"));
    }

    public SharedPrefsHolder getGuidePreferences() {
        String name = "GUIDE_PREFERENCES";
        return new SharedPrefsHolder(name, context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public boolean isIntroVideoPlayed() {
        final String key = "IntroVideoPlayed";
        return getOtherPreferences().prefs.getBoolean(key, false);
    }

    public boolean isLiveWallpaperChooseGuideShown() {
        final String key = "LIVE_WALLPAPER_CHOOSE_GUIDE";
        return getGuidePreferences().prefs.getBoolean(key, false);
    }

    public SharedPrefsHolder getLoginPreferences() {
        String name = "LOGIN_PREFERENCES";
        return new SharedPrefsHolder(name, context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public SharedPrefsHolder getOtherPreferences() {
        String name = "OTHER_PREFERENCES";
        return new SharedPrefsHolder(name, context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public boolean isPreInflateEnabled() {
        final String key = "PRE_INFLATE";
        return getOtherPreferences().prefs.getBoolean(key, true);
    }

    /** The settings that the settings screens write (the default shared preferences). */
    public SharedPrefsHolder getSettings() {
        // Unlike the other stores, this is the default shared preferences, wrapped under the name
        // "SETTINGS" so that listener keys built from it still get a prefix.
        return new SharedPrefsHolder("SETTINGS", androidx.preference.PreferenceManager.getDefaultSharedPreferences(context));
    }

    /** The developer menu switches the accelerometer together with PRE_INFLATE. */
    public boolean shouldUseAccelerometer() {
        return isPreInflateEnabled();
    }

    public String getUsername() {
        final String key = "usernameKey";
        return getLoginPreferences().prefs.getString(key, "");

    }

    /**
     * Writes into the A/B store through StringUtil and, unlike putBoolean2, notifies no listeners.
     */
    public void putBooleanPref(String flag, boolean val) {
        SharedPrefsHolder abPrefs = getAbPreferences();
        StringUtil.putBooleanPref(abPrefs.prefs, flag, val);
    }

    public void setAppRateDialogState(int val) {
        final String key = "AppRateDialogState";
        getOtherPreferences().prefs.edit().putInt(key, val).apply();
    }

    public void setApplicationStartUps(Integer val) {
        final String key = "ApplicationStartUps";
        getOtherPreferences().prefs.edit().putInt(key, val).apply();
    }

    public void putBoolean2(SharedPrefsHolder prefsHolder, String key, Boolean value) {
        // apply() updates the in-memory value at once and writes to disk later, so a listener that
        // reads the store back sees the new value.
        prefsHolder.prefs.edit().putBoolean(key, value).apply();

        String listenersKey = buildKey(prefsHolder.name, key);

        notifyListeners(listenersKey, value);
    }

    public void putInt2(SharedPrefsHolder prefsHolder, String key, Integer value) {
        prefsHolder.prefs.edit().putInt(key, value).apply();

        String listenersKey = buildKey(prefsHolder.name, key);
        notifyListeners(listenersKey, value);
    }

    public void putString2(SharedPrefsHolder prefsHolder, String key, String value) {
        prefsHolder.prefs.edit().putString(key, value).apply();

        String listenersKey = buildKey(prefsHolder.name, key);

        notifyListeners(listenersKey, value);
    }

    /**
     * A listener must be registered under this exact key to receive put...2 notifications for that
     * preference.
     */
    public final String buildKey(String prefsHolderName, String key) {
        return StringUtil.concatThree(prefsHolderName, "_", key);
    }

    public interface PreferenceListener<T> {
        void onValueChanged(T value);
    }

    public static class SharedPrefsHolder {
        public final SharedPreferences prefs;
        public final String name;

        public SharedPrefsHolder(String name, SharedPreferences prefs) {
            this.name = name;
            this.prefs = prefs;
        }
    }

    /**
     * Calls each listener synchronously on the caller's thread, in list order; when the key has no
     * list, nothing happens. The cast to the value's type is unchecked, so a listener must accept
     * the type that was written.
     */
    public final <T> void notifyListeners(String listenersKey, T value) {
        CopyOnWriteArrayList<PreferenceListener<T>> listenersForKey = listeners.get(listenersKey);

        if (listenersForKey == null) return;

        for (PreferenceListener<T> listener : listenersForKey) {
            listener.onValueChanged(value);
        }
    }
}
