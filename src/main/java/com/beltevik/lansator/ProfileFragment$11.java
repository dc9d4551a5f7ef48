/*
 * Handles a failed follow request by logging the Volley error under the fragment's tag. No state
 * is reset and nothing is retried.
 */
package com.beltevik.lansator;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class ProfileFragment$11 implements Response.ErrorListener {
    final /* synthetic */ ProfileFragment this$0;

    ProfileFragment$11(ProfileFragment this$0) {
        this.this$0 = this$0;
    }

    public void onErrorResponse(VolleyError error) {
        DLog.i(ProfileFragment.TAG, "doFollow onErrorResponse " + error);
    }
}
