package app.analytics.upload;

import app.render.queue.analytics.AnalyticsEvent;
import app.util.AppUtils;

import org.json.JSONObject;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The analytics events not yet batched, and the batched payloads (JSON arrays) waiting to be posted.
 */
public class EventQueue {

    public final Set<AnalyticsEvent> events = new CopyOnWriteArraySet<>();
    public final List<String> pendingRequests = new CopyOnWriteArrayList<>();
    public int failedSends;

    /** The events as JSON strings, separated by separator. */
    public static StringBuilder join(Set<AnalyticsEvent> events, String separator) {
        StringBuilder sb = new StringBuilder();
        for (AnalyticsEvent event : events) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(JSONObject.quote(event.toString()));
        }
        return sb;
    }

    /** Removes the given events, e.g. the ones just serialized. */
    public void clear(Set<AnalyticsEvent> sent) {
        events.removeAll(sent);
    }

    /** Removes a payload once the server has taken it (or refused it for good). */
    public void removeSent(String payload) {
        pendingRequests.remove(payload);
        failedSends = 0;
    }

    /** The payload stays queued for a later run. */
    public void onSendFailed() {
        failedSends++;
        AppUtils.logWarning("Fyulytics", "Event upload failed " + failedSends + " time(s) in a row, "
                + pendingRequests.size() + " payload(s) kept");
    }
}
