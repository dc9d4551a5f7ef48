package com.beltevik.sdk.common;

import android.content.Context;

import com.beltevik.lansator.AppController;

/** The embedded SDK's entry: its context is the app's. */
public class LansatorSDK {
    public static Context getContext() {
        return AppController.getAppContext();
    }
}
