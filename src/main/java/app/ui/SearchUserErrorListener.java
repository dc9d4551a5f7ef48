package app.ui;

import app.feed2.AppLog;

public class SearchUserErrorListener implements b.b.b.n_2.b_2 {

    public final ExploreFragment host;

    public SearchUserErrorListener(ExploreFragment host) {
        this.host = host;
    }

    @Override
    public void a(b.b.b.s error) {
        host.currentRequest = null;
        // Clears host.currentRequest, as the success listener does, then logs the error.
        AppLog.logError(ExploreFragment.TAG8, "searchForUser onErrorResponse " + error);
    }
}
