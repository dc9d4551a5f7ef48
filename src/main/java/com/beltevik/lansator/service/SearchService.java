/*
 * Runs hashtag and user searches on the shared Volley queue and hands back each queued Request.
 * Keeping that Request lets the caller cancel it, for example when the query changes. Each method
 * only adds offset=0 and sets no length, so only the first page is requested.
 */
package com.beltevik.lansator.service;

import com.android.volley.Request;
import com.android.volley.Response;
import com.beltevik.lansator.AppController;
import com.beltevik.lansator.feed.RestApi;
import com.beltevik.lansator.volley.cJsonObjectRequest;

import org.json.JSONObject;

public class SearchService {

    /**
     * Only the query is sent, with no access token and no key. The query is appended without
     * encoding, so the caller must pass a string that is safe for a URL.
     */
    public Request searchForHashtag(String query, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        StringBuilder sb = new StringBuilder("https://www.photo-service.example/api/1.4/data/trending/search?query=")
                .append(query);
        cJsonObjectRequest objectRequest = new cJsonObjectRequest(
                Request.Method.GET, sb.toString(), null, responseListener, errorListener);
        AppController.getInstance().addToRequestQueue(objectRequest);
        return objectRequest;
    }

    /**
     * Calls version 1.5 of user search, while searchForUserCommentedOn calls 1.4. The username is
     * appended as is after "query=".
     */
    public Request searchForUser(String username, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        StringBuilder sb = new StringBuilder("https://www.photo-service.example/api/1.5/user/search")
                .append("?access_token=")
                .append(AppController.getInstance().getToken())
                .append("&key=")
                .append(RestApi.keyForWeb2(null))
                .append("&offset=0")
                .append("&query=")
                .append(username);
        cJsonObjectRequest objectRequest = new cJsonObjectRequest(
                Request.Method.GET, sb.toString(), null, responseListener, errorListener);
        AppController.getInstance().addToRequestQueue(objectRequest);
        return objectRequest;
    }

    /**
     * Searches users with the lansator uid sent as "commentedon" alongside the query. Offset is fixed
     * at 0, so only the first page is requested.
     */
    public Request searchForUserCommentedOn(String lansatorUid, String query, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        // This is the 1.4 user search path. The commentedon value comes before the fixed offset
        // and the query.
        StringBuilder sb = new StringBuilder("https://www.photo-service.example/api/1.4/user/search")
                .append("?access_token=")
                .append(AppController.getToken())
                .append("&key=")
                .append(RestApi.keyForWeb2(null))
                .append("&commentedon=")
                .append(lansatorUid)
                .append("&offset=0")
                .append("&query=")
                .append(query);
        cJsonObjectRequest objectRequest = new cJsonObjectRequest(
                Request.Method.GET, sb.toString(), null, responseListener, errorListener);
        AppController.getInstance().addToRequestQueue(objectRequest);
        return objectRequest;
    }

}
