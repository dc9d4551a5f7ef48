package app.render.queue.analytics;

/**
 * One analytics event: its type, status and message, and the extra values a subclass appends as
 * short "key=value" pairs.
 */
public abstract class AnalyticsEvent {
    public final String type;
    public String status;
    public String message;

    public AnalyticsEvent(String type, String status) {
        this.type = type;
        this.status = status;
    }

    public abstract void appendMore(StringBuilder stringBuilder);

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
