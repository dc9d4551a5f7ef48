/*
 * Keeps the push token in a private preferences file, together with the app version code it was
 * saved under. checkRegistration treats a missing token, or one saved under another version code,
 * as unregistered and starts a RegisterTask. That task fetches a token and calls registerDevice,
 * which sends it to the server; the response listener calls saveRegistrationId only when the
 * server reports success. Nothing runs when the configured region is CHINA.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.beltevik.lansator.AppController;

import app.api.AuthApi;
import app.config.AppConstants;
import app.feed2.AppLog;

public class PushRegistrar {
    private static final String PREFERENCES_NAME = "u";
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    /**
     * Token and version code go into one editor and one apply, so they are stored together.
     */
    public static void saveRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getPreferences();
        final int appVersion = ViewUtils.getVersionCode(context);
        AppLog.logInfo("PushRegistrar", "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.apply();
    }

    public static SharedPreferences getPreferences() {
        // The preferences file is named by PREFERENCES_NAME, so changing that name loses every stored
        // registration.
        return AppController.instance.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void checkRegistration() {
        if (AppConstants.region == AppConstants.Region.CHINA) return;

        Context context = AppController.instance.getApplicationContext();

        final SharedPreferences prefs = getPreferences();

        String registrationId;

        final String id = prefs.getString(PROPERTY_REG_ID, "");

        if (id.isEmpty()) {
            AppLog.logInfo("PushRegistrar", "Registration not found.");
            registrationId = "";
        } else {
            // A registration stored by another app version is not reused.
            int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);

            if (registeredVersion != ViewUtils.getVersionCode(context)) {
                AppLog.logInfo("PushRegistrar", "App version changed.");
                registrationId = "";
            } else
                registrationId = id;
        }
        AppLog.logDebug("PushRegistrar", "Registration id: " + registrationId);


        if (registrationId.isEmpty()) {
            final RegisterTask registerTask = new RegisterTask();
            // A task starts on every call that finds no usable token, so two calls before a save
            // start two registrations.
            registerTask.execute(null, null, null);
        }
    }

    /**
     * Only the response listener stores the token, and the error listener drops failures. A failed
     * send therefore leaves nothing stored, and the next checkRegistration tries again.
     */
    public static void registerDevice(String registrationId) {
        AuthApi.sendNotifToken(registrationId, new RegistrationResponseListener(registrationId), new RegistrationErrorListener());
    }

    /**
     * Log tag that RegisterTask also uses for its result.
     */
    public static String getLogTag() {
        return "PushRegistrar";
    }
}
