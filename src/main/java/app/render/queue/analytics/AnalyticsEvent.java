package app.render.queue.analytics;

/**
 * One analytics event: its type, status and message, and the extra values a subclass appends as
 * short "key=value" pairs.
 */
public abstract class AnalyticsEvent {
    public final String type;
    public String status;
    public String message;
    /** When the event was made; a timed event's dur runs from here to endTimedEvent. */
    public final long timestamp = System.currentTimeMillis();
    /** How long a timed event lasted, in ms. */
    public long dur;

    public AnalyticsEvent(String type, String status) {
        this.type = type;
        this.status = status;
    }

    public abstract void appendMore(StringBuilder stringBuilder);

    /** The key endTimedEvent closes a timed event by; null for an event that is queued at once. */
    public String getTimedEventKey() {
        return null;
    }

    public boolean isLoggable() {
        return true;
    }

    public void appendNext(StringBuilder sb, String key, String value) {
        sb.append('&').append(key).append('=').append(value);
    }

    public void appendNext(StringBuilder sb, String key, int value) {
        appendNext(sb, key, String.valueOf(value));
    }

    public void appendNext(StringBuilder sb, String key, long value) {
        appendNext(sb, key, String.valueOf(value));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(type);
        appendNext(sb, "st", String.valueOf(status));
        if (message != null) appendNext(sb, "msg", message);
        appendMore(sb);
        return sb.toString();
    }
}
