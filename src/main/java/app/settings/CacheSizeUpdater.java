/*
 * Measures how many bytes the app's cache directory uses and shows that, next to the configured
 * maximum, as the summary of the preference keyed "cache". All sizing and preference reading
 * happens on whatever thread executes run(). Only the summary update is posted to the given
 * handler, so that is the thread where the preference screen is touched.
 */
package app.settings;

import android.app.Application;
import android.os.Handler;
import android.text.format.Formatter;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import app.util.PreferencesManager;

import com.beltevik.lansator.AppController;

/**
 * Runnable that computes the cache usage and posts it as the summary of the cache setting.
 */
public class CacheSizeUpdater implements Runnable {

    public final PreferencesFragment settingsFragment;

    public final Handler handler;

    public CacheSizeUpdater(final PreferencesFragment settingsFragment, final Handler handler) {
        this.settingsFragment = settingsFragment;
        this.handler = handler;
    }

    @Override
    public void run() {

        final Application app = AppController.instance;
        final long used = PreferencesFragment.folderSize(app.getCacheDir());
        final String currentSize = Formatter.formatFileSize(app, used);
        PreferencesManager appPrefs = settingsFragment.appPrefs;
        long total = appPrefs.maxCacheSize;
        // A non-positive cached maximum means it has not been loaded yet. The stored string is
        // read, with "-1" meaning the default of 1 << 30 = 1073741824. The parsed result is
        // written back to appPrefs.maxCacheSize, so later runs skip this branch.
        if (total <= 0) {
            String value = appPrefs.getOtherPreferences().prefs.getString("MaxCacheSizeKey", "-1");
            boolean invalid = true;
            try {
                if ("-1".equals(value)) {
                    appPrefs.maxCacheSize = 1 << 30;
                } else {
                    appPrefs.maxCacheSize = Long.parseLong(value, 10);
                }
                invalid = false;
            } catch (NumberFormatException e) {
                // an unparsable stored value leaves the total at -1
            }
            if (!invalid) {
                total = appPrefs.maxCacheSize;
            }
            else {
                total = -1;
            }
        }
        final String totalString = Formatter.formatFileSize(AppController.instance, total);
        handler.post(new Runnable() {
            @Override
            public void run() {
                PreferenceGroup screen = settingsFragment.getPreferenceScreen();
                // The preference screen may be null by the time the posted task runs, so a missing
                // screen or missing "cache" preference simply skips the update.
                final Preference cacheSettings = (Preference) (screen != null ? screen.findPreference("cache") : null);
                if (cacheSettings != null) {
                    cacheSettings.setSummary(currentSize + " / " + totalString);
                }
            }
        });
    }
}
