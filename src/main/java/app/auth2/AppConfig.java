package app.auth2;

import app.render.queue.util.DeviceIdProvider;

import com.beltevik.lansator.AppController;
import com.beltevik.sdk.common.LansatorSDK;

import java.util.HashMap;
import java.util.Map;

/**
 * The share SDK's authentication state. In the app the SDK signs in with the app's own login: its
 * token is the access token of the logged-in user. state: 3 = no token, 11 = ready.
 */
public class AppConfig {
    public static AppConfig instance;

    public int state;
    public int attempts;
    public int retryCount;
    public int authStatus;
    public String cachedUserId;
    public String apiKey;
    /** Flags switched off by name (value 0); unknown flags are on. */
    public final Map<String, Integer> featureFlags = new HashMap<>();
    /** The viewer gesture telemetry settings. */
    public final AnalyticsConfig analyticsConfig = new AnalyticsConfig();
    /** The user's consent to data collection (location and gesture uploads). */
    public boolean dataCollectionAllowed = true;

    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    public void load() {
        state = getToken() == null ? 3 : 11;
        authStatus = state;
    }

    public String getToken() {
        String token = AppController.userProfile.token;
        return token == null || token.isEmpty() ? null : token;
    }

    public String getAuthToken() {
        return getToken();
    }

    public void clearToken() {
        AppController.userProfile.token = null;
        load();
    }

    public boolean isReady() {
        return state == 11;
    }

    public boolean isBroken() {
        return LansatorSDK.getContext() == null;
    }

    public void reset() {
        state = 0;
    }

    public void restart() {
        reset();
        load();
    }

    public int getFeatureFlag(String name) {
        Integer value = featureFlags.get(name);
        return value == null ? 1 : value;
    }

    /** A feature of a group (e.g. "camera", "4k") is disabled when its flag "group.name" is off. */
    public boolean isFeatureDisabled(String group, String name) {
        return getFeatureFlag(group + "." + name) == 0;
    }

    /** A capture mode is enabled unless its flag "mode.name" is off. */
    public boolean isModeEnabled(String mode) {
        return !isFeatureDisabled("mode", mode);
    }

    public String getUserId() {
        return AppController.userProfile.username;
    }

    public void logout() {
        AppController.getInstance().logout();
        load();
    }

    public String getApiKey() {
        return apiKey;
    }

    public AnalyticsConfig getAnalyticsConfig() {
        return analyticsConfig;
    }

    public boolean isDataCollectionAllowed() {
        return dataCollectionAllowed;
    }

    public String getDeviceId() {
        return DeviceIdProvider.getDeviceId();
    }
}
