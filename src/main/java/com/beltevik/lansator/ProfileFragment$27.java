/*
 * Clears isLoadingFollowers when a followers request fails, so the flag does not stay set. No
 * retry is scheduled.
 */
package com.beltevik.lansator;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class ProfileFragment$27 implements Response.ErrorListener {
    final /* synthetic */ ProfileFragment this$0;

    ProfileFragment$27(ProfileFragment this$0) {
        this.this$0 = this$0;
    }

    public void onErrorResponse(VolleyError error) {
        this.this$0.isLoadingFollowers = false;
    }
}
