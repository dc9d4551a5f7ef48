/*
 * Analytics event of type VIEW for one viewed item. Its timed-event key is built from the event
 * type, status and resourceId. It writes optional source, resource, origin, order and target
 * fields, and it writes the type code in every case.
 */
package app.telemetry.gesture;

import app.render.queue.analytics.AnalyticsEvent;
import app.util2.StringUtil;

public class ViewEvent extends AnalyticsEvent {
    public String source;
    public int resourceId;
    public String target;
    public String origin;
    public String order;
    public int type;

    public ViewEvent(String uid, String target) {
        super("VIEW", uid);
        this.target = target;
    }

    /**
     * Joins the three parts with underscores; for example, ("VIEW", "a1", 7) gives "VIEW_a1_7".
     * ViewTracker.endView builds a key of the same shape to end the timed event.
     */
    public static String buildKey(String key, String uid, int resourceId) {
        return key + "_" + uid + "_" + resourceId;
    }

    @Override
    public String getTimedEventKey() {
        return buildKey(super.type, this.status, this.resourceId);
    }

    @Override
    public void appendMore(StringBuilder sb) {
        if (this.source != null) {
            this.appendNext(sb, "vs", this.source);
        }
        // A resourceId of 0 or below is omitted, but typ is written even when it is 0.
        if (this.resourceId > 0) {
            this.appendNext(sb, "res", this.resourceId);
        }
        if (this.origin != null) {
            this.appendNext(sb, "ori", this.origin);
        }
        if (this.order != null) {
            this.appendNext(sb, "ord", this.order);
        }
        if (this.target != null) {
            this.appendNext(sb, "tg", this.target);
        }
        this.appendNext(sb, "typ", this.type);
    }

    @Override
    public String toString() {
        return StringUtil.newBuilder("[")
                .append(super.type).append(", ")
                .append(this.status).append(", ")
                .append(this.type).append(", ")
                .append(this.dur).append("]")
                .toString();
    }
}
