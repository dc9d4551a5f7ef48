/*
 * Records analytics events through the Countly SDK without blocking the caller. Each call logs a
 * debug line right away, then posts the real recording to the app's worker handler. There the
 * event is skipped if Countly is not yet initialized, and any RuntimeException is logged instead
 * of thrown.
 */
package app.feed2;

import com.beltevik.lansator.AppController;

import ly.count.android.sdk.Countly;

import java.util.HashMap;

public class AnalyticsEvents {

    public static long lastEventTime = -1;


    /**
     * Records one occurrence of eventName with the segmentation map seg and a sum of 0.0.
     */
    public static void recordMapEvent(final String eventName, final HashMap<String, String> seg) {
        // Logged on the calling thread even when Countly later drops the event.
        AppLog.logDebug("AppEvent", "FY_CE_" + eventName);
        AppController.instance.getWorkerHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (Countly.sharedInstance().isInitialized()) {
                        Countly.sharedInstance().recordEvent(eventName, seg, 1, 0.0);
                    }
                } catch (RuntimeException e) {
                    AppLog.logError("CountlyEvents", new StringBuilder().append("Countly was not able to register map event ").append(e.toString()).toString());
                }
            }
        });
    }

    /**
     * Records eventName count times with no segmentation; the convenience methods below pass 1.
     */
    public static void recordEvent(final String eventName, final int count) {
        AppLog.logDebug("AppEvent", "FY_CE_" + eventName);
        AppController.instance.getWorkerHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (Countly.sharedInstance().isInitialized()) {
                        Countly.sharedInstance().recordEvent(eventName, null, count, 0.0);
                    }
                } catch (RuntimeException e) {
                    AppLog.logError("CountlyEvents", new StringBuilder().append("Countly was not able to record the event ").append(e.toString()).toString());
                }
            }
        });
    }

    public static void recordFeedLikeAction() {
        recordEvent("FeedLikeAction", 1);
    }

    public static void recordSettingsHelpSegue() {
        recordEvent("SettingsHelpSegue", 1);
    }
}
