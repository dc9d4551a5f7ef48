/*
 * Turns a flag string into boolean A/B preferences and reads some of them back. keyToFlag maps
 * each two-character code to a key in the A/B store that PreferencesManager opens. applyFlagString
 * writes that store through putBooleanPref, and the three is...Enabled checks read it back, each
 * with its own default.
 */
package app.util;

import android.content.SharedPreferences;

import app.di.AppComponent;
import app.feed2.AppLog;

import com.beltevik.lansator.AppController;

import java.util.HashMap;
import java.util.Map;

public class AbTests {
    /**
     * Set once in the static block from AppController.instance, so that instance must exist before
     * this class is first used.
     */
    public static PreferencesManager preferences;
    public static Map<String, String> keyToFlag = new HashMap<>();

    //0: don't show tutorial
    //1: show tutorial
    private static final String G1 = "g1";

    //0: use new feed
    //1: use old feed
    private static final String G2 = "g2";

    private static final String VV = "vv";

    private static final String HR = "hr";

    private static final String VA = "va";

    private static final String NC = "nc";

    static {
        keyToFlag.put(G1, "ab_show_selfie_tutorial");
        keyToFlag.put(G2, "ab_use_legacy_feed");
        keyToFlag.put(VV, "ab_lansator_match");
        keyToFlag.put(HR, "ab_full_upload");
        keyToFlag.put(VA, "ab_viewer_analytics");
        keyToFlag.put(NC, "ab_new_camera");
        AppComponent appComponent = (AppComponent) AppController.instance.getAppComponent();
        preferences = appComponent.getPreferencesManager();
    }

    public static boolean isLansatorMatchEnabled() {
        SharedPreferences abPrefs = preferences.getAbPreferences().prefs;
        return abPrefs.getBoolean("ab_lansator_match", false);
    }

    public static boolean isFullUploadEnabled() {
        SharedPreferences abPrefs = preferences.getAbPreferences().prefs;
        return abPrefs.getBoolean("ab_full_upload", false);
    }

    public static boolean isViewerAnalyticsEnabled() {
        SharedPreferences abPrefs = preferences.getAbPreferences().prefs;
        return abPrefs.getBoolean("ab_viewer_analytics", true);
    }

    /**
     * Reads the string as three-character groups, each a code followed by one digit. For example
     * "g11vv0" stores ab_show_selfie_tutorial true and ab_lansator_match false. Unknown codes are
     * skipped.
     */
    public static void applyFlagString(String flagString) {
        if (flagString == null) return;

        try {
            int len = flagString.length();
            if (len < 3) {
                return;
            }
            for (int i = 0; i < len; i = i + 3) {
                String flagKey = flagString.substring(i, i + 2);
                String flag = keyToFlag.get(flagKey);
                if (flag == null)
                    continue;
                // Any digit above 0 means true; a non-digit is logged and its group skipped.
                String strValue = flagString.substring(i + 2, i + 3);
                int val;
                try {
                    val = Integer.parseInt(strValue);
                } catch (NumberFormatException e) {
                    AppLog.logError("AbTests", "Exception " + e);
                    continue;
                }
                preferences.putBooleanPref(flag, val > 0);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
