/*
 * Volley string request whose body names a user and a subscribe flag, with true sent as "1" and
 * false as "0". The map is rebuilt from the final fields each time Volley asks for the body.
 */
package app.api;

import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public final class SubscribeRequest extends StringRequest {
    public final String user;
    public final boolean subscribe;

    public SubscribeRequest(int method, String url, com.android.volley.Response.Listener<String> listener,
                            com.android.volley.Response.ErrorListener errorListener, String user, boolean subscribe) {
        super(method, url, listener, errorListener);
        this.user = user;
        this.subscribe = subscribe;
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("user", this.user);
        params.put("subscribe", subscribe ? "1" : "0");
        return params;
    }
}
