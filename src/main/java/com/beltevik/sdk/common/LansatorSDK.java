package com.beltevik.sdk.common;

import android.content.Context;

import com.beltevik.lansator.AppController;

/** The embedded SDK's entry: its context is the app's. */
public class LansatorSDK {
    /** Whether the compute use case may hand camera frames to its listener. */
    public static final boolean ALLOW_COMPUTE = true;
    /** Whether captures may be recorded as video (the picture capture then tracks the device orientation). */
    public static final boolean videoRecordingEnabled = true;

    /** The application's meta-data from the manifest (the debug switches), or null. */
    public static android.os.Bundle getMetaData() {
        Context context = getContext();
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    android.content.pm.PackageManager.GET_META_DATA).metaData;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** Nonzero when the native viewer library (vislib_jni) can be loaded. */
    public static int getNativeVersion() {
        try {
            System.loadLibrary("vislib_jni");
            return 1;
        } catch (UnsatisfiedLinkError e) {
            return 0;
        }
    }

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
