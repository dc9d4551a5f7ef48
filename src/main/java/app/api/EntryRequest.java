/*
 * Volley string request that posts a uid and an entry value as form fields. Both are kept in final
 * fields at construction and put into a fresh map each time Volley asks for the body.
 */
package app.api;

import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public final class EntryRequest extends StringRequest {
    public final String uid;
    public final String entry;

    public EntryRequest(int method, String url, com.android.volley.Response.Listener<String> listener,
                            com.android.volley.Response.ErrorListener errorListener, String uid, String entry) {
        super(method, url, listener, errorListener);
        this.uid = uid;
        this.entry = entry;
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", this.uid);
        params.put("entry", this.entry);
        return params;
    }
}
