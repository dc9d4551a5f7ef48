/*
 * Static helpers that build Volley requests for the API and add them to AppController's request
 * queue; results reach the supplied listeners. Write calls post a uid, or comment and edit fields,
 * as form parameters. Their URLs end with text from StringUtil.appendWithAppPrefix. Read calls are
 * GET requests whose query strings are built inline from the access token and, in some cases,
 * ApiCrypto.buildSignedQuery. Most methods only enqueue, but getProfile can route through the
 * shared CategoryFetcher instead.
 */
package app.api;

import app.config.AppConstants;
import app.net.request.JsonRequest;
import app.feed2.AppLog;
import app.feed2.CategoryFetcher;

import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.beltevik.lansator.AppController;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.util2.StringUtil;

public class LansatorApi
{
    /**
     * Shared fetcher, used here only by getProfile's hybrid path.
     */
    public static CategoryFetcher requestHelper = new CategoryFetcher();
    
    public static void deleteComment(final String uidParam, boolean loggedIn, Listener<String> 
            listener, ErrorListener errorListener)
    {
        // When not logged in, an extra "forced" part is joined to the delete path. The URL so far
        // ends at "?access_token=", and appendWithAppPrefix receives "&key=" and null.
        String url = StringUtil.appendWithAppPrefix(StringUtil.newBuilderConcat3("https://www.app.example/api/1.4/", 
                !loggedIn ?  StringUtil.concatStrings("data/comment/delete", "forced") : "data/comment/delete", "?access_token="), "&key=", 
                null);
        
        // Volley calls getParams when it builds the POST body, so uidParam is captured as a final
        // local.
        StringRequest request = new StringRequest(Method.POST, url, listener, errorListener) {
            @Override
            public Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();
                
                params.put("uid", uidParam);
                
                return params;
            }
        };
        
        AppController.instance.addToRequestQueue(request);
    }
    
    public static void getProfile(final String userStr, final boolean hybridFetch, Listener<JSONObject> 
        listener, ErrorListener errorListener)
    {
        String url = StringUtil.newBuilder("https://www.app.example/api/1.4/data/profile?access_token=")
                .append(AppController.getAccessToken()).append("&key=").append(ApiCrypto.buildSignedQuery(null))
                .append("&length=100&user=").toString();
        
        try 
        {
            // The user value is URL-encoded, and if UTF-8 is unavailable the raw text is used
            // instead.
            url += URLEncoder.encode(userStr, "UTF-8");
        } 
        catch (UnsupportedEncodingException e) 
        {
            url += userStr;
        }
        
        // The hybrid path runs only when both the argument and the debug-overlay constant are
        // true. It adds lscreen=1 and passes the fetcher a relative path containing the unencoded
        // user.
        if (hybridFetch && AppConstants.enableDebugOverlay)
        {
            String url2 = url + "&lscreen=1";
            
            requestHelper.fetchCategories("data/profile?length=100&lscreen=1&user=" + userStr, 
                    url2, listener, errorListener);
        }
        else
        {
            JsonObjectRequest request = new JsonObjectRequest(Method.GET, url,
                    null, listener, errorListener);
            
            AppController.instance.addToRequestQueue(request);
        }
    }
    
    public static void getCategoryInfo(String showname, Listener<JSONObject> listener, 
            ErrorListener errorListener)
    {
        // Unlike getProfile, this URL carries only the token and the encoded id, with no signed
        // key.
        String url = StringUtil.newBuilder("https://www.app.example/api/1.4/data/category/info?access_token=")
                .append(AppController.getAccessToken()).append("&id=").toString();
        
        try 
        {
            url += URLEncoder.encode(showname, "UTF-8");
        } 
        catch (UnsupportedEncodingException e) 
        {
            url += showname;
        }
        
        JsonObjectRequest request = new JsonObjectRequest(Method.GET, url, null, listener, errorListener);
        AppController.instance.addToRequestQueue(request);
    }
    
    public static void likeLansator(final String lansatorId, Listener<String> listener, 
            ErrorListener errorListener)
    {
        // Same URL pattern as the other POST helpers: the endpoint ends in "?access_token=", then
        // appendWithAppPrefix receives "&key=" and null.
        String url = StringUtil.appendWithAppPrefix(StringUtil.newBuilder("https://www.app.example/api/1.4/data/like?access_token="),
                "&key=", null);
        
        StringRequest request = new StringRequest(Method.POST, url, listener, errorListener) {
            @Override
            public Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("uid", lansatorId);
                
                return params;
            }
        };
        
        AppController.instance.addToRequestQueue(request);
    }
    
    public static void repost(final String lansatorId, Listener<String> listener, 
            ErrorListener errorListener)
    {
        // Same shape as likeLansator, but posts to data/refyuse.
        String url = StringUtil.appendWithAppPrefix(StringUtil.newBuilder("https://www.app.example/api/1.4/data/refyuse?access_token="),
                "&key=", null);
        
        StringRequest request = new StringRequest(Method.POST, url, listener, errorListener) {
            @Override
            public Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("uid", lansatorId);
                
                return params;
            }
        };
        
        AppController.instance.addToRequestQueue(request);
    }
    
    public static void reportComment(final String commentId, Listener<String> listener, 
            ErrorListener errorListener)
    {
        // The uid parameter carries a comment id here rather than a post id.
        String url = StringUtil.appendWithAppPrefix(StringUtil.newBuilder(
                "https://www.app.example/api/1.4/data/comment/report?access_token="), "&key=", null);
        
        StringRequest request = new StringRequest(Method.POST, url, listener, errorListener) {
            @Override
            public Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("uid", commentId);
                
                return params;
            }
        };
        
        AppController.instance.addToRequestQueue(request);
    }
    
    public static void reportLansator(final String lansatorId, Listener<String> listener, 
            ErrorListener errorListener)
    {
        String url = StringUtil.appendWithAppPrefix(StringUtil.newBuilder(
                "https://www.app.example/api/1.4/data/report?access_token="), "&key=", null);
        
        StringRequest request = new StringRequest(Method.POST, url, listener, errorListener) {
            @Override
            public Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("uid", lansatorId);
                
                return params;
            }
        };
        
        AppController.instance.addToRequestQueue(request);
    }
    
    public static void deleteLansator(final String lansatorId, Listener<String> listener, 
            ErrorListener errorListener)
    {
        // Same single-uid POST pattern, sent to the data/delete endpoint.
        String url = StringUtil.appendWithAppPrefix(StringUtil.newBuilder(
                "https://www.app.example/api/1.4/data/delete?access_token="), "&key=", null);
        
        StringRequest request = new StringRequest(Method.POST, url, listener, errorListener) {
            @Override
            public Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("uid", lansatorId);
                
                return params;
            }
        };
        
        AppController.instance.addToRequestQueue(request);
    }
    
    public static void getDetails(String uid, Listener<JSONObject> listener, 
            ErrorListener errorListener)
    {
        String url;
        // The token comes from userProfile rather than getAccessToken, and uid goes into the path
        // without encoding. q=2 is added for devices not flagged as high profile, matching the
        // ApiClient interceptor.
        url = StringUtil.newBuilderConcat3("https://www.app.example/api/1.4/data/details/", uid, "?access_token=")
                .append(AppController.userProfile.token).append(AppController.
                instance.isHighProfileDevice() ? "" : "&q=2").toString();
        
        JsonObjectRequest request = new JsonObjectRequest(Method.GET, url, null, listener, errorListener);
        AppController.instance.addToRequestQueue(request);
    }
    
    public static void editLansator(final String uid, final String description, final String privacy,
            final String locality, final String latitude, final String longitude, 
            Listener<String> listener, ErrorListener errorListener)
    {
        String url = StringUtil.appendWithAppPrefix(StringUtil.newBuilder(
                "https://www.app.example/api/1.4/data/edit?access_token="), "&key=", null);

        StringRequest request = new StringRequest(Method.POST, url, listener, errorListener) {

            @Override
            public Map<String, String> getParams() {

                // All six fields go into the form body as given, keyed by the short names the
                // endpoint reads.
                Map<String, String> params = new HashMap<String, String>();
                params.put("uid", uid);
                params.put("desc", description);
                params.put("priv", privacy);
                params.put("loc", locality);
                params.put("lat", latitude);
                params.put("lon", longitude);

                return params;
            }
        };

        AppController.instance.addToRequestQueue(request);
    }
    
    public static void getComments(String postref, int length, int before, Listener<JSONObject> 
            listener, ErrorListener errorListener)
    {
        // The before argument is sent as the offset parameter, and the key part includes the
        // version from buildSignedQuery.
        String url = StringUtil.newBuilderConcat3("https://www.app.example/api/1.4/data/comment/get/", postref,
                "?access_token=").append(AppController.getAccessToken()).
                append("&key=").append(ApiCrypto.buildSignedQuery(null)).append("&length=").append(length).
                append("&offset=").append(before).toString();
        
        JsonRequest request = new JsonRequest(Method.GET, url, null, listener, errorListener);
        AppController.instance.addToRequestQueue(request);
    }
    
    public static void postComment(final String postRef, final String comment,
            Listener<String> listener, ErrorListener errorListener)
    {
        String url = StringUtil.appendWithAppPrefix(StringUtil.newBuilderConcat3("https://www.app.example/api/1.4/data/comment/post/",
                postRef, "?access_token="), "&key=", null);
        
        StringRequest request = new StringRequest(Method.POST, url,
                listener, errorListener) {

            @Override
            public Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();

                try {
                    // If encoding throws, the content entry is never added and the request is
                    // posted without it.
                    params.put("content", URLEncoder.encode(comment, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    AppLog.logException(e);
                }

                return params;
            }
        };
        
        AppController.instance.addToRequestQueue(request);
    }
}
