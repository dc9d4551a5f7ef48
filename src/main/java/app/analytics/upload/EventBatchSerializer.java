package app.analytics.upload;

import app.render.queue.analytics.AnalyticsEvent;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Serializer to convert batch of events in JSON array
 */

public class EventBatchSerializer {

    public final EventQueue queue;

    public EventBatchSerializer(EventQueue queue) {
        this.queue = queue;
    }

    /**
     * Serialize internal queue and clear buffers
     *
     * @return json representation of queue.
     */
    public String serialize() {
        // The same set is later passed to clear, so only the events joined here are removed.
        Set<AnalyticsEvent> eventsCopy = new LinkedHashSet<>(queue.events);

        final StringBuilder json = EventQueue.join(eventsCopy, ",");
        // Brackets turn the comma-joined events into a JSON array, e.g. two events give [a,b].
        json.insert(0,'[');
        json.append(']');
        String result = json.toString();

        queue.clear(eventsCopy);

        return result;
    }
}
