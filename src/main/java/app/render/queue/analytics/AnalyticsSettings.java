package app.render.queue.analytics;

import android.util.Log;

import app.analytics.upload.EventQueue;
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
    /** The events waiting to be batched and posted. */
    public final EventQueue queue = new EventQueue();

    /** Verbose logging of the event upload: on when the "Fyulytics" tag is loggable at DEBUG. */
    public static class LogFlags {
        public static final LogFlags instance = new LogFlags();

        public boolean isLoggingEnabled() {
            return Log.isLoggable("Fyulytics", Log.DEBUG);
        }

        /** A timed event waits for endTimedEvent; any other loggable event is queued at once. */
        public void log(AnalyticsEvent event) {
            if (!event.isLoggable()) return;
            if (isLoggingEnabled()) {
                Log.d("Fyulytics", event.toString());
            }
            String timedKey = event.getTimedEventKey();
            if (timedKey == null) {
                getEventQueue().enqueue(event);
            } else {
                getEventQueue().tracked.put(timedKey, event);
            }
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

    public static AnalyticsSettings getEventQueue() {
        return getInstance();
    }

    /** The view size as "<width>x<height>". */
    public static String sizeKey(int width, int height) {
        return width + "x" + height;
    }

    public void enqueue(AnalyticsEvent event) {
        queue.events.add(event);
    }

    /** Queues the timed event opened under key, with its duration; an unknown key does nothing. */
    public void endTimedEvent(String key) {
        AnalyticsEvent event = tracked.remove(key);
        if (event != null) {
            event.dur = System.currentTimeMillis() - event.timestamp;
            enqueue(event);
        }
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
