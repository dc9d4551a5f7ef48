package app.ui;

import app.feed2.AppLog;

public class HashTagErrorListener implements b.b.b.n_2.b_2 {

    public final ExploreFragment host;

    public HashTagErrorListener(ExploreFragment host) {
        this.host = host;
    }

    @Override
    public void a(b.b.b.s error) {
        // Clears host.currentRequest on failure, as the success listeners do.
        host.currentRequest = null;
        AppLog.logError(ExploreFragment.TAG8, "searchForHashTag onErrorResponse " + error);
    }
}
