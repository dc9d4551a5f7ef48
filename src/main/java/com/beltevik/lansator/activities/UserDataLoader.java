package com.beltevik.lansator.activities;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.util.AppUtils;

/** Requests the user data and hands the response on to the activity. */
public class UserDataLoader implements Runnable {

    public final TabActivity activity;

    public UserDataLoader(TabActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Failures are dropped silently. onResume may schedule another load through postInit.
        AppUtils.loadOwnProfile(new UserDataCallback(this),
                new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) { }
        });
    }

}
