/*
 * Captures fixed share values at construction and copies them onto an event each time enrich is
 * called, so several events can carry the same request data.
 */
package app.share.upload.log;

import app.render.queue.analytics.AnalyticsEvent;
import app.render.queue.analytics.AnalyticsSettings;

public final class ShareLogSnapshot implements AnalyticsSettings.Enricher {

    private final String provider;
    private final String requestId;
    private final String sessionId;
    private final int resolution;
    private final boolean loadedFromCache;
    private final String status;
    private final String message;
    private final int retries;
    private final int networkType;
    private final long audioStartMs;
    private final long mediaStartMs;

    public ShareLogSnapshot(String provider, String requestId, String sessionId, int resolution, boolean loadedFromCache, String status, String message, int retries, int networkType, long audioStartMs, long mediaStartMs) {
        this.provider = provider;
        this.requestId = requestId;
        this.sessionId = sessionId;
        this.resolution = resolution;
        this.loadedFromCache = loadedFromCache;
        this.status = status;
        this.message = message;
        this.retries = retries;
        this.networkType = networkType;
        this.audioStartMs = audioStartMs;
        this.mediaStartMs = mediaStartMs;
    }

    @Override
    public void enrich(AnalyticsEvent analyticsEvent) {
        // The event must be a ShareLogEntry or this cast throws.
        ShareLogEntry e = (ShareLogEntry) analyticsEvent;
        e.provider = provider;
        e.requestId = requestId;
        e.sessionId = sessionId;
        e.resolution = resolution;
        // loadedFromCache becomes loadCount 1 or 0, so an enriched entry appends lc; the other
        // numbers are copied as given, and a -1 keeps them out of the text.
        e.loadCount = loadedFromCache ? 1 : 0;
        // status and message go to fields that ShareLogEntry does not declare itself.
        e.status = status;
        e.message = message;
        e.retries = retries;
        e.networkType = networkType;
        e.audioStartMs = audioStartMs;
        e.mediaStartMs = mediaStartMs;
    }
}
