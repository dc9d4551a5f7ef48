package app.image.processing.request;

import app.render.queue.analytics.AnalyticsEvent;

/** Analytics event logged when processing of an item starts. */
public class ProcessingRequest extends AnalyticsEvent {
    public final String uid;

    public ProcessingRequest(String uid) {
        super("processing", "started");
        this.uid = uid;
    }

    @Override
    public void appendMore(StringBuilder sb) {
        appendNext(sb, "uid", uid);
    }
}
