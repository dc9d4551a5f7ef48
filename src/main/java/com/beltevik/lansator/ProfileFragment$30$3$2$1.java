package com.beltevik.lansator;

import com.android.volley.Response;

class ProfileFragment$30$3$2$1 implements Response.Listener<String> {
    final /* synthetic */ ProfileFragment$30$3$2 this$3;

    ProfileFragment$30$3$2$1(ProfileFragment$30$3$2 this$3) {
        this.this$3 = this$3;
    }

    /**
     * The block response is ignored.
     */
    public void onResponse(String response) {
    }
}
