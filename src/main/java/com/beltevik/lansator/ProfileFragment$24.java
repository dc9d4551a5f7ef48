/*
 * Ignores any error from the request it serves. Nothing is logged, reset or retried.
 */
package com.beltevik.lansator;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class ProfileFragment$24 implements Response.ErrorListener {
    final /* synthetic */ ProfileFragment this$0;

    ProfileFragment$24(ProfileFragment this$0) {
        this.this$0 = this$0;
    }

    public void onErrorResponse(VolleyError error) {
    }
}
