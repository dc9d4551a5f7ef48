/*
 * Advanced settings screen whose startPreferences loads the advanced preference resource and wires
 * three controls. The clear-cache entry purges the cache on every tap, and on a second tap within
 * 500 ms it also clears feed items and calls into the request queue. The gyro switch stores its
 * value and re-registers the motion listener. The cache seek bar turns a percentage into a byte
 * limit saved through the injected preferences. It shares the inherited fields v, preferences and
 * motionManager, the last two filled by SettingsFragment_MembersInjector.
 */
package com.beltevik.lansator.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.DLog;
import com.beltevik.lansator.DownloadProcessAgent;
import com.beltevik.lansator.R;
import com.beltevik.lansator.RangeSeekBar;
import com.beltevik.lansator.RangeSeekBar.OnRangeSeekBarChangeListener;
import com.beltevik.lansator.TabActivity;
import com.beltevik.lansator.preference.SeekBarPreference;

/**
 * Fragment Advanced Settings
 */
public class AdvancedSettingsFragment extends SettingsFragment {

    /* TAG for logging*/
    private static final String TAG = AdvancedSettingsFragment.class.getSimpleName();

    /*Title for the advanced settings screen*/
    @Override
    protected void configureTitle() {
        ((TabActivity) getActivity())
                .setActionBarTitle(getResources().getString(R.string.pref_advanced));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The inflated root is kept in the inherited v field as well as being returned.
        return v = (ViewGroup) inflater.inflate(R.layout.activity_settings, container, false);
    }

    /**
     * Start the specific preferences for Advances Settings
     * Set listeners, inflate preferences
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void startPreferences() {

        long start = System.currentTimeMillis();
        addPreferencesFromResource(R.xml.advancedprefenences);

        Preference clearCache = findPreference("clearcache");

        clearCache
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        long clickTime = System.currentTimeMillis();
                        // lastPressTime is kept across clicks, so two taps count as a double click
                        // when the second comes at most 500 ms after the first. Example: taps at
                        // 1000 ms and 1400 ms give 1500 >= 1400, which is true.
                        boolean doubleClick = (lastPressTime + 500 >= clickTime);
                        lastPressTime = clickTime;

                        // The conditional purge runs on every tap. Only a quick second tap also
                        // does the wider clearing below.
                        DownloadProcessAgent.getInstance().purgeCacheConditionally();
                        if (doubleClick) {
                            AppController.getInstance().clearFeedItems();
                            AppController.getInstance().getRequestQueue().d().b();
                        }

                        // Refreshes the displayed cache size after clearing.
                        updateCacheText();
                        return true;
                    }
                });

        SwitchPreference useGyroForViz = (SwitchPreference) findPreference("useGyroForVisualization");
        useGyroForViz.setChecked(AppController.getInstance().getUseGyroForVisualizationKey());
        useGyroForViz.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // Parsing the string form accepts whatever object the switch passes. Returning
                // true lets the switch keep its new checked state.
                boolean isChecked = Boolean.parseBoolean(newValue.toString());
                AppController.getInstance().saveUseGyroForVisualizationInPreferences(isChecked);

                //set again the gyroscope sensor listener according to the settings
                motionManager.setUpListener();
                return true;
            }
        });

        SeekBarPreference seek = (SeekBarPreference) findPreference("cacheseek");
        seek.setOnRangeSeekBarChangeListener(new OnRangeSeekBarChangeListener<Integer>() {


            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue,
                                                    Integer maxValue) {
                // The 5 GiB ceiling is 5,368,709,120 bytes. Multiplying before dividing keeps the
                // long arithmetic from truncating to zero.
                long longMax = 5l * 1024 * 1024 * 1024;
                long max = maxValue.intValue();
                max = longMax * max / 100L;
                // The result is clamped up to 262,144,000 bytes. Example: 3% gives 161,061,273,
                // which is raised to 262,144,000. 50% gives 2,684,354,560.
                max = Math.max(max, 262144000L);
                preferences.saveMaxCacheSize(max);
                updateCacheText();

            }
        });

        long longMax = 5l * 1024 * 1024 * 1024;
        // This is the inverse mapping using long integer division. Example: 2,684,354,560 gives
        // 50, and the 262,144,000 floor gives 4, which maps back to the same floor when saved
        // again.
        double prog = Math.floor(preferences.getMaxCacheSize() * 100L / longMax);
        // Hands the stored percentage back to the seek bar so the control reflects the saved
        // limit.
        seek.setSeekBarMaxValue((int) prog);


        updateCacheText();
        long end = System.currentTimeMillis();
        DLog.i(TAG, "Advanved Settings fragment startPreferences() took: " + (end - start));
    }
}
