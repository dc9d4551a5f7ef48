/*
 * Wraps the user, gallery, subscription and profile endpoints. Each call builds its URL from the
 * current token and key and passes the work to a Volley request or a helper. POSTs put their
 * arguments in a getParams form, and GETs put them in the query string. Most calls queue their
 * request and return without a value. getUserSubscription returns the queued request. The two
 * profile picture methods pass the upload to helper classes instead of Volley.
 */
package com.beltevik.lansator.service;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.beltevik.lansator.AppController;
import com.beltevik.lansator.SendAndDeleteTempPic;
import com.beltevik.lansator.SendProfilePicture;
import com.beltevik.lansator.feed.RestApi;
import com.beltevik.lansator.volley.cJsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UserService {

    /**
     * The gallery id goes under "uid" and the lansator under "entry". Swapping them changes which
     * item is treated as the gallery.
     */
    public void assignItemToGallery(final String galleryId, final String lansatorUid, Response.Listener<String> responseListener, Response.ErrorListener errorListener) {
        // Adds an item to a gallery, using the category/add endpoint.
        String url = new StringBuilder("https://www.photo-service.example/api/1.4/user/category/add")
                .append("?access_token=")
                .append(AppController.getToken())
                .append("&key=")
                .append(RestApi.keyForWeb2(null))
                .toString();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, responseListener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                final Map<String, String> params = new HashMap<>();
                params.put("uid", galleryId);
                params.put("entry", lansatorUid);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * The block flag becomes "1" or "0" in the form, so the same call both blocks and unblocks.
     */
    public void blockUser(final String userId, final boolean block, Response.Listener<String> responseListener, Response.ErrorListener errorListener) {
        String url = new StringBuilder("https://www.photo-service.example/api/1.4/user/block")
                .append("?access_token=")
                .append(AppController.getToken())
                .append("&key=")
                .append(RestApi.keyForWeb2(null))
                .toString();

        // The id goes into the form as is, since Volley URL-encodes form params itself.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, responseListener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                final Map<String, String> params = new HashMap<>();
                params.put("user", userId);
                params.put("block", block ? "1" : "0");
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(stringRequest);
    }

    public void fetchUpgradeFollowerPrivileges(final String username, Response.Listener<String> responseListener, Response.ErrorListener errorListener) {
        // The username is sent twice: raw in the query string, and again in the form.
        StringBuilder sb = new StringBuilder("https://www.photo-service.example/api/1.4/user/upgrade")
                .append("?access_token=")
                .append(AppController.getToken())
                .append("&key=")
                .append(RestApi.keyForWeb2(null))
                .append("&user=")
                .append(username);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, sb.toString(), responseListener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                final Map<String, String> params = new HashMap<>();
                params.put("user", username);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(stringRequest);
    }

    public Request getUserSubscription(boolean followsMeList, int length, int offset, boolean isMyFyuses, String userName, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        // Only the token goes into the URL here, with no key parameter.
        String apiUrlForSubscriptionList = "https://www.photo-service.example/api/1.4/user/subscription" + "?access_token=" + AppController.getToken();
        StringBuilder sb = new StringBuilder(apiUrlForSubscriptionList)
                .append(followsMeList ? "&followers=1" : "&following=1")
                .append("&length=")
                .append(length)
                .append("&offset=")
                .append(offset);
        // When the list is the caller's own, no user parameter is added. For another user the name
        // is URL-encoded, so for example "a b" becomes "a+b".
        if (!isMyFyuses) {
            String u;
            try {
                u = URLEncoder.encode(userName, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // If UTF-8 encoding fails, the raw name is used instead.
                u = userName;
            }
            sb.append("&user=").append(u);
        }
        cJsonObjectRequest objectRequest = new cJsonObjectRequest(Request.Method.GET, sb.toString(), null, responseListener, errorListener);
        AppController.getInstance().addToRequestQueue(objectRequest);
        return objectRequest;
    }

    /**
     * notifications for activity
     */
    public void pollNotifications(Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        // The request has only the token and the key, with no paging, so each call asks for the
        // current updates.
        String url = new StringBuilder("https://www.photo-service.example/api/1.4/user/activity/updates")
                .append("?access_token=")
                .append(AppController.getToken())
                .append("&key=")
                .append(RestApi.keyForWeb2(null))
                .toString();
        cJsonObjectRequest objectRequest = new cJsonObjectRequest(Request.Method.GET, url, null, responseListener, errorListener);
        AppController.getInstance().addToRequestQueue(objectRequest);
    }

    public void removeGallery(final String galleryId, Response.Listener<String> responseListener, Response.ErrorListener errorListener) {
        // The gallery id is sent both as "uid" in the query and in the form.
        String url = new StringBuilder("https://www.photo-service.example/api/1.4/user/category/del")
                .append("?access_token=")
                .append(AppController.getToken())
                .append("&key=")
                .append(RestApi.keyForWeb2(null))
                .append("&uid=")
                .append(galleryId)
                .toString();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, responseListener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                final Map<String, String> params = new HashMap<>();
                params.put("uid", galleryId);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * This removal is a GET. The category and entry travel only in the query string, and the
     * result comes back as JSON rather than text.
     */
    public void removeItemFromGallery(final String categoryId, final String entry, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        String url = new StringBuilder("https://www.photo-service.example/api/1.4/user/category/remove")
                .append("?access_token=")
                .append(AppController.getToken())
                .append("&key=")
                .append(RestApi.keyForWeb2(null))
                .append("&uid=")
                .append(categoryId)
                .append("&entry=")
                .append(entry)
                .toString();
        cJsonObjectRequest objectRequest = new cJsonObjectRequest(Request.Method.GET, url, null, responseListener, errorListener);
        AppController.getInstance().addToRequestQueue(objectRequest);
    }

    /**
     * Builds the profile URL with the token and key, then passes it as the first of three execute
     * arguments to a new SendAndDeleteTempPic.
     */
    public void sendAndDeleteTempPic() {
        String apiUrlForProfileChanges = "https://www.photo-service.example/api/1.4/user/profile" + "?access_token=" + AppController.getToken() + "&key=" + RestApi.keyForWeb2(null);
        new SendAndDeleteTempPic().execute(apiUrlForProfileChanges, null, null);
    }

    /**
     * Uses the same profile URL as sendAndDeleteTempPic, but passes it to SendProfilePicture.
     */
    public void sendProfilePicture() {
        String apiUrlForProfileChanges = "https://www.photo-service.example/api/1.4/user/profile" + "?access_token=" + AppController.getToken() + "&key=" + RestApi.keyForWeb2(null);
        new SendProfilePicture().execute(apiUrlForProfileChanges, null, null);
    }

    /**
     * subscribe becomes "1" or "0", so this one call both follows and unfollows.
     */
    public void subscribeToUser(final String username, final boolean subscribe, final Response.Listener<String> responseListener, final Response.ErrorListener errorListener) {
        StringBuilder sb = new StringBuilder("https://www.photo-service.example/api/1.4/user/subscriptionforeign")
                .append("?access_token=")
                .append(AppController.getToken())
                .append("&key=")
                .append(RestApi.keyForWeb2(null));
        StringRequest stringRequest = new StringRequest(Request.Method.POST, sb.toString(),
                responseListener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                final Map<String, String> params = new HashMap<>();
                params.put("user", username);
                params.put("subscribe", subscribe ? "1" : "0");
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * used to validate a token and gets user details
     */
    public void validateTokenAndGetDetails(Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        // Sends only the token, with no key, so the response reflects whether the token alone is
        // accepted.
        StringBuilder sb = new StringBuilder("https://www.photo-service.example/api/1.4/user/profile")
                .append("?access_token=")
                .append(AppController.getToken());
        cJsonObjectRequest objectRequest = new cJsonObjectRequest(Request.Method.GET, sb.toString(), null, responseListener, errorListener);
        AppController.getInstance().addToRequestQueue(objectRequest);
    }

}
