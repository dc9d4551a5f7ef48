/*
 * Analytics event of type TILT that records a tilt count and a target string. isLoggable returns
 * false for every instance.
 */
package app.telemetry.gesture;

import app.render.queue.analytics.AnalyticsEvent;

public class TiltEvent extends AnalyticsEvent {
    public int tiltCount;
    public String target;

    public TiltEvent(String sdkOrApp, int count, String action) {
        super("TILT", sdkOrApp);
        this.tiltCount = count;
        this.target = action;
    }

    @Override
    public boolean isLoggable() {
        return false;
    }

    @Override
    public void appendMore(StringBuilder sb) {
        // A count of zero or below and a null target are both left out, so the event can add no
        // fields at all.
        if (this.tiltCount > 0) {
            this.appendNext(sb, "tc", this.tiltCount);
        }
        if (this.target != null) {
            this.appendNext(sb, "tg", this.target);
        }
    }
}
