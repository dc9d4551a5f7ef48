/*
 * Logs a failed channel subscription request under the gallery item's log tag, appending the
 * Volley error's string form.
 */
package app.ui.explore;

import app.feed2.AppLog;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public final class SubscribeErrorListener implements Response.ErrorListener {
    @Override
    public void onErrorResponse(VolleyError error) {
        AppLog.logError(ExploreGalleryItem.logTag(), "callSubscribeToChannel error" + error);
    }
}
