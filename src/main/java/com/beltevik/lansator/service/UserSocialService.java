/*
 * Builds Volley string requests for the photo API's social endpoints and adds each one to the
 * app-wide request queue before returning it, so callers only wait on the RequestFuture they
 * passed in. The fb and tw builders differ only in the path they hand to buildSocialRequest, which
 * sends a PUT whose body is the friend ids. The suggestion builder sends a GET with no body. Every
 * URL carries the current token from AppController and a key from RestApi.keyForWeb2.
 */
package com.beltevik.lansator.service;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.beltevik.lansator.AppController;
import com.beltevik.lansator.feed.RestApi;
import com.beltevik.lansator.util.StringUtils;

import java.util.Collection;

public class UserSocialService {
    /**
     * Relative paths that buildSocialRequest appends to the versioned API base.
     */
    private static final String FB_API_PATH = "user/social/friends/fb";
    private static final String TW_API_PATH = "user/social/friends/tw";

    public static StringRequest buildFindFriendsRequestFb(final Collection<String> friends, final RequestFuture<String> f) {
        return buildSocialRequest(FB_API_PATH, friends, f);
    }

    public static StringRequest buildFindFriendsRequestTw(final Collection<String> friends, final RequestFuture<String> f) {
        return buildSocialRequest(TW_API_PATH, friends, f);
    }

    public static StringRequest buildFindSuggestedFriendsRequest(final RequestFuture<String> futureStringResponse) {
        String suggestUser = "https://www.photo-app.example/api/1.4/user/sgst?access_token="
                + AppController.getToken() + "&key="
                + RestApi.keyForWeb2(null);
        // The same future is both the success and the error listener, so a caller blocking on it
        // gets either the response body or the failure.
        StringRequest suggestionRequest = new StringRequest(Request.Method.GET,
                suggestUser, futureStringResponse, futureStringResponse);
        // The request is already queued when it is returned, so the returned object is for waiting
        // on or cancelling, not for adding to a queue again.
        AppController.getInstance().addToRequestQueue(suggestionRequest);
        return suggestionRequest;
    }


    private static StringRequest buildSocialRequest(final String path, final Collection<String> friends, final RequestFuture<String> f) {
        final String url = "https://www.photo-app.example/api/1.4/" + path + "?access_token="
                + AppController.getToken() + "&key=" + RestApi.keyForWeb2(null);

        // As in the GET case, the future serves as both listeners.
        StringRequest friendsRequest = new StringRequest(Request.Method.PUT,
                url, f, f) {
            /* Friend ids are sent joined by '~' */
            @Override
            public byte[] getBody() throws AuthFailureError {
                // The body is built when Volley asks for it, not when the request is created, so
                // the collection is read at send time. String.getBytes uses the platform default
                // charset.
                String friendString = StringUtils.join(friends, "~");
                return friendString.getBytes();
            }

            @Override
            public String getBodyContentType() {
                // Overrides the content type Volley would otherwise declare for this body.
                return "application/json; charset=utf-8";
            }
        };
        AppController.getInstance().addToRequestQueue(friendsRequest);
        return friendsRequest;
    }


}
