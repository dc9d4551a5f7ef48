/*
 * Checks the server's reply to a block request.
 */
package com.beltevik.lansator;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

class ProfileFragment$30$3$2$1 implements Response.Listener<String> {
    final /* synthetic */ ProfileFragment$30$3$2 this$3;

    ProfileFragment$30$3$2$1(ProfileFragment$30$3$2 this$3) {
        this.this$3 = this$3;
    }

    /**
     * A block the server rejects (success not positive) clears isBlocked again.
     */
    public void onResponse(String response) {
        // For example, {"success":0} clears the block flag again and {"success":1} leaves it set.
        // A reply that is not JSON or lacks success is only logged, and the flag stays set.
        try {
            if (new JSONObject(response).getInt("success") <= 0) {
                this.this$3.this$2.this$1.this$0.isBlocked = false;
            }
        } catch (JSONException e) {
            DLog.printErrorWithStackTrace(e);
        }
    }
}
