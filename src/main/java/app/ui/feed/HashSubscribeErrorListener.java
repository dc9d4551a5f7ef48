/*
 * Logs a failed hashtag subscription check; the fragment is not kept, and its subscribed flag
 * stays as it was.
 */
package app.ui.feed;

import app.feed2.AppLog;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class HashSubscribeErrorListener implements Response.ErrorListener {

    public HashSubscribeErrorListener(HashFragment fragment) {
    }


    @Override
    public void onErrorResponse(VolleyError error) {
        AppLog.logError(HashFragment.TAG, "checkSubscriptionToChannel error" + error);
    }
}
