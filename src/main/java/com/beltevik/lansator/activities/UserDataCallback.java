package com.beltevik.lansator.activities;

import com.android.volley.Response;

import org.json.JSONObject;

/** Passes a user data response on to the activity. */
public class UserDataCallback implements Response.Listener {

    public final UserDataLoader loader;

    public UserDataCallback(UserDataLoader loader) {
        this.loader = loader;
    }

    @Override
    public void onResponse(Object result) {
        // handleUserData returns early if the activity finished before this response arrived.
        TabActivity.handleUserData(loader.activity, (JSONObject) result);
    }

}
