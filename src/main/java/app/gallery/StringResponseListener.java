/*
 * Volley response listener that ignores its fragment and only casts each response to a String.
 */
package app.gallery;

import com.android.volley.Response;

public class StringResponseListener implements Response.Listener {
    public StringResponseListener(ProfileFragment fragment) {
    }

    @Override
    public void onResponse(Object response) {
        String resp = (String) response;
    }
}
