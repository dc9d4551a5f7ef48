package app.auth2;

import com.beltevik.lansator.AppController;

/** Reads the signed-in user of the share SDK: the app's own user. */
public class AuthHelper {
    public static String fetchUserId() {
        return String.valueOf(AppController.userProfile.username);
    }
}
