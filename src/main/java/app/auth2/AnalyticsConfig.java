package app.auth2;

/**
 * The viewer gesture telemetry settings read by GestureAnalytics. Upload modes: 0 = by interval or
 * batch size, 1 = by interval only, 2 = by batch size only.
 */
public class AnalyticsConfig {
    public boolean enabled = true;
    /** The most sessions queued; zero or less means 1000. */
    public int maxQueueSize = 1000;
    /** Sessions with fewer events are dropped. */
    public int minEventCount = 1;
    public int wifiUploadMode;
    public int wifiUploadIntervalSec = 60;
    public int wifiBatchSize = 10;
    public int mobileUploadMode;
    public int mobileUploadIntervalSec = 300;
    public int mobileBatchSize = 20;
}
