/*
 * Receives the user details JSON and hands it to the fragment's parser.
 */
package com.beltevik.lansator;

import com.android.volley.Response;

import org.json.JSONObject;

/**
 * user details query
 */
class ProfileFragment$17 implements Response.Listener<JSONObject> {
    final /* synthetic */ ProfileFragment this$0;

    ProfileFragment$17(ProfileFragment this$0) {
        this.this$0 = this$0;
    }

    public void onResponse(JSONObject response) {
        // A null body is skipped. When isAdded() is false the fragment has left its activity, so
        // the reply is not parsed.
        if (response != null && this.this$0.isAdded()) {
            this.this$0.parseJsonUserDetails(response);
        }
    }
}
