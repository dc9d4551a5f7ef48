package com.beltevik.lansator.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import androidx.annotation.NonNull;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Wrapper class around Android {@link android.content.SharedPreferences} used for storing primitive application
 * configuration.
 */
public class AppPreferences {

    /**
     * Listener for change events on current SharedPreferences.
     */
    public interface OnChangeListener {
        void onChange(String value);
    }

    /**
     * Absent key means the guide is still shown; saving writes "false".
     */
    private static final String FULL_SCREEN_SWIPE_GUIDE = "fullScreenSwipeGuide";

    private static final String CAMERA_TRY_RECORD_GUIDE = "cameraTryRecordGuide";


    public static final String DATABASE_PREFERENCES = "DATABASE_PREFERENCES";

    private static final String DATABASE_POPULATED = "databasePopulated";

    public static final String GUIDE_PREFERENCES = "GUIDE_PREFERENCES";

    public static final String OTHER_PREFERENCES = "OTHER_PREFERENCES";

    private static final String MAX_CACHE_SIZE_KEY = "MaxCacheSizeKey";

    /**
     * Application context.
     */
    private Context context;

    private boolean fullScreenSwipeGuide = true;

    private boolean cameraTryRecordGuide = true;

    private boolean databasePopulated = false;

    /**
     * Holds -1 until a size is read or saved; only positive values count as cached.
     */
    private long maxCacheSize = -1;

    /**
     * Stored marker for "no size set"; getMaxCacheSize turns it into the default.
     */
    private static final String NOT_SET_LONG = "-1";

    /**
     * Listeners for SharedPreferences changes.
     */
    private Map<String, CopyOnWriteArrayList> listenerMap;

    /**
     * Constructs an instance of AppPreferences class.
     */
    public AppPreferences(@NonNull Context context) {
        this.context = context;
        listenerMap = new ConcurrentHashMap<>();
    }

    /**
     * Adding the same listener twice for one key leaves a single entry, so it is notified once per
     * change.
     */
    private void addListener(@NonNull String key, @NonNull OnChangeListener onChangeListener) {
        CopyOnWriteArrayList<OnChangeListener> onChangeListenerList = listenerMap.get(key);
        if (onChangeListenerList == null) {
            onChangeListenerList = new CopyOnWriteArrayList<>();
            onChangeListenerList.add(onChangeListener);
            listenerMap.put(key, onChangeListenerList);
        } else if (!onChangeListenerList.contains(onChangeListener)) {
            onChangeListenerList.add(onChangeListener);
        }
    }

    /**
     * Return the preferences containing the database state.
     *
     * @return SharedPreferences
     */
    @NonNull
    private PreferenceWrapper getDatabasePreferences() {
        return getPreferenceWrapper(DATABASE_PREFERENCES);
    }

    /**
     * Return the preferences containing the guide information.
     *
     * @return SharedPreferences
     */
    @NonNull
    private PreferenceWrapper getGuidePreferences() {
        return getPreferenceWrapper(GUIDE_PREFERENCES);
    }

    /**
     * Return the preferences containing information about various preferences.
     *
     * @return SharedPreferences
     */
    @NonNull
    private PreferenceWrapper getOtherPreferences() {
        return getPreferenceWrapper(OTHER_PREFERENCES);
    }

    static class PreferenceWrapper {
        private final String name;
        private final SharedPreferences sharedPreferences;

        public PreferenceWrapper(String name, SharedPreferences sharedPreferences) {
            this.name = name;
            this.sharedPreferences = sharedPreferences;
        }

        public String getName() {
            return name;
        }

        public SharedPreferences getSharedPreferences() {
            return sharedPreferences;
        }

    }

    /**
     * Return the SharedPreferences by name.
     *
     * @param name SharedPreferences name
     * @return SharedPreferences
     */
    @NonNull
    private PreferenceWrapper getPreferenceWrapper(@NonNull String name) {
        // A new wrapper is built on every call; the name is kept so savePreferences can rebuild
        // the listener key.
        return new PreferenceWrapper(name,  context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    /**
     * Return a key to be used in listenerMap.
     *
     * @param name SharedPreferences name
     * @param key Preference key
     * @return Generated key
     */
    @NonNull
    private String makeKey(@NonNull String name, @NonNull String key) {
        return name + "_" + key;
    }

    /**
     * Notify listeners for changes in SharedPreferences.
     *
     * @param key Preference key
     * @param value Preference value
     */
    private void notifyListener(@NonNull String key, @NonNull String value) {
        // Listeners are called on the saving thread, in the order they were added.
        List<OnChangeListener> onChangeListenerList = listenerMap.get(key);
        if (onChangeListenerList != null) {
            for (OnChangeListener onChangeListener : onChangeListenerList) {
                onChangeListener.onChange(value);
            }
        }
    }

    /**
     * Stores a preference value and notifies the listeners registered for it.
     *
     * @param sharedPreferences preferences to update
     * @param key key that should be updated
     * @param value value that should be set
     */
    private void savePreferences(@NonNull PreferenceWrapper sharedPreferences, @NonNull String key,
                                 @NonNull String value) {
        // apply() updates memory at once and writes to disk later, so listeners and later reads
        // see the new value before it is persisted.
        SharedPreferences.Editor editor = sharedPreferences.getSharedPreferences().edit();
        editor.putString(key, value);
        editor.apply();
        notifyListener(makeKey(sharedPreferences.getName(), key), value);
    }

    /**
     * Once false, the value is never read from storage again; only true is re-checked.
     */
    public boolean getCameraTryRecordGuide() {
        if (cameraTryRecordGuide) {
            cameraTryRecordGuide = Boolean.valueOf(getGuidePreferences().getSharedPreferences()
                    .getString(CAMERA_TRY_RECORD_GUIDE, "true"));
        }
        return cameraTryRecordGuide;
    }

    /**
     * Returns whether the database has been populated.
     *
     * @return true if the database is populated
     */
    public boolean getDatabasePopulated() {
        // Once true, the value is cached and storage is not read again.
        if (!databasePopulated) {
            databasePopulated = Boolean.valueOf(getDatabasePreferences()
                    .getSharedPreferences().getString(DATABASE_POPULATED, "false"));
        }
        return databasePopulated;
    }

    /**
     * Returns whether the full screen swipe guide should still be shown.
     *
     * @return true if the guide should be shown
     */
    public boolean getFullScreenSwipeGuide() {
        if (fullScreenSwipeGuide) {
            fullScreenSwipeGuide = Boolean.valueOf(getGuidePreferences().getSharedPreferences()
                    .getString(FULL_SCREEN_SWIPE_GUIDE, "true"));
        }
        return fullScreenSwipeGuide;
    }

    public long getMaxCacheSize() {
        // Zero or negative values are not cached, so storage is re-read on each call until a
        // positive size is known.
        if (maxCacheSize > 0) {
            return maxCacheSize;
        }
        String maxCacheSizeStr = getOtherPreferences().getSharedPreferences().getString(MAX_CACHE_SIZE_KEY, NOT_SET_LONG);
        try {
            // Default to 1 GiB when no size has been stored
            if (NOT_SET_LONG.equals(maxCacheSizeStr)) {
                // 1073741824 = 1024 * 1024 * 1024 bytes. Saving -1 stores "-1", which also reads
                // back as this default.
                maxCacheSize = 1073741824;
            } else {
                maxCacheSize = Long.parseLong(maxCacheSizeStr, 10);
            }
            return maxCacheSize;
        } catch (NumberFormatException e) {
            // Returns -1 for an unparsable stored value without caching it, so every call parses
            // again.
            return -1;
        }
    }

    /**
     * The listener is registered before reading, so it gets every later saveMaxCacheSize value as
     * a decimal string.
     */
    public long getMaxCacheSize(@NonNull OnChangeListener onChangeListener) {
        addListener(makeKey(OTHER_PREFERENCES, MAX_CACHE_SIZE_KEY), onChangeListener);
        return getMaxCacheSize();
    }


    public void saveCameraTryRecordGuide() {
        savePreferences(getGuidePreferences(), CAMERA_TRY_RECORD_GUIDE, "false");
        cameraTryRecordGuide = false;
    }

    /**
     * Storage is written and listeners are notified before the cached field changes.
     */
    public void saveDatabasePopulated() {
        savePreferences(getDatabasePreferences(), DATABASE_POPULATED, "true");
        databasePopulated = true;
    }

    public void saveFullScreenSwipeGuide() {
        savePreferences(getGuidePreferences(), FULL_SCREEN_SWIPE_GUIDE, "false");
        fullScreenSwipeGuide = false;
    }

    public void saveMaxCacheSize(long maxCacheSize) {
        savePreferences(getOtherPreferences(), MAX_CACHE_SIZE_KEY, String.valueOf(maxCacheSize));
        this.maxCacheSize = maxCacheSize;
    }

}
