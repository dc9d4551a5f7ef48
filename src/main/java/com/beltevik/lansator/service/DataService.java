/*
 * Every method builds its URL with the access token and the web key as query parameters. Writes
 * are POST StringRequests whose form comes from an anonymous getParams override. Reads are GET
 * cJsonObjectRequests that page with length and offset. The class keeps no fields, so calls do not
 * depend on one another or on their order.
 */
package com.beltevik.lansator.service;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.beltevik.lansator.AppController;
import com.beltevik.lansator.DLog;
import com.beltevik.lansator.feed.RestApi;
import com.beltevik.lansator.volley.cJsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Calls that read and change lansator data. Each call queues a Volley request on the app's shared
 * queue and returns at once, so results come only through the listeners. The token and key are
 * read when the URL is built, not when the request is sent.
 */
public class DataService {

    /**
     * The comment id is sent in the form under "uid", the same key that likes and reports use for
     * a lansator.
     */
    public void deleteComment(final String commendId, boolean deleteForceCommentId, Response.Listener<String> responseListener, Response.ErrorListener errorListener) {
        // When deleteForceCommentId is false, the path is data/comment/deleteforced. When it is
        // true, the path is data/comment/delete.
        String url = new StringBuilder("https://www.photo-service.example/api/1.4/")
                .append(!deleteForceCommentId ? "data/comment/delete" + "forced" : "data/comment/delete")
                .append("?access_token=")
                .append(AppController.getToken())
                .append("&key=")
                .append(RestApi.keyForWeb2(null))
                .toString();
        // Volley calls getParams when it builds the body, so the final parameters are read at send
        // time.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, responseListener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                final Map<String, String> params = new HashMap<>();
                params.put("uid", commendId);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Updates a lansator's description, privacy, place and coordinates in one POST. Every value,
     * including latitude and longitude, is passed as a string, so the caller fixes the format.
     */
    public void editLansator(final String uid, final String desc, final String privacy, final String location, final String latitude, final String longitude, Response.Listener<String> responseListener, Response.ErrorListener errorListener) {
        // The uid is not put in the URL. The server learns which lansator to edit only from the
        // form.
        String url = new StringBuilder("https://www.photo-service.example/api/1.4/data/edit")
                .append("?access_token=")
                .append(AppController.getToken())
                .append("&key=")
                .append(RestApi.keyForWeb2(null))
                .toString();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, responseListener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                final Map<String, String> params = new HashMap<>();
                params.put("uid", uid);
                params.put("desc", desc);
                params.put("priv", privacy);
                params.put("loc", location);
                params.put("lat", latitude);
                params.put("lon", longitude);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * The URL starts with userIdentifier, followed directly by apiEndpoint with no separator
     * added, so the caller must supply the base address and any slash. For example, length 20 and
     * offset 40 add "&length=20&offset=40" after the key.
     */
    public void fetchLikesOrEchos(String userIdentifier, String apiEndpoint, int length, int offset, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        StringBuilder sb = new StringBuilder(userIdentifier)
                .append(apiEndpoint)
                .append("?access_token=")
                .append(AppController.getToken())
                .append("&key=")
                .append(RestApi.keyForWeb2(null))
                .append("&length=")
                .append(length)
                .append("&offset=")
                .append(offset);
        cJsonObjectRequest objectRequest = new cJsonObjectRequest(Request.Method.GET, sb.toString(), null, responseListener, errorListener);
        AppController.getInstance().addToRequestQueue(objectRequest);
    }

    public void getComments(final String uid, int limit, int offset, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        // The uid is put straight after "get/" in the path, so it must already be safe to use in a
        // URL.
        String url = new StringBuilder("https://www.photo-service.example/api/1.4/data/comment/get/")
                .append(uid)
                .append("?access_token=")
                .append(AppController.getToken())
                .append("&key=")
                .append(RestApi.keyForWeb2(null))
                .append("&length=")
                .append(limit)
                .append("&offset=")
                .append(offset)
                .toString();
        cJsonObjectRequest objectRequest = new cJsonObjectRequest(Request.Method.GET, url, null, responseListener, errorListener);
        AppController.getInstance().addToRequestQueue(objectRequest);
    }

    /**
     * Likes the lansator whose uid goes in the form body.
     */
    public void likeLansator(final String uid, Response.Listener<String> responseListener, Response.ErrorListener errorListener) {
        // The URL holds only the token and the key. The liked item is identified by the form
        // alone.
        String url = new StringBuilder("https://www.photo-service.example/api/1.4/data/like")
                .append("?access_token=")
                .append(AppController.getToken())
                .append("&key=")
                .append(RestApi.keyForWeb2(null))
                .toString();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, responseListener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                final Map<String, String> params = new HashMap<>();
                params.put("uid", uid);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * The lansator uid is part of the path, and the comment text goes in the body.
     */
    public void postComment(final String uid, final String content, Response.Listener<String> responseListener, Response.ErrorListener errorListener) {
        // Unlike the other POST calls here, the uid is part of the path and is not sent in the
        // form.
        String url = new StringBuilder("https://www.photo-service.example/api/1.4/data/comment/post/")
                .append(uid)
                .append("?access_token=")
                .append(AppController.getToken())
                .append("&key=")
                .append(RestApi.keyForWeb2(null))
                .toString();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, responseListener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                final Map<String, String> params = new HashMap<>();

                // If UTF-8 cannot be used, the exception is logged and the form goes out empty,
                // without any content.
                try {
                    // The text is URL-encoded here, before Volley builds the form body from the
                    // map.
                    params.put("content", URLEncoder.encode(content, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    DLog.printErrorWithStackTrace(e);
                }

                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Refyuses the given uid. It has the same shape as likeLansator, with a different endpoint.
     */
    public void refyuse(final String uid, Response.Listener<String> responseListener, Response.ErrorListener errorListener) {
        // The endpoint path is the only thing that differs from likeLansator. The form is still
        // just "uid".
        String url = new StringBuilder("https://www.photo-service.example/api/1.4/data/refyuse")
                .append("?access_token=")
                .append(AppController.getToken())
                .append("&key=")
                .append(RestApi.keyForWeb2(null))
                .toString();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, responseListener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                final Map<String, String> params = new HashMap<>();
                params.put("uid", uid);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Reports a single comment. Its id goes under "uid", the same as in deleteComment.
     */
    public void reportComment(final String commentId, Response.Listener<String> responseListener, Response.ErrorListener errorListener) {
        String url = new StringBuilder("https://www.photo-service.example/api/1.4/data/comment/report")
                .append("?access_token=")
                .append(AppController.getToken())
                .append("&key=")
                .append(RestApi.keyForWeb2(null))
                .toString();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, responseListener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                final Map<String, String> params = new HashMap<>();
                params.put("uid", commentId);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Reports a whole lansator. Comments have their own endpoint in reportComment.
     */
    public void reportLansator(final String uid, Response.Listener<String> responseListener, Response.ErrorListener errorListener) {
        // Unlike reportComment, this uses the data/report endpoint.
        String url = new StringBuilder("https://www.photo-service.example/api/1.4/data/report")
                .append("?access_token=")
                .append(AppController.getToken())
                .append("&key=")
                .append(RestApi.keyForWeb2(null))
                .toString();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, responseListener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                final Map<String, String> params = new HashMap<>();
                params.put("uid", uid);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(stringRequest);
    }

}
