/*
 * Defines intent extra keys for the player screens and builds a user-agent string from this app's
 * version name and the Android release.
 */
package com.beltevik.lansator.VideoPlayer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public class ExoplayerUtil {

    // Default intent extras
    public static final String CONTENT_ID_EXTRA = "content_id";
    public static final String CONTENT_TYPE_EXTRA = "content_type";

    // Intent extras specific to VideoPlayer
    public static final String HAS_VIDEO_CONTROLS = "player_controls";
    public static final String VIDEO_PLAYER_AUTOPLAY = "player_autoplay";

    /**
     * If the package manager cannot find this app's own package, the version part falls back to
     * "?", so a string is always returned. For example, version name 2.1 on release 9 gives
     * ".../2.1 (Linux;Android 9) ...".
     */
    public static String getUserAgent(Context context) {
        String applicationName;
        try {
            String packageName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            applicationName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            applicationName = "?";
        }
        return "ExoPlayerDemo/" + applicationName + " (Linux;Android " + Build.VERSION.RELEASE
                + ") " + "ExoPlayerLib/1.5.10";
    }
}
