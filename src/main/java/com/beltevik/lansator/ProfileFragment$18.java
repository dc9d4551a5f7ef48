/*
 * Schedules another user details attempt after a failed request.
 */
package com.beltevik.lansator;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class ProfileFragment$18 implements Response.ErrorListener {
    final /* synthetic */ ProfileFragment this$0;

    ProfileFragment$18(ProfileFragment this$0) {
        this.this$0 = this$0;
    }

    public void onErrorResponse(VolleyError error) {
        // The profile is inflated anyway, then the getUserDetails runnable is posted on feedView
        // to run 3000 ms later.
        this.this$0.lazyInflateProfile();
        this.this$0.feedView.postDelayed(this.this$0.getUserDetails, 3000);
    }
}
