package com.beltevik.lansator;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class ProfileFragment$30$3$2$2 implements Response.ErrorListener {
    final /* synthetic */ ProfileFragment$30$3$2 this$3;

    ProfileFragment$30$3$2$2(ProfileFragment$30$3$2 this$3) {
        this.this$3 = this$3;
    }

    /**
     * A failed block clears isBlocked again, so the menu offers block once more.
     */
    public void onErrorResponse(VolleyError error) {
        this.this$3.this$2.this$1.this$0.isBlocked = false;
    }
}
