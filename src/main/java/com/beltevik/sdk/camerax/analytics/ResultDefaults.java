package com.beltevik.sdk.camerax.analytics;

public abstract class ResultDefaults {

    /**
     * One shared AnalyticsLogger, built once at class load with a null constructor argument.
     */
    public final static AnalyticsLogger converter = new AnalyticsLogger(null);
}
