/*
 * Receives a page of followers and parses it into the fragment.
 */
package com.beltevik.lansator;

import com.android.volley.Response;

import org.json.JSONObject;

/**
 * Get followers
 */
class ProfileFragment$26 implements Response.Listener<JSONObject> {
    final /* synthetic */ ProfileFragment this$0;

    ProfileFragment$26(ProfileFragment this$0) {
        this.this$0 = this$0;
    }

    public void onResponse(JSONObject response) {
        // The loading flag is cleared first, whatever the reply.
        this.this$0.isLoadingFollowers = false;
        if (response != null && this.this$0.isAdded()) {
            // An offset of 0 marks the first page, so the old followers are cleared before
            // parsing. At offset 20, say, the page is parsed without clearing.
            if (this.this$0.followersOffset == 0) {
                this.this$0.clearAllFollowers();
            }
            this.this$0.parseJsonFollowers(response);
        }
    }
}
