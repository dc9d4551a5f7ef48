/*
 * Analytics event of type "SHARE" whose appendMore writes each share field under a short key,
 * skipping fields still at their unset value.
 */
package app.share.upload.log;

import app.render.queue.analytics.AnalyticsEvent;

public class ShareLogEntry extends AnalyticsEvent {

    String provider; // sp
    String requestId; // rid
    String sessionId; // sid
    /**
     * -1 marks a field as unset; appendMore writes these fields when they are zero or more, so a
     * loadCount of 0 still appends lc.
     */
    int loadCount = -1; // lc
    int resolution; // res
    int retries = -1; // re
    int networkType = -1; //net
    long audioStartMs = -1; //asp
    long mediaStartMs = -1; // msp

    public ShareLogEntry(String status) {
        super("SHARE", status);
    }

    @Override
    public void appendMore(StringBuilder stringBuilder) {
        if (provider != null) appendNext(stringBuilder, "sp", provider);
        if (requestId != null) appendNext(stringBuilder, "rid", requestId);
        if (sessionId != null) appendNext(stringBuilder, "sid", sessionId);
        if (loadCount >= 0) appendNext(stringBuilder, "lc", loadCount);
        // resolution starts at 0 and is written only when positive.
        if (resolution > 0) appendNext(stringBuilder, "res", resolution);
        if (retries >= 0) appendNext(stringBuilder, "re", retries);
        if (networkType >= 0) appendNext(stringBuilder, "net", networkType);
        if (audioStartMs >= 0) appendNext(stringBuilder, "asp", audioStartMs);
        if (mediaStartMs >= 0) appendNext(stringBuilder, "msp", mediaStartMs);
    }
}
