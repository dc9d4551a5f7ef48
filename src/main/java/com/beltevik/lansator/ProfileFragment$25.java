/*
 * Sends the fragment's query as the users form parameter, together with a cnt parameter, on a
 * Volley string request.
 */
package com.beltevik.lansator;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Request that posts the profile's user as a parameter
 */
class ProfileFragment$25 extends StringRequest {
    final /* synthetic */ ProfileFragment this$0;

    ProfileFragment$25(ProfileFragment this$0, int method, String url, Response.Listener listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.this$0 = this$0;
    }

    /**
     * Volley calls getParams() when it builds the request body, so query is read at send time, not
     * at construction. The map is only used for POST or PUT requests.
     */
    protected Map<String, String> getParams() {
        Map<String, String> paramsMap = new HashMap();
        paramsMap.put("users", this.this$0.query);
        paramsMap.put("cnt", "");
        return paramsMap;
    }
}
