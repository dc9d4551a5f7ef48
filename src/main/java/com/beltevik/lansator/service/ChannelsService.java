/*
 * Fetches the channel list through the app's shared Volley queue, with the result and any error
 * going only to the caller's listeners. It is static and keeps no state, so the token, the key and
 * the featured setting are read from the app each time it is called.
 */
package com.beltevik.lansator.service;

import com.android.volley.Request;
import com.android.volley.Response;
import com.beltevik.lansator.AppController;
import com.beltevik.lansator.feed.RestApi;
import com.beltevik.lansator.volley.cJsonObjectRequest;

import org.json.JSONObject;

/**
 * service methods for channels API
 */
public class ChannelsService {

    /**
     * Always asks for the first page: offset 0 and length 24. Featured channels are turned on with
     * feat=1 when the app's featured setting is true, and otherwise feat=0 is sent.
     */
    public static void getChanneslList(Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        StringBuilder sb = new StringBuilder("https://www.photo-service.example/api/1.4/channels/getlist")
                .append("?feat=")
                .append(AppController.getInstance().getShowFeaturedKey() ? "1" : "0")
                .append("&access_token=")
                .append(AppController.getToken())
                .append("&key=")
                .append(RestApi.keyForWeb2(null))
                .append("&offset=0")
                .append("&length=")
                .append(24);
        cJsonObjectRequest objectRequest = new cJsonObjectRequest(Request.Method.GET, sb.toString(), null, responseListener, errorListener);
        AppController.getInstance().addToRequestQueue(objectRequest);
    }

}
