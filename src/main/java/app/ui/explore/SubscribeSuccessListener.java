/*
 * Logs the subscription response at debug level; the response must be a String, or the cast
 * throws.
 */
package app.ui.explore;

import app.feed2.AppLog;

import com.android.volley.Response;

public final class SubscribeSuccessListener implements Response.Listener {
    @Override
    public void onResponse(Object o) {
        String response = (String) o;
        AppLog.logDebug(ExploreGalleryItem.logTag(), "callSubscribeToChannel response= " + response);
    }
}
