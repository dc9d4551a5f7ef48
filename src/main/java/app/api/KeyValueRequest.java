/*
 * Volley string request that posts one caller-named field plus "os" and, when AppController has a
 * non-empty device id, "id". The fixed fields are put after the caller's pair, so a key of "os" or
 * "id" is overwritten: key "os" with value x is sent as "android".
 */
package app.api;

import com.android.volley.toolbox.StringRequest;

import com.beltevik.lansator.AppController;

import java.util.HashMap;
import java.util.Map;

public final class KeyValueRequest extends StringRequest {

    public final String key;
    public final String value;

    public KeyValueRequest(int method, String url, com.android.volley.Response.Listener<String> listener,
                           com.android.volley.Response.ErrorListener errorListener, String key, String value) {
        super(method, url, listener, errorListener);
        this.key = key;
        this.value = value;
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put(this.key, this.value);
        params.put("os", "android");
        if (AppController.instance.getAppDeviceId() != null && !AppController.instance.getAppDeviceId().isEmpty()) {
            params.put("id", AppController.instance.getAppDeviceId());
        }

        return params;
    }
}
