/*
 * Volley string request whose form body holds only the uid given at construction. deleteGallery in
 * GalleryManager uses it and also repeats the uid in the URL.
 */
package app.api;

import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public final class UidRequest extends StringRequest {
    public final String uid;

    public UidRequest(int method, String url, com.android.volley.Response.Listener<String> listener,
                            com.android.volley.Response.ErrorListener errorListener, String uid) {
        super(method, url, listener, errorListener);
        this.uid = uid;
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", this.uid);
        return params;
    }
}
