/*
 * Copies a fixed set of camera result values into an analytics event when that event is enriched;
 * the values are captured once in the constructor.
 */
package com.beltevik.sdk.camerax.analytics;

import app.render.queue.analytics.AnalyticsEvent;
import app.render.queue.analytics.AnalyticsSettings;

public final class ResultEnricher implements AnalyticsSettings.Enricher {

    public final String status;
    public final String message;
    public final int width;
    public final int height;
    public final int rangeLow;
    public final int rangeHigh;
    public final double ratio;

    public ResultEnricher(String status, String message, int width, int height, int rangeLow, int rangeHigh, double ratio) {
        this.status = status;
        this.message = message;
        this.width = width;
        this.height = height;
        this.rangeLow = rangeLow;
        this.rangeHigh = rangeHigh;
        this.ratio = ratio;
    }

    @Override
    public final void enrich(AnalyticsEvent analyticsEvent) {
        // The event must be a CameraEvent2, or this cast throws ClassCastException.
        CameraEvent2 event = (CameraEvent2) analyticsEvent;
        event.status = this.status;
        event.message = this.message;
        event.setFrameWidth(this.width);
        // The height value is written into the event's image count field.
        event.setImageCount(this.height);
        // The low and high bounds are combined through rangeValue into a single value.
        event.setFrameCount(rangeValue(this.rangeLow, this.rangeHigh));
        event.setAutoFocusDistance(this.ratio);
    }

    /** The width of the range. */
    static int rangeValue(int low, int high) {
        // Subtracts low from high, so low 100 and high 800 give 700; if low is above high, the
        // result is negative.
        return high - low;
    }
}
