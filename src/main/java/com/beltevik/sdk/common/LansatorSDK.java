package com.beltevik.sdk.common;

import android.content.Context;

import com.beltevik.lansator.AppController;

/** The embedded SDK's entry: its context is the app's. */
public class LansatorSDK {
    /** Whether the compute use case may hand camera frames to its listener. */
    public static final boolean ALLOW_COMPUTE = true;
    /** Whether captures may be recorded as video (the picture capture then tracks the device orientation). */
    public static final boolean videoRecordingEnabled = true;

    public static Context getContext() {
        return AppController.getAppContext();
    }

    /** The app's default preferences, where the camera's debug switches live. */
    public static android.content.SharedPreferences getPreferences() {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    /** The SDK is built into the app, so it carries the app's version. */
    public static String getVersionName() {
        return AppController.instance.getAppVersionName();
    }
}
