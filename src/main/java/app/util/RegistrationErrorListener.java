/*
 * Volley error callback for sending the push token; every error is dropped without logging.
 */
package app.util;

public final class RegistrationErrorListener implements com.android.volley.Response.ErrorListener {
    @Override
    public void onErrorResponse(com.android.volley.VolleyError error) {
    }
}
