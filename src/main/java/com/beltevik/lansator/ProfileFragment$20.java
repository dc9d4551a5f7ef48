/*
 * Handles a failed galleries fetch by scheduling a new attempt.
 */
package com.beltevik.lansator;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class ProfileFragment$20 implements Response.ErrorListener {
    final /* synthetic */ ProfileFragment this$0;

    ProfileFragment$20(ProfileFragment this$0) {
        this.this$0 = this$0;
    }

    public void onErrorResponse(VolleyError error) {
        // The flag is cleared before the retry is posted. fetchCategories then runs on feedView's
        // queue 3000 ms later.
        this.this$0.isFetchingGalleries = false;
        this.this$0.feedView.postDelayed(this.this$0.fetchCategories, 3000);
    }
}
