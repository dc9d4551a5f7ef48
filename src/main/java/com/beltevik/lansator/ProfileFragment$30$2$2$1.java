/*
 * Checks the server's reply to an unblock request.
 */
package com.beltevik.lansator;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

class ProfileFragment$30$2$2$1 implements Response.Listener<String> {
    final /* synthetic */ ProfileFragment$30$2$2 this$3;

    ProfileFragment$30$2$2$1(ProfileFragment$30$2$2 this$3) {
        this.this$3 = this$3;
    }

    /**
     * An unblock the server rejects (success not positive) sets isBlocked again.
     */
    public void onResponse(String response) {
        // For example, {"success":0} restores the block flag and {"success":1} leaves it cleared.
        // A reply that is not JSON or lacks success is only logged, and the flag stays cleared.
        try {
            if (new JSONObject(response).getInt("success") <= 0) {
                this.this$3.this$2.this$1.this$0.isBlocked = true;
            }
        } catch (JSONException e) {
            DLog.printErrorWithStackTrace(e);
        }
    }
}
