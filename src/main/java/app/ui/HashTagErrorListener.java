/*
 * Volley error listener for the hashtag search: it clears ExploreFragment's currentRequest and
 * logs the error under that fragment's tag.
 */
package app.ui;

import app.feed2.AppLog;

public class HashTagErrorListener implements com.android.volley.Response.ErrorListener {

    public final ExploreFragment host;

    public HashTagErrorListener(ExploreFragment host) {
        this.host = host;
    }

    @Override
    public void onErrorResponse(com.android.volley.VolleyError error) {
        host.currentRequest = null;
        AppLog.logError(ExploreFragment.TAG, "searchForHashTag onErrorResponse " + error);
    }
}
