package com.beltevik.lansator;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.beltevik.lansator";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "universal";
    public static final String LANSATOR_APP_BUILD_TIMESTAMP = "2017-01-10T22:55:26+01:00";
    public static final String LANSATOR_APP_GITBRANCH = "develop";
    public static final String LANSATOR_APP_GITHASH = "ccb44b1";
    public static final String PLATFORM = "universal";
    public static final int VERSION_CODE = 3679;
    public static final String VERSION_NAME = "4.0.3";
}
