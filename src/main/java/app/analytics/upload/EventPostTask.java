/*
 * Posts queued analytics payloads one at a time to baseUrl, always sending the oldest pending
 * request first. Each post builds a URL from baseUrl, query parameters cached on the shared
 * AnalyticsSettings instance, and the current api key, then sends the payload as a JSON body. A
 * successful or client-error response removes the payload from the queue and lets the loop go on.
 * Any other status, or an exception, calls onSendFailed, keeps the payload and ends the run.
 */
package app.analytics.upload;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import app.auth2.AppConfig;
import app.network.HttpResponse;
import app.network.NetworkManager;
import app.render.queue.analytics.AnalyticsSettings;

import com.beltevik.sdk.common.LansatorSDK;

import app.util.AppUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Runnable that posts the buffered analytics data to the network.
 */
public class EventPostTask implements Runnable {

    public final String baseUrl;
    public final EventQueue eventQueue;
    /**
     * Caps how many payloads one run may post; zero or less posts nothing.
     */
    public final int maxAttempts;

    public EventPostTask(String baseUrl, EventQueue eventQueue, int maxAttempts) {
        this.baseUrl = baseUrl;
        this.eventQueue = eventQueue;
        this.maxAttempts = maxAttempts;
    }

    @Override
    public void run() {
        // Each pass re-reads the head of the list because removeSent drops the posted entry; with
        // maxAttempts 3 and five pending, three are posted and two wait for a later run.
        for (int i = 0; i < maxAttempts; i++) {
            List<String> requests = eventQueue.pendingRequests;
            if (requests == null || requests.size() == 0) {
                break;
            }
            // False means a server or network failure, so the run stops instead of retrying the
            // same head at once.
            if (!postEvent(requests.get(0))) {
                break;
            }
        }
    }

    /**
     * Posts one event payload.
     *
     * @return true if the payload was removed from the queue and posting may go on.
     */
    private boolean postEvent(String eventData) {
        StringBuilder sb = new StringBuilder();

        sb.append(baseUrl);
        AnalyticsSettings settings = AnalyticsSettings.getInstance();
        // The url parameters are built once and cached on the settings.
        if (settings.urlParams == null) {
            // Only encoding errors are caught here; the device id, model, release and sv values
            // are URL-encoded, while app, os and fv are appended as they are.
            try {
                Context context = LansatorSDK.getContext();
                StringBuilder params = new StringBuilder()
                        .append("app=").append(settings.appKey)
                        .append("&did=").append(URLEncoder.encode(AppConfig.getInstance().getDeviceId(), "UTF-8"))
                        .append("&dm=").append(URLEncoder.encode(Build.MODEL, "UTF-8"))
                        .append("&os=1&ov=").append(URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8"))
                        .append("&sv=").append(URLEncoder.encode("2020.1.0", "UTF-8"))
                        .append("&fv=").append(1)
                        .append("&an=");

                String packageName;
                // A failure to read the package name falls back to an empty an value.
                try {
                    packageName = context.getPackageName();
                } catch (Exception e) {
                    AppUtils.logWarning("Fyulytics", "Can't get Installer package");
                    packageName = "";
                }
                if (packageName == null || packageName.length() == 0) {
                    packageName = "";
                }
                params.append(URLEncoder.encode(packageName, "UTF-8")).append("&av=");

                String versionName;
                try {
                    // Without a readable version name the av value becomes 1.0.
                    versionName = context.getPackageManager()
                            .getPackageInfo(context.getPackageName(), 0).versionName;
                } catch (Exception e) {
                    AppUtils.logWarning("Fyulytics", "No app version found");
                    versionName = null;
                }
                if (versionName == null) {
                    versionName = "1.0";
                }

                // The finished string is stored on the settings singleton, so the language and
                // time zone seen on the first post are reused by every later post.
                settings.urlParams = params.append(URLEncoder.encode(versionName, "UTF-8"))
                        .append("&l=").append(URLEncoder.encode(Locale.getDefault().getLanguage(), "UTF-8"))
                        .append("&tz=").append(URLEncoder.encode(Calendar.getInstance().getTimeZone().getID(), "UTF-8"))
                        .toString();
            } catch (UnsupportedEncodingException e) {
                AppUtils.logError("Fyulytics", "Unable to make url params");
            }
        }
        // The parameters follow baseUrl with no separator added here, and the api key is read
        // fresh on every call.
        sb.append(settings.urlParams);
        sb.append('&');
        sb.append("key=");
        sb.append(AppConfig.getInstance().getApiKey());

        // Try-with-resources closes the response on every path, including the early returns.
        try (HttpResponse response = NetworkManager.getInstance().stack.doPostRequest(sb.toString(), null, eventData, "application/json; charset=utf-8")) {
            // Only statuses 200 to 299 count as success, so 204 succeeds and 302 does not.
            boolean success = response.getStatusCode() >= 200 && response.getStatusCode() < 300;

            if (!success && AnalyticsSettings.LogFlags.instance.isLoggingEnabled()) {
                Log.w("Fyulytics",
                        "HTTP error response code was " + response.getStatusCode() +
                                " from submitting event data: " + eventData);
            }

            if (success) {
                if (AnalyticsSettings.LogFlags.instance.isLoggingEnabled()) {
                    Log.d("Fyulytics", "ok ->" + eventData);
                }
                eventQueue.removeSent(eventData);
                return true;
            } else if (response.getStatusCode() >= 400 && response.getStatusCode() < 500) {
                if (AnalyticsSettings.LogFlags.instance.isLoggingEnabled()) {
                    Log.d("Fyulytics", "fail " + response.getStatusCode() + " ->" + eventData);
                }
                eventQueue.removeSent(eventData);
                return true;
            } else {
                // Other statuses such as 500 or 302 keep the payload for a later run and stop this
                // one.
                eventQueue.onSendFailed();
                return false;
            }
        } catch (Exception e) {
            if (AnalyticsSettings.LogFlags.instance.isLoggingEnabled()) {
                Log.w("Fyulytics", "Got exception while trying to submit event data: " + eventData, e);
            }
            // An exception, including a failed request, is handled like a server failure and the
            // payload stays queued.
            eventQueue.onSendFailed();
            return false;
        }
    }
}
