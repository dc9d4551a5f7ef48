package app.ui.feed;

import app.feed2.AppLog;

import app.net.n_2;
import app.net.s;

/**
 * Errors are only logged. The fragment is not kept.
 */
public class HashSubscribeErrorListener implements n_2.b_2 {

    public HashSubscribeErrorListener(HashFragment fragment) {
    }


    @Override
    public void a(s error) {
        AppLog.logError(HashFragment.TAG, "checkSubscriptionToChannel error" + error);
    }
}
