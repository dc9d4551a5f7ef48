/*
 * Receives the galleries JSON and passes it to parseJSONGalleries.
 */
package com.beltevik.lansator;

import com.android.volley.Response;

import org.json.JSONObject;

/**
 * Get Galleries
 */
class ProfileFragment$19 implements Response.Listener<JSONObject> {
    final /* synthetic */ ProfileFragment this$0;

    ProfileFragment$19(ProfileFragment this$0) {
        this.this$0 = this$0;
    }

    public void onResponse(JSONObject response) {
        // The fetching flag is cleared before any check, so it is reset even when the body is null
        // or the fragment is no longer added.
        this.this$0.isFetchingGalleries = false;
        if (response != null && this.this$0.isAdded()) {
            this.this$0.parseJSONGalleries(response);
        }
    }
}
