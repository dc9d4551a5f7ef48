package com.beltevik.sdk.camerax.analytics;

public abstract class ResultDefaults {

    /**
     * One shared AnalyticsLogger, built once at class load.
     */
    public final static AnalyticsLogger converter = new AnalyticsLogger();
}
