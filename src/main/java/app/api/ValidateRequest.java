/*
 * Volley string request carrying the email and username for AuthApi.validateSession. The email
 * passes through AuthApi.urlEncode when the body is built, so a null email throws there, while the
 * username is sent as given.
 */
package app.api;

import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public final class ValidateRequest extends StringRequest {
    public final String email;
    public final String username;

    public ValidateRequest(int method, String url, com.android.volley.Response.Listener<String> listener,
                           com.android.volley.Response.ErrorListener errorListener, String email, String username) {
        super(method, url, listener, errorListener);
        this.email = email;
        this.username = username;
    }

    @Override
    public Map<String, String> getParams() {

        Map<String, String> params = new HashMap<String, String>();

        params.put("email", AuthApi.urlEncode(this.email));
        params.put("username", this.username);

        return params;
    }
}
