/*
 * Holds one record's timestamps and access counts, which LatencyTracker bins into render and
 * decode histograms.
 */
package app.telemetry;

/**
 * Render and decode records
 */
public abstract class LatencyRecord {
    public long createdAt;
    public long renderStart;
    public long decodeStart;
    public long decodeEnd;
    public long renderEnd;
    public int accessCount;
    public int cachedCount;
}
