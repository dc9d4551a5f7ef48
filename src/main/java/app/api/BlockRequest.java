/*
 * Volley string request whose form body carries a target user and a block flag, with true sent as
 * "1" and false as "0". The URL, method and listeners come from the caller.
 */
package app.api;

import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public final class BlockRequest extends StringRequest {
    public final String user;
    public final boolean block;

    public BlockRequest(int method, String url, com.android.volley.Response.Listener<String> listener,
                        com.android.volley.Response.ErrorListener errorListener, String user, boolean block) {
        super(method, url, listener, errorListener);
        this.user = user;
        this.block = block;
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("user", this.user);
        params.put("block", block ? "1" : "0");
        return params;
    }
}
