/*
 * Volley string request whose form body holds one "user" field from the constructor. The caller
 * chooses the URL, method and listeners, and so decides the action taken on that user.
 */
package app.api;

import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public final class UserRequest extends StringRequest {
    public final String user;

    public UserRequest(int method, String url, com.android.volley.Response.Listener<String> listener,
                            com.android.volley.Response.ErrorListener errorListener, String user) {
        super(method, url, listener, errorListener);
        this.user = user;
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("user", this.user);
        return params;
    }
}
