/*
 * Accepts the string reply of a request and ignores its content; nothing is read, stored or
 * changed.
 */
package com.beltevik.lansator;

import com.android.volley.Response;

class ProfileFragment$10 implements Response.Listener<String> {
    final /* synthetic */ ProfileFragment this$0;

    ProfileFragment$10(ProfileFragment this$0) {
        this.this$0 = this$0;
    }

    public void onResponse(String response) {
    }
}
