/*
 * Volley error listener for the user search: it clears ExploreFragment's currentRequest and logs
 * the error under that fragment's tag.
 */
package app.ui;

import app.feed2.AppLog;

public class SearchUserErrorListener implements com.android.volley.Response.ErrorListener {

    public final ExploreFragment host;

    public SearchUserErrorListener(ExploreFragment host) {
        this.host = host;
    }

    @Override
    public void onErrorResponse(com.android.volley.VolleyError error) {
        host.currentRequest = null;
        AppLog.logError(ExploreFragment.TAG, "searchForUser onErrorResponse " + error);
    }
}
