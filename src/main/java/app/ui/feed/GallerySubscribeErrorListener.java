/*
 * Logs a failed gallery subscription check; the fragment is not kept, and its subscription flag
 * stays as it was.
 */
package app.ui.feed;

import app.feed2.AppLog;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class GallerySubscribeErrorListener implements Response.ErrorListener {

    public GallerySubscribeErrorListener(GalleryFragment fragment) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        AppLog.logError(GalleryFragment.TAG, "checkSubscriptionToChannel error" + error);
    }
}
