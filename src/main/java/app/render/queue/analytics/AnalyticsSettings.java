package app.render.queue.analytics;

import android.util.Log;

import app.util.AppUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the events being tracked by key; a snapshot fills one in and writes it to the log.
 */
public class AnalyticsSettings {
    public static AnalyticsSettings instance;
    public final Map<String, AnalyticsEvent> tracked = new ConcurrentHashMap<>();
    /** The app key the event upload sends as "app". */
    public String appKey;
    /** The event upload's device/app query parameters, built on its first post. */
    public String urlParams;

    /** Verbose logging of the event upload: on when the "Fyulytics" tag is loggable at DEBUG. */
    public static class LogFlags {
        public static final LogFlags instance = new LogFlags();

        public boolean isLoggingEnabled() {
            return Log.isLoggable("Fyulytics", Log.DEBUG);
        }
    }

    public interface Enricher {
        void enrich(AnalyticsEvent analyticsEvent);
    }

    public static synchronized AnalyticsSettings getInstance() {
        if (instance == null) {
            instance = new AnalyticsSettings();
        }
        return instance;
    }

    public static String eventKey(String type, String id) {
        return type + ":" + id;
    }

    public void track(AnalyticsEvent event) {
        tracked.put(eventKey(event.type, event.status), event);
    }

    public void logSnapshot(String key, Enricher enricher) {
        AnalyticsEvent event = tracked.remove(key);
        if (event != null) {
            enricher.enrich(event);
            AppUtils.logInfo("Analytics", event.toString());
        }
    }
}
