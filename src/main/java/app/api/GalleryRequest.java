/*
 * Volley string request that sends a user id and a gallery flag as form parameters, read through
 * getParams when Volley builds the body.
 */
package app.api;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public final class GalleryRequest extends StringRequest
{
    public final String userId;
    public final boolean gallery;
    
    public GalleryRequest(int method, String url, Listener<String> listener, 
            ErrorListener errorListener, String userId, boolean gallery) 
    {
        super(method, url, listener, errorListener);
        this.userId = userId;
        this.gallery = gallery;
    }
    
    @Override
    public Map<String, String> getParams()
    {
        Map<String, String> params = new HashMap<>();
        
        params.put("uid", userId);
        // The boolean is sent as "1" or "0".
        params.put("gal", gallery ? "1" : "0");
        
        return params;
    }
}
