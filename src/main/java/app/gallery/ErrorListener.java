/*
 * Volley error callback whose constructor discards its fragment and whose error handler does
 * nothing.
 */
package app.gallery;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class ErrorListener implements Response.ErrorListener {
    public ErrorListener(ProfileFragment fragment) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }
}
