package app.auth2;

import com.beltevik.lansator.AppController;

/** Reads the signed-in user of the share SDK: the app's own user. */
public class AuthHelper {
    /** Short device ids known to the app (ViewTracker marks their views type 1); none are given. */
    public static final String[] KNOWN_DEVICE_IDS = {};

    public static String fetchUserId() {
        return String.valueOf(AppController.userProfile.username);
    }
}
